package eg.protocol;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.ArrayList;

/** A variable inside a VmMemory. It holds the variable data and informs
 * registered listeners about changes, reads and writes.
 * Change listeners get a bit mask telling which of the first 32 bits changed.
 */
public class VmVariable {

	/** Holds the main variable data */
	private byte[] mainData;
	
	/** Backup data buffer. Can be use to store the current or
	 * last variable if needed. This is used to restore failed
	 * discrete writes to previous values. */
	private byte[] backupData;
	
	/** Write data buffer. Can be used to store the write data if needed. */
	private byte[] writeData;
	
	/** Collects the read data till all data of the var is read. */
	private byte[] readData;

	/** Entry to synchronize the data buffer */
	private final Object mutexData = new Object();
	
	/** If true, the short, int and long values are read unsigned. */
	public boolean unsigned;

	/** Time stamp of the last read-writes */
	long writeTimeStamp, readTimeStamp;
	
	// ---- server / client communication values ----
	
	/** Write confirm size. If a var is written the confirm size holds
	 * the already confirmed write bytes. If its reaching the size of the
	 * variable the write is finished.*/
	private int writeConfirmSize;
	
	/** Read size. Holds the number of bytes already read for this var.
	 * If this reaches the size of the var, the read is finished.*/
	private int readSize;

	// ---- listener system variables ----

	/** Bit mask of the enabled single bit listeners. All bits are enabled by default. */
	private int enabledChangeBitListenerMask;
	
	/** If set to false, the state change listeners are not informed any more. */
	private boolean enabledChangeListener;
	
	/** If set to false, the read listeners are not informed any more. */
	private boolean enabledReadListener;
	
	/** If set to false, the write listeners are not informed any more. */
	private boolean enabledWriteListener;

	/** List of the bit numbers watched by the bit listeners in list "listenerChangeBitList" */
	private final ArrayList<Integer> listenerChangeBitNrList;
	
	/** List of listeners which watches single bits of the var if they change. */
	private final ArrayList<VmListenerChangeBit> listenerChangeBitList;
	
	/** List of listeners which are informed if the var has changed. */
	private final ArrayList<VmListenerChange> listenerChangeList;
	
	/** List holding listeners which are informed about read variable completes. */
	private final ArrayList<VmListenerEnd> listenerReadList;
	
	/** List holding listeners which are informed about write variable completes. */
	private final ArrayList<VmListenerEnd> listenerWriteList;
	
	/**
	 * Bit views created by addVarBit. A view's index in this list is also its bit number, so views
	 * must only be appended, never removed or reordered.
	 */
	private final ArrayList<VmVariableBit> varBitList;
	
	/** Handler used to forward listener calls to a main thread */
	private Handler mainThreadHandler;

	// ---- general var information ----

	/** Name of the variable. */
	public String name;

	/** Memory assigned to this variable */
	private VmMemory memory;
	
	/** Address of the variable. */
	private int address;

	/** Size of the variable data buffer. */
	private int size;
	
	/** Constructor of a VmVariable. It creates the internal data byte array and sets it to 0.
	 * @param address - Address number of the variable
	 * @param length - Data buffer size in bytes */
	VmVariable(VmMemory memory, int address, int length) {
		listenerChangeBitList = new ArrayList<VmListenerChangeBit>();
		listenerChangeBitNrList = new ArrayList<Integer>();
		listenerChangeList = new ArrayList<VmListenerChange>();
		listenerReadList = new ArrayList<VmListenerEnd>();
		listenerWriteList = new ArrayList<VmListenerEnd>();
		enabledChangeListener = true;
		enabledReadListener = true;
		enabledWriteListener = true;
		// All 32 single-bit listeners start enabled. Each bit of this mask lines up with a bit of
		// the change mask passed to runChangeListeners.
		enabledChangeBitListenerMask = 0xFFFFFFFF;
		this.memory = memory;
		this.address = address;
		mainData = new byte[length];
		backupData = new byte[length];
		readData = new byte[length];
		writeData = new byte[length];
		size = length;
		unsigned = false;
		varBitList = new ArrayList<VmVariableBit>();
		// Every listener call is posted to the main looper, so listeners run later on the main
		// thread, not on the thread that changed the data.
		mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());
		for (int i=0; i<size; i++) {
			mainData[i] = 0;
			backupData[i] = 0;
			readData[i] = 0;
		}
	} //constructor

	/** Cleans up the VmVariable. After this the variable shouldn't be used any more. */
	public void clean() {
		// Dropping the memory makes later read, write and getShiftAddress calls fail, so clean()
		// must be the last call on this variable.
		memory = null;
		listenerChangeBitList.clear();
		listenerChangeBitNrList.clear();
		listenerChangeList.clear();
		listenerReadList.clear();
		listenerWriteList.clear();
		varBitList.clear();
	} //clean()

	/** Adds a VmVariableBit object to this variable and gets it returned. You
	 * can use it to set and get single values from the var.
	 * @return newly created object or null.
	 */
	public VmVariableBit addVarBit() {
		return addVarBit(null);
	} //addVarBit()
	
	/** Adds a new VmVariableBit to this variable and sets its name.
	 * The VmVariableBit is needed for simpler value changes and listening to them.
	 * @param name of VarBit
	 * @return new added VmVariableBit or null
	 */
	public VmVariableBit addVarBit(String name) {
		VmVariableBit varBit;
		
		// The cap of 32 keeps every bit number inside the 32-bit change mask that the bit
		// listeners are filtered with.
		if (varBitList.size() >= size*8 || varBitList.size() >= 32) return null;
		// The new view gets the next free bit number, so views map to bits 0, 1, 2 ... in creation
		// order.
		varBit = new VmVariableBit(this, varBitList.size());
		varBit.name = name;
		varBitList.add(varBit);
		return varBit;
	} //addVarBit(String name)

	/** Returns the requested VmVariableBit or null.
	 * @param nr of the bit, starting with 0.
	 * @return null or requested variable.
	 */
	public VmVariableBit getVarBit(int nr) {
		if (varBitList.size() <= nr) return null;
		return varBitList.get(nr);
	} //getVarBit(int nr)
	
	/** Returns the requested VmVariableBit or null.
	 * @param name of the bit.
	 * @return null or requested variable.
	 */
	public VmVariableBit getVarBit(String name) {
		int targNr;

		targNr = 0;
		while (targNr < varBitList.size()) {
			// A view created without a name never matches here.
			if (name.equals(varBitList.get(targNr).name)) return varBitList.get(targNr);
			targNr++;
		}
		return null;
	} //getVarBit(String name)
	
	/** Returns how many VmVarBits exists.
	 * @return length of the VmVarBit array
	 */
	public int getVarBitQty() {
		return varBitList.size();
	} //getVarBitQty()
	
	/** Copies the backup data back into the main data buffer
	 * and informs the listeners if data changed.
	 */
	void restoreBackupData() {
		// Listeners are informed, so a rollback after a failed write shows up as an ordinary
		// change.
		setData(backupData, true);
	} //restoreBackupData()

	/** Makes a backup of the current variable data in the internal backup data.
	 * It is used to make a rollback of the var if it is overwritten erroneously. */
	void saveBackupData() {
		synchronized (mutexData) {
			System.arraycopy(mainData, 0, backupData, 0, size);
		}
	} //saveBackupData()
	
	/** Copies the write data back into the main data buffer
	 * and informs the listeners if data changed.
	 */
	void restoreWriteData() {
		setData(writeData, true);
	} //restoreWriteData()

	/** Makes a backup of the current data which is gonna to be written.
	 * It is used to restore the backup if a write fails. */
	void saveWriteData() {
		synchronized (mutexData) {
			System.arraycopy(mainData, 0, writeData, 0, size);
		}
	} //saveWriteData()

	/** Checks how much bytes are written in the given data segment. The function is used
	 * to find out if a variable write is confirmed completely.
	 * @param offset - Address offset of the confirmed data.
	 * @param qty - Number of bytes confirmed.
	 * @return Number of confirmed write bytes.
	 */
	int checkConfirmWrite(int offset, int qty) {
		qty = getSizeInRange(offset, qty);
		if (qty > 0) {
			// A segment starting at or before the variable start opens a new confirmation round,
			// so counting restarts from zero. Segments starting inside the variable are added to
			// the running total.
			if (offset <= address) writeConfirmSize = 0; 
			writeConfirmSize += qty;
			return writeConfirmSize;
		}
		return 0;
	} //checkConfirmWrite()

	/** Sends read data to the variable. When all bytes of the variable are read,
	 * the data is taken over into the main data.
	 * @param offset - Byte offset of the supplied data.
	 * @param data - New data for the variable
	 * @return - number of bytes read so far, 0 if the data is not in range.
	 */
	int setReadData(int offset, byte[] data) {
		if (data == null) return 0;
		int qty = getSizeInRange(offset, data.length);
		if (qty <= 0) return 0;
		// Same rule as checkConfirmWrite: a segment covering the variable start restarts
		// collection. Example: address 10, size 4, data of 6 bytes at offset 8 copies data[2..5]
		// to readData[0..3], and readSize becomes 4.
		if (offset <= address) {
			readSize = 0;
			System.arraycopy(data, address-offset, readData, 0, qty);
		} else {
			System.arraycopy(data, 0, readData, offset-address, qty);
		}
		readSize += qty;
		// mainData is only replaced once all bytes have arrived, so listeners never see a
		// half-read value. If the running count overshoots size, it never equals it and no
		// takeover happens.
		if (readSize == size) setData(readData, true); //the var is complete
		
		return readSize;
	} //setReadData()
	
	/** Checks how much bytes are readable starting and length of a data segment.
	 * The function is used to find out if a variable is read completely.
	 * @param offset - Address offset of the data.
	 * @param qty - Length of the segment.
	 * @return Number of bytes which can used for this var.
	 */
	int getSizeInRange(int offset, int qty) {
		// Result is the overlap of [offset, offset+qty) with [address, address+size). With address
		// 10 and size 4: (8, 5) gives 3, (12, 5) gives 2, (8, 10) gives 4, and (14, 2) gives 0.
		if (offset+qty <= address || address+size <= offset) return 0;
		if (offset <= address) {
			qty -= address-offset;
			if (qty <= size) return qty; //qty is already the right size
		} else { //offset is larger than address
			int maxQty = size-(offset-address);
			if (maxQty > qty) return qty; //qty is still the right size
			return maxQty; //take the rest of the variable
		}
		return size; //take the biggest possible size
	} //getSizeInRange()
	
	/** Returns the System time of the last write.
	 * @return time in milliseconds
	 */
	public long getWriteTimeStamp() {
		return writeTimeStamp;
	} //getWriteTimeStamp()

	/** Returns the System time of the last read.
	 * @return time in milliseconds
	 */
	public long getReadTimeStamp() {
		return readTimeStamp;
	} //getReadTimeStamp()

	// --------------------------- listeners ---------------------------
	
	/** Returns the VmMemory of this variable.
	 * @return the VmMemory object
	 */
	public VmMemory getMemory() {
		return memory;
	} //getMemory()
	
	/** Gets the address of this variable.
	 * @return address
	 */
	public int getAddress() {
		return address;
	} //getAddress()
	
	/** Returns the difference between variable address and memory address.
	 * @return address
	 */
	public int getShiftAddress() {
		return address-memory.getAddress();
	} //getShiftAddress()
	
	/** Gets the size the variable buffer in bytes.
	 * @return size in bytes
	 */
	public int getSize() {
		return size;
	} //getSize()
	
	/** Adds a state change listener of the VmVariable.
	 * This listener is informed if the variable changes.
	 * @param e - change listener
	 * @param callNow - if set to true: the listener is called at once.
	 */
	public void addChangeListener(VmListenerChange e, boolean callNow) {
		// Null and duplicate listeners are ignored, so a listener is called at most once per
		// change.
		if (e == null || listenerChangeList.contains(e)) return;
		listenerChangeList.add(e);
		if (callNow) {
			e.changeListener(this);
		}
	} //addChangeListener()
	
	/** Adds a state change listener of the VmVariable.
	 * This listener is informed if the variable changes.
	 * @param e - change listener
	 */
	public void addChangeListener(VmListenerChange e) {
		addChangeListener(e, false);
	} //addChangeListener()

	/** Removes the single state change listener from this var.
	 * @param e - change listener
	 * @return true if item was found and deleted
	 */
	public boolean removeChangeListener(VmListenerChange e) {
		return listenerChangeList.remove(e);
	} //removeChangeListener()
	
	/** Removes all state change listeners.
	 */
	public void removeAllChangeListeners() {
		listenerChangeList.clear();
	} //removeAllChangeListeners()

	/** Adds a listener for a single bit of this variable
	 * to be informed if the single bit changes.
	 * @param bitNr Bit number of the variable, which gets watched.
	 * @param e change listener for the single bit.
	 * @param callNow True if the listener should be called at once.
	 */
	public void addChangeBitListener(int bitNr, VmListenerChangeBit e, boolean callNow) {
		if (e == null) return;
		// Only the first four bytes produce change-mask bits. A bit beyond bit 31, or beyond the
		// buffer, would never be reported, so it is not registered.
		if (bitNr >= 32 || bitNr/8 >= size) return; //the bit index is too high for this buffer
		// Listener and bit number go into two parallel lists at the same index. Unlike the other
		// add methods, there is no duplicate check, so the same listener can watch several bits.
		listenerChangeBitList.add(e);
		listenerChangeBitNrList.add(bitNr);
		if (callNow) e.changeBitListener(this, bitNr);
	} //addChangeBitListener()

	/** Adds a listener for a single bit of this variable
	 * to be informed if the single bit changes.
	 * @param bitNr Bit number of the variable, which gets watched.
	 * @param e change listener for the single bit.
	 */
	public void addChangeBitListener(int bitNr, VmListenerChangeBit e) {
		addChangeBitListener(bitNr, e, false);
	} //addChangeBitListener()

	/** Sets if the change listeners and single bit listeners of this var are informed.
	 * @param enabled - is true: listeners get notified.
	 */
	public void setChangeListenersEnabled(boolean enabled) {
		enabledChangeListener = enabled;
	} //setChangeListenersEnabled()
	
	/** Sets if the listeners of a single bit are informed.
	 * If disabled the listener does not get notified by events even if it accepts the bit change.
	 * @param bitNr - 0: LSB, 31: MSB
	 * @param enabled - is true: listener gets notified.
	 */
	public void setChangeBitListenersEnabled(int bitNr, boolean enabled) {
		int oneBit = 1<<bitNr;
		// Clearing first and then setting leaves the bit exactly equal to enabled, whatever its
		// state was before.
		enabledChangeBitListenerMask &= ~oneBit; //set bitNr to false
		if (enabled) enabledChangeBitListenerMask |= oneBit; //set bitNr to enabled
	} //setChangeBitListenersEnabled()
	
	/** Informs the change listeners in the main thread.
	 * A single bit listener has to accept this bit and it has to be enabled.
	 * @param BitChangeMask - 0x1: LSB, 0x80000000: MSB of 32 bits
	 */
	public void runChangeListeners(int BitChangeMask) {
		// The enabled flag is checked when posting, not when the posted runnable runs.
		if ((listenerChangeList.isEmpty()==false || listenerChangeBitList.isEmpty()==false) && enabledChangeListener) {
			mainThreadHandler.post(new SyncChangeListener(this, BitChangeMask));
		}
	} //runChangeListeners(int BitChangeMask)
	
	/** Informs all change listeners of this variable.
	 */
	private class SyncChangeListener implements Runnable {
		private VmVariable lv;
		private int bitMaskChange;
		
		SyncChangeListener(VmVariable var, int bitMaskChange) {
			this.lv = var;
			this.bitMaskChange = bitMaskChange;
		}

		@Override
		public void run() {
			int si2, bitNr, oneBit;

			// The lists are read when the runnable runs on the main thread. Listeners added or
			// removed after posting are already included or skipped.
			for (int si=0; si<listenerChangeList.size(); si++)
				listenerChangeList.get(si).changeListener(lv);
			for (si2=0; si2<listenerChangeBitList.size(); si2++) {
				bitNr = listenerChangeBitNrList.get(si2);
				oneBit = 1<<bitNr;
				// A bit listener fires only if its bit is in the change mask and still enabled in
				// enabledChangeBitListenerMask at run time.
				if ((bitMaskChange & oneBit) != 0 &&
					(enabledChangeBitListenerMask & oneBit) != 0)
					listenerChangeBitList.get(si2).changeBitListener(lv, bitNr);
			}
		} //run
	} //class SyncChangeListener
	
	/** Adds a listener which gets informed if the variable has been read
	 * @param e - read listener
	 */
	public void addReadListener(VmListenerEnd e) {
		if (e == null || listenerReadList.contains(e)) return;
		listenerReadList.add(e);
	} //addReadListener()

	/** Removes the single read listener from this var.
	 * @param e - read listener
	 * @return true if item was found and deleted
	 */
	public boolean removeReadListener(VmListenerEnd e) {
		return listenerReadList.remove(e);
	} //removeReadListener()

	/** Removes all read listeners.
	 */
	public void removeAllReadListeners() {
		listenerReadList.clear();
	} //removeAllReadListeners()

	/** Sets if the read listeners of the variable are informed.
	 * @param enabled - is true: listeners get notified.
	 */
	public void setReadListenersEnabled(boolean enabled) {
		enabledReadListener = enabled;
	} //setReadListenersEnabled()
	
	/** Informs all listeners of the variable's read event. They get a main thread call.
	 */
	void runReadListeners(boolean success) {
		if (listenerReadList.isEmpty()==false && enabledReadListener) {
			mainThreadHandler.post(new SyncReadListener(this, success));
		}
	} //runReadListeners()
	
	/** Informs all read listeners of this variable.
	 */
	private class SyncReadListener implements Runnable {
		private VmVariable lv;
		private boolean success;
		
		SyncReadListener(VmVariable var, boolean success) {
			this.lv = var;
			this.success = success;
		}

		@Override
		public void run() {
			for (int si=0; si<listenerReadList.size(); si++) {
				listenerReadList.get(si).endListener(lv, success);
			}
		}		
	} //class SyncReadListener
	
	/** Adds a listener which gets informed if the variable has been written
	 * @param e - write listener
	 */
	public void addWriteListener(VmListenerEnd e) {
		if (e == null || listenerWriteList.contains(e)) return;
		listenerWriteList.add(e);
	} //addWriteListener()

	/** Removes the single write listener from this var.
	 * @param e - write listener
	 * @return true if item was found and deleted
	 */
	public boolean removeWriteListener(VmListenerEnd e) {
		return listenerWriteList.remove(e);
	} //removeWriteListener()

	/** Removes all write listeners.
	 */
	public void removeAllWriteListeners() {
		listenerWriteList.clear();
	} //removeAllWriteListeners()

	/** Sets if the write listeners of the variable are informed.
	 * @param enabled - is true: listeners get notified.
	 */
	public void setWriteListenersEnabled(boolean enabled) {
		enabledWriteListener = enabled;
	} //setWriteListenersEnabled()
	
	/** Informs all listeners of the variable's write event. They get a main thread call.
	 */
	void runWriteListeners(boolean successful) {
		if (listenerWriteList.isEmpty()==false && enabledWriteListener) {
			mainThreadHandler.post(new SyncWriteListener(this, successful));
		}
	} //runWriteListeners()
	
	/** Informs all write listeners of this variable.
	 */
	private class SyncWriteListener implements Runnable {
		private VmVariable lv;
		private boolean success;
		
		SyncWriteListener(VmVariable var, boolean success) {
			this.lv = var;
			this.success = success;
		}

		@Override
		public void run() {
			for (int si=0; si<listenerWriteList.size(); si++) {
				listenerWriteList.get(si).endListener(lv, success);
			}
		}		
	} //class SyncWriteListener
	
	/** Writes this variable through its memory.
	 * @see VmMemory.write for a longer description
	 * @param masterId - priority of the write requests
	 * @param runWriteCallback - passed to the memory write
	 * @param confirm - passed to the memory write
	 */
	public boolean write(int masterId, boolean runWriteCallback, boolean confirm) {
		return memory.write(this, masterId, runWriteCallback, confirm);
	} //write()

	/** Writes this variable through its memory.
	 * @see VmMemory.write for a longer description
	 */
	public void write(int masterId, boolean runWriteCallback) {
		memory.write(this, masterId, runWriteCallback);
	} //write()
	
	/** Writes this variable through its memory.
	 * @see VmMemory.write for a longer description
	 * @param masterId priority of the write requests
	 */
	public void write(int masterId) {
		memory.write(this, masterId);
	} //write()

	/** Writes this variable through its memory.
	 * @see VmMemory.write for a longer description
	 */
	public void write() {
		memory.write(this);
	} //write()
	
	/** Reads this variable through its memory.
	 * @see VmMemory.read for a longer description
	 * @param masterId priority of the read requests
	 * @param confirm passed to the memory read
	 */
	public boolean read(int masterId, boolean confirm) {
		return memory.read(this, masterId, confirm);
	} //read()

	/** Reads this variable through its memory.
	 * @see VmMemory.read for a longer description
	 * @param masterId priority of the read requests
	 */
	public void read(int masterId) {
		memory.read(this, masterId);
	} //read()

	/** Reads this variable through its memory.
	 * @see VmMemory.read for a longer description.
	 */
	public void read() {
		memory.read(this);
	} //read()
	
	/** Clears all the var data.
	 * @param callListeners - If the data has changed, the listeners are informed
	 */
	public void clear(boolean callListeners) {
		int bitMaskOld = 0;
		boolean varDataChanged = false;
		synchronized (mutexData) {
			for (int i=0; i<size; i++) {
				if (mainData[i] != 0) {
					// Clearing turns every set bit into a changed bit, so the old bytes themselves
					// are the change mask. Only bytes 0 to 3 fit into the 32-bit mask.
					if (i < 4) bitMaskOld |= (mainData[i]&0xFF) << i*8;
					varDataChanged = true;
				}
				mainData[i] = 0;
			}
		}
		if (callListeners && varDataChanged) runChangeListeners(bitMaskOld);
	} //clear()
	
	/** Sets a single bit of the variable.
	 * @param nr is the bit number to be set. 0 is the LSB.
	 * @param flag is the new bit state.
	 * @param callListeners True if the changeListeners and changeBitListener should be informed.
	 */
	public void setBit(int nr, boolean flag, boolean callListeners) {
		byte bitValue=0, oneBit;
		int varIndex = nr / 8;
		
		int bitMaskOld = 0;
		boolean bitDataChanged = false;
		if (varIndex >= size || varIndex < 0) return;
		oneBit = (byte)(1<<nr%8);
		if (flag) bitValue = oneBit;
		synchronized (mutexData) {
			if ((mainData[varIndex] & oneBit) != bitValue) { //the bit has changed
				// XOR with 0xFF inverts the single bit, for example 0x04 becomes 0xFB, which
				// clears only the target bit.
				mainData[varIndex] &= (oneBit^0xFF); //clears the target bit
				mainData[varIndex] |= bitValue; //sets the target bit
				bitDataChanged = true;
				if (varIndex < 4) { //the change is inside the changeBit tracked area
					// nr is below 32 here, because varIndex is below 4.
					bitMaskOld = 1 << nr;
				}
			}
		}
		if (callListeners && bitDataChanged) runChangeListeners(bitMaskOld);
	} //setBit()
	
	/** Sets the variable data from the start of the given array.
	 * Bytes of the variable which are not covered by the array stay unchanged.
	 * 
	 * @param newData	- Source data array
	 * @param callListeners - true informs the listeners if data changed.
	 * @return		- Number of bytes written
	 */
	public int setData(byte[] newData, boolean callListeners) {
		// Throws NullPointerException on a null array, because newData.length is read before the
		// null check of the longer overload.
		return setData(newData, 0, 0, newData.length, callListeners);
	} //setData(byte[] newData, boolean callListeners)
	
	/** Sets the variable data of the byte array to this variable.
	 * The copied size is clipped to the source array and to the variable size.
	 * @param newData - Source data array
	 * @param newDataStart - Start position in the data source array
	 * @param lxVarStart - Start position in this variable
	 * @param copyQty - Number of elements to copy from the source array
	 * @param callListeners - true informs the listeners if data changed.
	 * @return Number of bytes written
	 */	
	public int setData(byte[] newData, int newDataStart, int lxVarStart, int copyQty, boolean callListeners) {
		int i=0, bitMaskOld=0;
		boolean bitDataChanged = false;
		
		// An empty or out-of-range request copies nothing and returns 0, without informing any
		// listener.
		if (newData == null || newDataStart < 0 || newDataStart >= newData.length ||
			lxVarStart < 0 || lxVarStart >= size || copyQty <= 0) return 0; //don't copy anything
		// Clip to both arrays. Example: 8 source bytes from start 0 into a 4-byte variable at
		// start 2 copies 2 bytes.
		if (copyQty > newData.length-newDataStart) copyQty = newData.length-newDataStart;
		if (copyQty > size-lxVarStart) copyQty = size-lxVarStart;

		synchronized (mutexData) {
			for (i=0; i<copyQty; i++) {
				if (mainData[i+lxVarStart] != newData[i+newDataStart]) {
					if (i+lxVarStart < 4)
						bitMaskOld |= ((mainData[i+lxVarStart] ^ newData[i+newDataStart])&0xFF) << (i+lxVarStart)*8;
					bitDataChanged = true;
				}
				mainData[i+lxVarStart] = newData[i+newDataStart];
			}
		}
		if (callListeners && bitDataChanged) runChangeListeners(bitMaskOld);
		return copyQty;
	} //setData(byte[] newData, int newDataStart, int lxVarStart, int copyQty, boolean callListeners)

	/** Sets one byte of the variable.
	 * @param b is the new byte value.
	 * @param byteNr is the targeted byte number of the variable to be set.
	 * @param callListeners True if the changeListeners and changeBitListener should be informed.
	 */
	public void setByte(int b, int byteNr, boolean callListeners) {
		int bitMaskOld = 0;
		boolean bitDataChanged = false;
		if (byteNr < 0 || byteNr >= size) return;
		synchronized (mutexData) {
			if (mainData[byteNr] != (byte)b) {
				if (byteNr < 4)
					bitMaskOld = ((mainData[byteNr] ^ (byte)b)&0xFF) << byteNr*8;
				mainData[byteNr] = (byte)b; //sets the target byte
				bitDataChanged = true;
			}
		}
		if (callListeners && bitDataChanged) runChangeListeners(bitMaskOld);
	} //setByte()
	
	/** Sets the var data to a short value.
	 * @param shortValue short to be set into the variable.
	 * @param callListeners - true informs the listeners if data changed.
	 */
	public void setShort(int shortValue, boolean callListeners) {
		if (size == 1) {
			setByte(shortValue, 0, callListeners);
		} else {
			byte[] newData = new byte[2];
			if (memory.bigEndian) {
				// 0x1234 is stored as {0x12, 0x34} big endian and {0x34, 0x12} little endian. If
				// the variable is larger than 2 bytes, only its first two bytes are replaced.
				for (int i=0; i<2; i++) newData[1-i] = (byte)(shortValue>>(i*8)&0xFF);
			} else {				
				for (int i=0; i<2; i++) newData[i] = (byte)(shortValue>>(i*8)&0xFF);
			}
			setData(newData, callListeners);
		}
	} //setShort()

	/** Sets the var data to an integer value.
	 * @param intValue int to be set into the variable
	 * @param callListeners - true informs the listeners if data changed.
	 */
	public void setInt(int intValue, boolean callListeners) {
		if (size == 1) {
			setByte(intValue, 0, callListeners);
		} else if (size == 2) {
			setShort(intValue, callListeners);
		} else {
			byte[] newData = new byte[4];
			if (memory.bigEndian) {
				// Only the first four bytes are replaced. The int is truncated to the byte for
				// size 1, or to the short for size 2.
				for (int i=0; i<4; i++) newData[3-i] = (byte)(intValue>>(i*8)&0xFF);
			} else {				
				for (int i=0; i<4; i++) newData[i] = (byte)(intValue>>(i*8)&0xFF);
			}
			setData(newData, callListeners);
		}
	} //setInt()

	/** Sets the var data to a long value.
	 * @param longValue long to be set into the variable.
	 * @param callListeners - true informs the listeners if data changed.
	 */
	public void setLong(long longValue, boolean callListeners) {
		if (size == 1) {
			setByte((int)longValue, 0, callListeners);
		} else if (size == 2) {
			setShort((int)longValue, callListeners);
		} else if (size == 4) {
			setInt((int)longValue, callListeners);
		} else {
			byte[] newData = new byte[8];
			// For sizes other than 1, 2 and 4, setData clips this 8-byte image to the variable
			// size.
			if (memory.bigEndian)
				for (int i=0; i<8; i++) newData[7-i] = (byte)(longValue>>(i*8)&0xFF);
			else 				
				for (int i=0; i<8; i++) newData[i] = (byte)(longValue>>(i*8)&0xFF);
			setData(newData, callListeners);
		}
	} //setLong()

	/** Gets the requested bit from the variable.
	 * @param nr 0 for the LSB of the first byte
	 * @return boolean - the requested bit state.
	 */
	public boolean getBit(int nr) {
		byte oneBit;
		int varIndex = nr / 8;

		if (varIndex >= size || varIndex < 0) return false;
		oneBit = (byte)(1<<nr%8);
		return ((mainData[varIndex] & oneBit)!=0);
	} //getBit()
	
	/** Returns a deeply copied byte array of the var data.
	 * @return deep copy of the var data byte array.
	 */
	public byte[] getData() {
		byte[] newData = new byte[size];
		synchronized (mutexData) {
			System.arraycopy(mainData, 0, newData, 0, size);
		}
		return newData;
	} //getData()
	
	/** Returns a deeply copied byte array of the var data.
	 * @param offset - Target offset of the variable. Must be inside variable size.
	 * @param qty - Number of bytes to be copied. If this overlaps variable size the value is clipped.
	 * @return deep copy of the var data byte array or null.
	 */
	public byte[] getData(int offset, int qty) {
		byte[] newData;
		if (qty < 0 || offset < 0 || offset >= size) return null;
		if (offset+qty > size) qty = size-offset;
		newData = new byte[qty];
		synchronized (mutexData) {
			System.arraycopy(mainData, offset, newData, 0, qty);
		}
		return newData;
	} //getData()
	
	/** Gets one byte of the variable data.
	 * @param byteNr is the index starting at zero up to size-1.
	 * @return signed byte
	 */
	public byte getByte(int byteNr) {
		byte bv;
		if (byteNr < 0 || byteNr >= size) return 0;
		synchronized (mutexData) {
			bv = mainData[byteNr];
		}
		return bv;
	} //getByte()
	
	/** Gets the variable as short value.<br>
	 * If the variable is only one byte long it is given signed or unsigned depending
	 * on the unsigned flag.<br>
	 * If the variable is larger than one byte the sign is ignored.
	 * @return short integer
	 */
	public short getShort() {
		byte[] ldata = {0,0};//the bytes are initialized to 0 for a one byte variable
		if ((size == 1) && (unsigned == false)) {
			// Signed one-byte values are sign-extended: 0xFF gives -1.
			return (short)getByte(0);
		}
		synchronized (mutexData) {
			for (int i=0; i<2 && i<size; i++)
				ldata[i] = mainData[i];
		}
			
		short shortValue;
		if (memory.bigEndian) {		
			shortValue = 
					(short)(((ldata[0]&0xff)<<8) | (ldata[1]&0xff));
			if (size == 1 && unsigned) {
				// Big endian puts the single byte into the high half. Example: 0xFF gives 0xFF00,
				// the shift gives -1, and the mask gives 255.
				shortValue >>= 8;
				return (short)(shortValue & 0xff);
			}
		} else {
			shortValue = 
					(short)(((ldata[1]&0xff)<<8) | (ldata[0]&0xff));
			if (size == 1 && unsigned) {
				return (short)(shortValue & 0xff);
			}
		}
		// With more than two bytes, only bytes 0 and 1 are used, and the result is the raw 16-bit
		// value.
		return shortValue;
	} //getShort()
	
	/** Gets the variable as int value.
	 * @return integer value.
	 */
	public int getInt() {
		byte[] ldata = {0,0,0,0}; //the four bytes are set to 0 for smaller variables
		int intValue;

		// Signed sizes 1 and 2 go through the narrower getters, so their values are sign-extended.
		if (unsigned == false) {
			if (size == 1) return getByte(0);
			if (size == 2) return getShort();
		}
		synchronized (mutexData) {
			for (int i=0; i<4 && i<size; i++)
				ldata[i] = mainData[i];
		}
			
		if (memory.bigEndian) {
			intValue = ((ldata[3]&0xFF)<<0) | ((ldata[2]&0xFF)<<8)
					 | ((ldata[1]&0xFF)<<16) | ((ldata[0]&0xFF)<<24);
			if (unsigned ) {
				// A short big-endian value sits in the top bytes of the 4-byte image and is
				// shifted down. Example: size 1 with byte 0x80 gives 0x80000000, then 0x80.
				if (size == 1) intValue = ((intValue >> 24)&0xFF);
				if (size == 2) intValue = ((intValue >> 16)&0xFFFF);
			}
		} else {
			intValue = ((ldata[0]&0xFF)<<0) | ((ldata[1]&0xFF)<<8)
					 | ((ldata[2]&0xFF)<<16) | ((ldata[3]&0xFF)<<24);
			if (unsigned ) {
				if (size == 1) intValue &= 0xFF;
				if (size == 2) intValue &= 0xFFFF;
			}
		}
		
		return intValue;
	} //getInt()

	/** Gets the variable as int value, always little endian.
	 * @return integer value.
	 */
	public int getLittleInt() {
		byte[] ldata = {0,0,0,0}; //the four bytes are set to 0 for smaller variables
		int intValue;

		synchronized (mutexData) {
			// Only bytes 0 to 3 are read. The byte order of memory is ignored, and byte 0 is
			// always the lowest.
			for (int i=0; i<4 && i<size; i++)
				ldata[i] = mainData[i];
		}
			
		intValue = 0;
		for (int i=0; i<4 && i<size; i++)
			intValue |= (ldata[i]&0xFF)<<(i*8);
		if (unsigned ) {
			if (size == 1) intValue &= 0xFF;
			if (size == 2) intValue &= 0xFFFF;
		}
		
		return intValue;
	} //getLittleInt()

	/** Gets the variable as long value.<br>
	 * If the variable is one, two or four bytes long it is 
	 * given signed or unsigned depending on the unsigned flag.
	 * @return long
	 */
	public long getLong() {
		byte[] ldata = new byte[8];
		long longValue;

		// Signed sizes 1, 2 and 4 go through the narrower getters, so their values are
		// sign-extended.
		if (unsigned == false) {
			if (size == 1) return getByte(0);
			if (size == 2) return getShort();
			if (size == 4) return getInt();
		}
		synchronized (mutexData) {
			for (int i=0; i<8; i++)
				if (size > i) ldata[i] = mainData[i];
				else ldata[i] = 0;
		}
			
		longValue = 0;
		if (memory.bigEndian) {
			for (int i=0; i<8; i++)
				longValue |= ((long)(ldata[7-i]&0xFF))<<(i*8);
			if (unsigned ) {
				if (size == 1) longValue = (longValue >> 56)&0xFF;
				if (size == 2) longValue = (longValue >> 48)&0xFFFF;
				// The L suffix is needed. A plain 0xFFFFFFFF is the int -1 and would not clear the
				// upper 32 bits.
				if (size == 4) longValue = (longValue >> 32)&0xFFFFFFFFL;
			}
		} else {
			for (int i=0; i<8; i++)
				longValue |= ((long)(ldata[i]&0xFF))<<(i*8);
			if (unsigned ) {
				if (size == 1) longValue &= 0xFF;
				if (size == 2) longValue &= 0xFFFF;
				if (size == 4) longValue &= 0xFFFFFFFFL;
			}
		}
		
		return longValue;
	} //getLong()

	/** Gets the variable data as string. If the element buffer array has
	 * trailing char 0 the string is cut at the first occurrence of char 0.
	 * If the string begins with char 0, the return is "".
	 * @return String value of the variable data.
	 */
	public String getString() {
		String newString;
		synchronized (mutexData) {
			// Bytes are decoded with the platform default charset, so multi-byte characters can
			// span several variable bytes.
			newString = new String(mainData);
		}
		int trailChar = newString.indexOf(0);
		// indexOf returns 0 when the first char is NUL, which the check below handles. -1 means no
		// NUL, and the whole text is kept.
		if (trailChar > 0)
			newString = newString.substring(0, trailChar);
		if (newString.charAt(0) == 0)
			newString = "";
		return newString;
	} //getString()

	/** Gets a String representation as Hexadecimal of the present var data.
	 * The first byte of the data is the first element.
	 * @return A String of the bytes in stored order.
	 */
	public String getHexLsb() {
		char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		char[] hexCharo;

		hexCharo = new char[size*2];
		synchronized (mutexData) { 
			for (int i=0; i<size; i++) {
				// The byte is sign-extended before the shift, and &0xF keeps only the high nibble.
				// Example: 0xA5 gives "A5".
				hexCharo[i*2] = hexChars[mainData[i]>>4&0xF];
				hexCharo[i*2+1] = hexChars[mainData[i]&0xF];
			}
		}
		return new String(hexCharo);
	} //getHexLsb()

	/** Gets a String representation as Hexadecimal of the present var data.
	 * The last byte of the data is the first element.
	 * @return A String of the bytes in reversed order.
	 */
	public String getHexMsb() {
		char[] hexChars = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
		char[] hexCharo;

		hexCharo = new char[size*2];
		synchronized (mutexData) { 
			for (int i=0; i<size; i++) {
				// Bytes are emitted last to first. Example: {0x01, 0x02} gives "0201", which is
				// the little-endian value read most significant byte first.
				hexCharo[i*2] = hexChars[mainData[size-i-1]>>4&0xF];
				hexCharo[i*2+1] = hexChars[mainData[size-i-1]&0xF];
			}
		}
		return new String(hexCharo);
	} //getHexMsb()

} //class VmVariable
