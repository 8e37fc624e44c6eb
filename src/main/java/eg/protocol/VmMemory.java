/*
 * Models a block of device memory as a run of consecutive variables and moves it to and from a
 * module through a virtual layer. addVariable places each variable right after the previous one,
 * so the list stays in address order with no gaps. That order lets read and write merge neighbours
 * into requests no larger than the layer's block size, and split large variables into block-sized
 * chunks. getData and setData copy bytes across whichever variables overlap an address range.
 * readConfirm and writeConfirm take a response, stamp its time, give fully covered variables their
 * data and a success callback, and give overlapping variables of a short or failed response a
 * failure callback.
 */
package eg.protocol;

import eg.common.debug.Debug;
import eg.protocol.layers.InterfaceVirtual;

import java.util.ArrayList;

/**
 * Extends Debug for the debug call and the LEVEL_ERROR level used in its messages.
 */
public class VmMemory extends Debug
{
  /**
   * Layer that carries every read and write request, supplies the block size that caps each one,
   * and supplies the statistics returned by getStatistic.
   */
  InterfaceVirtual virtualLayer;
  public String name;
  private int address; // adres pierwszej komórki
  /**
   * Capacity in bytes, set by the constructor; zero or below turns off the bound check in
   * addVariable.
   */
  private int maxSize;
  /**
   * Bytes handed out so far, the sum of all variable sizes; the next variable starts at address +
   * size, and clean resets it to zero.
   */
  private int size;
  /**
   * Kept in address order. Each get is locked, but the loops read size() outside the lock, so a
   * list that shrinks mid-loop throws IndexOutOfBoundsException, which the loops catch to stop
   * early.
   */
  private final ArrayList<VmVariable> varList = new ArrayList<>();

  /**
   * Both header fields are set only by addHeader and are otherwise null, which makes getHeaderVer
   * and getHeaderSize return -1.
   */
  private VmVariable headerStructVer;
  private VmVariable headerStructSize;

  /**
   * Millisecond times of the last response accepted by readConfirm or writeConfirm, zero until
   * then; setReadTimeStamp can overwrite the read one.
   */
  private long readTimeStamp;
  private long writeTimeStamp;

  /**
   * Only stored and reported through isBigEndian within this class.
   */
  boolean bigEndian = false;

  /**
   * The size argument becomes the capacity, not the used size, which starts at zero; bigEndian is
   * set to false.
   */
  public VmMemory(InterfaceVirtual virtualLayer, int startAddress, int size)
  {
    this.virtualLayer = virtualLayer;
    this.address = startAddress;
    this.maxSize = size;

    this.size = 0;
    this.readTimeStamp = 0;
    this.writeTimeStamp = 0;
    bigEndian = false;
  }

  /**
   * Same as the other constructor, but with the byte order flag given by the caller.
   */
  public VmMemory(InterfaceVirtual virtualLayer, int startAddress, int size, boolean bigEndian)
  {
    this.virtualLayer = virtualLayer;
    this.address = startAddress;
    this.maxSize = size;

    this.size = 0;
    this.readTimeStamp = 0;
    this.writeTimeStamp = 0;
    this.bigEndian = bigEndian;
  }

  /**
   * Lets each variable clean itself before dropping them all, then resets the used size so the
   * next addVariable starts again at the start address.
   */
  public void clean()
  {
    for(int i = 0; i < varList.size(); i++)
    {
      varList.get(i).clean();
    }
    varList.clear();
    size = 0;
  }

  int getMaxSize()
  {
    return maxSize;
  }

  public boolean isBigEndian()
  {
    return bigEndian;
  }

  public Statistic getStatistic()
  {
    return virtualLayer.getStatistic();
  }

  public VmVariable addVariable(int size)
  {
    return addVariable(size, null, false);
  }

  public VmVariable addVariable(int size, boolean unsigned)
  {
    return addVariable(size, null, unsigned);
  }

  public VmVariable addVariable(int size, String name)
  {
    return addVariable(size, name, false);
  }

  /**
   * Appends a variable right after the last one. Example: start address 0x100 and size 6, adding 4
   * bytes gives a variable at 0x106 and a size of 10. With maxSize 8 the same call would exceed
   * capacity, so it logs an error and returns null, leaving the list unchanged. Holding the lock
   * across the check and the append keeps two callers from getting the same address.
   */
  public VmVariable addVariable(int size, String name, boolean unsigned)
  {
    synchronized(varList)
    {
      if(maxSize > 0)
      {
        if(this.size + size > maxSize)
        {
          debug(LEVEL_ERROR, "addVariable", "ERROR - tworzona zmienna wychodzi poza zakres pamieci wirtualnej");
          return null;
        }
      }
      VmVariable var = new VmVariable(this, address + this.size, size);
      var.name = name;
      var.unsigned = unsigned;
      varList.add(var);
      this.size += size;
      return var;
    }
  }

  /**
   * Adds the two 2-byte unsigned header fields, version then size, at offsets 0 and 2, but only on
   * an empty memory; otherwise it does nothing.
   */
  public void addHeader()
  {
    if(getVarQty() == 0)
    {
      headerStructVer = addVariable(2, "structVer", true);

      headerStructSize = addVariable(2, "structSize", true);
      // When the size field changes to a value n below the used size, the bytes from offset n to
      // the end are zeroed through setData with write callbacks. Example: used size 20 and n 12
      // write eight zero bytes at address + 12; n of 20 or more changes nothing.
      headerStructSize.addChangeListener(new VmListenerChange()
      {
        @Override
        public void changeListener(VmVariable var)
        {
          int n = var.getLittleInt();
          if(n < size)
          {
            byte[] data = new byte[size - n];
            for(int i = 0; i < data.length; i++)
            {
              data[i] = 0;
            }
            setData(address + n, data, true);
          }
        }
      });
    }
  }

  public VmVariable getVarHeaderVer()
  {
    return headerStructVer;
  }

  public VmVariable getVarHeaderSize()
  {
    return headerStructSize;
  }

  public int getHeaderVer()
  {
    if(headerStructVer == null)
    {
      return -1;
    }
    return headerStructVer.getLittleInt();
  }

  public int getHeaderSize()
  {
    if(headerStructSize == null)
    {
      return -1;
    }
    return headerStructSize.getLittleInt();
  }

  /**
   * Adds the version field only as the first variable; any other count returns null without
   * adding.
   */
  public VmVariable addHeaderVer()
  {
    if(getVarQty() != 0)
    {
      return null;
    }
    return addVariable(2, "structVer", true);
  }

  /**
   * Adds the size field only as the second variable; any other count returns null without adding.
   */
  public VmVariable addHeaderSize()
  {
    if(getVarQty() != 1)
    {
      return null;
    }
    return addVariable(2, "structSize", true);
  }

  /**
   * Returns the first variable whose name equals the argument; unnamed variables never match, and
   * a null argument throws NullPointerException.
   */
  public VmVariable getVar(String name)
  {
    synchronized(varList)
    {
      for(int i =0; i < varList.size(); i++)
      {
        if(name.equals(varList.get(i).name))
        {
          return varList.get(i);
        }
      }
    }
    return null;
  }

  /**
   * An index at or past the variable count returns null.
   */
  public VmVariable getVar(int n)
  {
    synchronized(varList)
    {
      if(n < varList.size())
      {
        return varList.get(n);
      }
    }
    return null;
  }

  public int getVarQty()
  {
    synchronized(varList)
    {
      return varList.size();
    }
  }

  public int getAddress()
  {
    return address;
  }

  public int getSize()
  {
    return this.size;
  }

  /**
   * Starts are accepted from the start address up to one past the last byte, and a length running
   * past the end is cut back. Example: address 100, size 20, start 110 and length 50 give length
   * 100 - 110 + 20 = 10.
   */
  public byte[] getData(int addressStart, int length)
  {
    if((addressStart < address) || (addressStart > address + this.size))
    {
      return null;
    }

    if(addressStart + length > address + this.size)
    {
      length = address - addressStart + this.size;
    }

    byte[] data = new byte[length];
    // Copies each variable's overlap count from getSizeInRange. A variable inside the range goes
    // from its first byte to its distance past the start; one that begins earlier goes from its
    // inner offset to result index 0. Bytes that no variable covers stay zero.
    for(int n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }
        int size = var.getSizeInRange(addressStart, length);
        if(size > 0)
        {
          if(var.getAddress() >= addressStart)
          {
            System.arraycopy(var.getData(), 0, data, var.getAddress() - addressStart, size);
          }
          else
          {
            System.arraycopy(var.getData(), addressStart - var.getAddress(), data, 0, size);
          }
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        // Returns the bytes gathered so far, both when the list shrinks and when a copy runs past
        // an array bound.
        return data;
      }
    }
    return data;
  }

  /**
   * Passes the callback flag to each variable's clear, with the list locked for the whole loop.
   */
  public void clear(boolean runReadCallback)
  {
    synchronized(varList)
    {
      for(int n = 0; n < varList.size(); n++)
      {
        varList.get(n).clear(runReadCallback);
      }
    }
  }

  /*
   return number of bytes copied to memory
   */
  public int setData(int addressStart, byte[] data, boolean runWriteCallback)
  {
    // A start past the end, null data or empty data copies nothing and returns 0.
    if((addressStart > address + this.size) || (data == null) || (data.length == 0))
    {
      return 0;
    }

    int count = 0;
    for(int n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }
        // The offsets mirror getData. A variable inside the range takes bytes from its distance
        // past the start. One that begins earlier takes bytes from index 0 of the data and places
        // them at its inner offset. The counts returned by the variables are summed.
        int size = var.getSizeInRange(addressStart, data.length);
        if(size > 0)
        {
          if(var.getAddress() >= addressStart)
          {
            count += var.setData(data, var.getAddress() - addressStart, 0, size, runWriteCallback);
          }
          else
          {
            count += var.setData(data, 0, addressStart - var.getAddress(), size, runWriteCallback);
          }
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        // Stops when the list shrinks and returns the count so far.
        break;
      }
    }
    return count;
  }

  public void setChangeListenersEnabled(boolean enable)
  {
    synchronized(varList)
    {
      for(int n = 0; n < varList.size(); n++)
      {
        varList.get(n).setChangeListenersEnabled(enable);
      }
    }
  }

  /*
   read data from module
   */
  public boolean read(int masterId, boolean confirm)
  {
    return read(address, size, masterId, confirm);
  }

  public void read(int masterId)
  {
    read(address, size, masterId, false);
  }

  public void read()
  {
    read(address, size, 0, false);
  }

  /**
   * Walks the variables in address order and batches adjacent small ones in the range into one
   * request of at most getBlockSize bytes. A batch is sent when an out-of-range variable follows,
   * when a variable of block size or more arrives (that one is then read alone in chunks), or when
   * the next variable would overflow the batch. Example: block size 8 and sizes 2, 2, 4, 2 send 8
   * bytes from the first variable, then 2 bytes from the fourth after the loop.
   */
  public boolean read(int addressStart, int length, int masterId, boolean confirm)
  {
    int n = 0;
    boolean success = true;
    boolean reqSuccess = false;
    boolean status = true;
    int addressData = addressStart;
    int sizeData = 0;

    for(n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }
        if(var.getSizeInRange(addressStart, length) <= 0)
        {
          if(sizeData != 0)
          {
            status &= virtualLayer.readRequest(this, addressData, sizeData, masterId, confirm);
            // reqSuccess records that some request went out, whatever its result.
            reqSuccess = true;
            sizeData = 0;
          }
          continue;
        }
        if(var.getSize() >= virtualLayer.getBlockSize())
        {
          if(sizeData != 0)
          {
            status &= virtualLayer.readRequest(this, addressData, sizeData, masterId, confirm);
            reqSuccess = true;
          }
          status &= read(var, masterId, confirm);
          reqSuccess = true;
          sizeData = 0;
        }
        else
        {
          if(sizeData == 0)
          {
            addressData = var.getAddress();
            sizeData = var.getSize();
          }
          else
          {
            if(sizeData + var.getSize() <= virtualLayer.getBlockSize())
            {
              sizeData += var.getSize();
            }
            else
            {
              status &= virtualLayer.readRequest(this, addressData, sizeData, masterId, confirm);

              reqSuccess = true;
              addressData = var.getAddress();
              sizeData = var.getSize();
            }
          }
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        break;
      }
    }

    // Sends the last open batch. With nothing in range and no request sent, the method returns
    // false; otherwise the result is the AND of every request's status.
    if(sizeData != 0)
    {
      status &= virtualLayer.readRequest(this, addressData, sizeData, masterId, confirm);
    }
    else if(reqSuccess == false)
    {
      return false;
    }

    return success & status;
  }

  public void read(int addressStart, int length, int masterId)
  {
    read(addressStart, length, masterId, false);
  }

  public void read(int addressStart, int length)
  {
    read(addressStart, length, 0, false);
  }

  /**
   * Splits one variable into block-size requests. Example: 20 bytes with block size 8 ask for 8 at
   * offset 0, 8 at offset 8 and 4 at offset 16. A null variable sends nothing and returns true.
   */
  public boolean read(VmVariable var, int masterId, boolean confirm)
  {
    boolean success = true;
    if(var != null)
    {
      int offset = 0;
      while(offset < var.getSize())
      {
        int length = var.getSize() - offset;
        if(length > virtualLayer.getBlockSize())
        {
          length = virtualLayer.getBlockSize();
        }
        success &= virtualLayer.readRequest(this, var.getAddress() + offset, length, masterId, confirm);
        offset += length;
      }
    }
    return success;
  }

  public void read(VmVariable var, int masterId)
  {
    read(var, masterId, false);
  }

  public void read(VmVariable var)
  {
    read(var, 0, false);
  }

  /*
   write all variables to module
   */
  public boolean write(int masterId, boolean confirm)
  {
    // Every whole-memory write overload runs write callbacks.
    return write(address, size, masterId, true, confirm);
  }

  public void write(int masterId)
  {
    write(address, size, masterId, true, false);
  }

  public void write()
  {
    write(address, size, 0, true, false);
  }

  /**
   * Uses the same batching as read, but gathers the bytes. Each small variable saves its write
   * data, and its bytes are appended to the pending array. When adding the next variable would
   * pass the block size, the array is sent and a new one starts from that variable.
   */
  public boolean write(int addressStart, int length, int masterId, boolean runWriteCallback, boolean confirm)
  {
    int n = 0;
    boolean success = true;
    boolean sendSuccess = false;
    boolean status = true;
    int addressData = addressStart;
    byte[] data = new byte[0];

    for(n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }
        if(var.getSizeInRange(addressStart, length) <= 0)
        {
          if(data.length != 0)
          {
            status &= virtualLayer.writeRequest(this, addressData, data, masterId, runWriteCallback, confirm);
            sendSuccess = true;
            data = new byte[0];
          }
          continue;
        }
        if(var.getSize() >= virtualLayer.getBlockSize())
        {
          if(data.length != 0)
          {
            status &= virtualLayer.writeRequest(this, addressData, data, masterId, runWriteCallback, confirm);
            sendSuccess = true;
            data = new byte[0];
          }
          // A large variable goes through write(var, ...), which saves its own write data and
          // sends it in slices.
          status &= write(var, masterId, runWriteCallback, confirm);
          sendSuccess = true;
        }
        else
        {
          var.saveWriteData();
          if(data.length == 0)
          {
            addressData = var.getAddress();
            data = var.getData();
          }
          else
          {
            if(data.length + var.getSize() <= virtualLayer.getBlockSize())
            {
              byte[] temp = new byte[data.length + var.getSize()];
              System.arraycopy(data, 0, temp, 0, data.length);
              System.arraycopy(var.getData(), 0, temp, data.length, var.getSize());
              data = temp;
            }
            else
            {
              status &= virtualLayer.writeRequest(this, addressData, data, masterId, runWriteCallback, confirm);
              sendSuccess = true;
              addressData = var.getAddress();
              data = var.getData();
            }
          }
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        break;
      }
    }

    // Same final flush and false-when-nothing-sent rule as read.
    if(data.length != 0)
    {
      status &= virtualLayer.writeRequest(this, addressData, data, masterId, runWriteCallback, confirm);
    }
    else if(sendSuccess == false)
    {
      return false;
    }

    return success & status;
  }

  public void write(int addressStart, int length, int masterId, boolean runWriteCallback)
  {
    write(addressStart, length, masterId, runWriteCallback, false);
  }

  public void write(int addressStart, int length, int masterId)
  {
    write(addressStart, length, masterId, true, false);
  }

  public void write(int addressStart, int length)
  {
    write(addressStart, length, 0, true, false);
  }

  /**
   * Saves the write data once, then sends block-size slices taken with getData(offset, length),
   * split the same way as read(var, ...).
   */
  public boolean write(VmVariable var, int masterId, boolean runWriteCallback, boolean confirm)
  {
    boolean success = true;
    if(var != null)
    {
      var.saveWriteData();
      int offset = 0;
      while(offset < var.getSize())
      {
        int length = var.getSize() - offset;
        if(length > virtualLayer.getBlockSize())
        {
          length = virtualLayer.getBlockSize();
        }
        success &= virtualLayer.writeRequest(this, var.getAddress() + offset, var.getData(offset, length), masterId, runWriteCallback, confirm);
        offset += length;
      }
    }
    return success;
  }

  public void write(VmVariable var, int masterId, boolean runWriteCallback)
  {
    write(var, masterId, runWriteCallback, false);
  }

  public void write(VmVariable var, int masterId)
  {
    write(var, masterId, true, false);
  }

  public void write(VmVariable var)
  {
    write(var, 0, true, false);
  }

  public long getWriteTimeStamp()
  {
    return writeTimeStamp;
  }

  public long getReadTimeStamp()
  {
    return readTimeStamp;
  }

  public void setReadTimeStamp(long readTimeStamp)
  {
    this.readTimeStamp = readTimeStamp;
  }

  /**
   * A response whose address differs from the request is logged and handled as if no data came.
   * Otherwise the read time is stamped and each variable is offered the bytes.
   */
  public void readConfirm(int messageAddress, int messageSize, int responseAddress, byte[] responseData)
  {
    if(responseAddress != messageAddress)
    {
      debug(Debug.LEVEL_ERROR, "ReadMessage.confirm", "Nie zgadza sie adres zapytania 0x%08X i odpowiedzi 0x%08X", messageAddress, responseAddress);
      responseData = null;
    }

    if(responseData != null)
    {
      readTimeStamp = System.currentTimeMillis();
    }

    for(int n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }

        // Only a variable whose whole size is filled by setReadData counts as read: it saves its
        // backup, takes the memory's read time and gets a success callback. When data is missing
        // or its length differs from the request, the variables overlapping the request get a
        // failure callback. A full response that fills a variable only in part triggers no
        // callback for it.
        if(responseData == null || var.setReadData(responseAddress, responseData) != var.getSize())
        {
          if((responseData == null || messageSize != responseData.length) && var.getSizeInRange(messageAddress, messageSize) > 0)
          {
            var.runReadListeners(false);
          }
        }
        else
        {
          var.saveBackupData();
          var.readTimeStamp = readTimeStamp;
          var.runReadListeners(true);
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        break;
      }
    }
  }

  /**
   * Mirrors readConfirm for writes, with a response size of 0 standing for failure, including an
   * address mismatch.
   */
  public void writeConfirm(int messageAddress, int messageSize, int responseAddress, int responseSize)
  {
    if(responseAddress != messageAddress)
    {
      debug(Debug.LEVEL_ERROR, "VmMemory.writeConfirm", "Nie zgadza sie adres zapisu 0x%08X i odpowiedzi 0x%08X\n", messageAddress, responseAddress);
      responseSize = 0;
    }

    if(responseSize != 0)
    {
      writeTimeStamp = System.currentTimeMillis();
    }

    for(int n = 0; n < varList.size(); n++)
    {
      try
      {
        VmVariable var;
        synchronized(varList)
        {
          var = varList.get(n);
        }

        // A variable fully confirmed by checkConfirmWrite restores the data saved before sending,
        // makes it the new backup, takes the write time and gets a success callback. When the
        // confirmed size differs from the request, each overlapping variable goes back to its
        // backup and gets a failure callback. A variable only partly confirmed by a full-size
        // response is left as is.
        if(responseSize == 0 || var.checkConfirmWrite(responseAddress, responseSize) != var.getSize())
        {
          if(messageSize != responseSize && var.getSizeInRange(messageAddress, messageSize) > 0)
          {
            var.restoreBackupData();
            var.runWriteListeners(false);
          }
        }
        else
        {
          var.restoreWriteData();
          var.saveBackupData();
          var.writeTimeStamp = writeTimeStamp;
          var.runWriteListeners(true);
        }
      }
      catch(IndexOutOfBoundsException e)
      {
        break;
      }
    }
  }
}
