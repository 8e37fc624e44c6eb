/*
 * Keeps a list of byte arrays and moves it to and from a file as length-prefixed records.
 * readFromFile rebuilds the whole list and writeToFile rewrites the whole file from it, so writing
 * and then reading gives back the same list. Both methods turn every failure into a return code
 * instead of letting an exception out.
 */
package eg.common;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * List of byte records kept in a file. A record is stored as its length (4 bytes, little-endian)
 * followed by its bytes, so a record may hold any bytes and may be empty. The file argument is a
 * File or its path.
 */
public class ArrayFile extends ArrayList<byte[]>
{
    /**
     * The file is missing, cannot be read, or ends inside a record. FileMemory uses -1 and 2 for
     * its own errors, so this one differs from both.
     */
    public static final int ERROR_READ = 1;
    public static final int ERROR_WRITE = 3;




    /**
     * Replaces the records with those of the file. Returns 0, or ERROR_READ with the list left
     * empty.
     */
    public int readFromFile(Object file)
    {
        // Cleared first so that a successful read holds only the file's records, not those
        // appended to earlier contents.
        clear();
        try(DataInputStream in = new DataInputStream(new FileInputStream(toFile(file))))
        {
            // On a file stream available() gives the bytes left, so the loop stops at the end of
            // the file; an empty file gives an empty list and 0.
            while(in.available() > 0)
            {
                // readInt reads big-endian, so reverseBytes gives the little-endian length: bytes
                // 03 00 00 00 give 3.
                int length = Integer.reverseBytes(in.readInt());
                // A length past the remaining bytes means the file ends inside a record; a
                // negative length passes this check but fails at the array allocation, which is
                // caught the same way.
                if(length > in.available())
                {
                    throw new EOFException();
                }
                byte[] record = new byte[length];
                in.readFully(record);
                add(record);
            }
        }
        catch(Exception e)
        {
            // Records read before the failure are dropped, so an error never leaves a partial
            // list.
            clear();
            return(ERROR_READ);
        }

        return(0);
    }

    /**
     * Writes all records, replacing the file. Returns 0 or ERROR_WRITE.
     */
    public int writeToFile(Object file)
    {
        // FileOutputStream truncates an existing file; a null argument makes toFile throw, which
        // is caught like any write error.
        try(DataOutputStream out = new DataOutputStream(new FileOutputStream(toFile(file))))
        {
            for(int i = 0; i < size(); i++)
            {
                byte[] record = get(i);
                out.writeInt(Integer.reverseBytes(record.length));
                out.write(record);
            }
        }
        catch(Exception e)
        {
            return(ERROR_WRITE);
        }

        return(0);
    }

    private static File toFile(Object file)
    {
        if(file instanceof File)
        {
            return((File) file);
        }
        // Any other object, such as a String path, becomes a path through toString.
        return(new File(file.toString()));
    }
}
