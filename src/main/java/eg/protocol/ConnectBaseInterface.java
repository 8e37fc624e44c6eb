package eg.protocol;

import eg.common.ActionListener;

/**
 * Interfejs implementowany przez manager zarzadzajacego polaczeniem z kontrolerem. <br>
 * Deklaruje metody do sterowania polaczeniem oraz pozwala na rejestracje nasluchu connect i disconnect.
 * @see eg.common.ActionListener
 */
public interface ConnectBaseInterface{
    /**
     * This is the moment the current connection was made. ChangeSettings compares memory write
     * timestamps against it.
     */
    long getConnectTimeStamp();
    void connect(String portName);
    void disconnect();
    void addConnectListener(ActionListener listener);
    void addDisconnectListener(ActionListener listener);
    boolean getConnectState();
    String getConnectPortName();
    int getBaudRate();
}
