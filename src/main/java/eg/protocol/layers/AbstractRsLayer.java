/*
 * Contract for a byte stream endpoint opened by port name, baud rate and timeout; the inherited
 * stream layer moves the bytes over the streams it returns.
 */
package eg.protocol.layers;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * warstwa RS232 zwraca: bajty.
 * wejsciowo przyjmuje: bajty
 * 
 * komendy wejsciowe:
 *    - wymiana bajtow
 *    - otwarcie portu
 *    - zamkniecie portu
 */
public abstract class AbstractRsLayer extends AbstractStreamLayer
{			
	/*
	 * otwieranie, zamykanie portu
	 */
	public abstract boolean open ( String portName, int baudRate, int timeout );
	public abstract void close();
	
	public abstract String getPortName();	//zwraca nazwe aktualnie otwartego portu
	
	public abstract String[] getPortNameList();	//zwraca liste nazw dostepnych portow
	
	/**
	 * A name counts as a socket address when it holds a colon after its first character:
	 * "host:5000" is true, while ":5000" gives index 0 and is false.
	 */
	public static boolean isSocketName (String name)
	{
    if ( name == null ) return false ;
    
    return name.indexOf(":")>0;
	}

	@Override
	public abstract boolean isOpen();
	

	@Override
	public abstract InputStream getReceiveStream();


	@Override
	public abstract OutputStream getSendStream();

}
