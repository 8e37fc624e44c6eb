/*
 * Callback interface notified with a variable and the number of its changed bit.
 */
package eg.protocol;

/**
 * Called on the main thread after one watched bit of a VmVariable changed.
 */
public interface VmListenerChangeBit {
	void changeBitListener(VmVariable var, int bitNr);
}
