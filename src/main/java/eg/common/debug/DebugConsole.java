/*
 * Debug sink that prints each line to standard output and flushes it unless its level is OFF or
 * lower. Its level also caps what Debug sends to it.
 */
package eg.common.debug;

public class DebugConsole implements DebugInterface
{
    private int level;


    
    
    
    public DebugConsole(int p_level)
    {
        level = p_level;
    }
    
    @Override
    public void dprint(String s)
    {
        if(level > Debug.LEVEL_OFF)
        {
            System.out.println(s);
            System.out.flush();
        }
    }

    @Override
    public int getLevel()
    {
        return(level);
    }
}
