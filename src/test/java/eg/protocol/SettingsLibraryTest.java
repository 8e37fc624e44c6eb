/*
 * Checks FileMemory, UndoSettings and ChangeSettings against a memory at 0x1200 holding cmd, price
 * and mode. The tests connect through TestSupport and wait for listener callbacks with waitFor.
 * They inspect the controller's bytes with deviceHas, and tearDown resets TestSupport between
 * tests.
 */
package eg.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import eg.common.ArrayFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralrifen.eglerta.TestSupport;

/** Jobs 11, 13 and 14: settings files, undo and the change notice, on the controller stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit creates the test object per method, so each test gets a fresh protocol and memory.
     */
    private final EgProtocol egp = new EgProtocol(null, 0, 300, 2);
    private final List<String> events = new ArrayList<>();
    private VmMemory memory;
    private VmVariable cmd;
    private VmVariable price;
    private VmVariable mode;

    @Before
    public void setUp() {
        memory = egp.addMemory(0x1200);
        // cmd at 0x1200, price at 0x1201 and 0x1202, mode at 0x1203.
        cmd = memory.addVariable(1, "cmd", true);
        price = memory.addVariable(2, "price", true);
        mode = memory.addVariable(1, "mode", true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }


    @Test
    public void settingsFilesLoadToSoftwareToAMemoryAndToTheDevice() throws Exception {
        ReadManager readManager = new ReadManager(TestSupport.connect(egp));
        // Fills the variables from the controller, giving price 520 and mode 5 as the later
        // asserts show.
        assertTrue(memory.read(0, true));
        FileMemory file = new FileMemory("KEY1", "info", readManager);
        file.addMemory(memory, 1);
        File saved = folder.newFile();
        // 0 means success, as in ArrayFile.
        assertEquals(0, file.saveToFile(saved));

        price.setInt(0, false);
        mode.setInt(0, false);
        // Restores price and mode into the variables after they were zeroed.
        assertEquals(0, file.loadFromFileToSoftware(saved.getPath()));
        assertEquals(520, price.getInt());
        assertEquals(5, mode.getInt());
        assertEquals("KEY1", file.getReadKey());
        price.setInt(0, false);
        // Loading into the given memory gives the same result for it.
        assertEquals(0, file.loadFromFileToMemory(saved, memory));
        assertEquals(520, price.getInt());

        // to the device: key and header (the first byte) match
        TestSupport.controller.write(0x1201, new byte[]{1, 0, 1});
        // The listeners record whether periodic reads are on, showing they are paused during the
        // load and back on after it.
        file.addLoadBeginListener(e -> events.add("begin " + readManager.isPeriodEnabled()));
        file.addLoadEndListener(e -> events.add("end " + readManager.isPeriodEnabled()));
        assertEquals(0, file.loadFromFileToDevice(saved));
        TestSupport.waitFor(() -> events.size() == 2);
        TestSupport.run(100);
        assertEquals(List.of("begin false", "end true"), events);
        // Bytes from 0x1201: price 520 is 0x0208, stored as 08 02, then mode 5.
        assertTrue(TestSupport.deviceHas(0x1201, 0x08, 0x02, 5));

        cmd.setInt(7, false);
        // cmd is the header byte, so a value of 7 no longer matches the file and the device load
        // returns 2.
        assertEquals(2, file.loadFromFileToDevice(saved));
        cmd.setInt(0, false);
        FileMemory otherKey = new FileMemory("KEY2");
        otherKey.addMemory(memory, 1);
        // A different key also gives 2, while getReadKey still reports KEY1 from the file.
        assertEquals(2, otherKey.loadFromFileToDevice(saved));
        assertEquals("KEY1", otherKey.getReadKey());
        FileMemory otherMemory = new FileMemory("KEY1");
        otherMemory.addMemory(egp.addMemory(0x1100), 1);
        // The file saved from the memory at 0x1200 does not fit one at 0x1100, giving -1; an empty
        // file gives -1 too.
        assertEquals(-1, otherMemory.loadFromFileToDevice(saved));
        assertEquals(-1, file.loadFromFileToDevice(folder.newFile()));
        // A missing file gives ERROR_READ from ArrayFile.
        assertEquals(ArrayFile.ERROR_READ, file.loadFromFileToSoftware(new File(folder.getRoot(), "missing")));
        File cut = folder.newFile();
        // These four bytes read as length 0x7FFFFFFF little-endian with no data after them, so the
        // record is cut.
        Files.write(cut.toPath(), new byte[]{-1, -1, -1, 0x7F});
        assertEquals(ArrayFile.ERROR_READ, file.loadFromFileToSoftware(cut));
    }

    @Test
    public void undoAndRedoRestoreAndWriteOnlyTheChangedVariables() throws Exception {
        ConnectSimpleManager manager = new ConnectSimpleManager(egp);
        ReadManager readManager = new ReadManager(manager);
        readManager.addConnectRead(memory);
        // periodic traffic keeps the link from counting as lost
        VmMemory live = egp.addMemory(0x1000);
        live.addVariable(2);
        readManager.addPeriodRead(500, live);
        View undo = new View(RuntimeEnvironment.getApplication());
        View redo = new View(RuntimeEnvironment.getApplication());
        UndoSettings undoSettings = new UndoSettings(readManager, undo, redo);
        undoSettings.addMemory(memory);
        // a memory at address 0 with both of its variables changed
        VmMemory zero = egp.addMemory(0);
        VmVariable first = zero.addVariable(2, true);
        VmVariable second = zero.addVariable(2, true);
        undoSettings.addMemory(zero);
        // the base snapshot, taken once the connect read ends, disables the undo button
        undo.setEnabled(true);
        manager.connect(TestSupport.startController());
        // Waits until the snapshot has disabled undo and the connect read has brought price to
        // 520.
        TestSupport.waitFor(() -> !undo.isEnabled() && price.getInt() == 520);

        price.setInt(600, true);
        first.setInt(1, true);
        second.setInt(2, true);
        // The edits enable undo; redo stays off because nothing has been undone yet.
        TestSupport.waitFor(undo::isEnabled);
        assertFalse(redo.isEnabled());
        // a confirmed write sets the value it sent, so each step waits for its confirmation
        price.addWriteListener((var, success) -> events.add("price " + success));
        // Mode and the four bytes at 0 are set to 9 on the device, so the undo can be checked to
        // write only changed variables.
        TestSupport.device(0x1203, 9);
        TestSupport.device(0, 9, 9, 9, 9);
        undo.performClick();
        // Undo writes price back as 08 02 and both variables at 0 back as 0, but leaves mode at 9.
        TestSupport.waitFor(() -> events.size() == 1 && TestSupport.deviceHas(0x1201, 0x08, 0x02) && TestSupport.deviceHas(0, 0, 0, 0, 0));
        assertEquals(520, price.getInt());
        assertTrue(TestSupport.deviceHas(0x1203, 9));
        assertTrue(redo.isEnabled() && !undo.isEnabled());
        redo.performClick();
        // Redo writes 600 again, 0x0258 stored as 58 02.
        TestSupport.waitFor(() -> events.size() == 2 && TestSupport.deviceHas(0x1201, 0x58, 0x02));
        assertTrue(undo.isEnabled() && !redo.isEnabled());

        // an undo clicked while an edit is still settling keeps the newest snapshot for redo
        undo.setEnabled(false);
        price.setInt(650, true);
        TestSupport.waitFor(undo::isEnabled);
        price.setInt(660, true);
        // the next poll, 400 ms after the one that saved 650, sees the edit
        Thread.sleep(600);
        TestSupport.run(0);
        undo.performClick();
        TestSupport.run(400);
        // Redo is on, so the undo kept a snapshot to return to.
        assertTrue(redo.isEnabled());
        TestSupport.waitFor(() -> events.size() == 3);

        // the newest 20 steps are kept
        for (int i = 1; i <= 21; i++) {
            undo.setEnabled(false);
            price.setInt(700 + i, true);
            TestSupport.waitFor(undo::isEnabled);
        }
        // Twenty restores succeed and the twenty-first fails: 21 edits kept the newest 20 steps,
        // which end at 701.
        for (int i = 0; i < 20; i++) assertTrue(undoSettings.restore(1));
        assertFalse(undoSettings.restore(1));
        assertEquals(701, price.getInt());
        undoSettings.clean();
        manager.disconnect();
    }

    @Test
    public void theChangeNoticeComesOncePerConnection() throws Exception {
        int[] calls = {0};
        ConnectSimpleManager manager = TestSupport.connect(egp);
        // The listener counts notices.
        ChangeSettings changeSettings = new ChangeSettings(manager, e -> calls[0]++);
        changeSettings.addMemory(memory);
        cmd.setInt(1, true);
        memory.write();
        TestSupport.waitFor(() -> calls[0] == 1);
        cmd.setInt(2, true);
        memory.write();
        // A second write on the same connection brings no second notice within 1200 ms.
        TestSupport.run(1200);
        assertEquals(1, calls[0]);

        // after a reconnect, writes of the earlier connection do not count
        String address = manager.getConnectPortName();
        manager.disconnect();
        manager.connect(address);
        TestSupport.waitFor(manager::getConnectState);
        // Reconnecting alone brings no notice; only a new write does.
        TestSupport.run(1200);
        assertEquals(1, calls[0]);
        cmd.setInt(3, true);
        memory.write();
        TestSupport.waitFor(() -> calls[0] == 2);
    }
}
