/*
 * Helpers shared by the tests. They start a ControllerStandIn TCP server on a free local port and
 * point the app's address setting at it. They connect a ConnectSimpleManager, read and write the
 * server's memory directly, and run Robolectric's main looper for a time or until a condition
 * holds. They also search view trees for text. The static controller and manager fields hold what
 * was started, so reset() can disconnect the clients and then stop the server after every test.
 */
package pl.ralrifen.eglerta;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import controller.ControllerStandIn;

import eg.protocol.ConnectSimpleManager;
import eg.protocol.EgProtocol;
import eg.xml.AttributeXmlStandard;

import java.io.StringReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

/** Shared steps of the tests: the controller stand-in, settings, waiting on the main looper. */
public final class TestSupport {
    /**
     * This holds the server from the last startController call, or null after reset(). device and
     * deviceHas use it, so they require a started server.
     */
    public static ControllerStandIn controller;
    /**
     * This is kept only so reset() can disconnect the manager made by connect().
     */
    private static ConnectSimpleManager manager;

    /** Starts the stand-in seeded from stubs/memory.txt on a free port and points the settings at it. */
    public static String startController() throws Exception {
        int port;
        // Binding port 0 lets the OS pick a free port. The try-with-resources closes this socket
        // before the server binds that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        controller = new ControllerStandIn("stubs/memory.txt");
        controller.start(port);
        String address = "127.0.0.1:" + port;
        // The address is written to PREF_KEY_IP_ADDRESS, so an activity started afterwards finds
        // it in the settings.
        preferences().edit().putString("PREF_KEY_IP_ADDRESS", address).commit();
        return address;
    }

    /** A connect manager of this protocol, connected to a started stand-in. */
    public static ConnectSimpleManager connect(EgProtocol egp) throws Exception {
        String address = startController();
        manager = new ConnectSimpleManager(egp);
        manager.connect(address);
        // The manager is returned only once getConnectState reports true; waitFor fails after 15 s
        // otherwise.
        waitFor(manager::getConnectState);
        return manager;
    }

    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        // Each int keeps only its low 8 bits, so 0xFF becomes -1 and 0x100 becomes 0. Tests can
        // therefore write unsigned byte values without casts.
        for (int i = 0; i < values.length; i++) data[i] = (byte) values[i];
        return data;
    }

    /** Writes these bytes into the stand-in's memory at this address. */
    public static void device(int address, int... values) {
        controller.write(address, bytes(values));
    }

    /** True when the stand-in's memory holds these bytes at this address. */
    public static boolean deviceHas(int address, int... values) {
        // This reads exactly values.length bytes, so a match says nothing about the bytes that
        // follow.
        return Arrays.equals(bytes(values), controller.read(address, values.length));
    }

    /** Disconnects and forgets the shared loader and stops the stand-in. */
    public static void reset() throws Exception {
        // Clients are disconnected before the server stops, and each field is nulled even when it
        // was already null. That makes reset() harmless after a test that started nothing.
        if (manager != null) manager.disconnect();
        manager = null;
        if (MainActivity.loader != null) MainActivity.loader.disconnect();
        if (AutoService.loader != null) AutoService.loader.disconnect();
        MainActivity.loader = null;
        AutoService.loader = null;
        if (controller != null) controller.stop();
        controller = null;
    }

    public static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper until the condition holds, for at most 15 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that is true in the last
        // round still passes.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Under Robolectric, work posted to the main looper runs only when the looper is
            // idled, so each round idles it before testing the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            // The sleep gives background threads, such as connection and server threads, time to
            // progress between rounds.
            Thread.sleep(20);
        }
    }

    /** The attributes of a single element, for what the default description does not have. */
    public static AttributeXmlStandard element(Context context, EgProtocol egp, String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // From the start of the document, next() moves to the first tag only when the string
        // begins directly with the element, with no whitespace or declaration.
        // AttributeXmlStandard is then built on that tag.
        parser.next();
        return new AttributeXmlStandard(context, egp, parser);
    }

    /** Runs the main looper for the given time. */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Because this is a do-while, the looper is idled at least once even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** The first view below root that shows this text. */
    public static TextView findByText(View root, String text) {
        // This is a depth-first search in child order that needs the whole text to match exactly.
        // Unlike texts(), it also finds views that are not visible.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Texts of the visible text views below root, in layout order. */
    public static List<String> texts(View root) {
        List<String> list = new ArrayList<>();
        // A view that is INVISIBLE or GONE cuts off its whole subtree, so texts inside a hidden
        // container never appear.
        if (root.getVisibility() != View.VISIBLE) return list;
        // Subclasses of TextView, such as buttons, also add their text here.
        if (root instanceof TextView) list.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                list.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return list;
    }
}
