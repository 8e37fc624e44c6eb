/*
 * Binds three views to bits of two variables through FeaturesVar and checks their visibility after
 * value changes, after a reload and after forced visibility. calls counts listener runs across the
 * whole test, so each assert on it includes every earlier run.
 */
package eg.protocol;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.ralrifen.eglerta.TestSupport;

/** Job 15: views shown and hidden by feature bits. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesVarTest {
    @Test
    public void viewsFollowTheirFeatureBitsAndListenersRunAfterEachChange() throws Exception {
        // A memory without a layer, so values change only through setInt in the test.
        VmMemory memory = new VmMemory(null, 0x100, 0);
        VmVariable first = memory.addVariable(2);
        VmVariable second = memory.addVariable(1);
        View whenSet = new View(RuntimeEnvironment.getApplication());
        View whenClear = new View(RuntimeEnvironment.getApplication());
        View secondBit3 = new View(RuntimeEnvironment.getApplication());
        int[] calls = {0};
        FeaturesVar features = new FeaturesVar(new VmVariable[]{first, second});
        features.addCmp(whenSet, 1, 9, true);
        features.addCmp(whenClear, 1, 9, false);
        features.addCmp(secondBit3, 2, 3, true);
        features.addListener(e -> calls[0]++);

        // 0x200 has only bit 9 set, so whenSet shows and whenClear hides.
        first.setInt(0x200, true);
        TestSupport.run(10);
        assertEquals(View.VISIBLE, whenSet.getVisibility());
        assertEquals(View.INVISIBLE, whenClear.getVisibility());
        assertEquals(View.VISIBLE, secondBit3.getVisibility());
        // One listener run for the one change.
        assertEquals(1, calls[0]);

        first.setInt(0, false);
        second.setInt(0, false);
        features.reloadVisible();
        TestSupport.run(10);
        assertEquals(View.INVISIBLE, whenSet.getVisibility());
        assertEquals(View.VISIBLE, whenClear.getVisibility());
        assertEquals(View.INVISIBLE, secondBit3.getVisibility());
        // Clearing both variables and reloading adds two runs, taking the count from 1 to 3.
        assertEquals(3, calls[0]);

        // setAllVisibleListener returns an action listener; running it shows the views bound with
        // true, while whenClear stays hidden.
        features.setAllVisibleListener().actionPerformed(null);
        TestSupport.run(10);
        assertEquals(View.VISIBLE, whenSet.getVisibility());
        assertEquals(View.VISIBLE, secondBit3.getVisibility());
        assertEquals(View.INVISIBLE, whenClear.getVisibility());
        features.setAllVisible(false);
        TestSupport.run(10);
        assertEquals(View.INVISIBLE, secondBit3.getVisibility());
        // The two forced-visibility steps add four runs, from 3 to 7.
        assertEquals(7, calls[0]);
    }
}
