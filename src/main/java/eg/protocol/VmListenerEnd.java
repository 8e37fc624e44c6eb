/*
 * Callback interface reporting the end of one variable transfer and whether it succeeded.
 */
package eg.protocol;

/**
 * Called on the main thread when a read or write of a VmVariable ends; success is false when the
 * controller did not confirm it.
 */
public interface VmListenerEnd {
	void endListener(VmVariable var, boolean success);
}
