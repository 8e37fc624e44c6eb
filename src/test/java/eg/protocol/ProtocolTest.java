/*
 * Exercises VmMemory and VmVariable over EgProtocol and its layers, partly against the controller
 * started by TestSupport and partly through RecordingLayer, which records requests as text. events
 * collects listener output as strings, so the order and content of callbacks can be asserted. Two
 * tests start threads that hit the ordering between answers and waits and check that nothing hangs
 * or throws. tearDown closes the protocol opened by open() and resets TestSupport, so each test
 * starts without a connection.
 */
package eg.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eg.protocol.layers.AbstractLayer;
import eg.protocol.layers.AbstractMessageType;
import eg.protocol.layers.EgVirtualLayer;
import eg.protocol.layers.MessageGenericLayer;
import eg.protocol.layers.RsLayer;
import eg.protocol.layers.SecurityLayer;
import eg.protocol.layers.TransportLayer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.ralrifen.eglerta.TestSupport;

/** Jobs 10 and 16: memory I/O over the EG protocol, and the routing server. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /**
     * Set only by open(); tests that never call it leave it null, which tearDown allows.
     */
    private EgProtocol egp;
    private final List<String> events = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (egp != null) egp.close();
        TestSupport.reset();
    }

    /**
     * Opens the protocol at the address returned by startController, with a 300 ms timeout and 2
     * retransmissions, and fails the test if opening fails.
     */
    private EgProtocol open() throws Exception {
        String address = TestSupport.startController();
        egp = new EgProtocol(null, 0, 300, 2);
        assertTrue(egp.open(address));
        return egp;
    }

    @Test
    public void memoryReadsAndWritesTheControllerWithListeners() throws Exception {
        // Variables lie one after another from 0x1000: rpm at 0x1000 and 0x1001, six unnamed
        // bytes, then status at 0x1008.
        VmMemory memory = open().addMemory(0x1000);
        VmVariable rpm = memory.addVariable(2, "rpm", true);
        memory.addVariable(6);
        VmVariable status = memory.addVariable(1, "status", true);
        status.addVarBit("gas");
        // Bits 1 to 7 fill the rest of the byte after gas, so a ninth addVarBit returns null.
        for (int bit = 1; bit < 8; bit++) status.addVarBit();
        assertNull("a 1-byte variable has 8 bits", status.addVarBit());
        rpm.addChangeListener(var -> events.add("change " + var.getInt()));
        status.getVarBit("gas").addChangeListener((var, bit) -> events.add("bit " + var.getBit(bit)));
        status.addReadListener((var, success) -> events.add("read " + success));
        rpm.addWriteListener((var, success) -> events.add("write " + success));

        // The read is asynchronous, so the asserts wait until the read listener has reported.
        assertTrue(memory.read(0, true));
        TestSupport.waitFor(() -> events.contains("read true"));
        // 850 is the value the controller holds at 0x1000.
        assertEquals(850, rpm.getInt());
        assertTrue(events.contains("change 850") && events.contains("bit true"));

        rpm.setInt(900, true);
        assertTrue(rpm.write(0, true, true));
        TestSupport.waitFor(() -> events.contains("write true"));
        // 900 is 0x0384, stored little-endian as 84 03, which is what the controller now holds.
        assertArrayEquals(new byte[]{(byte) 0x84, 0x03}, TestSupport.controller.read(0x1000, 2));
    }

    @Test
    public void routingServerRelaysAClientsMessageToTheControllerAndTheAnswerBack() throws Exception {
        int port;
        // A free port is found by opening and closing a server socket on port 0.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        open().setServerPortNr(port);
        RsLayer client = new RsLayer(null);
        SecurityLayer link = new SecurityLayer(new TransportLayer(client));
        // open is repeated until it succeeds, since the server may not yet accept connections.
        TestSupport.waitFor(() -> client.open("127.0.0.1:" + port, 0, 200));
        byte[] answer = null;
        // Up to 50 sends, each with a 250 ms receive; the first answer ends the loop.
        for (int i = 0; i < 50 && answer == null; i++) {
            link.send(new byte[]{0x24, 0x55, 0x00, 0x10, 0x00, 0x00, 2});
            answer = link.receive(250);
        }
        client.close();
        // The answer repeats the request with its first byte inverted and appends two bytes.
        assertArrayEquals(new byte[]{(byte) ~0x24, 0x55, 0x00, 0x10, 0x00, 0x00, 2, 0x52, 0x03}, answer);
    }

    /** A virtual layer that records the requests instead of sending them. */
    private static class RecordingLayer extends EgVirtualLayer {
        final List<String> requests = new ArrayList<>();

        @Override
        public boolean readRequest(VmMemory memory, int address, int size, int priority, boolean synchronize) {
            // Recorded as R, hex address, + and size; returning true reports the request as
            // accepted.
            requests.add(String.format("R%X+%d", address, size));
            return true;
        }

        @Override
        public boolean writeRequest(VmMemory memory, int address, byte[] data, int priority, boolean confirmation, boolean synchronize) {
            requests.add(String.format("W%X+%d", address, data.length));
            return true;
        }
    }

    /** A message whose answer is processed before the sender waits for it. */
    private static class AnsweredMessage extends AbstractMessageType {
        AnsweredMessage() {
            super(null, 0, true, true);
        }

        boolean answerThenWait() {
            // notifyEndOperation comes before waitForEnd, so waitForEnd must find the end already
            // recorded and return its false result instead of blocking.
            notifyEndOperation(false);
            return waitForEnd();
        }

        public void confirm() {}
        public boolean isRxDataCorrect() { return true; }
        public String txString() { return ""; }
        public String rxString() { return ""; }
        public void noResponse() {}
        public void withoutConfirm() {}
        public void resend() {}
    }

    @Test
    public void anAnswerThatComesBeforeTheWaitEndsIt() throws Exception {
        boolean[] result = {true};
        // The sender is a daemon joined for at most 2 s, so a hang fails the assertion instead of
        // blocking the run.
        Thread sender = new Thread(() -> result[0] = new AnsweredMessage().answerThenWait());
        sender.setDaemon(true);
        sender.start();
        sender.join(2000);
        assertFalse(sender.isAlive());
        assertFalse(result[0]);
    }

    @Test
    public void aLayerOpenedOnAWaitingAnswerHandsItToTheSendThread() throws Exception {
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        // Exceptions thrown on any thread, including threads started by the layers, are collected
        // through the default handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        // Always reports one waiting byte, so every MessageGenericLayer starts with an answer
        // already waiting.
        AbstractLayer answering = new AbstractLayer() {
            public boolean isOpen() { return true; }
            public int available() { return 1; }
            public byte[] receive(int numberOfData) { return new byte[]{1}; }
            public int send(byte[] data) { return data.length; }
        };
        // 50 rounds of open and close; any exception thrown by a started thread lands in errors.
        for (int i = 0; i < 50; i++) new MessageGenericLayer(answering, 10, 0).close();
        // The default handler is reset so that later tests are unaffected.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(0, errors.size());
    }

    @Test
    public void adjacentVariablesAreGroupedIntoBlocksAndLargeOnesSplit() {
        RecordingLayer layer = new RecordingLayer();
        // Memory at 0x100 over the recording layer; the sizes below place variables at 0x100,
        // 0x102, 0x104, 0x140 and 0x141.
        VmMemory memory = new VmMemory(layer, 0x100, 0);
        for (int size : new int[]{2, 2, 60, 1, 70}) memory.addVariable(size);

        assertTrue(memory.read(0, false));
        assertTrue(memory.write(0, false));
        // Blocks hold at most 64 bytes: 2+2+60 fill the first, the 1-byte variable goes alone
        // because the 70-byte one does not fit after it, and 70 splits into 64 and 6.
        assertEquals(List.of("R100+64", "R140+1", "R141+64", "R181+6", "W100+64", "W140+1", "W141+64", "W181+6"), layer.requests);

        layer.requests.clear();
        // A 2-byte read at 0x102 sends just that variable.
        memory.read(0x102, 2);
        assertEquals(List.of("R102+2"), layer.requests);
        // No variable lies at 0x200, so nothing is sent and false is returned.
        assertFalse(memory.read(0x200, 4, 0, false));
        // a range inside one large variable sends it alone and reports the sent requests
        assertTrue(memory.read(0x150, 4, 0, false));
        assertTrue(memory.write(0x150, 4, 0, true, false));
    }

    @Test
    public void aFailedWriteRollsBackAndAShortOrMisaddressedAnswerFails() throws Exception {
        VmMemory memory = new VmMemory(new RecordingLayer(), 0x100, 0);
        VmVariable var = memory.addVariable(2, true);
        var.addWriteListener((v, success) -> events.add("write " + success));
        var.addReadListener((v, success) -> events.add("read " + success));

        var.setInt(5, false);
        memory.write(var);
        // A full confirmation, 2 of 2 bytes at 0x100, keeps 5 and reports true.
        memory.writeConfirm(0x100, 2, 0x100, 2);
        var.setInt(7, false);
        memory.write(var);
        // A confirmation of 0 bytes fails the write, and the value goes back to the confirmed 5.
        memory.writeConfirm(0x100, 2, 0x100, 0);
        TestSupport.run(10);
        assertEquals(5, var.getInt());
        assertEquals(List.of("write true", "write false"), events);

        events.clear();
        // Three failing answers: the wrong address 0x104, one byte instead of two, and no data;
        // each reports false and keeps 5.
        memory.readConfirm(0x100, 2, 0x104, new byte[]{9, 0});
        memory.readConfirm(0x100, 2, 0x100, new byte[]{9});
        memory.readConfirm(0x100, 2, 0x100, null);
        TestSupport.run(10);
        assertEquals(5, var.getInt());
        assertEquals(List.of("read false", "read false", "read false"), events);
        // Only an answer at the right address with both bytes sets the value: {9, 0} little-endian
        // gives 9.
        memory.readConfirm(0x100, 2, 0x100, new byte[]{9, 0});
        TestSupport.run(10);
        assertEquals(9, var.getInt());
        assertEquals("read true", events.get(3));
    }
}
