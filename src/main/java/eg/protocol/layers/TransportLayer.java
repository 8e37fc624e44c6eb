/*
 * Frames blocks of bytes for a byte stream. A frame is the special byte, a length byte from 1 to
 * 250, then the payload with every special byte doubled. E.g. payload 01 FE is sent as FE 02 01 FE
 * FE. Reception is a state machine in dataAnalize whose state lives in recStatus, recLength,
 * recIndex and recBuff, so a partly read frame survives between calls until receive takes it.
 */
package eg.protocol.layers;

import eg.common.debug.Debug;

public class TransportLayer extends AbstractLayer {

    /**
     * The frame start and escape byte, 0xFE.
     */
    private static byte specialChar = (byte) -2;

    private byte recBuff[];
    /**
     * 0 waits for the start byte, 1 for the length, 2 reads payload, 3 follows a special byte
     * inside the payload, and 4 holds a complete frame until receive takes it.
     */
    private int recStatus;
    private int recLength;
    private int recIndex;


    public TransportLayer(AbstractLayer lower) {
        super();
        this.lowerLayer = lower;
        // 256 bytes cover the largest accepted payload of 250.
        this.recBuff = new byte[256];
        this.recStatus = 0;
        this.recIndex = 0;
        this.recLength = 0;
    }

    @Override
    public int available() {
        // Reads and parses up to as many bytes as the lower layer reports, and gives the frame
        // length only once a frame is complete.
        if(this.dataAnalize(lowerLayer.available())==0)
            return recIndex;
        return 0;
    }


    @Override
    public byte[] receive(int maxLen) {

        byte[] data;
        int dec;

        if(maxLen ==  0)
            return null;

        // Reads one byte at a time until a frame is complete; if the lower layer runs dry it
        // returns null and keeps the partial frame.
        while(true) {
            dec = this.dataAnalize(1);

            if(dec == 1)
                continue;

            if(dec == -1)
                return null;

            break;
        }

        // A frame longer than maxLen is cut to maxLen and the rest is lost.
        if(recIndex <= maxLen)
            data = new byte[recIndex];
        else
            data = new byte[maxLen];

        System.arraycopy(recBuff, 0, data, 0, data.length);

        // Resetting the state marks the frame as taken, so the next call starts looking for a new
        // start byte.
        this.recStatus = 0;

        if(debugIsOpen()){
            String str = "";
            for(int i=0; i<data.length; i++)
                str = str.concat(String.format("%02X ", data[i]));
            debug(Debug.LEVEL_DEBUG, "receive", str);
        }

        return data;
    }


    @Override
    public int send(byte[] dataTab) {
        int len;
        byte[] temp;
        int i, j, k;

        if(dataTab == null)
            return 0;

        len = dataTab.length;


        if(debugIsOpen()){
            String str = "";
            for(i=0; i< dataTab.length; i++)
                str = str.concat(String.format("%02X ", dataTab[i]));
            debug(Debug.LEVEL_DEBUG, "send", str);
        }

        // Longer payloads are cut to 250 without notice, and the return value reports the cut
        // length.
        if(len > 250)
            len = 250;

        // dodaj znaki specjalne
        temp = new byte[512];
        k=0;
        temp[k++] = specialChar;
        temp[k++] = (byte)len;
        for(i=0; i<len; i++) {
            temp[k++]=dataTab[i];
            if(dataTab[i] == specialChar)
                temp[k++]=specialChar;
        }

        byte[] temp2;
        temp2 = new byte[k];
        System.arraycopy(temp, 0, temp2, 0, k);
        k = lowerLayer.send(temp2);
        // Any write of more than 2 bytes below counts as the whole payload sent.
        if(k>2)
            return len;
        else
            return 0;
    }

    /**
     * Returns 0 when a frame is complete, 1 when maxLen bytes were read without completing one,
     * and -1 when the lower layer gives no byte; with a frame already complete it reads nothing.
     */
    private int dataAnalize(int maxLen) {

        byte[] data;
        int i=0;

        while(i<maxLen)   {
            if(this.recStatus >= 4)
                break;

            i++;

            data = lowerLayer.receive(1);
            if((data==null)||(data.length == 0))
                return -1; // brak rekordu

            if(this.recStatus == 0) { // czekaj na znak poczatku
                if(data[0] == specialChar) { // czekaj na znak poczatku
                    this.recStatus = 1;
                }
            }
            else   if(this.recStatus == 1) { // czekaj na dlugosc
                 this.recLength = data[0] & 0x00ff;

                // A length of 0 or over 250 drops back to searching for a start byte.
                if(this.recLength > 0 && this.recLength <= 250) {
                    this.recIndex = 0;
                    this.recStatus = 2;
                } else
                    this.recStatus = 0;
            }
            else    if(this.recStatus == 2) { // pobieraj dane
                if(data[0] == specialChar) { // znka specjalny
                    this.recStatus = 3;
                    continue;
                }

                this.recBuff[this.recIndex++]=data[0];
                if(this.recIndex >= this.recLength) {
                    this.recStatus = 4;
                    break;
                }

            }  else    if(this.recStatus == 3) { // znak specjalny

                // A doubled special byte stands for one literal special byte in the payload.
                if(data[0] == specialChar) {
                    this.recBuff[this.recIndex++]=data[0];
                    if(this.recIndex >= this.recLength) {
                        this.recStatus = 4;
                        break;
                    }
                    this.recStatus = 2;
                    continue;
                }

                // inny znak po znaku specjalnym rozpoczyna nowa ramke
                this.recLength = data[0] & 0x00ff;

                if(this.recLength > 0 && this.recLength <= 250) {
                    this.recIndex = 0;
                    this.recStatus = 2;
                } else
                    this.recStatus = 0;
            }
        }

        if(this.recStatus == 4)
            return 0;
        return 1;
    }

}
