/*
 * Provides a TCP client byte stream on Android for the protocol layers above. The Context is used
 * to ask the system for a Wi-Fi network; once one is reported, new sockets are bound to it so
 * traffic uses Wi-Fi even when another network is the default. open parses a host:port name,
 * connects with a fixed 3 s limit, applies the caller's read timeout and exposes the socket's
 * streams.
 */
package eg.protocol.layers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import eg.common.debug.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class RsLayer extends AbstractRsLayer {

	private Socket socket;
	private String portName;

	private InputStream receiveStream;
    private OutputStream sendStream;
    /**
     * Counts network requests still waiting for a callback; getNetwork stops asking at 10, and
     * each callback lowers it.
     */
    private int netReqCounter = 0;
	/**
	 * Written from the system callback thread; while null, sockets are left unbound and use the
	 * default network.
	 */
	private Network network = null;
	private final Context context;

    public RsLayer(Context context){
        super();
        this.context = context;
        getNetwork();
	}

    public RsLayer(Context context, String portName, int waitPortCycle, int timeOut){
        super();
        this.context = context;
        getNetwork();
        open(portName, waitPortCycle, timeOut);
	}

	/**
	 * The callback unregisters itself on the first available network, so each request updates
	 * network at most once; it is called at construction and again on every open.
	 */
	private void getNetwork() {
        if(context != null && netReqCounter<10) {
			netReqCounter++;
			ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			cm.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
				@Override
				public void onAvailable(Network currentNets) {
					cm.unregisterNetworkCallback(this);
					if(netReqCounter>0) netReqCounter--;
					network = currentNets; }
			});
		}
	}

	/**
	 * Reflects only a local close, so a connection dropped by the peer still reads as open.
	 */
	@Override
	public boolean isOpen() {
        return ((socket!=null) && (!socket.isClosed()));
	}


	@Override
	public void close() {
        // The stream fields are not cleared and keep referring to the closed socket's streams.
        if(isOpen()) {
        	if((socket != null) && (!socket.isClosed())) {
        		try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
            socket = null;
        } 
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
	public final boolean open(String portName, int waitPortCycle, int timeOut) {
		int indexOfColon;
        int port;
        String server;

        close();
        this.portName = portName;

        // E.g. "gate:502" gives server "gate" and port 502; with no colon, or a colon at index 0,
        // no connection is tried and false is returned.
        indexOfColon = portName.indexOf(":");

        if(indexOfColon>0) {
            try {
                server = portName.substring(0, indexOfColon);

                port = Integer.parseInt(portName.substring(indexOfColon + 1));
                socket = new Socket();
				getNetwork();
				// Binding is done before connect, since Network.bindSocket requires an unconnected
				// socket.
				if(network != null)
					network.bindSocket(socket);
                socket.connect(new InetSocketAddress(server, port), 3000);
                // timeOut becomes the read timeout on the streams; the connect itself always uses
                // 3000 ms.
                socket.setSoTimeout(timeOut);

                sendStream = socket.getOutputStream();
                receiveStream = socket.getInputStream();

                return true;

            } catch (NumberFormatException  e) {
            	debug(LEVEL_WARNING, "open", "niewlasciwy format adresu: %s\n", portName);
            } catch (UnknownHostException  e) {
            	debug(LEVEL_WARNING, "open", "Nieznany host: %s\n", portName);
            } catch (ConnectException  e) {
            	debug(LEVEL_WARNING, "open", "Odrzucone polaczenie przez host: %s\n", portName);
            } catch (NoRouteToHostException  e) {
            	debug(LEVEL_WARNING, "open", "Brak drogi do hosta: %s\n", portName);
            } catch (SocketTimeoutException  e) {
            	debug(LEVEL_DEBUG, "open", "Timeout otwierania gniazdka: %s\n", portName);
            } catch (SocketException e) {
            	debug(LEVEL_WARNING, "open", "Blad zakmnietego gniazdka podczas otwierania: %s\n", portName);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
      }

      // Every failure path ends here, closing any half-made socket so isOpen reports false.
      try { if (socket != null) socket.close(); } catch (Exception e) {}
      socket = null;
      return false;
	}

	@Override
	public String getPortName() {
	  // Returns null while closed, even though portName keeps the last name given.
	  if(!isOpen())
		  return null;
	  return this.portName;
	}

	@Override
	public String[] getPortNameList() {
	  return new String[0];
	}

}
