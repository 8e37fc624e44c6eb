/*
 * Callback interface notified with the variable whose stored value changed.
 */
package eg.protocol;

/**
 * Called on the main thread after the data of a VmVariable changed.
 */
public interface VmListenerChange {
	void changeListener(VmVariable var);
}
