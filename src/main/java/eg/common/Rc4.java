/*
 * Generates an RC4 keystream from the key and discards the first 1024 outputs after key
 * scheduling. index counts the values returned since then, so getExacly can return the value at
 * any position, replaying from the key if that position was already passed.
 */
package eg.common;

public class Rc4
{
    /**
     * The key is kept so initGen can rebuild the state when a position is requested again.
     */
    private int[] initKey = null;
    private int index;
    private int pos;
    private int keyPos;

///////////////////////////////////////////////////////////////////////////////  
    private int[] sBox;
    
    
    
    
    public Rc4(byte[] key)
    {
        initKey = new int[key.length];
        for(int i = 0; i < key.length; i++)
        {
            initKey[i] = key[i] & 0xff;
        }

        initGen();
    }

    public int getValue()
    {
        index++;
        pos = (pos + 1) % 256;
        
        keyPos = (keyPos + sBox[pos]) % 256;
        swapSByte(pos, keyPos);
        
        return(sBox[(sBox[pos] + sBox[keyPos]) % 256]);
    }

    /**
     * Returns the value at zero-based position p_index. For example, after five reads (index 5),
     * getExacly(3) rebuilds the state, discards three values and returns the fourth.
     */
    public int getExacly(int p_index)
    {
        if(p_index < index)
        {
            initGen();
        }

        while(p_index > index)
        {
            getValue();
        }

        return(getValue());
    }

    private void initGen()
    {
        sBox = new int[256];
        
        for(pos = 0; pos < 256; pos++)
        {
            sBox[pos] = pos;
        }

        pos = 0;
        keyPos = 0;
        for(pos = 0; pos < 256; pos++)
        {
            // A zero-length key makes this modulo throw ArithmeticException.
            keyPos = (keyPos + sBox[pos] + initKey[pos % initKey.length]) % 256;
            swapSByte(pos, keyPos);
        }

        pos = 0;
        keyPos = 0;
        for(int i = 0; i < 1024; i++)
        {
            getValue();
        }

        // Reset after the discard loop, so position 0 is the first value the caller sees.
        index = 0;
    }

    private void swapSByte(int p_pos1, int p_pos2)
    {
        int data = sBox[p_pos1];
        sBox[p_pos1] = sBox[p_pos2];
        sBox[p_pos2] = data;
    }
}
