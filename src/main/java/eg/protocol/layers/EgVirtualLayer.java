/*
 * Carries read and write requests for blocks of a VmMemory over a chain built in init: a
 * TransportLayer on the given lower layer, a SecurityLayer over it and a MessageGenericLayer
 * configured with timeout and retransmission count. Each request is a frame of command, id, four
 * address bytes low byte first, length and data. The caller may block in waitForEnd until the
 * message's callbacks end it. ServerService can also listen on a port and relay frames received
 * there through the same MessageGenericLayer, returning the replies with their original ids.
 */
package eg.protocol.layers;

import eg.common.debug.Debug;
import eg.common.debug.DebugInterface;
import eg.protocol.Statistic;
import eg.protocol.VmMemory;

public class EgVirtualLayer extends Debug implements InterfaceVirtual
{
	
	/**
	 * Advanced by getNextId under the instance lock; only its low byte goes into a frame.
	 */
	private int idCounter;
	
	
	private static final int MESSAGE_READ = 0x24;
	private static final int MESSAGE_WRITE = 0x3A;

	private int blockSize=64;
	/**
	 * Listening port remembered for open(); 0 means no listener.
	 */
	private int serverPortNr=0;
	private TransportLayer tr;
	private MessageGenericLayer ms;
	private SecurityLayer sc;
	private ServerService ss;
	
	
	//podaje nr portu do ktorego socket nasluchuje lub 0 jesli ma nie nasluchiwac
	//Defult==0 => czyli nie nasluchuje na porcie
	public void setServerPortNr(int portNr)
	{
		// Requires init to have run, since ms and ss are created there. Port 0 stops the listener.
		// A new nonzero port restarts it only while the main interface is open; otherwise it takes
		// effect at the next open(). Setting the same port again does nothing.
		if(portNr==0)
			ss.close();
		else if( (portNr!=serverPortNr) && (ms.isOpen()==true) )
		{
			ss.open(portNr);
		}
		serverPortNr=portNr;
	}
	

	@Override
	public void setDebugInterface(String prefix, DebugInterface debugInterface)
	{
		super.setDebugInterface(prefix, debugInterface);
		// The message layer always logs under the fixed prefix EgVirtual, whatever prefix is
		// given; needs init first.
		ms.setDebugInterface("EgVirtual", debugInterface);
	}


	/**
	 * Must run before any other method; each call builds a new layer chain and a new ServerService
	 * over nextLayer.
	 */
	public void init(AbstractLayer nextLayer, int initTimeout, int initReTransmit)
	{
		//init lower layer
		tr=new TransportLayer(nextLayer);
		sc=new SecurityLayer(tr);
		ms=new MessageGenericLayer(sc, initTimeout, initReTransmit);
		ss=new ServerService(ms);
	}
	
	//podaje maksymalny rozmiar bloku
	public void setBlockSize(int blockSize)
	{
		this.blockSize=blockSize;
	}
	
	public int getBlockSize()
	{
		return blockSize;
	}
	
	public Statistic getStatistic()
	{
		return ms.getStatistic();
	}
	
	public void setTimeouts(int timeout, int reTransmit)
	{
		ms.setTimeouts(timeout, reTransmit);
	}
	
	public void setTimeout(int timeout)
	{
		ms.setTimeout(timeout);
	}
	
	public int getTimeout()
	{
		return ms.getTimeout();
	}
	
	public void setReTransmit(int reTransmit)
	{
		ms.setRetransmit(reTransmit);
	}
	
	public int getReTransmit()
	{
		return ms.getRetransmit();
	}
	
	
	//otwiera interfejs
	public void open()
	{
		// The main layer opens before the listener, because relayed frames go out through ms; port
		// 0 leaves the listener closed.
		ms.open();
		ss.open(serverPortNr);
	}
	
	
	//czysci kolejki (z nieobsluzonymi komunikatami)
	public void clear()
	{
		ms.clear();
	}
	
	//zamyka interfejs
	public void close()
	{
		ms.close();
		// ss.close stops the server layer and waits up to 500 ms for its thread.
		ss.close();
	}

	/*
	 * sprawdza czy fizycznie interfejs jest otwarty
	 */
	public boolean isOpen()
	{
		return ms.isOpen();
	}
	
	/*
	 * wykonjue odczyt bloku danych ze strony 
	 */
	public boolean readRequest(VmMemory memory, int address, int size, int priority, boolean synchronize)
	{
		// Returns false when the interface is closed; otherwise the result of waitForEnd, which is
		// true at once when synchronize is false and, when true, tells whether the exchange ended
		// well.
		return new ReadMessage(memory, address, size, priority, synchronize).perform();
	}
	
	/*
	 * wykonjue zapis bloku danych na stronie
	 */
	public boolean writeRequest(VmMemory memory, int address, byte[] data, int priority, boolean confirmation, boolean synchronize)
	{
		// Same flow as readRequest; confirmation chooses whether the write expects a reply.
		return new WriteMessage(memory, address, data, priority, confirmation, synchronize).perform();
	}
	

	private synchronized int getNextId()
	{
		// Stepping by retransmit+1 keeps retries apart: with 2 retransmissions the ids go 3, 6, 9,
		// so a message sent as 3 can resend as 4 and 5 before the next one uses 6. Only the low
		// byte is returned, so ids wrap.
		idCounter+=ms.getRetransmit()+1;	//zeby po retransmisji nie bylo tej samej liczby
		return (byte) idCounter;
	}
	
	/**
	 * Write request for one block; copies the data into the frame and reports the outcome to
	 * memory through writeConfirm.
	 */
	private class WriteMessage extends AbstractMessageType
	{
		private VmMemory memory;
		private int address;
		private int size;
		
		WriteMessage(VmMemory memory,int address, byte[] data, int priority, boolean confirmation, boolean synchronize)
		{
			super(null,priority,confirmation,synchronize);
			this.memory=memory;
			this.address=address;
			size=data.length;
			// Frame layout: byte 0 command, byte 1 id, bytes 2 to 5 address low byte first, byte 6
			// length, then data; address 0x00012345 becomes 45 23 01 00.
			txData=new byte[size+7];
			txData[0]=(byte) MESSAGE_WRITE;
			txData[1]=(byte) getNextId();
			txData[2]=(byte) (address & 0xFF);
			txData[3]=(byte) ((address >> 8) & 0xFF);
			txData[4]=(byte) ((address >> 16) & 0xFF);
			txData[5]=(byte) ((address >> 24) & 0xFF);
			// Only the low eight bits of the length are sent, so blocks longer than 255 bytes do
			// not fit this field.
			txData[6]=(byte) size;
			System.arraycopy(data, 0, txData, 7, size);
		}
		
		public boolean perform()
		{
			if(ms.isOpen()==false)
				return false;
			
			ms.send(this);
			
			return waitForEnd();
			
		}
		
		
		@Override
		public boolean isRxDataCorrect()
		{
			if(rxData==null)
				return false;
			
			// A reply must carry the bitwise complement of the command byte; a wrong command or id
			// throws instead of returning false, while a wrong length only returns false.
			if( txData[0]!=((byte)(~rxData[0])) )
			{
				//wystapila zmiana polecenia na sterowniku, utrata spojnosci 
				throw new RuntimeException();
			}
			
			//odebrana dlugosc jest jak oczekiwano
			if(rxData.length!=7)
			{
				// A write reply is just the seven header bytes, with no data.
				debug(LEVEL_ERROR,"WriteMessage.isRxDataCorrect","Niewlasciwa dlugosc odpowiedzi %d powinno byc 7" ,rxData.length );
				return false;
			}
			
			// An id from another exchange, such as a late reply to an earlier try, throws.
			if(txData[1]!=rxData[1])
			{
				debug(LEVEL_ERROR,"WriteMessage.isRxDataCorrect","Niewlasciwa counter odpowiedzi 0x%02X 0x%02X" ,txData[1],rxData[1] );
				//stracono spojnosc, nie powinno bylo odpowiedzi przyjac a po prostu opozniona i pytanie zostalo juz wieje powtorzone 
				throw new RuntimeException();
			}
				
			
			return true;
		}
		
		@Override
		public void confirm()
		{
			
			// The reply reports the address and count the peer actually handled, decoded low byte
			// first like the request.
			int adress=((rxData[2]) & 0xFF);
			adress|=((rxData[3]) & 0xFF)<<8;
			adress|=((rxData[4]) & 0xFF)<<16;
			adress|=((rxData[5]) & 0xFF)<<24;
			byte txCount=rxData[6];
			
			
			// Memory receives both the requested range and the reported one.
			memory.writeConfirm(address,size,adress,txCount);
			
			
			// A shortfall counts as lost bytes: asking for 64 with 60 reported adds 4 to the
			// statistic.
			if(size>txCount)
			{
				debug(LEVEL_DEBUG,"WriteMessage.confirm","Zapisano mniej danych niz tego chciano %d %d",size,txCount);
				ms.getStatistic().incLostByte(size-txCount);
			}
			
			notifyEndOperation(true);
		}
		
		@Override
		public void noResponse()
		{
			// Without a reply, memory is told nothing was written at the requested address, and
			// waiters get false.
			memory.writeConfirm(address,size,address,0);
			
			notifyEndOperation(false);
			
		}
		
		@Override
		public void withoutConfirm()
		{
			// Ends the wait as a success when no reply is expected.
			notifyEndOperation(true);
		}

		@Override
		public String txString()
		{
			StringBuilder tmp=new StringBuilder();
			tmp.append(String.format("WRITE  adr: 0x%08X id: %02X pr: %d len: %d  "
					, ( ((txData[5]& 0xFF)<<24) | ((txData[4]& 0xFF)<<16) | ((txData[3]& 0xFF)<<8) | (txData[2]& 0xFF) )
					, txData[1], priority, ( (txData[6])& 0xFF) ));
			
			
			for(int i=7;i<txData.length;i++)
			{
				tmp.append(String.format("%02X ",txData[i]));
			}
			
			return tmp.toString();
		}
		
		@Override
		public String rxString()
		{
			StringBuilder tmp=new StringBuilder();
			tmp.append(String.format("WRITE  adr: 0x%08X id: %02X pr: %d len: %d  "
					, ( ((rxData[5]& 0xFF)<<24) | ((rxData[4]& 0xFF)<<16) | ((rxData[3]& 0xFF)<<8) | (rxData[2]& 0xFF) )
					, rxData[1], priority, ( (txData[6])& 0xFF) ));
			
			return tmp.toString();
		}
		
		/*
		 * zmieniaBitId na kolejny
		 */
		@Override
		public void resend()
		{
			// Moves the id one step for a retry; getNextId leaves room for retransmit such steps.
			txData[1]++;
		}
		
	}
	
	/**
	 * Read request for one block; it always asks for confirmation, since the data comes back in
	 * the reply.
	 */
	private class ReadMessage extends AbstractMessageType
	{
		private VmMemory memory;
		
		private int address;
		private int size;
		
		ReadMessage(VmMemory memory,int address, int size, int priority, boolean synchronize )
		{
			super(null,priority,true,synchronize);
			this.memory=memory;
			// Same seven-byte header as a write, with size as the requested count and no data.
			txData=new byte[]{(byte) MESSAGE_READ , (byte)getNextId() , (byte) (address & 0xFF) , (byte) ((address >> 8) & 0xFF) , (byte) ((address >> 16) & 0xFF) , (byte) ((address >> 24) & 0xFF) , (byte) size};
			this.address=address;
			this.size=size;
		}
		
		public boolean perform()
		{
			
			if(ms.isOpen()==false)
				return false;
			
			ms.send(this);
			
			return waitForEnd();
			
		}
		
		
		@Override
		public boolean isRxDataCorrect()
		{
			if(rxData==null)
				return false;
			
			if( txData[0]!=((byte)(~rxData[0])) )
			{
				//wystapila zmiana polecenia na sterowniku, utrata spojnosci 
				throw new RuntimeException();
			}
			
			if(rxData.length < 7)
			{
				debug(LEVEL_ERROR,"ReadMessage.isRxDataCorrect","Zbyt krotka odpowiedz %d powinno byc >= 7" ,rxData.length );
				return false;
			}
			
			//odebrana dlugosc jest jak oczekiwano
			if((byte) (rxData.length-7) != rxData[6])
			{
				debug(LEVEL_ERROR,"ReadMessage.isRxDataCorrect","Niewlasciwa dlugosc odpowiedzi %d %d" ,rxData[6] , rxData.length-7 );
				
				return false;
			}
			
			if(txData[1]!=rxData[1])
			{
				debug(LEVEL_ERROR,"ReadMessage.isRxDataCorrect","Niewlasciwa counter odpowiedzi 0x%02X 0x%02X" ,txData[1],rxData[1] );
				//stracono spojnosc, na razie nie umiem z tym nic zrobic
				throw new RuntimeException();
			}
				
			
			return true;
		}
		
		@Override
		public void confirm()
		{
			int adress=((rxData[2]) & 0xFF);
			adress|=((rxData[3]) & 0xFF)<<8;
			adress|=((rxData[4]) & 0xFF)<<16;
			adress|=((rxData[5]) & 0xFF)<<24;
			// The data after the header is copied out and handed to memory with the reported
			// address.
			byte[] data=new byte[rxData.length-7];
			System.arraycopy(rxData, 7, data, 0, data.length);
			
			memory.readConfirm(address,size,adress,data);
			
			if(size>data.length)
			{
				debug(LEVEL_DEBUG,"ReadMessage.confirm","Odczytano mniej danych niz tego chciano %d %d",size,data.length);
				ms.getStatistic().incLostByte(size-data.length);
			}
			
			notifyEndOperation(true);
		}
		
		
		@Override
		public void noResponse()
		{
			// Without a reply, memory receives null data, and waiters get false.
			memory.readConfirm(address,size,address,null);
			notifyEndOperation(false);
		}
		
		@Override
		public void withoutConfirm()
		{
			notifyEndOperation(true);
		}

		@Override
		public String txString()
		{
			String tmp;
			tmp=String.format("READ    adr: 0x%08X id: %02X pr: %d len: %d  "
					, ( ((txData[5]& 0xFF)<<24) | ((txData[4]& 0xFF)<<16) | ((txData[3]& 0xFF)<<8) | (txData[2]& 0xFF) )
					, txData[1], priority, ( (txData[6])& 0xFF) );
			return tmp;
		}
		
		@Override
		public String rxString()
		{
			StringBuilder tmp=new StringBuilder();
			tmp.append(String.format("READ    adr: 0x%08X id: %02X pr: %d len: %d  "
					, ( ((rxData[5]& 0xFF)<<24) | ((rxData[4]& 0xFF)<<16) | ((rxData[3]& 0xFF)<<8) | (rxData[2]& 0xFF) )
					, rxData[1], priority, ( (txData[6])& 0xFF) ));
			
			
			for(int i=7;i<rxData.length;i++)
			{
				tmp.append(String.format("%02X ",rxData[i]));
			}
			
			return tmp.toString();
		}
		
		/*
		 * zmieniaBitId na kolejny
		 */
		@Override
		public void resend()
		{
			txData[1]++;
		}
		
	}
	
	/**
	 * Listener that takes frames from a server port through its own ServerLayer, TransportLayer
	 * and SecurityLayer chain. A background thread relays each frame to the main message layer as
	 * a RouteMessage.
	 */
	private class ServerService implements Runnable
	{
		private Thread th;
		private volatile boolean thOn;
		private MessageGenericLayer mgl;
		private TransportLayer tr;
		private SecurityLayer sc;
		private ServerLayer sl;
		
		
		
		public ServerService(MessageGenericLayer mgl)
		{
			this.mgl=mgl;
			thOn=false;
			sl=new ServerLayer();
			tr=new TransportLayer(sl);
			sc=new SecurityLayer(tr);
		}
		
		
		public void open(int serverPortNr)
		{
			// Any running listener is closed first, so a repeated open never leaves two threads;
			// port 0 stops there.
			close();
			if(serverPortNr==0)
				return;
			sl.start(serverPortNr);
			thOn=true;
			th = new Thread(this);
			th.start();
		}
		
		public void close()
		{
			// Stops the server layer before interrupting the thread, then waits at most 500 ms for
			// it to end.
			sl.stop();
			if(thOn==true)
			{
				thOn=false;
				th.interrupt();
				try 
				{
					th.join(500);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		public boolean isOpen()
		{
			return thOn;
		}
		
		
		@Override
		public void run()
		{
			// While the server side is not open, the loop polls every 200 ms instead of reading.
			while(thOn==true)
			{
				if(sc.isOpen()==false)
				{
					try
					{
						Thread.sleep(200);
					}catch (InterruptedException e){}
					catch(Exception e){e.printStackTrace();}
					continue;
				}
				
				//tutaj ma sprawdzac caly byte co znaczy ze moze tutaj przyjsc cala paczka naraz
				byte[] data = sc.receive(250);
				// thOn is checked again because close may end the receive wait; frames shorter
				// than the seven header bytes are dropped.
				if(thOn==false)
					break;
				if(data==null || data.length<7)
					continue;
				
				
				//przetwarzanie
				new RouteMessage(data).perform();
				
				
			}
			
		}
		
		/**
		 * Relays a frame from the server port to the device under a fresh id and sends the reply
		 * back with the id the client used.
		 */
		private class RouteMessage extends AbstractMessageType
		{
			private byte originalId;
			
			RouteMessage(byte[] data)
			{
				// Priority 5, reply expected, no retransmission; the base constructor copies the
				// data into txData.
				super(data, 5, true,true,false);
				originalId=txData[1]; 
				// The client's id is kept for the reply, and the fresh id keeps the relayed frame
				// apart from local requests.
				txData[1]=(byte) getNextId();
			}
			
			public boolean perform()
			{
				if(mgl.isOpen()==false)
					return false;
				
				// Returns right after queuing, so the receive loop is not held while the device
				// answers.
				mgl.send(this);
				
				return true;
				
			}
			
			
			
			@Override
			public boolean isRxDataCorrect()
			{
				if(rxData==null)
					return false;
				
				if( txData[0]!=((byte)(~rxData[0])) )
				{
					//wystapila zmiana polecenia na sterowniku, utrata spojnosci 
					throw new RuntimeException();
				}
				
				// Only a minimum length is checked, because the relayed frame may be either a read
				// or a write.
				if(rxData.length < 7)
				{
					debug(LEVEL_ERROR,"RouteMessage.isRxDataCorrect","Zbyt krotka odpowiedz %d powinno byc >= 7" ,rxData.length );
					return false;
				}
				
				if(txData[1]!=rxData[1])
				{
					debug(LEVEL_ERROR,"RouteMessage.isRxDataCorrect","Niewlasciwa counter odpowiedzi 0x%02X 0x%02X" ,txData[1],rxData[1] );
					//stracono spojnosc, na razie nie umiem z tym nic zrobic
					throw new RuntimeException();
				}
					
				
				return true;
			}
			
			@Override
			public void confirm()
			{
				//zastepuje id stare
				rxData[1]=originalId;
				
				
				sc.send(rxData);
			}
			/**
			 * With no reply, nothing is sent back to the client.
			 */
			@Override
			public void noResponse()
			{
			}
			
			@Override
			public void withoutConfirm()
			{
			}

			@Override
			public String txString()
			{
				StringBuilder tmp=new StringBuilder();
				// Any command other than the read byte is labeled as a write.
				if(txData[0]==MESSAGE_READ)
				{
					tmp.append("R-READ ");
				}
				else
				{
					tmp.append("R-WRITE");
				}
				tmp.append(String.format(" adr: 0x%08X id: %02X pr: %d len: %d  "
						, ( ((txData[5]& 0xFF)<<24) | ((txData[4]& 0xFF)<<16) | ((txData[3]& 0xFF)<<8) | (txData[2]& 0xFF) )
						, txData[1], priority, ( (txData[6])& 0xFF) ));
				
				
				for(int i=7;i<txData.length;i++)
				{
					tmp.append(String.format("%02X ",txData[i]));
				}
				
				return tmp.toString();
			}
			
			@Override
			public String rxString()
			{
				StringBuilder tmp=new StringBuilder();
				if(txData[0]==MESSAGE_READ)
				{
					tmp.append("R-READ ");
				}
				else
				{
					tmp.append("R-WRITE");
				}
				tmp.append(String.format(" adr: 0x%08X id: %02X pr: %d len: %d  "
						, ( ((rxData[5]& 0xFF)<<24) | ((rxData[4]& 0xFF)<<16) | ((rxData[3]& 0xFF)<<8) | (rxData[2]& 0xFF) )
						, rxData[1], priority, ( (txData[6])& 0xFF) ));
				
				for(int i=7;i<rxData.length;i++)
				{
					tmp.append(String.format("%02X ",rxData[i]));
				}
				
				return tmp.toString();
			}
			
			/*
			 * zmieniaBitId na kolejny
			 */
			@Override
			public void resend()
			{
				txData[1]++;
			}
			
		}
	}
	
	
	
}
