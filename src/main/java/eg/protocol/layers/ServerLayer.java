/*
 * Runs a TCP server whose most recent client serves as this layer's byte stream. start binds the
 * port and launches a thread that keeps accepting. Each new client replaces the previous one,
 * which is closed only after the new streams are set. accept times out every second, so the thread
 * sees thOn cleared within about that long.
 */
package eg.protocol.layers;

import eg.common.debug.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ServerLayer extends AbstractStreamLayer implements Runnable {

    private Thread th;
    private volatile boolean thOn = false;
    private Socket clientSocket = null;
    private ServerSocket serverSocket = null;

    private InputStream receiveStream;
    private OutputStream sendStream;

    /**
     * Any running server is stopped first; returns false if the port cannot be bound.
     */
    public boolean start(int port) {
        stop();
        try {
            serverSocket = new ServerSocket(port);
            serverSocket.setSoTimeout(1000);
            thOn = true;
            th = new Thread(this);
            th.start();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void stop() {
        // Does nothing unless start succeeded; the thread is joined for up to 2 s before the
        // sockets are closed.
        if (isStarted()) {
            debug(Debug.LEVEL_DEBUG, "stop", "Rozpoczecie zatrzymywania");

            thOn = false;
            th.interrupt();

            try {
                th.join(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                clientSocket.close();
            } catch (Exception e) {
            }

            try {
                serverSocket.close();
            } catch (Exception e) {
            }

            clientSocket = null;
            serverSocket = null;

            debug(Debug.LEVEL_INFO, "stop", "Zatrzymanie serwera");
        }
    }

    /**
     * True from start until stop, whether or not a client is connected; isOpen reports the client.
     */
    public boolean isStarted() {
        return thOn;
    }

    @Override
    public boolean isOpen() {
        return ((clientSocket != null) && (!clientSocket.isClosed()));
    }

    @Override
    public InputStream getReceiveStream() {
        return receiveStream;
    }

    @Override
    public OutputStream getSendStream() {
        return sendStream;
    }

    @Override
    public void run() {
        Socket sock = null;

        clientSocket = null;

        debug(Debug.LEVEL_INFO, "runThread", "Start serwera");

        while (thOn) {
            try {
                // Remembers the current client so it is closed only after a new one has been
                // accepted and set up.
                sock = clientSocket;
                clientSocket = serverSocket.accept();
                // Reads from the client give up after 200 ms.
                clientSocket.setSoTimeout(200);
                clientSocket.setKeepAlive(true);
                clientSocket.setTcpNoDelay(true); // wylaczamy algorytm Nagle'a -  zeby wysylac kazdy bajt osobno i od razu
                sendStream = clientSocket.getOutputStream();
                receiveStream = clientSocket.getInputStream();

                if (sock != null)
                    sock.close();
                debug(Debug.LEVEL_INFO, "runThread", "Polaczenie klienta");
            }
            catch (SocketTimeoutException e) {}
            catch (Exception e) {
                // Other failures close both sockets and clear clientSocket, so isOpen is false
                // until the next accept.
                try { if (clientSocket != null) clientSocket.close(); if (sock != null) sock.close(); } catch (Exception ignored) {}
                clientSocket = null;
                e.printStackTrace();
            }
        }
    }
}
