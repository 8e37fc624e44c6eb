/*
 * Swing-style timer for Android. A java.util.Timer thread fires after initialDelay and then every
 * delay milliseconds, or once when repeats is false. Each firing posts a Runnable to the main
 * looper that calls every registered listener with a null event. start creates and schedules a
 * fresh background timer, and stop cancels it. Delays and repeats are read only in start, so
 * changes take effect on the next start.
 */
package eg.common;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

import java.util.ArrayList;
import java.util.TimerTask;

public class Timer
{
    private TimerTask timerTask;
    private int delay;
    private int initialDelay;
    private boolean running = false;
    private boolean repeats = true;
    /**
     * Listeners are called in the order they were added, and a listener added twice is called
     * twice.
     */
    private ArrayList<ActionListener> listenerList = new ArrayList<ActionListener>();

    private java.util.Timer timer;

    private Handler mainThreadHandler;

	
	
	
    public Timer( int _delay, ActionListener listener )
    {
        delay = _delay;
        initialDelay = _delay;

        addActionListener( listener );

        // Posting through a main-looper Handler makes listeners run on the UI thread whatever
        // thread the timer fires on.
        mainThreadHandler = HandlerCompat.createAsync(Looper.getMainLooper());

        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                // A firing that begins after stop() has cleared running posts nothing.
                if(running == true)
                {
                    // выполнение действий в потоке UI
                    mainThreadHandler.post(new Runnable() 
                    {
                        @Override
                        public void run()
                        {
                            for(int i = 0; i < listenerList.size(); i++)
                            {
                                listenerList.get( i ).actionPerformed( null );
                            }
                        }
                    });
                    
                    // A one-shot cancels its own timer and clears running, so isRunning turns
                    // false and a later start() can schedule again. The post above is already
                    // queued, so the listeners still run.
                    if(repeats == false)
                    {
                        timer.cancel();
                        running = false;
                    }
                }
            }
        };
    }

    public void addActionListener(ActionListener listener)
    {
        listenerList.add(listener);
    }

    /**
     * Returns a new array, so changes to it do not touch the listener list.
     */
    public ActionListener[] getActionListeners()
    {
        return(listenerList.toArray(new ActionListener[0]));
    }

    public int getDelay()
    {
        return(delay);
    }

    /**
     * A running repeating timer keeps its old period until it is restarted.
     */
    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public int getInitialDelay()
    {
        return(initialDelay);
    }

    public void setInitialDelay(int initialDelay)
    {
        this.initialDelay = initialDelay;
    }

    public boolean isRepeats()
    {
        return(repeats);
    }

    public void setRepeats(boolean repeats)
    {
        this.repeats = repeats;
    }

    public boolean isRunning()
    {
        return(running);
    }

    public void restart()
    {
        stop();
        start();
    }

    public void start()
    {
        // Calling start while running does nothing and does not move the pending firing. To reset
        // the countdown, a caller must stop first, as ActionDelayListener does.
        if(running == false)
        {
            running = true;
            // stop() and a finished one-shot run end the timer thread, so each start has its own
            timer = new java.util.Timer();
            // A cancelled or finished TimerTask cannot be scheduled again, so each start schedules
            // a new one that runs timerTask.
            TimerTask scheduledTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    timerTask.run();
                }
            };
            if(repeats == true)
            {
                // With fixed-rate scheduling, java.util.Timer runs firings that fell behind in
                // quick succession.
                timer.scheduleAtFixedRate(scheduledTask, initialDelay, delay);
            }
            else
            {
                timer.schedule(scheduledTask, initialDelay);
            }
        }
    }

    /**
     * Cancelling ends the timer thread, but a firing already posted to the main thread still runs.
     */
    public void stop()
    {
        if(running == true)
        {
            running = false;
            timer.cancel();
        }
    }
}
