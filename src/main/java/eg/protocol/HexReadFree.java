/*
 * Reads an Intel HEX text file by name. The constructor scans the file once to pick up two record
 * types outside the standard set: a 16-bit little-endian compatibility value (0x14) and a version
 * string (0x15). It fails on any malformed line. readRange rereads the file on each call, maps
 * data records through extended segment or linear addresses, and returns the bytes that fall
 * inside a requested window; getDataShift tells where that slice starts. getLine parses and
 * validates one record for both.
 */
package eg.protocol;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;

public class HexReadFree {

    private static final int HEX_DATA = 0;
    private static final int HEX_END = 1;
    private static final int HEX_EXT_SEG = 2;
    private static final int HEX_EXT_LIN = 4;
    private static final int HEX_SPEC_COMPATIBILITY = 0x14;
    private static final int HEX_SPEC_VERSION = 0x15;

    /**
     * Stays -1, and ver stays null, when the file has no such record.
     */
    private int compEcu = -1;
    private String ver = null;
    /**
     * Offset of the first returned byte from the requested address, set by readRange;
     * Integer.MAX_VALUE after a call that found no data in range.
     */
    private int dataShift;
    private String fileName;

    /**
     * Scanning stops at the end record, at end of input, or at a line not starting with a colon.
     * Any parse error closes the reader and is rethrown as a bare Exception.
     */
    public HexReadFree(String fileName) throws Exception, FileNotFoundException {
        this.fileName = fileName;
        FileReader fr = new FileReader(this.fileName);
        BufferedReader br = new BufferedReader(fr);
        HexLine hl;
        try {
            do {
                hl = getLine(br);
                if (hl == null)
                    break;
                if (hl.type == HEX_SPEC_COMPATIBILITY && hl.data.length >= 2)
                    compEcu = (hl.data[0] & 0xFF) | ((hl.data[1] & 0xFF) << 8);
                if (hl.type == HEX_SPEC_VERSION)
                    ver = new String(hl.data);
            } while (hl.type != HEX_END);
        } catch (Exception e) {
            fr.close();
            throw new Exception();
        }
        fr.close();
    }

    public int getCompEcu() {
        return compEcu;
    }

    public String getVer() {
        return ver;
    }

    public byte[] readRange(int address, int size) {
        FileReader fr;
        try {
            fr = new FileReader(fileName);
        } catch (Exception e) {
            return null;
        }
        BufferedReader br = new BufferedReader(fr);
        HexLine hl;
        // Bytes inside the returned span that no record covers stay 0xFF.
        byte[] buffer = new byte[size];
        for (int i = 0; i < buffer.length; ++i)
            buffer[i] = ((byte) 0xFF);
        dataShift = Integer.MAX_VALUE;
        int maxDataOffset = 0;
        int extAddr = 0;
        int i;
        try {

            do {
                hl = getLine(br);
                if (hl == null)
                    break;
                // The segment base is the 16-bit value times 16, and the linear base is the value
                // times 65536. For example, a linear record with data 00 08, followed by a data
                // record at 0x0010, gives address 0x80010.
                if (hl.type == HEX_EXT_SEG)
                    extAddr = ((hl.data[0] & 0xFF) << 12) + ((hl.data[1] & 0xFF) << 4);
                if (hl.type == HEX_EXT_LIN)
                    extAddr = ((hl.data[0] & 0xFF) << 24) + ((hl.data[1] & 0xFF) << 16);
                if (hl.type == HEX_DATA) {
                    hl.address += extAddr;
                    for (i = 0; i < hl.data.length; ++i)
                        if (!(hl.address + i < address || hl.address + i >= address + size)) {
                            int dataOffset = hl.address + i - address;
                            buffer[dataOffset] = hl.data[i];
                            if (dataOffset < dataShift)
                                dataShift = dataOffset;
                            if (dataOffset > maxDataOffset)
                                maxDataOffset = dataOffset;
                        }
                }
            } while (hl.type != HEX_END);
        } catch (Exception e) {
            try {
                fr.close();
            } catch (Exception e2) {
                return null;
            }
            return null;
        }
        try {
            fr.close();
        } catch (Exception e) {
        }
        // Example: asking for address 0x1000 and size 0x100, with data only at 0x1010 to 0x101F,
        // gives dataShift 0x10 and 16 returned bytes. No data in range, or any read or parse
        // error, gives null.
        if (dataShift > maxDataOffset)
            return null;
        byte[] rdData = new byte[maxDataOffset - dataShift + 1];
        System.arraycopy(buffer, dataShift, rdData, 0, rdData.length);
        return rdData;
    }

    public int getDataShift() {
        return dataShift;
    }

    /**
     * Returns null at end of input or on a line not starting with a colon, which both callers
     * treat as the end of the file.
     */
    private HexLine getLine(BufferedReader br) throws Exception {
        String line = br.readLine();
        if (line == null || !line.startsWith(":"))
            return null;
        int len = line.length();
        if (len % 2 != 1)
            throw new Exception();
        len = (len - 1) / 2;
        byte[] lineData = new byte[len];
        for (int i = 0; i < len; ++i)
            lineData[i] = Integer.valueOf(line.substring(2 * i + 1, 2 * i + 3), 16).byteValue();
        // last byte is the two's complement checksum of the preceding bytes
        int sum = 0;
        for (int i = 0; i < len - 1; ++i)
            sum -= lineData[i];
        // For example, the end record :00000001FF has bytes 00 00 00 01 summing to 1, and -1 as a
        // byte is FF.
        if ((byte) sum != lineData[len - 1])
            throw new Exception();
        // The total byte count must be the data count plus five: the count byte, two address
        // bytes, the type byte and the checksum.
        if ((lineData[0] & 0xFF) + 5 != len)
            throw new Exception();
        HexLine hl = new HexLine();
        hl.address = ((lineData[1] & 0xFF) << 8) | (lineData[2] & 0xFF);
        hl.type = lineData[3];
        hl.data = new byte[lineData[0] & 0xFF];
        System.arraycopy(lineData, 4, hl.data, 0, hl.data.length);
        return hl;
    }

    private class HexLine {
        private int address;
        private int type;
        private byte[] data;
    }

}
