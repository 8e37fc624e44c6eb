/*
 * Drives the Android Auto side under Robolectric the way a car host would. The AutoService is
 * created, its session is moved to CREATED with a TestCarContext, and the screen the session
 * pushed is resumed; every check then rebuilds the template and inspects its grid items. The tests
 * share the static AutoService.loader and TestSupport.controller, so tearDown resets them after
 * each test. Values change by writing controller memory and polling with TestSupport.waitFor until
 * the template shows them, and clicks go through each item's click delegate with a callback that
 * overrides nothing.
 */
package pl.ralrifen.eglerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarText;
import androidx.car.app.model.ForegroundCarColorSpan;
import androidx.car.app.model.GridItem;
import androidx.car.app.model.GridTemplate;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Template;
import androidx.car.app.testing.ScreenController;
import androidx.car.app.testing.SessionController;
import androidx.car.app.testing.TestCarContext;
import androidx.car.app.testing.TestScreenManager;
import androidx.lifecycle.Lifecycle;

import eg.protocol.EgProtocol;
import eg.protocol.VmMemory;
import eg.protocol.VmVariable;
import eg.xml.auto.AutoGridItem;
import eg.xml.auto.AutoGridScreen;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 9: Android Auto, started as the car host starts it (service, session, screen). */
@RunWith(RobolectricTestRunner.class)
public class AutoTest {
    /**
     * Set by startCar and used by template and item, so those helpers work only after startCar has
     * run.
     */
    private ServiceController<AutoService> service;
    private TestCarContext carContext;
    private ScreenController screen;

    @After
    public void tearDown() throws Exception {
        // The loader and the controller live in static fields shared by all tests, so they are
        // reset here to keep one test's connection out of the next.
        TestSupport.reset();
    }

    /**
     * Moving the session to CREATED makes it push its first screen onto the test screen manager;
     * that top screen is resumed, and a fresh template is built from it and returned.
     */
    private Template startCar() throws Exception {
        service = Robolectric.buildService(AutoService.class).create();
        Session session = service.get().onCreateSession();
        carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        // the session's first screen is the one the host pushed
        new SessionController(session, carContext, new Intent()).moveToState(Lifecycle.State.CREATED);
        screen = new ScreenController(carContext.getCarService(ScreenManager.class).getTop()).moveToState(Lifecycle.State.RESUMED);
        return template();
    }

    private Template template() {
        // Clearing the recorded templates, invalidating the screen and idling the main looper
        // makes the last recorded template one built from the current values, not one kept from an
        // earlier call.
        screen.reset();
        screen.getScreen().invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        List<Template> templates = screen.getTemplatesReturned();
        return templates.get(templates.size() - 1);
    }

    /**
     * Rebuilds the template on every call, so a lookup polled inside waitFor sees the latest
     * values; a title not in the grid fails with the title as the message.
     */
    private GridItem item(String title) {
        for (Object item : ((GridTemplate) template()).getSingleList().getItems()) {
            if (((GridItem) item).getTitle().toString().equals(title)) return (GridItem) item;
        }
        throw new AssertionError(title);
    }

    /**
     * Takes the colour of the first ForegroundCarColorSpan; the text must be Spanned and carry at
     * least one such span, or the cast or the index fails.
     */
    private static CarColor textColor(CarText text) {
        Spanned spanned = (Spanned) text.toCharSequence();
        return spanned.getSpans(0, spanned.length(), ForegroundCarColorSpan.class)[0].getColor();
    }

    /**
     * Passed to sendClick; it overrides nothing, so only the interface's default methods run when
     * a click completes.
     */
    private static final OnDoneCallback DONE = new OnDoneCallback() {
    };

    @Test
    public void theSessionShowsTheGridWithTheControllersValues() throws Exception {
        TestSupport.startController();
        GridTemplate grid = (GridTemplate) startCar();
        assertEquals("Readings", grid.getTitle().toString());
        assertEquals(7, grid.getSingleList().getItems().size());
        // Before any connection, RPM shows N/A.
        assertEquals("N/A", item("RPM").getText().toString());

        Action connect = grid.getActionStrip().getActions().get(0);
        assertEquals(R.drawable.ic_connect_disconnected, connect.getIcon().getIcon().getResId());
        // The first strip action toggles the connection; after the click, the loader reaches state
        // 3 and RPM shows 850, and the same action now carries the connected icon tinted with the
        // connected colour.
        connect.getOnClickDelegate().sendClick(DONE);
        TestSupport.waitFor(() -> AutoService.loader.getState() == 3);
        TestSupport.waitFor(() -> item("RPM").getText().toString().equals("850"));
        Action connected = ((GridTemplate) template()).getActionStrip().getActions().get(0);
        assertEquals(R.drawable.ic_connect_connected, connected.getIcon().getIcon().getResId());
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.connected), connected.getIcon().getTint().getColor());

        assertEquals("45.3", item("Temperature °C").getText().toString());
        assertEquals(CarColor.GREEN, item("Temperature °C").getImage().getTint());
        assertEquals("Gas", item("Status").getText().toString());
        assertEquals(CarColor.GREEN, textColor(item("Status").getText()));
        assertEquals(R.drawable.ic_xml_switch, item("Status").getImage().getIcon().getResId());

        // the template follows the values
        TestSupport.controller.write(0x1008, new byte[]{0x02, 0x00});
        TestSupport.waitFor(() -> item("Mode").getText().toString().equals("Petrol"));
        assertEquals(CarColor.DEFAULT, textColor(item("Mode").getText()));
        assertEquals(CarColor.RED, textColor(item("Status").getText()));

        // Clicking the Gas item writes a command; the test waits until the controller's byte at
        // 0x1200 reads 2.
        item("Gas").getOnClickDelegate().sendClick(DONE);
        TestSupport.waitFor(() -> TestSupport.controller.read(0x1200, 1)[0] == 2);

        // The OBD item pushes a nested screen; after 50 ms its template is taken from the last
        // screen the TestScreenManager recorded and carries a back header action.
        item("OBD readings").getOnClickDelegate().sendClick(DONE);
        TestSupport.run(50);
        List<Screen> pushed = ((TestScreenManager) carContext.getCarService(ScreenManager.class)).getScreensPushed();
        Screen nested = pushed.get(pushed.size() - 1);
        GridTemplate obd = (GridTemplate) nested.onGetTemplate();
        assertEquals("OBD readings", obd.getTitle().toString());
        assertEquals(Action.BACK, obd.getHeaderAction());
        GridItem stft = (GridItem) obd.getSingleList().getItems().get(1);
        assertEquals("-7.8", stft.getText().toString());
        assertEquals(R.drawable.ic_xml_null, stft.getImage().getIcon().getResId());

        // the strip of the nested screen disconnects
        obd.getActionStrip().getActions().get(0).getOnClickDelegate().sendClick(DONE);
        // The nested screen's strip acts on the same shared loader, so its click brings the state
        // back to 0.
        TestSupport.waitFor(() -> AutoService.loader.getState() == 0);
    }

    @Test
    public void colourByBitWinsOverColourByVariableAndTheHideValueKeepsTheLabel() throws Exception {
        TestSupport.startController();
        // Zeros at 0x1000 and these bytes at 0x1008 make Status red by its bit, and RPM keeps
        // showing N/A at the hide value until 5 is written and shown.
        TestSupport.controller.write(0x1000, new byte[]{0, 0});
        TestSupport.controller.write(0x1008, new byte[]{0x00, 0x01});
        startCar();
        // The connection is started directly on the loader instead of by a strip click.
        AutoService.loader.connectPrefered();
        TestSupport.waitFor(() -> AutoService.loader.getState() == 3 && item("Mode").getText().toString().equals("Gas"));
        assertEquals(CarColor.RED, item("Status").getImage().getTint());
        assertEquals("N/A", item("RPM").getText().toString());
        TestSupport.controller.write(0x1000, new byte[]{5, 0});
        TestSupport.waitFor(() -> item("RPM").getText().toString().equals("5"));
    }

    @Test
    public void theHideValueOfANumberWithoutALabelClearsTheNumberShownBefore() throws Exception {
        // Builds a protocol in memory without connecting it: a memory at 0x1000 named live holding
        // rpm, which the gridItem refers to as live.rpm.
        EgProtocol egp = new EgProtocol(null, 0, 300, 2);
        VmMemory live = egp.addMemory(0x1000);
        live.name = "live";
        VmVariable rpm = live.addVariable(2, "rpm", true);
        carContext = TestCarContext.createCarContext(RuntimeEnvironment.getApplication());
        AutoGridItem item = new AutoGridItem(carContext, TestSupport.element(carContext, egp,
                "<gridItem name=\"RPM\" labelNumberVar=\"live.rpm\" labelNumberHideValue=\"0\"/>"), null);
        // Setting rpm changes the item's text without any template rebuild: 7 shows as 7, while 0,
        // the hide value, gives an empty text because there is no label to keep.
        rpm.setInt(7, false);
        assertEquals("7", item.getGridItem().getText().toString());
        rpm.setInt(0, false);
        assertEquals("", item.getGridItem().getText().toString());
    }

    @Test
    public void aDescriptionWithoutAGridGivesThePlaceholderScreen() throws Exception {
        // The stored last-description id selects a description with no grid, so the session falls
        // back to a pane whose first row holds the placeholder title.
        TestSupport.preferences().edit().putString("PREF_KEY_XML_LAST_ID_STR", "0x12345678").commit();
        PaneTemplate pane = (PaneTemplate) startCar();
        assertEquals("XML - no screen available", pane.getPane().getRows().get(0).getTitle().toString());
    }

    @Test
    public void destroyingTheServiceClearsTheCarContextAndKeepsTheActivitysLoader() throws Exception {
        startCar();
        // With no activity running, destroying the service leaves AutoService.loader null.
        service.destroy();
        assertNull(AutoService.loader);

        // Once MainActivity exists, the car service takes the activity's loader. Destroying the
        // service then removes only the connect action from that loader, and the screen can still
        // build a non-empty grid.
        Robolectric.buildActivity(MainActivity.class).setup();
        startCar();
        assertSame(MainActivity.loader, AutoService.loader);
        assertNotNull(AutoService.loader.getConnectAction());
        service.destroy();
        assertSame(MainActivity.loader, AutoService.loader);
        assertNull(AutoService.loader.getConnectAction());
        assertTrue(((GridTemplate) template()).getSingleList().getItems().size() > 0);
    }
}
