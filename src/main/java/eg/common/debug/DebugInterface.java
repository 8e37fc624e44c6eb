/*
 * Target that receives formatted debug lines and declares which levels it accepts.
 */
package eg.common.debug;

/**
 * Output of Debug messages. Debug prints a message only up to the level given here.
 */
public interface DebugInterface
{
    public abstract void dprint(String s);
    public abstract int getLevel();
}
