package eg.protocol;

import eg.common.ActionEvent;
import eg.common.ActionListener;
import eg.common.Timer;

import java.util.ArrayList;

/**
 * ChangeSettings czeka na zmiany pamieci wskazanych w {@link eg.protocol.VmMemory},
 * i wywoluje listener na event modyfikacji ustawien sterownika. Klasa ma tylko ulatwic zarzadzanie,
 * automatyzacje wykrywania modyfikacji ustawien sterownika, ma tak nazwe, bo glownie ma to dotyczyc
 * interfejsu uzytkownika
 * @see ActionListener
 */
public class ChangeSettings {

	private ConnectBaseInterface connectManager;										/** referencja do managera zarzadzajacego polaczeniem */
	private final ArrayList<VmMemory> memoryList = new ArrayList<>();					/** lista pamieci nad ktora podlkadana jest klasa */
	private ActionListener listener;													/** listener wywolujacy event modyfikowannia ustawien sterownika */
	private boolean changed;															/** informacja czy ustawienia sterownika zostaly zmodyfikowane - true to zostaly zmodyfikowane */
	private Timer timer;																/** timer co 0.5s sprawdza czy zostala wykonana operacja zapisu pamieci np wgrywanie nastaw */


	/**
	 * Konstruktor <br>
	 * <p>
	 * Po rozlaczeniu zeruje informacje o modyfikacji i ponownie uruchamia timer.
	 * </p>
	 * @param connectManager obiekt klasy {@link ConnectBaseInterface}
	 * @param listener obiekt klasy {@link ActionListener }
	 */
	public ChangeSettings(ConnectBaseInterface connectManager, ActionListener listener) {
		this.connectManager = connectManager;
		this.listener = listener;
		this.changed = false;


		connectManager.addDisconnectListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event){
				// A disconnect clears the flag and restarts the timer that
				// notifySettingsModification stopped, so the next connection can report a change
				// again.
				changed = false;
				if(timer.isRunning())
					timer.stop();
				timer.start();
			}
		});
		/** ========   Timer   ========   */
		timer = new Timer(500, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Polling stops while disconnected and after the first reported change, so the
				// listener fires at most once per connection.
				if(!ChangeSettings.this.connectManager.getConnectState() || changed) {
					return;
				}
				boolean timeStamp = false;
				for(int iter = 0;iter<memoryList.size();iter++){
					// A memory counts as modified only if it was written after the current
					// connection was made. Writes from before the connection carry older
					// timestamps and are ignored.
					if(memoryList.get(iter).getWriteTimeStamp()>ChangeSettings.this.connectManager.getConnectTimeStamp()){
						timeStamp = true;
						break;
					}
				}
				if(timeStamp){
					notifySettingsModification();
				}
			}
		});
		timer.start();
	}

	/**
	 * addMemory <br>
	 * <p>
	 * Funkcja dodaje pamiec do listy pamieci
	 * </p>
	 * @param mem obiekt klasy {@link eg.protocol.VmMemory}
	 */
	public void addMemory(VmMemory mem)
	{
		// Null and duplicate memories are ignored, so each memory is checked once per tick.
		if(mem != null && !memoryList.contains(mem))
		{
			memoryList.add(mem);
		}
	}

	/**
	 * notifySettingsModification <br>
	 * <p>
	 * Funkcja przekazuje do {@link eg.common.ActionListener} informacje o zapisaniu ustawien do sterownika
	 * </p>
	 */
	public void notifySettingsModification()
	{
		if(!connectManager.getConnectState() || changed) return;
		// The flag is set and the timer stopped before the listener runs. This way a repeated
		// call, or a pending tick, cannot report a second time.
		changed = true;
		timer.stop();
		listener.actionPerformed(null);
	}
}
