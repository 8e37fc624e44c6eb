/*
 * Computes a 32-bit CRC most-significant bit first, with no bit reflection and no final XOR,
 * always feeding whole 32-bit words. The running value in crc builds up across calc calls until
 * reset restores the initial value. The default polynomial is the common CRC-32 one.
 */
package eg.common;

public class Crc32
{
    private int crc;
    private int initValue;
    private int polynominal;
    
	
	
	
	
    public Crc32(int p_initValue, int _polynominal)
    {
        crc = p_initValue;
        initValue = p_initValue;
        polynominal = _polynominal;
    }

    public Crc32(int p_initValue)
    {
        this(p_initValue, 0x04c11db7);
    }

    public Crc32()
    {
        this(0xffffffff);
    }

    public void reset()
    {
        crc = initValue;
    }

    public int getCrc()
    {
        return crc;
    }
    
    /**
     * Shifts data and crc left together 32 times; when their top bits differ, the polynomial is
     * XORed in after the shift.
     */
    public void calc(int data)
    {
        for(int i = 0; i < 32; i++)
        {
            if(((data ^ crc) & 0x80000000) != 0)
            {
                crc = (crc << 1) ^ polynominal;
            }
            else
            {
                crc <<= 1;
            }
            
            data <<= 1;
        }
    }

    /**
     * Bytes are packed little-endian into a word, and unfilled high bytes stay 0xff. For example,
     * {0x12, 0x34} becomes 0xffff3412. A negative byte sign-extends only into higher bytes, which
     * are already 0xff or get overwritten.
     */
    public void calc(byte [] data)
    {
        int index = 0;
        int data2 = 0;
        
        for(int i = 0; i < data.length; i++)
        {
            switch(index)
            {
                case 0:
                    data2 = 0xffffff00 | data[i];
                    break;
                
                case 1:
                    data2 = (~0xff00) & data2;
                    data2 = data2 | (data[i] << 8);
                    break;
                    
                case 2:
                    data2 = (~0xff0000) & data2;
                    data2 = data2 | (data[i] << 16);
                    break;
                
                case 3:
                    data2 = (0x00ffffff & data2) | (data[i] << 24);
                    
                    calc(data2);
                    break;
            }
            
            index = (index + 1) % 4;
        }
        
        // A leftover of one to three bytes is still fed as a full padded word, and an empty array
        // feeds nothing.
        if(index != 0)
        {
            calc(data2);
        }
    }
}
