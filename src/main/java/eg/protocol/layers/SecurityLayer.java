/*
 * Wraps each frame in a two-byte header: byte 0 is a CRC-8 over all following bytes, and byte 1 is
 * a random nonzero seed. Each payload byte is XORed with the value from successive calc calls of a
 * fresh Crc8 fed that seed. receive checks the CRC first, then removes the mask with the same
 * sequence, so both ends must use the same polynomial and initial value.
 */
package eg.protocol.layers;

import eg.common.Crc8;
import eg.common.debug.Debug;

import java.util.Random;

public class SecurityLayer extends AbstractLayer {

    private static final byte CRC_POLYNOMINAL = (byte) 0x31;
    private static final byte CRC_INIT_VALUE = (byte) 0x00;
    private Random rand;
    public SecurityLayer(AbstractLayer lower) {
        super();
        this.lowerLayer = lower;
        this.rand = new Random(System.nanoTime());
    }


    @Override
    public int available() {
        int i;
        i = lowerLayer.available();
        // Subtracts the two header bytes; 2 or fewer bytes below count as nothing available.
        if(i>2)
            return i-2; // 1 -crc,  1-losowe

        return 0;
    }

    @Override
    public byte[] receive(int maxLen) {

        Crc8 crc8;
        Crc8 crc8rand;

        byte[] data = null;

        if(maxLen <= 0)
            return null;

        crc8 = new Crc8(CRC_INIT_VALUE, CRC_POLYNOMINAL);
        crc8rand = new Crc8(CRC_INIT_VALUE, CRC_POLYNOMINAL);

        // Asks for two extra bytes to leave room for the header.
        data = lowerLayer.receive(maxLen+2);
        
        if((data == null) || (data.length < 2))
            return null;

        // CRC calculate
        for(int i=1; i<data.length; i++)
            crc8.calc(data[i]);
        // A frame with a bad CRC is dropped silently and reads as no data.
        if(crc8.getCrc() != data[0])
            return null;

        // Odcyfruj dane
        byte[] rec = new byte[data.length-2];
        // A fresh Crc8 fed the same seed repeats the sender's sequence, so each XOR undoes the
        // mask on its byte.
        for (int i=2; i<data.length; i++)
            rec[i-2] = (byte) (data[i] ^ crc8rand.calc(data[1]));

        data = rec;

        if(debugIsOpen()) {
            String str = "";
            for(int i=0; i<data.length; i++)
                str = str.concat(String.format("%02X ", data[i]));
            debug(Debug.LEVEL_DEBUG, "receive", str);
        }

        return data;
    }


    @Override
    public int send(byte[] data) {
        byte[] temp;
        
        Crc8 crc8;
        Crc8 crc8rand=null; 
    
        
        if(data == null) 
            return 0;
        
        temp = new byte[data.length+2]; // crc, random
        crc8 = new Crc8(CRC_INIT_VALUE, CRC_POLYNOMINAL);
        crc8rand = new Crc8(CRC_INIT_VALUE, CRC_POLYNOMINAL);


        if(debugIsOpen()) {
            String str = "";
            for(int i=0; i<data.length; i++)
                str = str.concat(String.format("%02X ", data[i]));
            debug(Debug.LEVEL_DEBUG, "send", str);
        }


        // Losuj  random
        temp[1] = 0;
        // Draws again until the seed is nonzero.
        while (temp[1] == 0)
            temp[1] = (byte) rand.nextInt(); 

        // Zaszyfruj dane
        for (int i=0; i<data.length; i++)
            temp[i+2] = (byte) (data[i] ^ crc8rand.calc(temp[1]));

        // CRC calculate
        for(int i=1; i<temp.length; i++)
            crc8.calc(temp[i]);
        temp[0] = crc8.getCrc();

        int i = lowerLayer.send(temp);
        // Reports payload bytes only, e.g. 7 bytes written below gives 5.
        if(i>2)
            return i-2;
        else
            return 0;
    }


}
