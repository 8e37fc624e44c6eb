/*
 * Holds an action's source, id, command, modifiers and time, set only through the constructors and
 * read back by getters.
 */
package eg.common;

public class ActionEvent
{
    private String mCommand;    // string command
    private Object mSource;     // event source
    private long mWhen;         // event time
    private int mModifiers;     // modifier code
    private int mId;            // event id
    
    
    
    
    /**
     * Modifiers and time keep their default of 0.
     */
    public ActionEvent(Object source, int id, String command)
    {
        mSource = source;
        mId = id;
        mCommand = command; 
    }
    
    /**
     * The time stays 0; only the five-argument constructor records one.
     */
    public ActionEvent(Object source, int id, String command, int modifiers)
    {
        mSource = source;
        mId = id;
        mCommand = command;
        mModifiers = modifiers;
    }
    
    public ActionEvent(Object source, int id, String command, long when, int modifiers)
    {
        mSource = source;
        mId = id;
        mCommand = command;
        mModifiers = modifiers;
        mWhen = when;
    }
    
    public String getActionCommand()
    {
        return mCommand;
    }
    
    public long getWhen()
    {
        return mWhen;
    }
    
    public int getModifiers()
    {
        return mModifiers;
    }
    
    public int getId()
    {
        return mId;
    }
    
    public Object getSource()
    {
        return mSource;
    }
}
