/*
 * Exercises the page MainActivity builds from its default description while connected: page
 * navigation, command buttons, parameter popups, live widgets, the trouble code list and read
 * triggers. Before each test, connect starts the controller, sets up the activity, clicks the
 * connect item and waits for 850 and 1234, so every test starts after the first reads. Tests
 * change controller bytes with TestSupport.device and check writes with deviceHas. The view tree
 * is searched by text or, through all, by widget class.
 */
package pl.ralrifen.eglerta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;

import eg.xml.cmp.ButtonParam;
import eg.xml.cmp.DefineMemory;
import eg.xml.cmp.LayoutGrid;
import eg.xml.cmp.LayoutLinear;
import eg.xml.cmp.SwitchRGB;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 to 8: the default description's page, connected to the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;
    private View page;

    @Before
    public void connect() throws Exception {
        TestSupport.startController();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = activity.findViewById(R.id.mainFragmentView);
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        TestSupport.waitFor(() -> texts().contains("850") && texts().contains("1234"));
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Collects the texts anew on every call, so it can be polled inside waitFor.
     */
    private List<String> texts() {
        return TestSupport.texts(page);
    }

    private View view(String text) {
        return TestSupport.findByText(page, text);
    }


    /** The views of this type below root, in layout order. */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        // Recurses depth first, checking the root before its children, so get(0) and get(1) in the
        // tests pick matches by their position in the tree.
        List<T> list = new ArrayList<>();
        if (type.isInstance(root)) list.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(all(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return list;
    }

    @Test
    public void aPageButtonOpensTheSecondPageWithTheUpArrowAndUpReturns() throws Exception {
        ActionBar bar = activity.getSupportActionBar();
        // The up arrow is off on the first page, on once OBD readings has opened and shows 72, and
        // off again after home returns to Readings.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        view("OBD readings").performClick();
        TestSupport.waitFor(() -> activity.getTitle().toString().equals("OBD readings") && texts().contains("72"));
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(activity).clickMenuItem(android.R.id.home);
        TestSupport.waitFor(() -> activity.getTitle().toString().equals("Readings") && texts().contains("850"));
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void commandStepsReachTheControllerClickAfterClick() throws Exception {
        // Two rounds show that the steps run again on a second click; the bytes are reset before
        // each round so its waits cannot be met by the previous round's writes.
        for (int click = 0; click < 2; click++) {
            TestSupport.device(0x1200, 9);
            TestSupport.device(0x1204, 0, 0, 0, 0);
            long start = System.currentTimeMillis();
            view("Clear").performClick();
            // Clear writes 1 at 0x1200, then 1 into the second byte at 0x1204, then 0 at 0x1200.
            // At least 200 ms pass before the second write is seen, and at least 500 ms before the
            // last.
            TestSupport.waitFor(() -> TestSupport.deviceHas(0x1200, 1));
            TestSupport.waitFor(() -> TestSupport.deviceHas(0x1204, 0, 1, 0, 0));
            assertTrue(System.currentTimeMillis() - start >= 200);
            TestSupport.waitFor(() -> TestSupport.deviceHas(0x1200, 0));
            assertTrue(System.currentTimeMillis() - start >= 500);
        }

        // STORED writes an eight-byte pattern at 0x1208, two repeats of the same four bytes.
        view("STORED").performClick();
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1208, 0xDE, 0xAD, 0xBE, 0xEF, 0xDE, 0xAD, 0xBE, 0xEF));

        // readVar, then reConnect reads all memories again, the settings memory included
        TestSupport.device(0x1204, 0xE1, 0x10, 0, 0);
        // Read shows E1 10 as 0x10E1, which is 4321, and 58 02 as 0x0258, which is 600, shown as
        // 6.00.
        TestSupport.device(0x1201, 0x58, 0x02);
        view("Read").performClick();
        TestSupport.waitFor(() -> texts().contains("4321") && texts().contains("6.00"));

        assertTrue(texts().contains("Beep on"));
        view("Beep on").performClick();
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1210, 2));
    }

    @Test
    public void theParameterPopupWritesTheChosenRowCancelRestoresAndTheControllerMovesIt() throws Exception {
        // Clicking the value 5.20 opens the popup. After layout it has 41 rows starting at 3.00,
        // and the highlight sits on row 22, since (5.20 - 3.00) / 0.10 = 22.
        view("5.20").performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        LinearLayout rows = content.findViewById(R.id.paramPopupModel);
        ScrollView scroll = content.findViewById(R.id.paramPopupScrollView);
        TestSupport.run(50);
        assertEquals(41, rows.getChildCount());
        assertEquals("3.00", TestSupport.texts(rows.getChildAt(0)).get(0));
        assertEquals(activity.getColor(R.color.colorSecondaryVariant), ((ColorDrawable) rows.getChildAt(22).getBackground()).getColor());

        // row = value / divider + offset, value = (row - offset) * divider
        scroll.scrollTo(0, 25 * rows.getChildAt(0).getHeight());
        content.findViewById(R.id.paramPopupOkButton).performClick();
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1201, 0x26, 0x02) && texts().contains("5.50"));

        // Cancel after scrolling to row 30 writes nothing, and the highlight stays on row 25, the
        // stored 5.50.
        view("5.50").performClick();
        scroll.scrollTo(0, 30 * rows.getChildAt(0).getHeight());
        content.findViewById(R.id.paramPopupCancelButton).performClick();
        TestSupport.run(50);
        assertEquals(activity.getColor(R.color.colorSecondaryVariant), ((ColorDrawable) rows.getChildAt(25).getBackground()).getColor());
        assertTrue(TestSupport.deviceHas(0x1201, 0x26, 0x02));

        // 600 read from the controller moves the highlight to row 30, because 3.00 + 30 * 0.10 =
        // 6.00.
        TestSupport.device(0x1201, 0x58, 0x02);
        view("Read").performClick();
        TestSupport.waitFor(() -> texts().contains("6.00"));
        assertEquals(activity.getColor(R.color.colorSecondaryVariant), ((ColorDrawable) rows.getChildAt(30).getBackground()).getColor());
    }

    @Test
    public void explicitItemValuesWinOverTheFormula() throws Exception {
        // Choosing row 2 writes 2 at 0x1203 and shows Auto, while row 0 writes 3 and shows Petrol,
        // so the value and text set on each row are used instead of ones computed from the row
        // number.
        ButtonParam mode = all(page, ButtonParam.class).get(0);
        assertEquals("Gas", mode.getText().toString());
        mode.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        LinearLayout rows = content.findViewById(R.id.paramPopupModel);
        ScrollView scroll = content.findViewById(R.id.paramPopupScrollView);
        TestSupport.run(50);
        scroll.scrollTo(0, 2 * rows.getChildAt(0).getHeight());
        content.findViewById(R.id.paramPopupOkButton).performClick();
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1203, 2) && mode.getText().toString().equals("Auto"));
        mode.performClick();
        scroll.scrollTo(0, 0);
        content.findViewById(R.id.paramPopupOkButton).performClick();
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1203, 3) && mode.getText().toString().equals("Petrol"));
    }

    /**
     * Returns the colour of the PorterDuff filter on the given image layer of the SwitchRGB, or 0
     * if that layer has no filter.
     */
    private static int filter(SwitchRGB switchRGB, int layer) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) switchRGB.getChildAt(layer)).getColorFilter();
        return filter == null ? 0 : filter.getColor();
    }

    @Test
    public void liveWidgetsFollowTheControllersValues() throws Exception {
        assertTrue(texts().containsAll(List.of("Gas", "NO ERRORS", "45.3", "55", "1.250", "50")));
        // Petrol is GONE while the mode is gas.
        assertEquals(View.GONE, view("Petrol").getVisibility());
        SwitchRGB switchRGB = all(page, SwitchRGB.class).get(0);
        // state 0x22: petrol on, gas on in the colour 0xF80, level 3 of 5
        TestSupport.waitFor(() -> filter(switchRGB, 1) == 0xFFF19D00 && filter(switchRGB, 0) == 0xFFF08000
                && filter(switchRGB, 4) == 0xFFF08000 && filter(switchRGB, 5) == 0xA8000000);

        // mode petrol, error and pending bits, gas temperature -0.5
        TestSupport.device(0x1008, 0x06);
        TestSupport.device(0x1009, 0);
        // 0xFB, 0xFF read as a signed little-endian 16-bit value is -5, shown as -0.5.
        TestSupport.device(0x1002, 0xFB, 0xFF);
        TestSupport.waitFor(() -> texts().containsAll(List.of("Petrol", "OPEN ERR", "PENDING", "-0.5")) && !texts().contains("NO ERRORS"));
        // Gas becomes INVISIBLE rather than GONE once the mode is petrol.
        assertEquals(View.INVISIBLE, view("Gas").getVisibility());

        switchRGB.performClick();
        // Clicking the switch writes 2 at 0x1200.
        TestSupport.waitFor(() -> TestSupport.deviceHas(0x1200, 2));

        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable linear = (GradientDrawable) all(page, LayoutLinear.class).get(1).getBackground();
        assertEquals(activity.getColor(R.color.mainBrightes), linear.getColor().getDefaultColor());
        // The corner radius is checked in pixels, as 8 times the display density.
        assertEquals(8 * density, linear.getCornerRadius(), 0.01);
        GradientDrawable grid = (GradientDrawable) all(page, LayoutGrid.class).get(0).getBackground();
        assertEquals(activity.getColor(R.color.alternateBrightes), grid.getColor().getDefaultColor());

        // a margin of fewer than four values sets those sides
        View label = new View(activity);
        label.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        // With margin 4,6, the values go to top and then right, while bottom and left stay 0; each
        // value is multiplied by density and truncated to an int.
        TestSupport.element(activity, null, "<label margin=\"4,6\"/>").setLayoutParameters(label);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) label.getLayoutParams();
        assertEquals(List.of((int) (4 * density), (int) (6 * density), 0, 0), List.of(params.topMargin, params.rightMargin, params.bottomMargin, params.leftMargin));
    }

    @Test
    public void theTroubleCodeListSplitsZeroTerminatedCodesAndAddsTheirDescriptions() throws Exception {
        view("OBD readings").performClick();
        // The trouble codes come from zero-terminated strings, each shown with its description.
        TestSupport.waitFor(() -> texts().containsAll(List.of("72", "-7.8", "P0101", "Mass or Volume Air Flow Circuit Range/Performance",
                "P0300", "Random/Multiple Cylinder Misfire Detected")));

        // an empty string between two zeros adds nothing, and a last string with no zero is not shown
        TestSupport.device(0x1103, 'P', '0', '1', '7', '1', 0, 0, 'P', '0', '4', '2', '0', 0, 0, 0, 0, 0, 0, 0, 0, 0, 'X', 'Y', 'Z');
        TestSupport.waitFor(() -> texts().containsAll(List.of("P0171", "System Too Lean (Bank 1)", "P0420")));
        // P0101 from the earlier read is gone, so a new read replaces the list instead of adding
        // to it.
        assertFalse(texts().contains("P0101") || texts().stream().anyMatch(text -> text.contains("XYZ")));
        assertFalse(texts().contains(""));

        // Twenty-four zero bytes give no codes, and the list shows NO ERRORS.
        TestSupport.device(0x1103, new int[24]);
        TestSupport.waitFor(() -> texts().contains("NO ERRORS"));
    }

    @Test
    public void triggersRereadTheirVariableOnTheirEdge() throws Exception {
        // counter: read again when the pending bit falls, not when it rises
        TestSupport.device(0x1204, 0x09, 0x03, 0, 0);
        // 0x05 sets the pending bit, a rising edge, and 700 ms later the counter still shows 1234.
        // Only 0x01, which clears that bit, makes it read 09 03, that is 0x0309 or 777.
        TestSupport.device(0x1008, 0x05);
        TestSupport.waitFor(() -> texts().contains("PENDING"));
        TestSupport.run(700);
        assertTrue(texts().contains("1234"));
        TestSupport.device(0x1008, 0x01);
        TestSupport.waitFor(() -> texts().contains("777"));

        // flags: read again on either edge of the gas bit
        TestSupport.device(0x1210, 0x01);
        // Each flags byte is changed before the gas bit at 0x1008 flips, so the text seen after
        // each flip must come from a read on that edge.
        TestSupport.device(0x1008, 0x00);
        TestSupport.waitFor(() -> texts().contains("Beep off"));
        TestSupport.device(0x1210, 0x03);
        TestSupport.device(0x1008, 0x01);
        TestSupport.waitFor(() -> texts().contains("Beep on"));

        // gas price: read again when the command variable changes
        TestSupport.device(0x1201, 0x62, 0x02);
        // The switch click writes the command variable, and that change reads the gas price again:
        // 0x0262 is 610, shown as 6.10.
        all(page, SwitchRGB.class).get(0).performClick();
        TestSupport.waitFor(() -> texts().contains("6.10"));

        // a memory without an address defines nothing
        assertNull(new DefineMemory(TestSupport.element(activity, null, "<memory name=\"none\"/>"), null).getMem());
    }
}
