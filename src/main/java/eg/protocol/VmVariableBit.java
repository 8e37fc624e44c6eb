package eg.protocol;

/**
 * A view on one bit of a VmVariable. It holds no data itself, and every call is forwarded to the
 * variable with this bit number.
 */
public class VmVariableBit {
	private VmVariable var;
	private int bitNr;
	
	/** Name is used for distinction of the single bits. */
	public String name;

	/** Creates a new VmVariableBit from a master VmVariable.
	 * @param var VmVariable where this bit is part of.
	 * @param bitNr Number of the bit inside VmVariable.
	 */
	public VmVariableBit(VmVariable var, int bitNr) {
		this.var = var;
		this.bitNr = bitNr;
	} //VmVariableBit()

	/** Gets the bit number of the variable inside
	 * @return Returns the bitNr.
	 */
	public int getBitNr() {
		return bitNr;
	} //getBitNr()

	/** Gets the variable which is given creating this object.
	 * @return Returns the var.
	 */
	public VmVariable getVar() {
		return var;
	} //getVar()
	
	/** Sets the bit of the variable.
	 * @param bit true sets the bit. false clears the bit.
	 * @param callListeners If listeners are informed by this change.
	 */
	public void setBit(boolean bit, boolean callListeners) {
		var.setBit(bitNr, bit, callListeners);
	} //setBit()
	
	/** Gets the bit from the main variable.
	 */
	public boolean getBit() {
		return var.getBit(bitNr);
	} //getBit()
	
	/** Adds a state change listener which gets informed if the bit changes.
	 * @param e the listener which gets informed
	 * @param callNow True if the listener should be called at once.
	 */
	public void addChangeListener(VmListenerChangeBit e, boolean callNow) {
		var.addChangeBitListener(bitNr, e, callNow);
	} //addChangeListener(e, callNow)
	
	/** Adds a state change listener which gets informed if the bit changes.
	 * @param e the listener which gets informed
	 */
	public void addChangeListener(VmListenerChangeBit e) {
		var.addChangeBitListener(bitNr, e, false);
	} //addChangeListener(e)
	
	/** Decides if the single change listener should be informed.
	 * @param enabled - If set to false the listener are skipped by thrown change events.
	 */
	public void setChangeListenersEnabled(boolean enabled) {
		var.setChangeBitListenersEnabled(bitNr, enabled);
	} //setChangeListenersEnabled()
	
	/** Runs all listeners for this bit number.
	 */
	public void runChangeListener() {
		// This posts a mask with only this bit. All change listeners of the whole variable run
		// too, not just the listeners of this bit. Nothing is posted while the variable's change
		// listeners are disabled.
		var.runChangeListeners(1<<bitNr);
	} //runChangeListener()
} //class VmVariableBit
