/*
 * Base of a stack of protocol layers; subclasses move raw bytes, while isOpen and waitForSend pass
 * down to lowerLayer and report closed when none is set.
 */
package eg.protocol.layers;

import eg.common.debug.Debug;

public abstract class AbstractLayer extends Debug
{
	protected AbstractLayer lowerLayer=null;
	
	public abstract int available();
	public abstract byte[] receive(int numberOfData);
	public abstract int send(byte[] data);
	public boolean isOpen(){if(lowerLayer!=null) return lowerLayer.isOpen(); else return false;};
	public void waitForSend(){if(lowerLayer!=null) lowerLayer.waitForSend();};
	
}
