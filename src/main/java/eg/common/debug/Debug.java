/*
 * Per-object logger. setDebugInterface attaches a sink, a name and a level. debug() then builds a
 * line with the current time in milliseconds, a level caption, the object and method names and the
 * formatted message, and sends it to the sink. It sends only when the message level is from ERROR
 * to DEBUG and not above the sink's level or this object's level. With no sink attached, debug()
 * does nothing.
 */
package eg.common.debug;

public class Debug
{
    /**
     * The level values are also indices into debugCaption.
     */
    public static int LEVEL_OFF = 0;
    public static int LEVEL_ERROR = 1;
    public static int LEVEL_WARNING = 2;
    public static int LEVEL_INFO = 3;
    public static int LEVEL_DEBUG = 4;

///////////////////////////////////////////////////////////////////////////////
    private DebugInterface debugInterface = null;
    private String debugObjectName;
    private int level;

    private final String[] debugCaption =
    {
        "OFF ",
        "ERROR ",
        "WARNING ",
        "INFO ",
        "DEBUG "
    };




    public void setDebugInterface(String p_debugObjectName,
                                  DebugInterface p_debugInterface)
    {
        // Defaults to LEVEL_DEBUG, so only the sink's level filters messages.
        setDebugInterface(p_debugObjectName, p_debugInterface, LEVEL_DEBUG);
    }

    public void setDebugInterface(String p_debugObjectName,
                                  DebugInterface p_debugInterface,
                                  int p_level)
    {
        debugObjectName = p_debugObjectName;
        debugInterface = p_debugInterface;
        level = p_level;
    }

    public DebugInterface getDebugInterface()
    {
        return(debugInterface);
    }

    public void setDebugLevel(int p_level)
    {
        level = p_level;
    }

    public int getDebugLevel()
    {
        return(level);
    }

    public boolean debugIsOpen()
    {
        if(debugInterface != null)
        {
            return(true);
        }

        return(false);
    }

    /**
     * For example, WARNING with the sink at INFO and this object at DEBUG prints "<millis> WARNING
     * - name.method(): text", while INFO with the sink at WARNING is dropped.
     */
    public void debug(int p_level, String p_methodName, String p_formatString, Object... p_data)
    {
        if(debugIsOpen() == false)
        {
            return;
        }

        
        if(p_level <= LEVEL_OFF)
        {
            return;
        }

        if(p_level > debugInterface.getLevel())
        {
            return;
        }

        if(p_level > level)
        {
            return;
        }

        if(p_level > LEVEL_DEBUG)
        {
            return;
        }

        // Formatting runs only after every filter passes, so a format string that does not match
        // its arguments throws only for messages that would print.
        debugInterface.dprint(String.format("%d ", System.currentTimeMillis()) +
                              debugCaption[p_level] + "- " + debugObjectName + 
                              "." + p_methodName + "(): " +
                              String.format(p_formatString, p_data));
    }
}
