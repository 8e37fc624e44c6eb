/*
 * Base button that styles itself from the attributes of the XML start tag the parser is on, then
 * joins a parent through addToView.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.graphics.drawable.DrawableCompat;

import eg.xml.AttributeXmlStandard;

// classe rappresentato un bottone.
public class ButtonAbstract extends AppCompatButton {

    protected AttributeXmlStandard stdAttr;

    public ButtonAbstract(Context context, AttributeXmlStandard stdAttr) {
        super(context);
        this.stdAttr = stdAttr;

        // Defaults when the tag omits them: 16 sp text, normal weight, and alignment 0, which
        // leaves the inherited alignment untouched. A size that is not a decimal integer makes
        // Integer.valueOf throw out of the constructor.
        int size = 16;
        boolean bold=false;
        int alignment=0;        // 0: default
        for (int n=0; n<stdAttr.xmlReader.getAttributeCount(); n++) {
            String attrName=stdAttr.xmlReader.getAttributeName(n);
            String attrVal=stdAttr.xmlReader.getAttributeValue(n);
            if (attrName.equals("size"))
                size=Integer.valueOf(attrVal);
            else if (attrName.equals("bold")) {
                if (attrVal.equalsIgnoreCase("true"))
                    bold=true;
            } else if (attrName.equals("alignment"))    {
                // Right and left map to end and start, so they swap under right-to-left text.
                if (attrVal.equalsIgnoreCase("center"))
                    alignment=TEXT_ALIGNMENT_CENTER;
                else if (attrVal.equalsIgnoreCase("right"))
                    alignment=TEXT_ALIGNMENT_TEXT_END;
                else if (attrVal.equalsIgnoreCase("left"))
                    alignment=TEXT_ALIGNMENT_TEXT_START;
            }
        }
        if (stdAttr.color!=null)
            setTextColor(stdAttr.color);
        setTextSize(TypedValue.COMPLEX_UNIT_SP,(float)size);
        if (bold)
            setTypeface(null, Typeface.BOLD);
        if (stdAttr.backgroundColor!=null) {
            // mutate gives this button its own copy of the background drawable, so the tint does
            // not spread to other views sharing the same drawable state.
            Drawable wrappedDrawable = DrawableCompat.wrap(getBackground().mutate());
            DrawableCompat.setTint(wrappedDrawable, stdAttr.backgroundColor);
            setBackground(wrappedDrawable);
        }
        if (alignment!=0)
            setTextAlignment(alignment);
    }

    /**
     * The view is added to the parent first; only then are its layout parameters and visibility
     * set from the attributes.
     */
    public void addToView(ViewGroup viewGroup) {
        viewGroup.addView(this);
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }
}
