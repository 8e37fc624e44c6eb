/*
 * Checks Crc8, Crc32, Rc4 and Debug against fixed expected values. The CRC tests feed the nine
 * ASCII digits and a few hand-made words, and the Rc4 test reads successive keystream values from
 * a short key. The Debug test captures System.out and checks that exactly one formatted line was
 * printed.
 */
package eg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eg.common.debug.Debug;
import eg.common.debug.DebugConsole;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 18: checksums, keystream and debug output. */
public class ChecksumTest {
    /**
     * The nine ASCII characters 1 to 9, the usual check input for CRC catalogue values.
     */
    private static final byte[] CHECK = "123456789".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void crc8AndCrc32GiveTheirCatalogueValues() {
        Crc8 crc8 = new Crc8(0, 0x07);
        assertEquals((byte) 0xF4, crc8.calc(CHECK));
        // calc keeps the running value, so empty input returns the CRC of the check string again.
        assertEquals((byte) 0xF4, crc8.calc(new byte[0]));
        crc8.reset();
        // After reset the register holds the initial value 0 given to the constructor.
        assertEquals(0, crc8.getCrc());

        // MSB first, no reflection, no final XOR: a word "1234" gives the CRC-32/MPEG-2 of those bytes
        Crc32 crc32 = new Crc32();
        crc32.calc(0x31323334);
        assertEquals(0xA695C4AA, crc32.getCrc());
        // bytes are packed little-endian into words
        crc32.reset();
        crc32.calc(new byte[]{0x34, 0x33, 0x32, 0x31});
        assertEquals(0xA695C4AA, crc32.getCrc());
        // a partial word keeps 0xff in its unfilled bytes: {0x01, 0x02} is fed as 0xffff0201
        crc32.reset();
        crc32.calc(new byte[]{0x01, 0x02});
        assertEquals(0x5B7BE7C5, crc32.getCrc());
    }

    @Test
    public void rc4GivesTheKeystreamAfter1024DiscardedBytesAndSeeksBack() {
        Rc4 rc4 = new Rc4("Key".getBytes(StandardCharsets.US_ASCII));
        // Successive calls return successive values, so the order of these asserts matters.
        assertEquals(202, rc4.getValue());
        assertEquals(136, rc4.getValue());
        assertEquals(10, rc4.getExacly(5));
        assertEquals(7, rc4.getExacly(2));
        assertEquals(95, rc4.getValue());
    }

    @Test
    public void debugPrintsOnlyUpToTheLevelsOfTheObjectAndTheConsole() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to an autoflushing stream so the lines can be counted; the finally block
        // restores System.out even if a call inside throws.
        System.setOut(new PrintStream(printed, true));
        try {
            Debug debug = new Debug();
            debug.setDebugInterface("Obj", new DebugConsole(Debug.LEVEL_WARNING));
            // Only this call prints: error lies within the warning level of the console.
            debug.debug(Debug.LEVEL_ERROR, "run", "value %d", 7);
            // Info is above the console's warning level and is dropped, and LEVEL_OFF is not
            // printed either.
            debug.debug(Debug.LEVEL_INFO, "run", "info");
            debug.debug(Debug.LEVEL_OFF, "run", "off");
            // Lowering the object's own level to error drops the warning that follows.
            debug.setDebugLevel(Debug.LEVEL_ERROR);
            debug.debug(Debug.LEVEL_WARNING, "run", "warning");
            // The object level is raised to debug, but a console at LEVEL_OFF still prints
            // nothing, so both levels must allow a message.
            debug.setDebugInterface("Obj", new DebugConsole(Debug.LEVEL_OFF), Debug.LEVEL_DEBUG);
            debug.debug(Debug.LEVEL_ERROR, "run", "console off");
        } finally {
            System.setOut(out);
        }
        String[] lines = printed.toString().split("\n");
        assertEquals(1, lines.length);
        // The leading number is matched as any digits, so its value does not affect the result.
        assertTrue(lines[0], lines[0].matches("\\d+ ERROR - Obj\\.run\\(\\): value 7"));
    }
}
