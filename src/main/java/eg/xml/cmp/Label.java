/*
 * Creates a themed text view from a label element. The element's name becomes the text, the size,
 * bold and alignment attributes set the look, and colours come from the shared attribute object.
 * addToView attaches the view to a parent and then applies the element's layout and visibility
 * settings.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;

import eg.xml.AttributeXmlStandard;

import pl.ralrifen.eglerta.R;

public class Label extends AppCompatTextView {
    public static final String XML_NAME = "label";

    private final AttributeXmlStandard stdAttr;

    public Label(Context context, AttributeXmlStandard std) {
        super(new ContextThemeWrapper(context, R.style.Theme_EGProtocol_Label));
        stdAttr = std;

        // Defaults are 16 sp, normal weight and alignment 0, which keeps the theme's alignment.
        // Integer.valueOf here accepts decimal only, unlike the Integer.decode calls used for
        // other elements.
        int size = 16;
        boolean bold = false;
        int alignment = 0;

        for (int i = 0; i < stdAttr.xmlReader.getAttributeCount(); i++) {
            String attrName = stdAttr.xmlReader.getAttributeName(i);
            String attrValue = stdAttr.xmlReader.getAttributeValue(i);
            if (attrName.equals("size"))
                size = Integer.valueOf(attrValue);
            else if (attrName.equals("bold")) {
                if (attrValue.equalsIgnoreCase("true"))
                    bold = true;
            } else if (attrName.equals("alignment")) {
                // An unrecognised alignment value leaves the alignment unchanged.
                if (attrValue.equalsIgnoreCase("center"))
                    alignment = TEXT_ALIGNMENT_CENTER;
                else if (attrValue.equalsIgnoreCase("right"))
                    alignment = TEXT_ALIGNMENT_TEXT_END;
                else if (attrValue.equalsIgnoreCase("left"))
                    alignment = TEXT_ALIGNMENT_TEXT_START;
            }
        }

        if (stdAttr.name != null)
            setText(stdAttr.name);

        setTextSize(TypedValue.COMPLEX_UNIT_SP, size);

        if (stdAttr.color != null)
            setTextColor(stdAttr.color);
        if (stdAttr.backgroundColor != null)
            setBackgroundColor(stdAttr.backgroundColor);

        if (bold)
            setTypeface(null, Typeface.BOLD);

        if (alignment != 0)
            setTextAlignment(alignment);
    }

    public void addToView(ViewGroup vg) {
        // The view is added to the parent first, then layout parameters and visibility are applied
        // from the element.
        vg.addView(this);
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }
}
