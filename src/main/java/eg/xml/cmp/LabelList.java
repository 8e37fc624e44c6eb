/*
 * Shows a variable's content as a vertical list of text rows and rebuilds the list on each change
 * of the variable. The variable's bytes are split at zero bytes, and each non-empty piece becomes
 * a bold row. With obdDesc set, a description looked up by that piece in the dtc_database resource
 * bundle is added below it as a normal-weight row rendered from HTML. If no row results, the empty
 * text is shown when one is given.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eg.protocol.VmListenerChange;
import eg.protocol.VmVariable;
import eg.xml.AttributeXmlStandard;

import java.util.ResourceBundle;

import pl.ralrifen.eglerta.R;

public class LabelList extends LayoutLinear {
    public static final String XML_NAME = "labelList";

    private final AttributeXmlStandard stdAttr;
    private boolean obdDesc = false;
    ResourceBundle dtcDatabase;
    private String empty = null;
    /**
     * Text size in sp for every row; 16 unless the size attribute sets it.
     */
    int size = 16;

    public LabelList(Context ctx, AttributeXmlStandard std) {
        super(ctx, std);
        stdAttr = std;

        for (int i = 0; i < stdAttr.xmlReader.getAttributeCount(); i++) {
            String attrName = stdAttr.xmlReader.getAttributeName(i);
            String attrValue = stdAttr.xmlReader.getAttributeValue(i);
            if (attrName.equals("empty"))
                empty = stdAttr.parseString(attrValue);
            else if (attrName.equals("obdDesc")) {
                if (attrValue.equalsIgnoreCase("true"))
                    obdDesc = true;
            } else if (attrName.equals("size"))
                size = Integer.valueOf(attrValue);
        }

        setOrientation(LinearLayout.VERTICAL);
        // The bundle is loaded once here, even when obdDesc is off.
        dtcDatabase = ResourceBundle.getBundle("assets/dtc_database");

        if (stdAttr.var != null) {
            stdAttr.var.addChangeListener(new VmListenerChange() {
                @Override
                public void changeListener(VmVariable var) {
                    // Data holds zero-terminated strings, one label each
                    StringBuilder lab = new StringBuilder();
                    // Old rows are removed first, so each change replaces the whole list.
                    removeAllViews();
                    // Each byte becomes one char; e.g. the bytes of P0300 followed by a zero byte
                    // give one row, P0300. Consecutive zero bytes give no empty rows, and text
                    // after the last zero byte is not shown.
                    for (byte c : var.getData()) {
                        if (c == 0) {
                            if (lab.length() > 0) {
                                String s = lab.toString();
                                addLabel(s, true);
                                if (obdDesc) {
                                    try {
                                        // A code missing from the bundle makes getString throw
                                        // MissingResourceException, which is printed and leaves
                                        // that code without a description row.
                                        String d = dtcDatabase.getString(s);
                                        if ((d != null) && (d.length() > 0))
                                            addLabel(Html.fromHtml(d, Html.FROM_HTML_MODE_LEGACY),
                                                    false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            lab.setLength(0);
                        } else
                            lab.append((char) c);
                    }

                    // getChildCount counts the rows just added, so the empty text appears only
                    // when the data held no non-empty string.
                    if ((getChildCount() == 0) && (empty != null)) {
                        addLabel(empty, true);
                    }
                }
            }, true);
        }
    }

    private void addLabel(CharSequence s, boolean bold) {
        TextView label = new TextView(stdAttr.context);
        label.setText(s);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        // Rows use the element's colour, or the app's colorOnBackground colour when none is set.
        if (stdAttr.color != null) {
            label.setTextColor(stdAttr.color);
        } else
            label.setTextColor(stdAttr.context.getColor(R.color.colorOnBackground));
        if (bold)
            label.setTypeface(null, Typeface.BOLD);
        addView(label);
    }


    @Override
    public void addToView(ViewGroup vg) {
        vg.addView(this);
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }
}
