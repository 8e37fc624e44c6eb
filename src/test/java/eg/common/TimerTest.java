/*
 * Drives Timer and ActionDelayListener under Robolectric and checks how many times their listeners
 * ran. The listeners increment a shared counter, which the test checks through TestSupport.waitFor
 * conditions. Pauses made with TestSupport.run show that no further runs happen after a stop, a
 * one-shot run or a cancel. The second test also scans the live threads to check that stopped
 * timers leave none behind.
 */
package eg.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.ralrifen.eglerta.TestSupport;

/** Job 19: timers run, stop and start again. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
    /**
     * An array so the lambdas can increment it; JUnit creates a new test object per method, so
     * every test starts from 0.
     */
    private final int[] count = {0};

    @Test
    public void aTimerStartsAgainAfterStopAndAfterAOneShotRun() throws Exception {
        // 40 ms delay.
        Timer timer = new Timer(40, e -> count[0]++);
        timer.setRepeats(false);
        timer.start();
        // a one-shot run clears its flag on the timer thread, which may come after the listener
        TestSupport.waitFor(() -> count[0] == 1 && !timer.isRunning());
        // After 150 ms, almost four periods of 40 ms, a one-shot timer has still run only once.
        TestSupport.run(150);
        assertEquals(1, count[0]);
        // Starting again after a finished one-shot run must work and gives the second count.
        timer.start();
        TestSupport.waitFor(() -> count[0] == 2 && !timer.isRunning());

        timer.setRepeats(true);
        timer.start();
        // At least two more runs, from 2 to 4 or more, show that repeat mode took effect.
        TestSupport.waitFor(() -> count[0] >= 4);
        timer.stop();
        // The 60 ms pause lets a run already under way finish before the count is taken; after
        // that nothing may change over 150 ms.
        TestSupport.run(60);
        int stopped = count[0];
        TestSupport.run(150);
        assertEquals(stopped, count[0]);

        timer.start();
        TestSupport.waitFor(() -> count[0] > stopped);
        // restart on a running timer keeps it running, so two more runs follow.
        timer.restart();
        TestSupport.waitFor(() -> count[0] > stopped + 2);
        timer.stop();
    }

    @Test
    public void aStoppedTimerAndAFinishedOneShotLeaveNoThread() throws Exception {
        // Threads that existed before the test are excluded, so only threads started by these
        // timers are checked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        List<Timer> timers = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // With a 1000 ms delay, stop comes long before the first run, so these timers never
            // fire and the count ends at the one-shot's 1.
            timers.add(new Timer(1000, e -> count[0]++));
            timers.get(i).start();
            timers.get(i).stop();
        }
        timers.add(new Timer(10, e -> count[0]++));
        timers.get(20).setRepeats(false);
        timers.get(20).start();
        // the timers stay reachable, so only stop() or the end of the one-shot run can end their threads
        TestSupport.waitFor(() -> count[0] == 1 && timers.size() == 21 && Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().startsWith("Timer-") && !before.contains(thread)));
    }

    @Test
    public void actionDelayListenerRunsOnceAfterTheLastCallAtOnceOnNowAndNotAfterCancel() throws Exception {
        // With a 300 ms delay, the second performLater at 150 ms moves the run to about 450 ms
        // after the first call, hence the lower bound below.
        ActionDelayListener listener = new ActionDelayListener(300, e -> count[0]++);
        long first = System.currentTimeMillis();
        listener.performLater();
        TestSupport.run(150);
        listener.performLater();
        TestSupport.waitFor(() -> count[0] == 1);
        assertTrue(System.currentTimeMillis() - first >= 450);
        // Another 400 ms without calls shows that the two requests gave only one run.
        TestSupport.run(400);
        assertEquals(1, count[0]);

        listener.performLater();
        // performNow runs at once on this thread, so the count is 2 without waiting.
        listener.performNow();
        assertEquals(2, count[0]);
        listener.performLater();
        // Cancel drops the pending run, so 500 ms later the count is still 2.
        listener.performCancel();
        TestSupport.run(500);
        assertEquals(2, count[0]);
    }
}
