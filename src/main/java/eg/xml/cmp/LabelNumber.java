/*
 * Shows a numeric VM variable as label text: each change of the variable is scaled, offset and
 * truncated to an int. The result is then written with the number of decimal places given by the
 * dot attribute.
 */
package eg.xml.cmp;

import android.content.Context;

import eg.protocol.VmListenerChange;
import eg.protocol.VmVariable;
import eg.xml.AttributeXmlStandard;

/**
 * Obsluga komponentu do wyswietlania na Label.
 */
public class LabelNumber extends Label {

    public static final String XML_NAME = "labelNumber";

    private int offset = 0;     //dodanie wartosci offset do wyswietlanej zmiennej
    private int scale = 1000;   //przeskalowanie wartosci przez scala/1000, poniewaz typu int
    private int dot = 0;        //umiejscowienie przecinka, ile znakow znajduje sie po przecinku

    public LabelNumber(Context context, AttributeXmlStandard a) {
        super(context, a);

        for (int i = 0; i < a.xmlReader.getAttributeCount(); ++i) {
            String name = a.xmlReader.getAttributeName(i);
            String value = a.xmlReader.getAttributeValue(i);
            // Integer.decode also accepts hex such as 0x10 or a leading #, and it reads a leading
            // zero as octal. A malformed value throws NumberFormatException.
            if (name.equals("scale")) scale = Integer.decode(value);
            if (name.equals("offset")) offset = Integer.decode(value);
            if (name.equals("dot")) dot = Integer.decode(value);
        }

        if (a.var != null) {
            a.var.addChangeListener(new VmListenerChange() {
                @Override
                public void changeListener(VmVariable var) {
                    // The product is widened to long so that a large value times scale cannot
                    // overflow. The offset is added before dividing, so it is in thousandths as
                    // well. Division truncates toward zero, so 1999 with scale 1 gives 1.
                    int liczba = (int)(((long)var.getInt() * scale + offset) / 1000); //(wartosc * scale + offset) / 1000
                    StringBuilder x = new StringBuilder(String.valueOf(liczba));
                    if (dot > 0) {
                        if (liczba >= 0) {
                            while (x.length() < dot + 1) x.insert(0, "0");
                        } else {
                            // For negative numbers the sign is removed, the digits are zero-padded
                            // and the sign is put back, so -5 with dot 2 becomes -005 and then
                            // -0.05.
                            x = new StringBuilder(x.substring(1, x.length()));
                            while (x.length() < dot + 1) x.insert(0, "0");
                            x.insert(0, "-");
                        }
                        x = new StringBuilder(x.substring(0, x.length() - dot) + "." + x.substring(x.length() - dot, x.length()));
                    }
                    setText(x.toString());
                }
            }, true);
        }

    }

}
