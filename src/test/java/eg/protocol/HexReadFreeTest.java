/*
 * Writes small Intel HEX files into a temporary folder and checks what HexReadFree reads from
 * them. The first test covers the compatibility value and version from their record types, data
 * placed through extended address records, and the span of a read range. The other two cover a
 * full 128-byte record, a blank line ending the file, and the rejection of bad lines.
 */
package eg.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 12: Intel HEX files. */
public class HexReadFreeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One record: ':', the bytes in hex, then their two's complement checksum. */
    private static String record(int... bytes) {
        // Bytes are count, address high and low, type, then data; the checksum makes them all sum
        // to 0 mod 256: 01 00 00 00 41 sums to 0x42, so the checksum is 0xBE.
        StringBuilder line = new StringBuilder(":");
        int sum = 0;
        for (int b : bytes) {
            line.append(String.format("%02X", b));
            sum -= b;
        }
        // sum & 0xFF turns the negative running sum into its low byte.
        return line.append(String.format("%02X", sum & 0xFF)).toString();
    }

    private String file(String... lines) throws Exception {
        File file = folder.newFile();
        // Lines are joined with newline only, and the path is returned as a String.
        Files.write(file.toPath(), String.join("\n", lines).getBytes());
        return file.getPath();
    }

    @Test
    public void readsCompatibilityVersionAndTheSpanInRangeAcrossAddressRecords() throws Exception {
        // Record types 0x14 and 0x15 carry the values read by getCompEcu and getVer, and types 04
        // and 02 set the upper address for the data records after them.
        HexReadFree hex = new HexReadFree(file(
                record(0x02, 0x00, 0x00, 0x14, 0x34, 0x12),
                record(0x03, 0x00, 0x00, 0x15, '1', '.', '0'),
                record(0x02, 0x00, 0x00, 0x04, 0x00, 0x01),
                record(0x02, 0x00, 0x10, 0x00, 0xAA, 0xBB),
                record(0x02, 0x00, 0x00, 0x02, 0x10, 0x00),
                record(0x01, 0x00, 0x13, 0x00, 0xCC),
                record(0x00, 0x00, 0x00, 0x01)));
        assertEquals(0x1234, hex.getCompEcu());
        assertEquals("1.0", hex.getVer());
        // 0x10010 from the linear address record, 0x10013 from the segment one (0x1000 * 16)
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xFF, (byte) 0xCC}, hex.readRange(0x10000, 0x100));
        // 0x10 is the distance from the requested start 0x10000 to the first loaded byte at
        // 0x10010.
        assertEquals(0x10, hex.getDataShift());
        // A range with no loaded byte gives null.
        assertNull(hex.readRange(0x20000, 0x10));
    }

    @Test
    public void aRecordOf128BytesLoadsAndABlankLineEndsTheFile() throws Exception {
        // Count 128, address 0, type 0, then 128 data bytes 0 to 127.
        int[] record = new int[4 + 128];
        record[0] = 128;
        for (int i = 0; i < 128; i++) record[4 + i] = i;
        // The version record after the blank line is never read, so getVer stays null.
        HexReadFree hex = new HexReadFree(file(record(record), "", record(0x01, 0x00, 0x00, 0x15, 'x')));
        assertNull(hex.getVer());
        byte[] data = hex.readRange(0, 256);
        // Only the 128 loaded bytes come back, not the 256 asked for.
        assertEquals(128, data.length);
        assertEquals(127, data[127]);
    }

    @Test
    public void aBadChecksumOrALineOfEvenLengthThrows() throws Exception {
        // The first line ends in BF where its bytes need BE; the second adds one digit, so with
        // the colon it has 14 characters, an even length.
        for (String bad : new String[]{":0100000041BF", record(0x01, 0x00, 0x00, 0x00, 0x41) + "0"}) {
            try {
                // A valid end record follows, so only the bad line can make the constructor throw.
                new HexReadFree(file(bad, record(0x00, 0x00, 0x00, 0x01)));
                fail(bad);
            } catch (Exception expected) {
            }
        }
    }
}
