/*
 * Turns a string of hex digits into the bytes they spell, two digits per byte, and rejects
 * malformed input with an exception instead of returning a partial result.
 */
package eg.common;

/**
 * Conversions between text and bytes.
 */
public class Base64
{
    /**
     * Two hex digits give one byte, first pair first: "0AFF" gives {0x0A, 0xFF}. An odd length or
     * a character that is no hex digit throws IllegalArgumentException.
     */
    public static byte[] parseHexBinary(String s)
    {
        if(s.length() % 2 != 0)
        {
            throw new IllegalArgumentException("odd number of hex digits: " + s);
        }

        byte[] data = new byte[s.length() / 2];
        for(int i = 0; i < data.length; i++)
        {
            // Character.digit gives -1 for any non-hex character and accepts both upper and lower
            // case, so the check below catches every bad digit.
            int high = Character.digit(s.charAt(2 * i), 16);
            int low = Character.digit(s.charAt(2 * i + 1), 16);
            if(high < 0 || low < 0)
            {
                throw new IllegalArgumentException("not a hex digit: " + s);
            }
            data[i] = (byte) ((high << 4) | low);
        }

        return(data);
    }
}
