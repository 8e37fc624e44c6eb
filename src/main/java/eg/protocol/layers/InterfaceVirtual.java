/*
 * Contract for a virtual link that reads and writes blocks of a VmMemory: init wires it to a lower
 * layer, open and close control it, and read or write requests report through the memory and
 * return whether they succeeded.
 */
package eg.protocol.layers;

import eg.protocol.Statistic;
import eg.protocol.VmMemory;

public interface InterfaceVirtual
{

	/**
	 * Sets the lower layer and the starting timeout and retransmission count; called before the
	 * other methods.
	 */
	public void init(AbstractLayer nextLayer, int initTimeout, int initReTransmit);
	
	//podaje maksymalny rozmiar bloku
	public void setBlockSize(int blockSize);
	public int getBlockSize();
	public Statistic getStatistic();
	
	@Deprecated
	public void setTimeouts(int timeout, int reTransmit);
	public void setTimeout(int timeout);
	public int getTimeout();
	public void setReTransmit(int reTransmit);
	public int getReTransmit();
	
	//otwiera interfejs
	public void open();
	//czysci kolejki (z nieobsluzonymi komunikatami)
	public void clear();
	//zamyka interfejs
	public void close();

	/*
	 * sprawdza czy fizycznie interfejs jest otwarty
	 */
	public boolean isOpen();
	
	/*
	 * wykonjue odczyt bloku danych ze strony 
	 */
	public boolean readRequest(VmMemory mem, int address, int size, int priority, boolean synchronize);
	
	/*
	 * wykonjue zapis bloku danych na stronie
	 */
	public boolean writeRequest(VmMemory mem,int address, byte[] data, int priority, boolean confirmation, boolean synchronize);
	
	

}
