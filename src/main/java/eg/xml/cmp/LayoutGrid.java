/*
 * Builds a GridLayout whose background is a GradientDrawable made from the shared background
 * color, plus optional rounded corners and a colored border read from XML attributes. addToView
 * then attaches the grid to a parent and applies the common layout and visibility settings.
 */
package eg.xml.cmp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.GridLayout;

import eg.xml.AttributeXmlStandard;

/**
 * Obsluga komponentu layoutGrid
 */
public class LayoutGrid extends GridLayout {

    public static final String XML_NAME = "layoutGrid";

    private final AttributeXmlStandard stdAttr;

    public LayoutGrid(Context context, AttributeXmlStandard a) {
        super(context);

        stdAttr = a;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();

        int round = 0;
        int strokeWidth = 0;
        int strokeColor = 0xFF000000; //kolor domyslnie czarny
        for (int i = 0; i < a.xmlReader.getAttributeCount(); ++i) {
            String name = a.xmlReader.getAttributeName(i);
            String value = a.xmlReader.getAttributeValue(i);

            // Integer.valueOf accepts decimal only. round and strokeWidth are in dp, and 0 leaves
            // the corners square or the border off.
            if (name.equals("round")) round = Integer.valueOf(value);
            if (name.equals("strokeWidth")) strokeWidth = Integer.valueOf(value);
            if (name.equals("strokeColor")) strokeColor = stdAttr.parseColor(value);
        }

        //tworzenie tla grida, z uwzglednieniem backgroundColor, round, strokeWidth
        GradientDrawable gd = new GradientDrawable();
        if (stdAttr.backgroundColor != null) gd.setColor(stdAttr.backgroundColor);
        //jesli rundowane rogi
        if (round != 0) gd.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, round, dm));
        //jesli obwodka na gridzie
        if (strokeWidth != 0) gd.setStroke((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, dm), strokeColor);
        setBackground(gd);
    }

    public void addToView(ViewGroup parent) {
        parent.addView(this);

        // Layout parameters are set only after addView, once the view has its parent.
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }

}
