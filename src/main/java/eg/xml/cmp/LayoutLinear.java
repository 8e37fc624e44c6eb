/*
 * Builds a LinearLayout from XML attributes: orientation picks the axis, and the background is a
 * GradientDrawable made from the shared background color with optional rounded corners and a
 * colored border. addToView attaches the layout to a parent and then applies the common layout and
 * visibility settings.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import eg.xml.AttributeXmlStandard;

/**
 * Obsluga komponenty layoutLinear
 */
public class LayoutLinear extends LinearLayout {

    public static final String XML_NAME = "layoutLinear";

    private final AttributeXmlStandard stdAttr;

    public LayoutLinear(Context context, AttributeXmlStandard a) {
        super(context);

        stdAttr = a;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int round = 0;
        int strokeWidth = 0;
        int strokeColor = 0xFF000000; //kolor domyslnie czarny
        boolean vertical = true;
        for (int i = 0; i < a.xmlReader.getAttributeCount(); ++i) {
            String name = a.xmlReader.getAttributeName(i);
            String value = a.xmlReader.getAttributeValue(i);

            // Only a case-insensitive HORIZONTAL changes the axis; any other value, or no
            // attribute, keeps it vertical.
            if (name.equals("orientation") && value.equalsIgnoreCase("HORIZONTAL")) vertical = false;
            if (name.equals("round")) round = Integer.valueOf(value);
            if (name.equals("strokeWidth")) strokeWidth = Integer.valueOf(value);
            if (name.equals("strokeColor")) strokeColor = stdAttr.parseColor(value);
        }

        if (vertical) setOrientation(VERTICAL);
        else setOrientation(HORIZONTAL);

        //tworzenie tla layoutu, z uwzglednieniem backgroundColor, round, strokeWidth
        GradientDrawable gd = new GradientDrawable();
        if (stdAttr.backgroundColor != null) gd.setColor(stdAttr.backgroundColor);
        //jesli rundowane rogi
        if (round != 0) gd.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, round, dm));
        //jesli obwodka na layoucie
        if (strokeWidth != 0) gd.setStroke((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, dm), strokeColor);
        setBackground(gd);
    }

    public void addToView(ViewGroup parent) {
        parent.addView(this);

        // Runs after addView so that the layout parameters are applied once the view has its
        // parent.
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }



}
