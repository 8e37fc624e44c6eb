/*
 * Tests connecting, live reading and disconnecting, both through MainActivity's options menu and
 * directly through ConnectSimpleManager, against the controller that TestSupport starts on a local
 * address. The port is parsed from that host:port address, so a stopped controller can be started
 * again on the same port. The tests use this to make the controller answer late or to drop the
 * link while connected. State is polled with waitFor or advanced with run, and tearDown resets the
 * shared loader and controller.
 */
package pl.ralrifen.eglerta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.view.View;

import eg.protocol.ConnectSimpleManager;
import eg.protocol.EgProtocol;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    /**
     * Returns the resource id the icon drawable was created from, so menu icons can be compared
     * with R.drawable ids.
     */
    private static int icon(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    @Test
    public void menuConnectsReadsLiveAndDisconnects() throws Exception {
        String address = TestSupport.startController();
        // the controller answers only later, so the app stays at connecting meanwhile
        TestSupport.controller.stop();
        // with the car service running, the activities share its loader; one destroyed before,
        // as by a rotation, no longer follows the connection
        Robolectric.buildService(AutoService.class).create();
        ActivityController<MainActivity> destroyed = Robolectric.buildActivity(MainActivity.class).setup();
        // Kept after its activity is destroyed so its icon can be checked once the live activity
        // has connected.
        MenuItem destroyedConnect = shadowOf(destroyed.get()).getOptionsMenu().findItem(R.id.menu_connect);
        destroyed.pause().stop().destroy();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.findViewById(R.id.mainFragmentView);
        MenuItem connect = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_connect);
        assertEquals(R.drawable.ic_connect_disconnected, icon(connect));

        // With the controller stopped, the click leaves the loader trying; after 600 ms the icon
        // shows connecting. Starting the controller on the original port lets the loader reach
        // state 3 and show 850.
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        TestSupport.run(600);
        assertEquals(R.drawable.ic_connect_connecting, icon(connect));
        TestSupport.controller.start(Integer.parseInt(address.split(":")[1]));
        TestSupport.waitFor(() -> MainActivity.loader.getState() == 3 && TestSupport.texts(page).contains("850"));
        assertEquals(R.drawable.ic_connect_connected, icon(connect));
        // The destroyed activity's icon stays at disconnected even though the shared loader is now
        // connected.
        assertEquals(R.drawable.ic_connect_disconnected, icon(destroyedConnect));

        // The bytes 0x84, 0x03 read little-endian give 0x0384, which is 900, so the page showing
        // 900 proves reads continue after connecting.
        TestSupport.controller.write(0x1000, new byte[]{(byte) 0x84, 0x03});
        TestSupport.waitFor(() -> TestSupport.texts(page).contains("900"));

        TestSupport.findByText(page, "Beep on").performClick();
        TestSupport.waitFor(() -> TestSupport.controller.read(0x1210, 1)[0] == 2);

        // A second click on the same item disconnects; 50 ms later the state is 0 and the icon is
        // back to disconnected.
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        TestSupport.run(50);
        assertEquals(0, MainActivity.loader.getState());
        assertEquals(R.drawable.ic_connect_disconnected, icon(connect));
    }

    @Test
    public void aLostLinkIsReopenedWhenTheControllerReturns() throws Exception {
        String address = TestSupport.startController();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = activity.findViewById(R.id.mainFragmentView);
        shadowOf(activity).clickMenuItem(R.id.menu_connect);
        TestSupport.waitFor(() -> MainActivity.loader.getState() == 3);

        // Stopping the controller takes the loader from state 3 to 1. The value written meanwhile
        // can show as 900 only after the link is reopened on the same port.
        TestSupport.controller.stop();
        TestSupport.waitFor(() -> MainActivity.loader.getState() == 1);
        TestSupport.controller.write(0x1000, new byte[]{(byte) 0x84, 0x03});
        TestSupport.controller.start(Integer.parseInt(address.split(":")[1]));
        TestSupport.waitFor(() -> MainActivity.loader.getState() == 3 && TestSupport.texts(page).contains("900"));
    }

    @Test
    public void aDisconnectDuringTheOpeningAttemptLeavesThePortClosed() throws Exception {
        String address = TestSupport.startController();
        CountDownLatch opening = new CountDownLatch(1);
        CountDownLatch disconnected = new CountDownLatch(1);
        // open signals that it has started, then blocks until the test has called disconnect, so
        // the disconnect always lands while the opening attempt is still in progress.
        EgProtocol egp = new EgProtocol(null, 0, 300, 2) {
            @Override
            public boolean open(String name) {
                opening.countDown();
                try {
                    disconnected.await();
                } catch (InterruptedException e) {
                    return false;
                }
                return super.open(name);
            }
        };
        ConnectSimpleManager manager = new ConnectSimpleManager(egp);
        manager.connect(address);
        opening.await();
        manager.disconnect();
        disconnected.countDown();
        // After 1200 ms the manager must still be disconnected and the port closed, even though
        // super.open ran after the disconnect.
        TestSupport.run(1200);
        assertEquals(ConnectSimpleManager.STATE_DISCONNECTED, manager.getState());
        assertFalse(egp.isOpen());
    }
}
