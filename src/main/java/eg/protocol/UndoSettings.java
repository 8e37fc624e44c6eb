/*
 * Keeps an undo/redo history of VM memory contents, driven by two optional Android buttons. A
 * timer polls ReadManager.isConnectReadEnd: when the connect reads finish, tracking is enabled and
 * the history is reset, and when that state is lost, tracking is disabled and the history is reset
 * again. While enabled, each poll compares a CRC32 of every memory against the previous poll.
 * After a poll with a change and then one without, a snapshot is appended for every memory.
 * undoLevel and undoSize are shared by all UndoMemory instances, and restore writes the chosen
 * snapshot back.
 */
package eg.protocol;

import android.view.View;

import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.common.Timer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.zip.CRC32;

public class UndoSettings {
    /**
     * Up to MAX_LEVEL steps back, so each list holds at most MAX_LEVEL+1 snapshots, including the
     * newest one.
     */
    private static final int MAX_LEVEL = 20;
    private final ArrayList<UndoMemory> memoryList = new ArrayList<>();
    /**
     * Number of steps back from the newest snapshot that is currently shown; 0 means the newest.
     * undoSize is the number of steps back available.
     */
    private int undoLevel;
    private int undoSize;

    private boolean enabled;
    private ReadManager readManager;
    private View undoButton;
    private View rendoButton;
    private Timer timer;
    /** The last poll saw a change; the next quiet poll saves a snapshot. */
    private boolean lastChange;

    public UndoSettings(ReadManager readManager, View undoButton, View rendoButton) {
        this.readManager = readManager;
        this.undoButton = undoButton;
        this.rendoButton = rendoButton;
        enabled = false;
        clear();

        if (undoButton != null) {
            undoButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    restore(1);
                }
            });
        }
        if (rendoButton != null) {
            rendoButton.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    restore(-1);
                }
            });
        }

        timer = new Timer(400, new ActionListener() {
            private boolean lastReadEnd;
            @Override
            public void actionPerformed(ActionEvent e) {
                boolean readEnd = UndoSettings.this.readManager.isConnectReadEnd();
                boolean change = false;
                // These two checks act only on transitions of the read-end state, so the history
                // is reset once per connect, not on every poll.
                if(!readEnd && lastReadEnd) {
                    enabled = false;
                    clear();
                }
                if(readEnd && !lastReadEnd) {
                    enabled = true;
                    clear();
                }
                if (enabled) {
                    for (int i=0;i<memoryList.size();i++) {
                        if (memoryList.get(i).isChange()) {
                            change = true;
                        }
                    }
                    if(lastChange && !change) {
                        //Сохранение по окончанию изменений
                        for (int i = 0; i < memoryList.size(); i++) {
                            memoryList.get(i).saveUndoData();
                        }
                        // The saves above must run before undoLevel is reset, because saveUndoData
                        // pops undoLevel redo entries. Example: undoLevel 2 and undoSize 5 give 3,
                        // then 4, with level 0.
                        undoSize -= undoLevel;
                        undoLevel = 0;
                        undoSize++;
                        if (undoSize > MAX_LEVEL) {
                            undoSize = MAX_LEVEL;
                        }
                        if(UndoSettings.this.undoButton != null) {
                            UndoSettings.this.undoButton.setEnabled(true);
                        }
                        if(UndoSettings.this.rendoButton != null) {
                            UndoSettings.this.rendoButton.setEnabled(false);
                        }
                    }
                }
                lastChange = change;
                lastReadEnd = readEnd;
            }
        });
        timer.start();
    }

    public void clean() {
        timer.stop();
        memoryList.clear();
    }

    public void addMemory(VmMemory memory) {
        if (memory != null) {
            memoryList.add(new UndoMemory(memory));
        }
    }

    //Переход по уровню undo/rendo/
    public boolean restore(int diff) {
        // A diff of 1 is undo and -1 is redo; the target must stay within 0..undoSize.
        int level = undoLevel + diff;
        if (level < 0 || level > undoSize) return false;
        undoLevel = level;
        for (int i = 0; i < memoryList.size(); i++) {
            memoryList.get(i).restoreData();
        }
        // An edit still settling is overwritten by the restore, so the next poll saves nothing.
        lastChange = false;
        if (undoButton != null) {
            undoButton.setEnabled(level != undoSize);
        }
        if (rendoButton != null) {
            rendoButton.setEnabled(undoLevel > 0);
        }
        return true;
    }

    private void clear() {
        for (int i = 0; i < memoryList.size(); i++) {
            memoryList.get(i).clear();
        }
        if (undoButton != null) {
            undoButton.setEnabled(false);
        }
        if (rendoButton != null) {
            rendoButton.setEnabled(false);
        }
    }

    private class UndoMemory {
        /**
         * Holds the checksum from the previous isChange, which is what the next call compares
         * against.
         */
        private final CRC32 crc = new CRC32();
        final LinkedList<byte[]> dataList = new LinkedList<>();
        VmMemory memory;
        byte[] data;

        UndoMemory(VmMemory memory) {
            this.memory = memory;
            clear();
        }

        boolean isChange() {
            long sum;
            // Also stores the current bytes in data, which saveUndoData appends, so a save relies
            // on an earlier isChange.
            data = memory.getData(memory.getAddress(), memory.getSize());
            sum = crc.getValue();
            crc.reset();
            crc.update(data);
            return sum != crc.getValue();
        }

        /**
         * Resets the shared undoLevel and undoSize, then records the current bytes as the base
         * snapshot.
         */
        void clear() {
            undoLevel = 0;
            undoSize = 0;
            dataList.clear();
            isChange();
            saveUndoData();
        }

        void saveUndoData() {
            // Drops the undoLevel newest snapshots (the redo branch) before appending the new one.
            for(int i=0;i<undoLevel;i++) {
                dataList.pollLast();
            }
            dataList.add(data);
            if(dataList.size()>MAX_LEVEL+1) {
                dataList.pollFirst();
            }
        }

        void restoreData() {
            byte[] restoreSource;
            byte[] read;
            int varOffset;
            boolean varChange;
            int varAddress = 0;
            int varSize = 0;
            // The newest snapshot is at size-1. For example, with size 4 and undoLevel 1, index 2
            // is restored.
            restoreSource = dataList.get(dataList.size() - undoLevel - 1);
            read = memory.getData(memory.getAddress(), memory.getSize());
            memory.setData(memory.getAddress(), restoreSource, true);
            // Refreshing the CRC here keeps the next poll from counting the restore as a user
            // edit.
            isChange();
            //Consecutive changed variables are written as one block
            for (int i = 0; i < memory.getVarQty(); i++) {
                VmVariable variable = memory.getVar(i);
                varChange = false;
                // The offset is relative to the start of the memory, so it indexes both byte
                // arrays.
                varOffset = variable.getAddress() - memory.getAddress();
                for (int j = 0; j < variable.getSize(); j++) {
                    if (restoreSource[varOffset] != read[varOffset]) {
                        varChange = true;
                        break;
                    }
                    varOffset++;
                }
                if (varChange) {
                    // varSize 0 means no run is open.
                    if (varSize == 0) {
                        varAddress = variable.getAddress();
                    }
                    varSize += variable.getSize();
                } else {
                    // An unchanged variable ends the open run of changed variables, and that run
                    // is written.
                    if (varSize > 0) {
                        memory.write(varAddress, varSize);
                    }
                    varSize = 0;
                    varAddress = 0;
                }
            }
            // Writes a run that is still open after the last variable.
            if (varSize > 0) {
                memory.write(varAddress, varSize);
            }
        }
    }
}
