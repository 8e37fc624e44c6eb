/*
 * Reads VM variables and memory ranges over a connection in two ways: a one-time batch each time
 * the interface reports a connect, and repeating polls driven by timers. A connect batch raises
 * the periodEnabled counter, here and on every manager in the block list, until the read of its
 * final variable ends. Periodic ticks skip their reads while that counter is nonzero, so polling
 * waits for the connect reads to finish. Each poller counts its own reads that have not yet ended,
 * caps them, and clears a stuck count after ten saturated ticks. clean() stops the timers and
 * empties all lists.
 */
package eg.protocol;

import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.common.Timer;

import java.util.ArrayList;
import java.util.TimerTask;

public class ReadManager {
    /**
     * Memory ranges that are read once in each connect batch, before the variables in
     * connectVariable.
     */
    private final ArrayList<PartMemory> connectMemory = new ArrayList<>();
    private final ArrayList<VmVariable> connectVariable = new ArrayList<>();
    /**
     * Variables passed clear(true) at the start of each connect batch, before any read is issued.
     */
    private final ArrayList<VmVariable> clearVariable = new ArrayList<>();
    private final ArrayList<ActionListener> connectBeginListener = new ArrayList<>();
    private final ArrayList<ActionListener> connectEndListener = new ArrayList<>();
    private final ArrayList<PeriodMemory> periodMemoryList = new ArrayList<>();
    private final ArrayList<Timer> periodVariableTimers = new ArrayList<>();
    /**
     * Count of connect batches whose final read has not ended yet, raised by this manager and by
     * any manager that lists this one in its block list; periodic reads run only while it is 0.
     */
    private int periodEnabled = 0;
    private boolean externalPeriodEnabled = true;
    private boolean externalConnectTaskEnabled = true;
    /**
     * Managers whose periodEnabled is raised and lowered together with this one during a connect
     * batch, so their periodic polling pauses as well.
     */
    private ArrayList<ReadManager> readManagerBlockList = new ArrayList<>();

    /**
     * Priority passed to every read issued by a connect batch.
     */
    private int connectPriority = 0;
    private ConnectBaseInterface connectBaseInterface;

    public ReadManager(ConnectBaseInterface connectBaseInterface) {
        this.connectBaseInterface = connectBaseInterface;
        init();
    }

    public ReadManager(ConnectBaseInterface connectBaseInterface, int connectPriority) {
        this.connectBaseInterface = connectBaseInterface;
        this.connectPriority = connectPriority;
        init();
    }

    private void init() {
        // The null check turns connect events after clean() into no-ops, because clean() sets the
        // field to null.
        connectBaseInterface.addConnectListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (connectBaseInterface != null) {
                    runConnectTasks();
                }
            }
        });
    }

    public ConnectBaseInterface getConnectInterface() {
        return connectBaseInterface;
    }

    /**
     * Stops the period timers and turns off both switches. After this, connect tasks are
     * not started from the interface and isConnectReadEnd stays false.
     */
    public void clean() {
        externalConnectTaskEnabled = false;
        externalPeriodEnabled = false;
        readManagerBlockList.clear();
        connectMemory.clear();
        connectVariable.clear();
        clearVariable.clear();
        connectBeginListener.clear();
        connectEndListener.clear();
        for (int i = 0; i < periodMemoryList.size(); i++) {
            periodMemoryList.get(i).stop();
        }
        periodMemoryList.clear();
        for (int i = 0; i < periodVariableTimers.size(); i++) {
            periodVariableTimers.get(i).stop();
        }
        periodVariableTimers.clear();
        connectBaseInterface = null;
    }

    public void addBlockReadManager(ReadManager readManager) {
        readManagerBlockList.add(readManager);
    }

    /**
     * Runs the begin listeners, the clears, the memory reads and the variable reads, in that
     * order. The end of lastVar's read is taken as the end of the batch. For example, with no
     * variables registered and one range A whose last overlapping variable is V, periodEnabled
     * goes 0→1, and V's read end sets it back to 0 and fires the end listeners.
     */
    public void runConnectTasks() {
        if (!externalConnectTaskEnabled) return;
        VmVariable lastVar = null;
        // Resetting to 0 drops any count left over from an earlier batch that has not finished.
        periodEnabled = 0;
        for (int i = 0; i < connectBeginListener.size(); i++) {
            connectBeginListener.get(i).actionPerformed(null);
        }
        if (!connectVariable.isEmpty()) {
            lastVar = connectVariable.get(connectVariable.size() - 1);
        } else if (!connectMemory.isEmpty()) {
            if (connectMemory.get(connectMemory.size() - 1).getLastVar() != null) {
                lastVar = connectMemory.get(connectMemory.size() - 1).getLastVar();
            }
        }
        // The end listener is attached before any read is issued, so even a read that ends at once
        // is caught.
        if (lastVar != null) {
            periodEnabled++;
            for (int i = 0; i < readManagerBlockList.size(); i++) {
                readManagerBlockList.get(i).periodEnabled++;
            }
            lastVar.addReadListener(new VmListenerEnd() {
                public void endListener(VmVariable variable, boolean error) {
                    // The floor at 0 keeps the count from going negative when the reset above has
                    // already cleared it.
                    if (periodEnabled > 0) periodEnabled--;
                    for (int i = 0; i < readManagerBlockList.size(); i++) {
                        if (readManagerBlockList.get(i).periodEnabled > 0) readManagerBlockList.get(i).periodEnabled--;
                    }
                    // The listener removes itself, so it fires once per batch.
                    variable.removeReadListener(this);
                    for (int i = 0; i < connectEndListener.size(); i++) {
                        connectEndListener.get(i).actionPerformed(null);
                    }
                }
            });
        }
        for (int i = 0; i < clearVariable.size(); i++) {
            clearVariable.get(i).clear(true);
        }
        for (int i = 0; i < connectMemory.size(); i++) {
            connectMemory.get(i).memory.read(connectMemory.get(i).address, connectMemory.get(i).size, connectPriority);
        }
        for (int i = 0; i < connectVariable.size(); i++) {
            connectVariable.get(i).read(connectPriority);
        }

        // With no end variable, the end listeners fire right after the reads are issued and
        // periodEnabled stays 0.
        if (lastVar == null) {
            for (int i = 0; i < connectEndListener.size(); i++) {
                connectEndListener.get(i).actionPerformed(null);
            }
        }
    }

    public void addConnectBeginListener(ActionListener listener) {
        connectBeginListener.add(listener);
    }

    public void removeConnectBeginListener(ActionListener listener) {
        connectBeginListener.remove(listener);
    }

    public void addConnectEndListener(ActionListener listener) {
        connectEndListener.add(listener);
    }

    public void removeConnectEndListener(ActionListener listener) {
        connectEndListener.remove(listener);
    }

    /**
     * True only with an interface present, a connected state, and no connect batch pending.
     */
    public boolean isConnectReadEnd() {
        return connectBaseInterface != null && connectBaseInterface.getConnectState() && periodEnabled == 0;
    }

    public void addConnectClear(VmVariable variable) {
        clearVariable.add(variable);
    }

    public void addConnectRead(VmVariable variable) {
        connectVariable.add(variable);
    }

    public void addConnectRead(VmMemory memory) {
        connectMemory.add(new PartMemory(memory, memory.getAddress(), memory.getSize()));
    }

    public void addConnectRead(VmMemory memory, int address, int size) {
        connectMemory.add(new PartMemory(memory, address, size));
    }

    public void setConnectTaskEnabled(boolean newConnectTaskEnabled) {
        externalConnectTaskEnabled = newConnectTaskEnabled;
    }

    public boolean isConnectTaskEnabled() {
        return externalConnectTaskEnabled;
    }

    public void setPeriodEnabled(boolean newPeriodEnabled) {
        externalPeriodEnabled = newPeriodEnabled;
    }

    /**
     * Combines the internal pause count with the external switch; periodic ticks test the same two
     * conditions.
     */
    public boolean isPeriodEnabled() {
        return periodEnabled == 0 && externalPeriodEnabled;
    }

    /**
     * This timer is not kept in periodMemoryList, so removePeriodRead and changePeriod do not
     * reach it; clean() stops it. Its ticks skip the read while the period switch is off or the
     * interface is null.
     */
    public void addPeriodRead(int period, VmVariable variable, int level) {
        // The level is used as the priority of each read issued by the timer.
        Timer timer = new Timer(period, new PeriodVariable(variable, level));
        periodVariableTimers.add(timer);
        timer.setRepeats(true);
        timer.start();
    }

    public void addPeriodRead(int period, VmVariable variable) {
        addPeriodRead(period, variable, 0);
    }

    /**
     * With nextImmediately, the end of one read starts the next read at once, without waiting for
     * a tick, provided the memory's send queue is empty.
     */
    public void addPeriodRead(int period, VmMemory memory, int level, boolean nextImmediately, ActionListener listener) {
        PeriodMemory periodMemory = new PeriodMemory(memory, memory.getAddress(), memory.getSize(), level, nextImmediately, listener);
        periodMemoryList.add(periodMemory);
        periodMemory.start(period);
    }

    public void addPeriodRead(int period, VmMemory memory, int level, ActionListener listener) {
        addPeriodRead(period, memory, level, false, listener);
    }

    public void addPeriodRead(int period, VmMemory memory, ActionListener listener) {
        addPeriodRead(period, memory, 0, false, listener);
    }

    public void addPeriodRead(int period, VmMemory memory, int level) {
        addPeriodRead(period, memory, level, false, null);
    }

    public void addPeriodRead(int period, VmMemory memory) {
        addPeriodRead(period, memory, 0, false, null);
    }

    public void addPeriodRead(int period, VmMemory memory, int address, int size, int level, boolean nextImmediately, ActionListener listener) {
        PeriodMemory periodMemory = new PeriodMemory(memory, address, size, level, nextImmediately, listener);
        periodMemoryList.add(periodMemory);
        periodMemory.start(period);
    }

    public void addPeriodRead(int period, VmMemory memory, int address, int size, int level, ActionListener listener) {
        addPeriodRead(period, memory, address, size, level, false, listener);
    }

    public void addPeriodRead(int period, VmMemory memory, int address, int size, ActionListener listener) {
        addPeriodRead(period, memory, address, size, 0, false, listener);
    }

    public void addPeriodRead(int period, VmMemory memory, int address, int size, int level) {
        addPeriodRead(period, memory, address, size, level, false, null);
    }

    public void addPeriodRead(int period, VmMemory memory, int address, int size) {
        addPeriodRead(period, memory, address, size, 0, false, null);
    }

    /**
     * Removes every entry with the same memory object, address and size. The i-- keeps the index
     * on the element that shifts into slot i.
     */
    public void removePeriodRead(VmMemory memory, int address, int size) {
        PeriodMemory periodMemory;
        for (int i = 0; i < periodMemoryList.size(); i++) {
            periodMemory = periodMemoryList.get(i);
            if (periodMemory.partMemory.memory == memory && periodMemory.partMemory.address == address && periodMemory.partMemory.size == size) {
                periodMemory.stop();
                periodMemoryList.remove(i--);
            }
        }
    }

    public void removePeriodRead(VmMemory memory) {
        removePeriodRead(memory, memory.getAddress(), memory.getSize());
    }

    /**
     * Restarts only entries whose period differs. start() stops the old timer and re-attaches the
     * end listener, and the outstanding-read count is kept.
     */
    public void changePeriod(VmMemory memory, int address, int size, int period) {
        PeriodMemory periodMemory;
        for (int i = 0; i < periodMemoryList.size(); i++) {
            periodMemory = periodMemoryList.get(i);
            if (periodMemory.partMemory.memory == memory && periodMemory.partMemory.address == address && periodMemory.partMemory.size == size && periodMemory.period != period) {
                periodMemory.start(period);
            }
        }
    }

    public void changePeriod(VmMemory memory, int period) {
        changePeriod(memory, memory.getAddress(), memory.getSize(), period);
    }

    /**
     * Timer tick handler for one variable; it allows at most two reads that have not yet ended.
     */
    private class PeriodVariable implements ActionListener {
        private VmVariable variable;
        private int balansCounter;
        /**
         * Number of consecutive enabled ticks on which balansCounter was at least 2.
         */
        private int overCounter;
        private int priority;

        PeriodVariable(VmVariable variable, int priority) {
            this.variable = variable;
            this.priority = priority;
            balansCounter = 0;
            // This listener counts down on every read end of the variable, including reads started
            // elsewhere, and never goes below 0.
            variable.addReadListener(new VmListenerEnd() {
                public void endListener(VmVariable variable, boolean error) {
                    if (balansCounter > 0) {
                        balansCounter--;
                    }
                }
            });
        }

        public void actionPerformed(ActionEvent e) {
            if (periodEnabled == 0 && externalPeriodEnabled) {
                // If two reads never end, ticks see balansCounter at 2 and overCounter climbs
                // 1..10. On the tenth tick the count is reset to 0 and a new read brings it to 1,
                // so the next tick sets overCounter back to 0.
                if (balansCounter >= 2) {
                    overCounter++;
                } else {
                    overCounter = 0;
                }
                if (overCounter >= 10) {
                    balansCounter = 0;
                }
                // The count goes up only when a read is actually issued, which needs a connected
                // interface.
                if (connectBaseInterface != null && connectBaseInterface.getConnectState() && balansCounter < 2) {
                    balansCounter++;
                    variable.read(priority);
                }
            }
        }
    }

    /**
     * Polls one memory range on its own java.util.Timer, using the same outstanding-read
     * accounting as PeriodVariable.
     */
    private class PeriodMemory {
        private PartMemory partMemory;
        private int balansCounter;
        private int overCounter;
        private int priority;
        private int period;
        private boolean nextImmediately;
        private ActionListener listener;
        /**
         * Attached to the last variable overlapping the range, so the end of that variable's read
         * stands for the end of the whole range read.
         */
        private VmListenerEnd listenerRead;
        private java.util.Timer timer;

        PeriodMemory(VmMemory memory, int address, int size, int priority, boolean nextImmediately, ActionListener listener) {
            partMemory = new PartMemory(memory, address, size);
            balansCounter = 0;
            this.priority = priority;
            this.nextImmediately = nextImmediately;
            this.listener = listener;
            listenerRead = new VmListenerEnd() {
                public void endListener(VmVariable variable, boolean error) {
                    if (balansCounter > 0) balansCounter--;
                    if (PeriodMemory.this.listener != null) PeriodMemory.this.listener.actionPerformed(null);
                    // An immediate re-read needs all of these: nextImmediately set, no pause, no
                    // read outstanding, a connected interface, and an empty send queue for the
                    // memory.
                    if (PeriodMemory.this.nextImmediately && periodEnabled == 0 && externalPeriodEnabled && balansCounter == 0 && connectBaseInterface != null && connectBaseInterface.getConnectState() && partMemory.memory.getStatistic().getSendQueqeSize() == 0) {
                        balansCounter++;
                        partMemory.memory.read(partMemory.address, partMemory.size, priority);
                    }
                }
            };
        }

        //Запустит или перезапустит таймер периода
        void start(int period) {
            // Stopping first prevents two timers, or two copies of the end listener, on a restart.
            stop();
            this.period = period;
            VmVariable lastVar = partMemory.getLastVar();
            if (lastVar != null) {
                lastVar.addReadListener(listenerRead);
            }
            // A new timer is made each time because a cancelled java.util.Timer cannot schedule
            // again. The delay of 0 issues the first read at once, then one every period
            // milliseconds.
            timer = new java.util.Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    if (periodEnabled == 0 && externalPeriodEnabled) {
                        if (balansCounter >= 2) {
                            overCounter++;
                        } else {
                            overCounter = 0;
                        }
                        if (overCounter >= 10) {
                            balansCounter = 0;
                        }
                        if (connectBaseInterface != null && connectBaseInterface.getConnectState()) {
                            // Since && binds tighter than ||, nextImmediately mode allows one
                            // outstanding read and the normal mode allows two.
                            if ((nextImmediately && balansCounter == 0) || !nextImmediately && balansCounter < 2) {
                                balansCounter++;
                                partMemory.memory.read(partMemory.address, partMemory.size, priority);
                            }
                        }
                    }
                }
            }, 0, period);
        }

        void stop() {
            // A null timer means the entry is not running, so the listener is removed only once
            // per start.
            if (timer != null) {
                timer.cancel();
                timer = null;
                VmVariable lastVar = partMemory.getLastVar();
                if (lastVar != null) {
                    lastVar.removeReadListener(listenerRead);
                }
            }
        }
    }

    private class PartMemory {
        VmMemory memory;
        int address;
        int size;

        PartMemory(VmMemory memory, int address, int size) {
            this.memory = memory;
            this.address = address;
            this.size = size;
        }

        /**
         * Scans from the highest variable index down and returns the first variable with any bytes
         * inside the range, or null if none overlaps.
         */
        VmVariable getLastVar() {
            VmVariable variable;
            for (int i = memory.getVarQty() - 1; i >= 0; i--) {
                variable = memory.getVar(i);
                if (variable.getSizeInRange(address, size) > 0) {
                    return variable;
                }
            }
            return null;
        }
    }
}
