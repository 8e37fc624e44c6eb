/*
 * Robolectric tests of the phone side of MainActivity: the first page it shows, which description
 * id it loads from the settings, the settings screen opened from the menu, the keep-screen-on flag
 * and autoconnect. Each test builds the activity and then runs the main looper for a while through
 * TestSupport, so that posted work is done before the assertions. MainActivity.loader is static
 * and shared by every start, so tests clear it before a start, and tearDown disconnects and clears
 * it after each test.
 */
package pl.ralrifen.eglerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 3: the phone start and the settings. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {
    @After
    public void tearDown() throws Exception {
        // Without this reset, the static loaders and any ControllerStandIn server started by a
        // test would still exist when the next test begins.
        TestSupport.reset();
    }

    private static MainActivity start() throws Exception {
        // Clearing the static loader means repeated starts in one test never reuse the loader left
        // by the previous start.
        MainActivity.loader = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The 50 ms of looper time lets the work the activity posted at start run before the
        // caller reads the title.
        TestSupport.run(50);
        return activity;
    }

    @Test
    public void startShowsTheDefaultDescriptionsPage() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.run(50);
        MainActivity activity = controller.get();
        assertEquals("Readings", activity.getTitle().toString());
        // texts() skips views that are not VISIBLE and keeps layout order, so this list fixes both
        // which labels show and where they appear.
        assertEquals("[Petrol, NO ERRORS, RPM, 0, Temperature, 0.0, Reducer, -40, PRESSURES, 0.000, Load, 0, TOTAL, 0, "
                        + "Petrol, 5.00, Clear, STORED, Read, Beep off, OBD readings]",
                TestSupport.texts(activity.findViewById(R.id.mainFragmentView)).toString());

        // a reload while the activity is in the background
        controller.pause().stop().saveInstanceState(new Bundle());
        // The load happens while the activity is stopped. The check below only needs the new title
        // to appear after restart, resume and 50 ms of looper time.
        assertTrue(MainActivity.loader.loadXmlID(0x12345678));
        controller.restart().resume();
        TestSupport.run(50);
        assertEquals("Econometer", activity.getTitle().toString());
    }

    @Test
    public void theIdComesFromSettingsAndAnUnknownOrBadIdFallsBackToTheDefault() throws Exception {
        TestSupport.preferences().edit().putString("PREF_KEY_XML_LAST_ID_STR", "0x12345678").commit();
        // A stored id given as a hex string with a 0x prefix selects that description at start.
        assertEquals("Econometer", start().getTitle().toString());

        TestSupport.preferences().edit().putString("PREF_KEY_XML_LAST_ID_STR", "0x00000001").commit();
        assertEquals("Readings", start().getTitle().toString());
        // After the fallback, the setting holds 0x87654321 rather than the rejected 0x00000001, so
        // the bad id is not offered again at the next start.
        assertEquals("0x87654321", TestSupport.preferences().getString("PREF_KEY_XML_LAST_ID_STR", null));

        TestSupport.preferences().edit().putString("PREF_KEY_XML_LAST_ID_STR", "zz").commit();
        // A value that is not a hex number also ends on the default page instead of failing the
        // start.
        assertEquals("Readings", start().getTitle().toString());

        // With PREF_KEY_XML_LOAD_LAST off, the default id setting decides the page, whatever the
        // last id setting holds.
        TestSupport.preferences().edit().putBoolean("PREF_KEY_XML_LOAD_LAST", false)
                .putString("PREF_KEY_XML_DEFAULT_ID_STR", "0x12345678").commit();
        assertEquals("Econometer", start().getTitle().toString());
    }

    @Test
    public void settingsOpenFromTheMenuAndKeepScreenOnFollowsItsSwitchOnResume() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The flag is already set at start, before the settings have been touched.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        // Each of these keys must be present in the settings fragment; the key name is the
        // assertion message, so a failure names the missing one.
        for (String key : new String[]{"PREF_KEY_IP_ADDRESS", "PREF_KEY_AUTOCONNECT", "PREF_KEY_XML_LOAD_LAST",
                "PREF_KEY_XML_DEFAULT_ID_STR", "PREF_KEY_XML_LAST_ID_STR"}) {
            assertNotNull(key, fragment.findPreference(key));
        }
        ((SwitchPreference) fragment.findPreference("PREF_KEY_KEEP_SCREEN_ON")).setChecked(false);

        // The switch is read again only on resume, which is why the test pauses and resumes before
        // checking that the flag is cleared.
        controller.pause().resume();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void autoconnectConnectsToTheAddressInSettingsAtStart() throws Exception {
        // The server must run, and its address must be in PREF_KEY_IP_ADDRESS, before the activity
        // starts and autoconnects.
        TestSupport.startController();
        TestSupport.preferences().edit().putBoolean("PREF_KEY_AUTOCONNECT", true).commit();
        start();
        // This waits until the loader reports state 3, and it fails after 15 s through waitFor.
        TestSupport.waitFor(() -> MainActivity.loader.getState() == 3);
    }
}
