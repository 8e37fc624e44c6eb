/*
 * Implements the byte layer on top of a pair of Java streams supplied by subclasses: receive reads
 * byte by byte, send writes the whole array and waitForSend flushes. Every call first checks
 * isOpen, and failures become 0 or null.
 */
package eg.protocol.layers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class AbstractStreamLayer extends AbstractLayer
{
	public abstract InputStream getReceiveStream();
	public abstract OutputStream getSendStream();
	public abstract boolean isOpen();
	
	@Override
	public int available() 
	{
		if(isOpen()==true)
		{
			try 
			{
				return getReceiveStream().available();
			} catch ( IOException e ){}
			catch(Exception e){e.printStackTrace();}
		}

		return 0;
	}
	
	@Override
	public  byte[] receive (int numberOfData)
	{
		if(isOpen()==false || numberOfData<=0)
			return null;
		byte[] data=new byte[numberOfData];
		int rx=0;
		int rxBytes;
		
		// Reads one byte at a time until numberOfData bytes arrive or read returns -1; the array
		// is then trimmed, so asking for 10 when the stream ends after 4 yields 4 bytes.
		while(rx<numberOfData)
		{
			try
			{
				rxBytes=getReceiveStream().read();
			}
			catch(Exception e)
			{
				// A read failure discards any bytes already read.
				return null;
			}

			if(rxBytes<0)
				break;	//Nie udalo sie odebrac wszystkich danych
			if(rxBytes>=0)
			data[rx]=(byte) rxBytes;
			rx++;
		}
		byte[] out=new byte[rx];
		System.arraycopy(data, 0, out, 0, rx);
		
		// The hex dump is built only when debug output is on and something arrived.
		if((debugIsOpen()) && (rx>0) )
		{
			String tmp="";
			for(int i=0;i<rx;i++)
			{
				tmp+=String.format("%02X ", out[i]);
			}
			debug(LEVEL_DEBUG, "receive",tmp);
		}
		
		return out;
	}
	
	@Override
	public  int send (byte[] data)
	{
		if(isOpen()==false || data==null || data.length==0)
			return 0;
		
		if(debugIsOpen())
		{
			String tmp="";
			for(int i=0;i<data.length;i++)
			{
				tmp+=String.format("%02X ", data[i]);
			}
			debug(LEVEL_DEBUG, "send",tmp);
		}
		
		try 
		{
			getSendStream().write(data);
		} catch ( IOException e )
		{
			return 0;
		}
		catch(Exception e){e.printStackTrace(); return 0;}
		
		// The full length is reported only after write returns; any exception gives 0.
		return data.length;
	}
	
	
	@Override
	public void waitForSend()
	{
		if(isOpen()==false)
			return;
		try 
		{
			getSendStream().flush();
		} catch ( IOException e ){}
		catch(Exception e){e.printStackTrace();}

	}
}
