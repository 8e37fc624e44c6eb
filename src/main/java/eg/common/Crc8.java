/*
 * Computes an 8-bit CRC most-significant bit first, one byte at a time. The running value is kept
 * across calls until reset, and each calc returns it.
 */
package eg.common;

public class Crc8
{
    private byte crc;
    private byte initValue;
    private byte polynominal;
    
	
	
	
    public Crc8(int p_initValue, int _polynominal)
    {
        crc = (byte) p_initValue;
        initValue = (byte) p_initValue;
        polynominal = (byte) _polynominal;
    }

    public void reset()
    {
        crc = initValue;
    }

    public byte getCrc()
    {
        return crc;
    }
    
    /**
     * Only bit 7 is tested, so sign extension of data or crc never changes the choice. The byte
     * casts cut each shifted value back to 8 bits.
     */
    public byte calc(byte data)
    {
        for(int i = 0; i < 8; i++)
        {
            if(((data ^ crc) & 0x80) != 0)
            {
                crc = (byte) (((byte) (crc << 1)) ^ polynominal);
            }
            else
            {
                crc <<= 1;
            }
            
            data <<= 1;
        }
        
        return(crc);
    }

    /**
     * Null or empty input leaves crc unchanged.
     */
    public byte calc(byte [] data)
    {
        if(data == null)
        {
            return(crc);
        }
        
        if(data.length == 0)
        {
            return(crc);
        }
        
        for(int i = 0; i < data.length; i++)
        {
            calc(data[i]);
        }

        return(crc);
    }
}
