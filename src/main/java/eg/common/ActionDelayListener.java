/*
 * Debounces an action: each request stops and restarts a one-shot Timer, so the wrapped listener
 * runs once, on the main thread, only after the delay passes with no newer request. performNow
 * runs it at once on the caller's thread, and performCancel drops a pending run.
 */
package eg.common;

public class ActionDelayListener implements ActionListener
{
    private Timer timer;
    private int delay;
    private ActionListener listener;

    
    public ActionDelayListener(int p_delay, ActionListener p_listener)
    {
        if(p_delay < 0)
        {
            p_delay = 0;
        }

        delay = p_delay;
        timer = new Timer(p_delay, p_listener);
        timer.setRepeats(false);
        listener = p_listener;
    }
    
    public void performLater()
    {
        if(timer.isRunning() == true)
        {
            timer.stop();
        }
        
        timer.setInitialDelay(delay);
        timer.start();
    }
    
    public void performLater(int delay)
    {
        if(delay < 0)
        {
            delay = 0;
        }
        
        if(timer.isRunning() == true)
        {
            timer.stop();
        }
        
        timer.setInitialDelay(delay);
        timer.start();
    }    
    
    public void performNow()
    { 
        if(timer.isRunning() == true)
        {
            timer.stop();
        }
        
        // The listener gets a null event here, as it does from Timer.
        listener.actionPerformed(null);
    }
    
    public void performCancel()
    {
        if(timer.isRunning() == true)
        {
            timer.stop();
        }
    }
    
    /**
     * Because this class is itself an ActionListener, any event it receives only postpones the
     * wrapped action.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        performLater();
    }
}
