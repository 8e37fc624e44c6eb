/*
 * Keeps a serial link to the controller through a four-step state machine. connect and disconnect
 * only set the state from the caller's thread. A timer thread started in the constructor does the
 * blocking open, moves the state from OPENING to CONNECTING to CONNECTED, and watches the confirm
 * counter in the protocol statistics to detect a silent link. Every state change goes through the
 * synchronized setState, which stamps or clears the connect time and posts the connect, disconnect
 * and state listeners to the main looper, so listeners run on the main thread.
 */
package eg.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.os.HandlerCompat;

import eg.common.ActionListener;
import eg.common.debug.Debug;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectSimpleManager extends Debug implements ConnectBaseInterface {
    /**
     * The values follow the connect path in order; only STATE_CONNECTED counts as connected for
     * getConnectState.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    private final ArrayList<ActionListener> connectListeners = new ArrayList<>();
    private final ArrayList<ActionListener> disconnectListeners = new ArrayList<>();
    private final ArrayList<ActionListener> stateListeners = new ArrayList<>();
    private EgProtocol egp;
    private String connectPortName;
    private int connectState;
    /**
     * Holds milliseconds from the moment the state last became CONNECTED, and 0 while not
     * connected; ChangeSettings compares memory write times against it.
     */
    private long connectTimeStamp;
    /**
     * Created async, so the posted listener calls are not held behind display sync barriers.
     */
    private Handler mainThreadHandler;

    public ConnectSimpleManager(EgProtocol egp) {
        this.egp = egp;
        this.connectPortName = null;
        this.connectTimeStamp = 0;
        this.mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());

        // Ticks every 500 ms, the first one after 100 ms.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            private int lastConfirms;
            private int disconnectCounter;
            @Override
            public void run() {
                Log.d("TimerTask",String.format("connectState: %d",connectState));
                if(connectState == STATE_OPENING) {
                    if (ConnectSimpleManager.this.egp.open(ConnectSimpleManager.this.connectPortName)) {
                        lastConfirms = ConnectSimpleManager.this.egp.getStatistic().getConfirm();
                        disconnectCounter = 0;
                        // a disconnect during the attempt wins: the port it opened is closed again
                        if (!changeState(STATE_OPENING, STATE_CONNECTING))
                            ConnectSimpleManager.this.egp.close();
                    } else {
                        // A failed open leaves the state at OPENING, so the next tick retries the
                        // same port.
                        ConnectSimpleManager.this.egp.close();
                    }
                }
                // The open port completes the connection; the CONNECTED branch compares against
                // the baseline taken at open time.
                changeState(STATE_CONNECTING, STATE_CONNECTED);
                // brak potwierdzen przez ponad 10 cykli oznacza utrate polaczenia
                if(connectState == STATE_CONNECTED){
                    int confirms = ConnectSimpleManager.this.egp.getStatistic().getConfirm();
                    // Example: if confirms stay at 42 for 11 ticks in a row, the counter reaches
                    // 11 > 10 after about 5.5 s and the link is dropped; any new confirm resets
                    // the counter to 0.
                    if(lastConfirms == confirms) disconnectCounter++;
                    else disconnectCounter = 0;
                    lastConfirms = confirms;
                    if(disconnectCounter > 10){
                        ConnectSimpleManager.this.egp.close();
                        // Returning to OPENING rather than DISCONNECTED makes the next tick reopen
                        // the same port, and leaving CONNECTED fires the disconnect listeners.
                        changeState(STATE_CONNECTED, STATE_OPENING);
                    }
                }
            }
        }, 100, 500);
    }

    public void addConnectListener(ActionListener listener) {
        connectListeners.add(listener);
    }
    public void addDisconnectListener(ActionListener listener) {
        disconnectListeners.add(listener);
    }
    public void addStateListener(ActionListener listener) {
        stateListeners.add(listener);
    }
    public void removeStateListener(ActionListener listener) {
        stateListeners.remove(listener);
    }
    public long getConnectTimeStamp(){
        return connectTimeStamp;
    }
    /**
     * True only in CONNECTED; OPENING and CONNECTING count as not connected.
     */
    public boolean getConnectState() {
        return connectState == STATE_CONNECTED;
    }
    public int getState() {
        return connectState;
    }
    @Override
    public void connect(String portName){
        // Dropping any current link first makes a repeated connect start again from OPENING with
        // the new port.
        disconnect();
        if(connectState == STATE_DISCONNECTED){
            connectPortName = portName;
            setState(STATE_OPENING);
        }
    }
    @Override
    public void disconnect() {
        if(connectState == STATE_DISCONNECTED){
            return;
        }
        setState(STATE_DISCONNECTED);
        // The state is set before the port closes, so a timer tick that is opening right now fails
        // its changeState and closes the port it opened.
        if(egp.isOpen()) egp.close();
    }
    @Override
    public String getConnectPortName() {
        return connectPortName;
    }
    @Override
    public int getBaudRate() {
        return egp.getBaudRate();
    }

    /** The timer thread's moves: each one happens only if no disconnect or connect came first. */
    private synchronized boolean changeState(int from, int to){
        if(connectState != from) return false;
        setState(to);
        return true;
    }

    private synchronized void setState(int state){
        // Setting the same state again fires no listeners and leaves the timestamp as it is.
        if(connectState == state) return;
        Log.d("ConnectSimpleManeger.setState",String.valueOf(state));
        int oldState = connectState;
        connectState = state;
        // Entering CONNECTED stamps the time and posts the connect listeners; leaving CONNECTED
        // for any other state clears the stamp and posts the disconnect listeners.
        if(state == STATE_CONNECTED){
            connectTimeStamp = System.currentTimeMillis();
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int iter = 0; iter < connectListeners.size(); iter++) {
                        connectListeners.get(iter).actionPerformed(null);
                    }
                }
            });
        }
        else if(state != STATE_CONNECTED && oldState == STATE_CONNECTED){
            connectTimeStamp = 0;
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (int iter = 0; iter < disconnectListeners.size(); iter++) {
                        disconnectListeners.get(iter).actionPerformed(null);
                    }
                }
            });
        }
        // State listeners run on every real change, including OPENING and CONNECTING, and after
        // any connect or disconnect listeners posted above, because the main looper runs posts in
        // order.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int iter = 0; iter < stateListeners.size(); iter++) {
                    stateListeners.get(iter).actionPerformed(null);
                }
            }
        });
    }
}
