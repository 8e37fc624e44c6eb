package eg.protocol;

import android.content.Context;

import eg.common.debug.Debug;
import eg.common.debug.DebugInterface;
import eg.protocol.layers.AbstractRsLayer;
import eg.protocol.layers.EgVirtualLayer;
import eg.protocol.layers.InterfaceVirtual;
import eg.protocol.layers.RsLayer;

import java.util.ArrayList;

/**
 * <p>
 *     Klasa umożliwia komunikacje z pamieciami EG80x. <br>
 *     Zlozona jest z:
 *     <ul>
 *         <li>
 *             Warstwa aplikacji:<br>
 *             Dzieli pamiec na wiele obszarów(VmMemory). Umożliwa asynchroninczy zapis i odczyt do i z pamieci
 *         </li>
 *         <li>
 *             Warstwa wirtualna: {@link eg.protocol.layers.EgVirtualLayer}<br>
 *             Zapewnia bezplowe transmisje segmentami, stworzenie jednego wiekszego bloku z odczytanych segmentów, pozwal
 *             komendom priorytetowym przerwac oczekujace (nie natychmiastowe przerwanie). <br>
 *         </li>
 *         <li>
 *             Warstwa fizyczna: {@link eg.protocol.layers.RsLayer}<br>
 *             {@link #getPortNameList()} zwraca liste dostepnych portów, {@link #getPortName()} zwraca nazwe aktualnie <br>
 *             używanego portu.
 *         </li>
 *     </ul>
 * </p>
 * <p> - Wyróznienie Warstwy wirtualnej i fizycznej nie zawsze jest dobre, wystarczy za zdefiniowanie innej warstwy <br>
 *      fizycznej, z innymi parametrami(np. port szeregowy i port zumulowany stworzony przez VCP o róznych baudrate'ach) <br>
 *      i w konstruktorze przypisać do obiektu funkcyjnego vr(Warstwa wirtualna), nową warsytwe fizyczna. <br>
 *      Dzięki temu poprzednie obiekty VmMemory nie sa do usuwania przez {@link #clean()} i nie trzeba dodawac <br>
 *      na nowo wszzystkich pamieci.<br>
 * </p>
 * Przykładowe uzycie:
 *  <pre>
 *      <code>
 *          egp = new EgProtocol(context, baudRate, timeout, reTransmit); < Tworzenie obiektu egp ></>
 *          egp.open("COM2");                            < Otwiera port ></>
 *          VmMemory sysSettings = egp.addMemory(0x800000,0xFFFF); < Utworzenie obszaru pamieci ></>
 *          sysSettings.clean();                         < Usuniecie obszaru pamieci ></>
 *          egp.close();                                 < Zamkniecie portu ></>
 *      </code>
 *  </pre>
 *
 *
 * @see eg.protocol.layers.EgVirtualLayer
 * @see eg.protocol.layers.RsLayer
 * @see eg.protocol.layers.AbstractRsLayer
 */

public class EgProtocol extends Debug {

    private AbstractRsLayer rs;                                                          /** obiekt Warstwy fizycznej {@link eg.protocol.layers.RsLayer} */
    private InterfaceVirtual vr;                                                        /** obiekt Warstwy wirtualnej {@link eg.protocol.layers.EgVirtualLayer }  */
    private final ArrayList<VmMemory> memoryList = new ArrayList<>();                   /** tablica obiektów VmMemory */
    private int baudRate;                                                               /** szybkoszc portu szeregowego */
    private int timeout;                                                                /** czas oczekiwania na odpowiedz kontrolera */


    /**
     * EgProtocol <br>
     * <p>Konstuktor przyjmuje nastepujace argumenty</p>
     * @param context obiekt Context potrzebny dla klas Warstwy fizycznej
     * @param baudRate szybkość portu szeregowego
     * @param timeout czas oczekiwania na odpowiedz
     * @param reTransmit ilosc retransmisji, przekazywana do Warstwy wirtualnej
     */
    public EgProtocol(Context context, int baudRate, int timeout, int reTransmit) {
        // A null layer makes the full constructor create the default one.
        this(context, baudRate, timeout, reTransmit, null, null);
    }

    /**
     * EgProtocol <br>
     * <p>Konstuktor przyjmuje nastepujace argumenty</p>
     * @param context obiekt Context potrzebny dla klas Warstwy fizycznej
     * @param baudRate szybkość portu szeregowego
     * @param timeout czas oczekiwania na odpowiedz
     * @param reTransmit ilosc retransmisji, przekazywana do Warstwy wirtualnej
     * @param vr obiekt Warstwy wirtualnej realizującej transmise segmentami
     */
    public EgProtocol(Context context, int baudRate, int timeout, int reTransmit, InterfaceVirtual vr) {
        this(context, baudRate, timeout, reTransmit, vr, null);
    }

    /**
     * EgProtocol <br>
     * <p>Konstuktor przyjmuje nastepujace argumenty</p>
     * @param context obiekt Context potrzebny dla klas Warstwy fizycznej
     * @param baudRate szybkość portu szeregowego
     * @param timeout czas oczekiwania na odpowiedz
     * @param reTransmit ilosc retransmisji, przekazywana do Warstwy wirtualnej
     * @param vr obiekt Warstwy wirtualnej realizującej transmise segmentami
     * @param rs obiekt Warstwy fizycznej obsługującej konwerter i wybranym obsugiwanym portem
     */
    public EgProtocol(Context context, int baudRate, int timeout, int reTransmit, InterfaceVirtual vr, AbstractRsLayer rs) {
        this.baudRate = baudRate;
        this.timeout = timeout;
        // The RsLayer needs the Context. It is created only when no physical layer is passed in.
        if(rs!=null) this.rs = rs;
        else this.rs = new RsLayer(context);

        if(vr!=null) this.vr = vr;
        else this.vr = new EgVirtualLayer();
        // The virtual layer is bound to the physical layer here. The timeout field keeps only the
        // constructor value; setTimeout changes only the layer.
        this.vr.init(this.rs, this.timeout, reTransmit);
    }


     /** clean <br>
     * <p>
     * Funkcja usuwa elementy VmMemory z tablicy. Przed usunieciem wywolywane jest dla każdego elementu
     * metoda {@link eg.protocol.VmMemory#clean()}
     * </p>
     * @see eg.protocol.EgProtocol#memoryList
     */
    public void clean() {
        // Each memory is cleaned before the list is emptied. After this, none of the old VmMemory
        // objects is reachable through this object.
        for(int iter = 0;iter<memoryList.size();iter++){
            memoryList.get(iter).clean();
        }
        memoryList.clear();
    }

     /** getStatistic <br>
     * <p>
     * Funkcja zwraca statystyke transmisji Warstwy wirtualnej
     * </p>
     * @return {@link Statistic}
     */
    public Statistic getStatistic() { return vr.getStatistic(); }

     /**
     * @deprecated Use {@link eg.protocol.EgProtocol#setTimeout(int)} and {@link eg.protocol.EgProtocol#setReTransmit(int)}
     */
    @Deprecated
    public void setTimeouts(int timeout, int reTransmitTimeout){
        vr.setTimeouts(timeout, reTransmitTimeout);
    }

    public void setTimeout(int timeout){
        // An unchanged value is a no-op, so nothing is logged and the layer is not touched.
        if(timeout == vr.getTimeout()) return;
        debug(Debug.LEVEL_DEBUG, "setTimeout", "Zmiana timeoutu na: %dms", timeout);
        vr.setTimeout(timeout);
    }

    public int getTimeout() {
        return vr.getTimeout();
    }

    public void setReTransmit(int reTransmit){
        if(reTransmit == vr.getReTransmit()) return;
        debug(Debug.LEVEL_DEBUG, "setReTransmit", "Zmiana ilosci retransmisji na: %d", reTransmit);
        vr.setReTransmit(reTransmit);
    }

    public int getReTransmit() {
        return vr.getReTransmit();
    }
    @Override
    public void setDebugInterface(String className, DebugInterface di) {
        super.setDebugInterface(className, di);
        // The debug interface reaches the virtual layer only if that layer extends Debug. Other
        // implementations get nothing.
        if(Debug.class.isInstance(vr))
            ((Debug)vr).setDebugInterface("EgProtocol.VirtualLayer", di);
    }

     /** addMemory <br>
     * <p>
     * Funkcja dla przedzialu adresów, tworzy i dodaje obiekt {@link VmMemory}
     * </p>
     * @param address adres fizyczny pierwszej komorki pamieci
     * @param size rozmair obsaru pamieci
     * @param bigEndian przekazywany do {@link VmMemory}
     * @return utworzony obiekt lub null, gdy obszar pokrywa sie z juz istniejacym
     * @see eg.protocol.EgProtocol#memoryList
     */
    public VmMemory addMemory(int address, int size, boolean bigEndian)
    {
        // Ranges are half-open, [address, address + size). For example, an existing 0x100/0x10
        // covers 0x100..0x10F: a new region at 0x110 is accepted, one at 0x10F is rejected. A
        // zero-size region conflicts only when it lies strictly inside another range.
        for(int iter = 0; iter <memoryList.size();iter++){ // sprawdzanie czy obszary pamieci sie nie pokrywaja
            if((memoryList.get(iter).getAddress() + memoryList.get(iter).getSize()) > address &&
                    address + size>memoryList.get(iter).getAddress()){
                System.err.println("ERROR - tworzona pamiec pokrywa sie z juz istniejaca");
                return null;
            }
        }

        // Every memory shares the same virtual layer, so all transfers go through one queue.
        VmMemory vm = new VmMemory(vr, address, size, bigEndian);
        memoryList.add(vm);
        // The debug name carries the start address in hex. For example, 0x800000 gives
        // "EgProtocol.mem(800000)".
        vm.setDebugInterface(String.format("EgProtocol.mem(%X)",address),getDebugInterface());
        return vm;
    }

     /** addMemory <br>
     * <p>
     * Funkcja dla przedzialu adresów, tworzy i dodaje obiekt {@link VmMemory}
     * </p>
     * @param address adres fizyczny pierwszej komorki pamieci
     * @param size rozmair obsaru pamieci
     * @see eg.protocol.EgProtocol#memoryList
     */
    public VmMemory addMemory(int address, int size)
    {
        return addMemory(address,size,false);
    }

    /** addMemory <br>
     * <p>
     * Funkcja dla przedzialu adresów, tworzy i dodaje obiekt {@link VmMemory}
     * </p>
     * @param address adres fizyczny pierwszej komorki pamieci
     * @see eg.protocol.EgProtocol#memoryList
     */
    public VmMemory addMemory(int address){
        return addMemory(address, 0, false);
    }

    /**
     * getMemory
     * Funkcja zwraca obiek {@link VmMemory} na podstawie nazwy regionu pamięci obslugiwanej przez VmMemory
     */
    public VmMemory getMemory(String name){
        for(int iter =0;iter<memoryList.size();iter++){
            // The first memory with a matching name is returned. The name argument must not be
            // null, and memories whose name is null never match.
            if(name.equals(memoryList.get(iter).name)) return memoryList.get(iter);
        }
        return null;
    }

    public VmMemory getMemory(int nr){
        // An index at or past the list size returns null.
        if(nr<memoryList.size()) return memoryList.get(nr);
        return null;
    }

    public int getMemoryQty(){
        return memoryList.size();
    }

    /**
     * removeMemory <br>
     * <p>
     * Usuwa element z tablicy memoryList
     * </p>
     * @param vm VmMemory
     */
    public void removeMemory(VmMemory vm){
        // Unlike clean(), this only drops the memory from the list; VmMemory.clean() is not
        // called.
        if(vm == null || !memoryList.contains(vm)) return;
        memoryList.remove(vm);
    }

     /** setBlockSize <br>
     * <p>
     * Ustawia makysmalna wielkosc bloku transferu dla Warstwy wirtualnej
     * </p>
     * @param size rozmiar bloku
     */
    public void setBlockSize(int size)
    {
        vr.setBlockSize(size);
    }

     /** getBlockSize <br>
     * <p>
     * Pobiera maksymalna wielkosc bloku transferu przez Warstwe wirtualna
     * </p>
     * @return rozmiar bloku
     */
    public int getBlockSize()
    {
        return vr.getBlockSize();
    }

     /** getPortNameList <br>
     * <p>
     * Pobiera liste dostepnych portów szeregowych
     * </p>
     * @return tablica z portami szeregowymi
     */
    public String [] getPortNameList() {
        debug(Debug.LEVEL_DEBUG, "getPortNameList", "Pobieranie listy portow");
        String []s = rs.getPortNameList();
        for(int iter = 0;iter<s.length;iter++)
            debug(Debug.LEVEL_DEBUG, "getPortNameList", s[iter]);
        return s;
    }

     /** getPortName <br>
     * <p>
     * Pobiera nazwe aktualnego portu
     * </p>
     * @return nazwe aktualnego portu
     */
    public String getPortName(){
        return rs.getPortName();
    }

    public int getBaudRate(){
        return baudRate;
    }

     /** open <br>
     * <p>
     * Otwiera warstwe fizyczna z aktualna szybkoscia portu szeregowego.
     * </p>
     * @param name nazwa portu szeregowego np."COM3"
     * @return true jesli udalo sie otworzyc wybrany port
     */
    public boolean open(String name)
    {
        return open(name,this.baudRate);
    }

    /**
     * open
     *
     * @param name nazwa portu szeregowego
     * @param bitrate szybkosc portu szeregowego
     * @return true jesli udalo sie otworzyc wybrany port
     */
    public boolean open(String name, int bitrate)
    {
        /** jesli był otwarty to zamknij */
        if(isOpen()) close();
        vr.open();
        this.baudRate = bitrate;
        debug(Debug.LEVEL_DEBUG, "open", "%s", name);
        // The physical layer always gets a 200 ms timeout, whatever timeout was given to the
        // constructor.
        return rs.open(name, this.baudRate, 200); // timeout na sztywno
    }

     /** clear <br>
     * <p>
     * Czysci warstwe wirtualna
     * </p>
     */
    public void clear()
    {
        vr.clear();
    }

     /** close <br>
     * <p>
     * Funcja zamyka warstwe wirtualna i warstwe fizyczna.
     * </p>
     */
    public void close()
    {
        // The open state comes from the virtual layer. If that layer is already closed, the
        // physical layer is not closed here either.
        if(isOpen()) {
            vr.close();
            rs.close();
            // When open, closing blocks the calling thread for 350 ms. This includes calls from
            // ConnectSimpleManager's timer thread and from its disconnect().
            try{ Thread.sleep(350); } catch (InterruptedException e){ Thread.currentThread().interrupt(); } catch (Exception e){}
            debug(Debug.LEVEL_DEBUG, "close", "zakonczono zamykanie");
        }else{
            debug(Debug.LEVEL_DEBUG, "close", "byl juz zamkniety");
        }

    }

    public boolean isOpen() {
        return vr.isOpen();
    }

    /** Jesli warstwa wirtualna jest {@link EgVirtualLayer} to ustawia jej numer portu serwera. */
    public void setServerPortNr(int nr){
        // For any other virtual layer implementation this call does nothing.
        if(EgVirtualLayer.class.isInstance(vr))
            ((EgVirtualLayer)vr).setServerPortNr(nr);
    }

}
