/*
 * Keeps a list of device memories and moves their contents between them and a record file that is
 * read and written through ArrayFile. Record 0 of that file holds a key and record 1 an info text.
 * Each later record holds a 4-byte little-endian address, a 4-byte size and the memory bytes.
 * saveToFile builds that layout, and the load methods match records to registered memories by
 * address. loadFromFileToDevice also checks headers against current memory, pauses the
 * ReadManager's periodic reading and writes each memory to the device; once the last variable's
 * write ends, it resumes reading and fires the end listeners.
 */
package eg.protocol;

import eg.common.ActionListener;
import eg.common.ArrayFile;

import java.util.ArrayList;
import java.util.Arrays;

public class FileMemory {

    private String fileKey;
    private String readKey;
    private String infoText;

    /**
     * Pairs a registered memory with its header rule. A positive headerSize is the count of
     * leading bytes that must match and are not written. Zero keeps the memory out of the device
     * load. A negative value means a 2-byte check, a 4-byte skip and a length taken from the file.
     * fileLineNumber is the record index found by the last device load.
     */
    private class MemoryConfig {
        VmMemory memory;
        int headerSize;
        int fileLineNumber;

        MemoryConfig(VmMemory mem, int hs) {
            memory     = mem;
            headerSize = hs;
            fileLineNumber = 0;
        }
    }

    private final ArrayList<MemoryConfig> memoryList      = new ArrayList<MemoryConfig>();
    private final ArrayList<ActionListener> loadBeginListener = new ArrayList<ActionListener>();
    private final ArrayList<ActionListener> loadEndListener   = new ArrayList<ActionListener>();
    /**
     * Optional; when set, its periodic reading is turned off during a device load and turned back
     * on when the load ends.
     */
    private ReadManager readManager = null;

    public FileMemory(String fileKey) {
        infoText = "";
        this.fileKey = fileKey;
    }

    public FileMemory(String fileKey, String infoText, ReadManager readManager) {
        this.fileKey     = fileKey;
        this.infoText    = infoText;
        this.readManager = readManager;
    }

    /**
     * Detaches the read manager and drops every memory and listener, so the object must be filled
     * again before it is used to load or save.
     */
    public void clean() {
        readManager = null;
        memoryList.clear();
        loadBeginListener.clear();
        loadEndListener.clear();
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getFileKey() {
        return fileKey;
    }

    /**
     * Key text found in record 0 by the last load attempt of loadFromFileToDevice or
     * loadFromFileToSoftware; null if that attempt failed before record 0 was read.
     */
    public String getReadKey() {
        return readKey;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public void addMemory(VmMemory memory, int headerSize) {
        memoryList.add(new MemoryConfig(memory, headerSize));
    }

    /**
     * Compares memories by identity, so every entry holding this same object is updated, while an
     * equal but distinct object is not.
     */
    public void setHeaderSize(VmMemory memory, int headerSize) {
        for (int i = 0; i < memoryList.size(); ++i)
            if (memory == memoryList.get(i).memory)
                memoryList.get(i).headerSize = headerSize;
    }

    /**
     * Returns ArrayFile's nonzero code on a read failure. Returns -1 for an empty file, or when no
     * record matches a memory with a nonzero headerSize. Returns 2 when the key differs, or when a
     * header differs from current memory contents, and 0 once writes are started. Nothing is
     * written unless every matched header agrees.
     */
    public int loadFromFileToDevice(Object fileInput) {
        ArrayFile af = new ArrayFile();
        ArrayList<MemoryConfig> memListFromFile = new ArrayList<MemoryConfig>();
        readKey = null;
        int res, i, j;
        boolean dataDiffer = false;
        if ((res = af.readFromFile(fileInput)) != 0)
            return res;
        if (af.isEmpty())
            return -1;
        readKey = new String(af.get(0));
        // An empty fileKey accepts a file with any key.
        if (fileKey.equals("") || Arrays.equals(af.get(0), fileKey.getBytes())) {
            for (i = 2; i < af.size(); ++i) {
                byte[] chunk = af.get(i);
                if (chunk.length < 8)
                    continue;
                // little-endian address in the first 4 bytes
                int address = 0;
                for (j = 0; j < 4; ++j)
                    address |= (chunk[j] & 0xFF) << (j * 8);
                // A record may match several memories at the same address; each one is checked and
                // loaded from it.
                for (j = 0; j < memoryList.size(); ++j)
                    if (memoryList.get(j).memory.getAddress() == address) {
                        if (memoryList.get(j).headerSize == 0)
                            continue;
                        memListFromFile.add(memoryList.get(j));
                        memoryList.get(j).fileLineNumber = i;
                        // header in the file must match the header currently in the device memory
                        byte[] hdr, cmp;
                        // A negative headerSize compares only 2 bytes, though 4 are skipped when
                        // writing.
                        if (memoryList.get(j).headerSize > 0)
                            hdr = new byte[memoryList.get(j).headerSize];
                        else
                            hdr = new byte[2];
                        System.arraycopy(chunk, 8, hdr, 0, hdr.length);
                        cmp = memoryList.get(j).memory.getData(memoryList.get(j).memory.getAddress(), hdr.length);
                        if (!Arrays.equals(hdr, cmp))
                            dataDiffer = true;
                    }
            }
            if (memListFromFile.isEmpty())
                return -1;
            if (dataDiffer)
                return 2;
            // Reading stays off from here until the end listener below runs; past this point the
            // method always returns 0.
            if (readManager != null)
                readManager.setPeriodEnabled(false);
            for (i = 0; i < loadBeginListener.size(); ++i)
                loadBeginListener.get(i).actionPerformed(null);
            // The listener goes on the last variable of the last matched memory, since that memory
            // is written last in the loop below. It removes itself after one call and fires the
            // end listeners whatever dataOk reports.
            VmMemory lastMem = memListFromFile.get(memListFromFile.size() - 1).memory;
            VmVariable lastVar = lastMem.getVar(lastMem.getVarQty() - 1);
            lastVar.addWriteListener(new VmListenerEnd() {
                @Override
                public void endListener(VmVariable var, boolean dataOk) {
                    var.removeWriteListener(this);
                    if (readManager != null)
                        readManager.setPeriodEnabled(true);
                    for (int i = 0; i < loadEndListener.size(); ++i)
                        loadEndListener.get(i).actionPerformed(null);
                }
            });
            for (i = 0; i < memListFromFile.size(); ++i) {
                MemoryConfig cfg = memListFromFile.get(i);
                byte[] chunk = af.get(cfg.fileLineNumber);
                int hsz;
                // Example: a memory of size 100 with headerSize 4 and a 108-byte record gives size
                // 96, copied from record offset 12 to memory address + 4.
                if (cfg.headerSize > 0)
                    hsz = cfg.headerSize;
                else
                    hsz = 4;
                int size = cfg.memory.getSize() - hsz;
                if (cfg.headerSize < 0 && cfg.memory.getVarHeaderSize() != null && cfg.memory.getHeaderSize() != 0)
                    if (size > cfg.memory.getHeaderSize() - hsz)
                        size = cfg.memory.getHeaderSize() - hsz;
                if (size > chunk.length - 8 - hsz)
                    size = chunk.length - 8 - hsz;
                // Bytes 10 and 11 of the record are the third and fourth header bytes, read as a
                // little-endian length that includes the header. With hsz 4 and a stored length of
                // 48, at most 44 bytes are copied.
                if (cfg.headerSize < 0) {
                    // length stored in the file header limits the data to write
                    int fileStructSize = (chunk[10] & 0xFF) | ((chunk[11] & 0xFF) << 8);
                    if (fileStructSize > 0)
                        if (size > fileStructSize - hsz)
                            size = fileStructSize - hsz;
                }
                byte[] data = new byte[size];
                System.arraycopy(chunk, 8 + hsz, data, 0, data.length);
                // setData updates the local copy, then write sends the whole range after the
                // header, not only the bytes copied from the file.
                cfg.memory.setData(cfg.memory.getAddress() + hsz, data, true);
                cfg.memory.write(cfg.memory.getAddress() + hsz, cfg.memory.getSize() - hsz);
            }
        } else
            return 2;
        return 0;
    }

    public void addLoadBeginListener(ActionListener listener) {
        loadBeginListener.add(listener);
    }

    public void removeLoadBeginListener(ActionListener listener) {
        loadBeginListener.remove(listener);
    }

    public void addLoadEndListener(ActionListener listener) {
        loadEndListener.add(listener);
    }

    public void removeLoadEndListener(ActionListener listener) {
        loadEndListener.remove(listener);
    }

    /**
     * Fills local memory only, with no header check and no device write. The whole record after
     * the 8-byte prefix, header included, is stored, and the size field is ignored. A non-null
     * prefix must begin the key in record 0, otherwise 2 is returned.
     */
    public int loadFromFileToSoftware(Object fileInput, String prefix) {
        ArrayFile af = new ArrayFile();
        int res;
        readKey = null;
        if ((res = af.readFromFile(fileInput)) != 0)
            return res;
        if (af.isEmpty())
            return -1;
        readKey = new String(af.get(0));
        if (prefix != null && !readKey.startsWith(prefix))
            return 2;
        for (int i = 2; i < af.size(); ++i) {
            byte[] chunk = af.get(i);
            // Records too short for the 8-byte prefix are skipped, as the device load does.
            if (chunk.length < 8)
                continue;
            int address = 0;
            for (int j = 0; j < 4; ++j)
                address |= (chunk[j] & 0xFF) << (j * 8);
            byte[] data = new byte[chunk.length - 8];
            System.arraycopy(chunk, 8, data, 0, data.length);
            for (int j = 0; j < memoryList.size(); ++j)
                if (memoryList.get(j).memory.getAddress() == address)
                    memoryList.get(j).memory.setData(address, data, true);
        }
        return 0;
    }

    public int loadFromFileToSoftware(Object fileInput) {
        return loadFromFileToSoftware(fileInput, null);
    }

    /**
     * Loads only the given memory, which need not be registered; the key is neither checked nor
     * stored in readKey.
     */
    public int loadFromFileToMemory(Object fileInput, VmMemory memory) {
        ArrayFile af = new ArrayFile();
        int res;
        if ((res = af.readFromFile(fileInput)) != 0)
            return res;
        if (af.isEmpty())
            return -1;
        for (int i = 2; i < af.size(); ++i) {
            byte[] chunk = af.get(i);
            // Records too short for the 8-byte prefix are skipped, as the device load does.
            if (chunk.length < 8)
                continue;
            int address = 0;
            for (int j = 0; j < 4; ++j)
                address |= (chunk[j] & 0xFF) << (j * 8);
            byte[] data = new byte[chunk.length - 8];
            System.arraycopy(chunk, 8, data, 0, data.length);

            if (memory.getAddress() == address)
                memory.setData(address, data, true);
        }
        return 0;
    }

    /**
     * Records follow registration order, and each record holds the memory's current content from
     * getData over its full size. Returns ArrayFile's write result.
     */
    public int saveToFile(Object fileInput) {
        ArrayFile af = new ArrayFile();
        af.add(fileKey.getBytes());
        af.add(infoText.getBytes());
        for (int i = 0; i < memoryList.size(); ++i) {
            int size = memoryList.get(i).memory.getSize();
            int address = memoryList.get(i).memory.getAddress();
            // 4 bytes address, 4 bytes size (little-endian), then the data
            byte[] data = new byte[size + 8];
            for (int j = 0; j < 4; ++j)
                data[j] = (byte) (address >> (j * 8) & 255);
            for (int j = 0; j < 4; ++j)
                data[j + 4] = (byte) (size >> (j * 8) & 255);
            System.arraycopy(memoryList.get(i).memory.getData(address, size), 0, data, 8, size);
            af.add(data);
        }
        return af.writeToFile(fileInput);
    }

}
