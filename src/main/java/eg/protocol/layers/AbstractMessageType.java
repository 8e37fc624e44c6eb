/*
 * Holds one request frame and its reply, and lets the thread that queued it block until the
 * exchange ends. Subclasses build txData and read rxData once a reply has been stored there. Their
 * confirm, noResponse or withoutConfirm callbacks call notifyEndOperation, which records the
 * outcome and wakes any thread in waitForEnd.
 */
package eg.protocol.layers;

public abstract class AbstractMessageType
{
	protected byte[] txData;
	protected byte[] rxData;
	protected boolean isConfirm=false;
	protected int priority;
	protected boolean confirmation, reTransmit;
	private boolean waitForEnd;
	/** set by notifyEndOperation, so an end that comes before waitForEnd is not lost */
	private boolean ended;
	
	public AbstractMessageType(byte[] data, int priority,boolean confirmation,boolean waitForEnd,boolean reTransmit)
	{
		this.priority=priority;
		this.confirmation=confirmation;
		this.waitForEnd=waitForEnd;
		this.reTransmit=reTransmit;
		endState=true;
		if(data!=null)
		{
			// The frame is copied, so later changes to the caller's array do not reach txData;
			// null data leaves txData for the subclass to build.
			txData=new byte[data.length];
			System.arraycopy(data, 0, txData, 0, data.length); 
		}
		
	}
	
	public AbstractMessageType(byte[] data, int priority,boolean confirmation,boolean waitForEnd)
	{
		this(data, priority,confirmation,waitForEnd,true);
	}
	
	
	public abstract void confirm();
	public abstract boolean isRxDataCorrect();
	public abstract String txString();
	public abstract String rxString();
	public abstract void noResponse();
	public abstract void withoutConfirm();
	public abstract void resend();
	/*
	 * return endState
	 */
	protected boolean waitForEnd()
	{
		// Without waitForEnd the caller gets true at once; otherwise it blocks until ended is set,
		// and an interrupt leaves ended false, so the result is false.
		if(waitForEnd==false)
			return true;
		try 
		{
			synchronized(this)
			{
				while(!ended)
					wait();
			}
		} catch ( InterruptedException e )
		{
		}
		catch(Exception e){e.printStackTrace();}
		
		// an interrupted wait has no answer
		return ended && endState;
	}
	
	private boolean endState;
	
	protected void notifyEndOperation(boolean endState)
	{
		this.endState=endState;
		synchronized(this)
		{
			ended=true;
			notifyAll();
		}
	}
	
	
}
