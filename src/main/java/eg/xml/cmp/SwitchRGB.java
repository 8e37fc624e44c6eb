/*
 * Draws a switch indicator from images stacked in one grid cell and tints them to show a petrol
 * lamp, a gas lamp in a configurable color and a five-step level bar. setSwitchState decodes a
 * state variable into per-lamp modes and target states, and a color variable sets the gas color. A
 * repeating 250 ms timer reads those modes, toggles the blinking or animated states and repaints
 * only what changed. The listeners and the timer share these fields, which link them together. A
 * click writes cmdAuto to the command variable when both are configured.
 */
package eg.xml.cmp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.common.Timer;
import eg.protocol.VmListenerChange;
import eg.protocol.VmVariable;
import eg.xml.AttributeXmlStandard;

import pl.ralrifen.eglerta.R;

/**
 * Obsluga komponentu switchRGB
 */
public class SwitchRGB extends GridLayout {

    public static final String XML_NAME = "switchRGB";

    private final AttributeXmlStandard stdAttr;

    /**
     * Color filters for lit petrol, the reserve step and any unlit part.
     */
    private static final int PETROL_COLOR = 0xFFF19D00;
    private static final int RESERVE_COLOR = 0xFFFF0000;
    private static final int DISABLE_COLOR = 0xA8000000;

    /**
     * Gas color used for the center and the level steps; it stays opaque white until the color
     * variable sets it.
     */
    private int customRgbColor;

    //do obslugi animacji
    private boolean petrolStateNow, petrolStateLast;
    private boolean gasStateNow, gasStateLast;
    /**
     * Mode 0 is steady off, 1 is steady on, 2 toggles once a second and 3 toggles every tick.
     * levelMode 4 alternates between level 1 and level 5, and levelMode 5 runs a sweep.
     */
    private int petrolMode, gasMode, levelMode;
    /**
     * Now is what should show, Last is what was last painted, and Set is the level that the
     * blinking or the sweep works from.
     */
    private int levelStateNow, levelStateLast, levelStateSet;
    /**
     * Tick counter cycling 0 to 3; it sets the pace of the slow blink and the sweep.
     */
    private int counter = 0;
    private int cmdAuto = 0;
    private VmVariable varCmd = null;
    /**
     * Last level painted by setGasLevel, kept so that a color change can repaint the bar.
     */
    private int level = 0;
    /**
     * Last raw state received. Because it starts at 0, a first value of 0 is ignored, which
     * matches the all-off defaults.
     */
    private int switchState;

    private final ImageView level1View;
    private final ImageView level2View;
    private final ImageView level3View;
    private final ImageView level4View;
    private final ImageView reserveView;
    private final ImageView petrolView;
    private final ImageView centerView;

    public SwitchRGB(Context context, AttributeXmlStandard a) {
        super(context);
        stdAttr = a;

        customRgbColor = 0xFFFFFFFF;

        //dodawanie nakladanych na siebie grafik
        centerView = addImageView(R.drawable.ic_switch_rgb_center);
        petrolView = addImageView(R.drawable.ic_switch_rgb_petrol);
        reserveView = addImageView(R.drawable.ic_switch_rgb_level_0);
        level1View = addImageView(R.drawable.ic_switch_rgb_level_1);
        level2View = addImageView(R.drawable.ic_switch_rgb_level_2);
        level3View = addImageView(R.drawable.ic_switch_rgb_level_3);
        level4View = addImageView(R.drawable.ic_switch_rgb_level_4);
        // All eight images share cell 0,0 and overlap; this one is not kept, as nothing tints it
        // later.
        addImageView(R.drawable.ic_switch_rgb_background);

        switchState = 0;
        Timer timer = new Timer(250, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                counter = counter + 1;
                if (counter == 4) counter = 0;

                // Because counter cycles 0 to 3, mode 2 toggles only when it returns to 0, which
                // is once every 4 ticks (1 s), while mode 3 toggles every 250 ms.
                if ((petrolMode == 2 && counter == 0) || (petrolMode == 3)) petrolStateNow = !petrolStateNow;
                if ((gasMode == 2 && counter == 0) || (gasMode == 3)) gasStateNow = !gasStateNow;
                if ((levelMode == 2 && counter == 0) || (levelMode == 3)) {
                    if (levelStateNow == 0) levelStateNow = levelStateSet;
                    else levelStateNow = 0;
                }
                if (levelMode == 4) {
                    if (levelStateNow == 1) levelStateNow = 5;
                    else levelStateNow = 1;
                }
                // The sweep advances every other tick through 0 to 9 and folds back, so the bar
                // shows 0,1,2,3,4,5,4,3,2,1 and then repeats.
                if ((levelMode == 5) && (counter % 2 == 0)) {
                    levelStateSet = (levelStateSet + 1) % 10;
                    if (levelStateSet <= 5) levelStateNow = levelStateSet;
                    else levelStateNow = 10 - levelStateSet;
                }

                // Filters are set only when a state differs from the one last painted, so steady
                // modes repaint nothing on later ticks.
                if (petrolStateNow != petrolStateLast) {
                    petrolStateLast = petrolStateNow;
                    if (petrolStateNow) petrolView.setColorFilter(PETROL_COLOR);
                    else petrolView.setColorFilter(DISABLE_COLOR);
                }

                if (gasStateNow != gasStateLast) {
                    gasStateLast = gasStateNow;
                    if (gasStateNow) centerView.setColorFilter(customRgbColor);
                    else centerView.setColorFilter(DISABLE_COLOR);
                }

                if (levelStateNow != levelStateLast) {
                    levelStateLast = levelStateNow;
                    setGasLevel(levelStateNow);
                }

            }
        });
        timer.setRepeats(true);
        timer.start();

        VmVariable varState = null;
        VmVariable varColor = null;
        for (int i = 0; i < a.xmlReader.getAttributeCount(); ++i) {
            String name = a.xmlReader.getAttributeName(i);
            String value = a.xmlReader.getAttributeValue(i);

            if (name.equals("cmdAuto")) cmdAuto = Integer.decode(value);
            else if (name.equals("varCmd")) varCmd = a.findVar(value);
            else if (name.equals("varState")) varState = stdAttr.findVar(value);
            else if (name.equals("varColor")) varColor = stdAttr.findVar(value);
        }

        if (varState != null) {
            varState.addChangeListener(new VmListenerChange() {
                @Override
                public void changeListener(VmVariable var) {
                    setSwitchState(var.getInt());
                }
            }, true);
        }

        if (varColor != null) {
            varColor.addChangeListener(new VmListenerChange() {
                @Override
                public void changeListener(VmVariable var) {
                    int c = var.getInt();
                    // The variable holds a 12-bit 0xRGB, and each nibble moves to the top of its
                    // byte. For example, 0xF80 gives 0xFFF08000, so each channel runs from 0x00 to
                    // 0xF0.
                    int r = (c & 0xF00) << 12; //4-bitowe skladowe przesuniete na starsze bity kazdego bajtu
                    int g = (c & 0xF0) << 8;
                    int b = (c & 0xF) << 4;
                    customRgbColor = 0xFF000000 | r | g | b;
                    // The new color is applied at once only where it is visible. Levels 0 and 1
                    // use no custom color, so they need no repaint.
                    if (gasStateNow) centerView.setColorFilter(customRgbColor);
                    if (level > 1) setGasLevel(level);
                }
            }, true);
        }

        // Clicks are handled only when varCmd was found and cmdAuto is nonzero.
        if (varCmd != null && cmdAuto != 0) {
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    varCmd.setInt(cmdAuto, true);
                    varCmd.write();
                }
            });
        }
    }

    private void setSwitchState(int edlSwitchState) {
        // A repeated value is ignored, so it neither resets the blink phase nor restarts the
        // sweep.
        if (switchState != edlSwitchState) {
            switchState = edlSwitchState;

            // The low three bits give level 1 to 8, and bits 3 to 7 give the display code. For
            // example, 0x22 gives level 3 and code 4: petrol and gas on, with the bar at 3.
            int level = (edlSwitchState & 0x07) + 1;
            levelStateSet = level;
            switch ((edlSwitchState >> 3) & 0x1F) {
                case 0x01:  //P + szybkie miganie G + poziom
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 3; gasStateNow = true;
                    levelMode = 1; levelStateNow = level;
                    break;
                case 0x02:  //G + poziom
                    petrolMode = 0; petrolStateNow = false;
                    gasMode = 1; gasStateNow = true;
                    levelMode = 1; levelStateNow = level;
                    break;
                case 0x03:  //P
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 0; gasStateNow = false;
                    levelMode = 0; levelStateNow = 0;
                    break;
                case 0x04:  //P + G + poziom
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 1; gasStateNow = true;
                    levelMode = 1; levelStateNow = level;
                    break;
                case 0x05:  //P + wolne miganie G + poziom
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 2; gasStateNow = true;
                    levelMode = 1; levelStateNow = level;
                    break;
                case 0x06:  //P + wolne miganie G
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 2; gasStateNow = true;
                    levelMode = 0; levelStateNow = 0;
                    break;
                case 0x08:  //P + miganie poziomu rezerwa/pelny
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 0; gasStateNow = false;
                    levelMode = 4; levelStateNow = 1;
                    break;
                case 0x0C:  //P + poziom
                    petrolMode = 1; petrolStateNow = true;
                    gasMode = 0; gasStateNow = false;
                    levelMode = 1; levelStateNow = level;
                    break;
                case 0x0F:  //miganie P, wolne miganie G, animacja poziomu
                    petrolMode = 3; petrolStateNow = true;
                    gasMode = 2; gasStateNow = true;
                    // The sweep starts from 0, overriding the level decoded from the low bits.
                    levelMode = 5; levelStateSet = 0; levelStateNow = 0;
                    break;
                case 0x10:  //szybkie miganie G
                    petrolMode = 0; petrolStateNow = false;
                    gasMode = 3; gasStateNow = true;
                    levelMode = 0; levelStateNow = 0;
                    break;
                case 0x11:  //szybkie miganie P i G
                    // Petrol starts off while gas starts on, so the two blink in turn.
                    petrolMode = 3; petrolStateNow = false;
                    gasMode = 3; gasStateNow = true;
                    levelMode = 0; levelStateNow = 0;
                    break;
                // Any code not listed turns every part off.
                default:
                    petrolMode = 0; petrolStateNow = false;
                    gasMode = 0; gasStateNow = false;
                    levelMode = 0; levelStateNow = 0;
                    break;
            }
        }
    }

    private void setGasLevel(int level) {
        // Levels fill from the bottom. Level 0 leaves all steps off, 1 lights only the reserve
        // step in red, and 2 lights the reserve and step one in the gas color. Each higher level
        // adds a step, and 5 or more lights all four.
        level4View.setColorFilter(level >= 5 ? customRgbColor : DISABLE_COLOR);
        level3View.setColorFilter(level >= 4 ? customRgbColor : DISABLE_COLOR);
        level2View.setColorFilter(level >= 3 ? customRgbColor : DISABLE_COLOR);
        if (level >= 2) {
            level1View.setColorFilter(customRgbColor);
            reserveView.setColorFilter(customRgbColor);
        } else {
            level1View.setColorFilter(DISABLE_COLOR);
            reserveView.setColorFilter(level == 1 ? RESERVE_COLOR : DISABLE_COLOR);
        }
        this.level = level;
    }

    private ImageView addImageView(int drawableId) {
        GridLayout.LayoutParams glp = new GridLayout.LayoutParams();
        glp.width = LayoutParams.MATCH_PARENT;
        glp.height = LayoutParams.MATCH_PARENT;
        // Every image uses row 0 and column 0 with weight 1 and fills the cell, so they all
        // overlap.
        glp.rowSpec = spec(0, 1, 1);
        glp.columnSpec = spec(0, 1, 1);

        ImageView imageView = new ImageView(stdAttr.context);
        imageView.setImageResource(drawableId);
        addView(imageView);
        imageView.setLayoutParams(glp);
        return imageView;
    }

    public void addToView(ViewGroup parent) {
        parent.addView(this);

        // Applied after addView so that the view already has its parent.
        stdAttr.setLayoutParameters(this);
        stdAttr.setVisibility(this);
    }

}
