/*
 * Runs a three-thread request and answer pipeline on top of a lower layer. Callers queue messages
 * with send. A sender thread takes them in priority order, writes their txData down and, when a
 * message expects confirmation, waits up to timeOut for the receiver thread to pass an answer in
 * through confirm, resending up to reTransmit times. Every finished message, answered or not, goes
 * to a perform thread that updates the shared Statistic and calls the message's outcome method, so
 * slow handlers never hold up sending. The constructor calls open, so the threads are running on
 * return; close stops them in receive, send, perform order.
 */
package eg.protocol.layers;

import eg.common.debug.Debug;
import eg.protocol.Statistic;

import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MessageGenericLayer extends Debug{

	// private
	private boolean isOpen;
	/**
	 * Milliseconds the sender waits per attempt for an answer; close also waits up to twice this
	 * for each thread to end.
	 */
	private int timeOut;
	/**
	 * Extra attempts after the first, so at most reTransmit+1 sends, and only for messages whose
	 * own reTransmit flag is set.
	 */
	private int reTransmit;
	/**
	 * Pause in milliseconds after sending a message that expects no confirmation; 0 means no
	 * pause.
	 */
	private int noConfirmationSleep;

	private AbstractLayer lowerLayer;

	private MessageReceive receiveThread;
	private MessageSend sendThread;
	private MessagePerform performThread;


	public MessageGenericLayer(AbstractLayer lowLayer, int timeOut, int reTransmit) {
		super();

		this.lowerLayer = lowLayer;
		this.timeOut = timeOut; // timout na odpowiedz
		this.noConfirmationSleep = 0;
		this.reTransmit = reTransmit;
		this.open();
	}
	
	private Statistic stat = new Statistic();
	
	public Statistic getStatistic() {
		return stat;
	}

	/**
	 * Keeps the larger of the two values, e.g. (500, 300) sets timeOut to 500.
	 */
	@Deprecated
	public void setTimeouts(int timeOutPort, int timeOut) {
		if(timeOutPort > timeOut)
			this.timeOut = timeOutPort; // timout na odpowiedz
		else
			this.timeOut = timeOut; // timout na odpowiedz
	}

	public void setTimeout(int timeOut) {
		this.timeOut = timeOut;
	}
	public int getTimeout() {
		return this.timeOut;
	}
	
	public void setRetransmit(int reTransmit) {
		this.reTransmit = reTransmit;
	}
	public int getRetransmit() {
		return this.reTransmit;
	}

	public void setNoConfirmationSleep(int millis) {
		this.noConfirmationSleep = millis;
	}
	
	
	/**
	 * Does nothing while already open; each thread starts inside its own constructor.
	 */
	public void open() {
		if(!isOpen) {
			this.performThread = new MessagePerform();
			this.sendThread = new MessageSend();
			// started last: it hands every answer to sendThread
			this.receiveThread = new MessageReceive();

			isOpen = true;
		}
	}

	/**
	 * False whenever the lower layer is closed, so send rejects messages while the link is down
	 * instead of queueing them.
	 */
	public boolean isOpen() {
		if(!isOpen)
			return false;
		return this.lowerLayer.isOpen();
	}

	/**
	 * Drops only queued messages; a message already taken by the sender still runs to its outcome.
	 */
	public void clear() {
		if(isOpen)
			this.sendThread.clear();
	}
	
	public void close() {

		if(isOpen) {
			debug(LEVEL_DEBUG, "close", "rozpoczeto zamykanie");
			// Cleared before the threads stop, so send rejects new messages during shutdown.
			this.isOpen = false;

			this.receiveThread.close();
			this.sendThread.close();
			this.performThread.close();
		}
	}

	/**
	 * Once the checks pass the result is always true, because add cannot fail.
	 */
	public boolean send(AbstractMessageType message) {
		if((message == null) || (!this.isOpen()))
			return false;

		return this.sendThread.add(message);
	}

	/**
	 * Counts every write, resends included, in the send statistic.
	 */
	private synchronized int sendDown(byte [] data) {
		this.stat.incSend();
		return lowerLayer.send(data);
	}

	private class MessageReceive   implements Runnable {

		private Thread th;
		private volatile boolean thOn;

		MessageReceive () {
			this.thOn = true;

			th = new Thread(this);
			th.start();
		}

		void close() {
			thOn = false;
			th.interrupt();

			try {
				th.join(timeOut*2);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			byte data[];
			
			// While the lower layer is closed it sleeps 200 ms and retries, so a reconnect is
			// picked up without restarting this thread.
			while(this.thOn) {
				
				if(!lowerLayer.isOpen()) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
					} catch(Exception e) {
						e.printStackTrace();
					}
						
					continue;
				}
				
				data = lowerLayer.receive(250);
				
				// Data read after close began, and empty reads, are dropped.
				if(this.thOn)
					if(data != null && data.length>0)
						sendThread.confirm(data);
			} // while		
		}
	}


	/**
	 * messList holds waiting messages in priority order, messWait wakes the sender when one is
	 * added, messageSync guards the message in flight against confirm, and this object's monitor
	 * carries the wait for an answer.
	 */
	private class MessageSend implements Runnable {

		private Thread th;
		private volatile boolean thOn;

		private AbstractMessageType message;
		private Object messageSync;
		private final LinkedList<AbstractMessageType> messList;

		private final Object messWait;



		MessageSend() {
			this.messageSync = new Object();
			this.messList = new LinkedList<>();
			this.messWait = new Object();
			this.thOn = true;

			this.th = new Thread(this);
			this.th.start();
		}

		void clear() {
			synchronized(messList) {
				this.messList.clear();
			}
		}

		void close() {
			this.thOn = false;

			th.interrupt();

			try {
				th.join(timeOut*2);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			synchronized(messList) {
				this.messList.clear();
			}
		}

		/**
		 * Ages the queue: every waiting message gains 10 priority before the new one is inserted
		 * ahead of the first lower value. E.g. queue [5]: 5 becomes 15; a new 12 goes after it, a
		 * new 20 goes first. Equal values keep arrival order.
		 */
		boolean add(AbstractMessageType message) {
			int i;
			
			synchronized(messList) {

				// Zmiana kolejności
				for(int j=0; j< messList.size(); j++) {
					messList.get(j).priority += 10;
				}
				
				
				// wstaw message
				for(i=0; i<messList.size(); i++) 
					if(messList.get(i).priority < message.priority)
						break;
				messList.add(i,message);
			}

			
			synchronized(messWait) {
				messWait.notifyAll();
			}
			
			return true;
		}

		/**
		 * Returns false and drops the data when no message is in flight or its isRxDataCorrect
		 * throws; otherwise it stores a copy of the answer, sets isConfirm from the check and
		 * wakes the waiting sender.
		 */
		boolean confirm(byte [] data) {

			synchronized(this) {
				if(this.message == null)
					return false;

				synchronized(messageSync) {
					if(this.message == null)
						return false;

					this.message.rxData = new byte[data.length];
					System.arraycopy(data, 0, this.message.rxData, 0,
							this.message.rxData.length);

					try {
						this.message.isConfirm = this.message.isRxDataCorrect();
					}
					catch(Exception e) {
						return false;
					}
					synchronized(this) {
						this.notifyAll();
					}
				}
			}

			return true; 
		}


		@Override
		public void run() {
			
			boolean goNow;
			
			this.message = null;

			while(this.thOn) {
				
				synchronized(messageSync) {
					
					message = null;
					
					// message
					try {
						
						// Waits up to 300 ms only when the queue is empty, so thOn is rechecked at
						// least that often.
						goNow = false;
						synchronized(messWait) {
							synchronized(messList) {
								if(messList.isEmpty())
									goNow = true;
								stat.setSendQueqeSize(messList.size());
							}
							if(goNow)
								messWait.wait(300);
						}
						
						synchronized(messList) {
							if(!messList.isEmpty())
								message = messList.pollFirst();
						}

					}
					catch(InterruptedException e) {
						continue;
					}
					catch(Exception e) {
						e.printStackTrace();
						continue;
					}
					if(message == null)
						continue;
				}

				if(!this.thOn) 
					break;
				
				// E.g. reTransmit 2 allows sends at i = 0, 1 and 2.
				for(int i=0; i<(reTransmit+1); i++) {
					if(i>0)
						if(!message.reTransmit)
							break;
					

					// Umieść na sprzętowym porcie
					synchronized(messageSync) {

						// Cleared before each attempt, so only an answer arriving after this point
						// can end the wait.
						this.message.isConfirm = false;

						if(i != 0) {
							stat.incResend();
							this.message.resend();
						}
						else
							stat.setSendStamp();
						
						if(debugIsOpen()) {
							StringBuilder sb = new StringBuilder("");
							sb.append(stat.getSendQueqeSize());
							if(i==0)
								sb.append(" send    "); // Info
							else
								sb.append(" reSend  "); // Info
							sb.append(message.txString()); // Info
							debug(LEVEL_DEBUG, "message", sb.toString());
						}
					}
						
					// Written outside messageSync, so confirm can store an answer that arrives
					// while the write is still in progress.
					sendDown(message.txData);

					if(!thOn)
						break;
					
					// Jeśli nie ma potwierdzenia
					if(!message.confirmation) { 
						// Messages without confirmation are sent once and never retried.
						if(noConfirmationSleep>0) {
							try {
								Thread.sleep(noConfirmationSleep);
							} catch (Exception e) {
							}
						}
						break;
					}

					// jeśli jest potwierdzenie
					if(message.isConfirm)
							break; // potwierdzone

						// Poczekaj na potwierdzenie
						try {
							// The flag is checked under the same monitor confirm notifies on, so
							// an answer that came in during sendDown is not missed.
							synchronized(this) {
								if(!message.isConfirm)
									this.wait(timeOut);
							}
						}
						catch(InterruptedException e) {
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						
						if(message.isConfirm)
							break; // potwierdzone
						
						if(!thOn)
							break;
				} // for
				
				synchronized(messageSync) {
					synchronized(messList) {
						stat.setSendQueqeSize(messList.size());
					}
					
					if(debugIsOpen()) {
						StringBuilder sb = new StringBuilder("");
						sb.append(stat.getSendQueqeSize());
						if(!message.confirmation)
							sb.append(" noConfirmation");
						else {
							if(message.isConfirm) {
								sb.append(" confirm "); // Info
								sb.append(message.rxString()); // Info
							} else {
								sb.append(" noRespo"); // Info
							}
						}
						debug(LEVEL_DEBUG, "message", sb.toString());
					}
					
					stat.setConfirmStamp();
					
					// potwierdzona lub nie
					if(thOn)
						performThread.add(message);
					message = null;
				}

			} // while
		}
	} 



	/**
	 * Polls its queue every 500 ms so thOn is rechecked even when idle.
	 */
	private class MessagePerform implements Runnable {

		private Thread th;
		private volatile boolean thOn;
		private final LinkedBlockingQueue<AbstractMessageType> queue;

		MessagePerform() {
			this.queue = new LinkedBlockingQueue<>();
			this.thOn = true;

			th = new Thread(this);
			th.start();
		}

		void close() {
			this.thOn = false;
			th.interrupt();

			try {
				th.join(timeOut*2);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			this.queue.clear();
		}

		@Override
		public void run() {
			AbstractMessageType message;
			while(this.thOn) {
				message = null;
				// message
				try {
					message = queue.poll(500, TimeUnit.MILLISECONDS);
				}
				catch(InterruptedException e) {
					continue;
				}
				catch(Exception e) {
					e.printStackTrace();
					continue;
				}
				if(message == null)
					continue;

				if(!this.thOn) 
					break;

				// A message that expects no confirmation is counted as confirmed; one that
				// expected an answer and got none counts as lost.
				if(!message.confirmation) {
					stat.incConfirm();
					message.withoutConfirm();
				}
				else {
					if(message.isConfirm) {
						stat.incConfirm();
						message.confirm();
					} else {
						stat.incLost();
						message.noResponse();
					}
				}
			}
		}

		public void add(AbstractMessageType message) {

			if(message != null)
				try {
					// The queue is unbounded, so put does not block the sender; null messages are
					// ignored.
					queue.put(message);
				}
				catch(Exception e) {
				}
		}

	}

}
