package cz.drabevex.proxy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * ConnectionProcessor class instantiated by TCPListener class. Implements and manages
 * connection to proxy and connection to peer and manages different tasks for HTTPS
 * tunnel setup and tunneling itself.
 */
public class HttpsProxyProcessor implements ConnectionProcessor
{
  private static Logger log = Logger.getLogger(HttpsProxyProcessor.class);
  private TCPConnection clientConnection;
  private TCPConnection proxyConnection;
  private ConnectionTask clientTask; // task for the client communication
  private ConnectionTask proxyTask; // task for the proxy communication
  private Properties params;
  
  /**
   * Implementation of ConnectionProcessor's init() method. This one
   * instantiates and connects connection to proxy. When this connection is connected,
   * callback method onConnect() sends off CONNECT command.
   */
  public void init(Selector selector, SocketChannel channel, Properties params) throws ClosedChannelException, IOException
  {
    // store params in instance variable
    // will be use on TCPConnection's onConnect() callback
    this.params = params;
    String proxyHost = params.getProperty("proxyHost");
    // proxyPort must parse as an integer or NumberFormatException is thrown. main always supplies
    // it, defaulting to 1080.
    int proxyPort = Integer.parseInt(params.getProperty("proxyPort"));

    // create, attach and open connection for client
    clientConnection = new TCPConnection(selector, params);
    attach(clientConnection);
    clientConnection.open(channel);
    clientConnection.setName("client");
    log.info(clientConnection.getID() + ": accepted new connection from " + channel.socket().getRemoteSocketAddress());
    
    // create, attach and connect instance for connection to proxy
    proxyConnection = new TCPConnection(selector, params);
    attach(proxyConnection);
    proxyConnection.connect(proxyHost, proxyPort);
    proxyConnection.setName("proxy");
  }
  
  /**
   * Both connections share these handlers, which get the connection as an argument. Closed and
   * lost both lead to onConnectionClose.
   */
  private void attach(TCPConnection connection) {
    connection.onConnect.connect(this, "onConnect");
    connection.onReceive.connect(this, "onReceive");
    connection.onConnectionClosed.connect(this, "onConnectionClose");
    connection.onConnectionLost.connect(this, "onConnectionClose");
    
  }
  
  /**
   * Handles onConnect() callback. Called when TCPConnection with proxy connects.
   * When this happens, new task for CONNECT command is created and started.
   * finished Signal handler attached to connectTask must be called to continue
   * (eventually start onReceive() handling.
   * @param connection TCPConnection with onConnectonComplete event.
   */
  public void onConnect(TCPConnection connection)
  {
    String targetHost = params.getProperty("targetHost", "127.0.0.1");
    // Port 0 is used only if targetPort is missing. main always sets it, defaulting to 9090.
    int targetPort = Integer.parseInt(params.getProperty("targetPort", "0"));
    String proxyUser = params.getProperty("proxyUser");
    String proxyPassword = params.getProperty("proxyPassword");
    log.info(connection.getID() + ": connected to proxy");
    // User and password are null when main found no proxyUser, so the CONNECT carries no
    // Authorization line.
    proxyTask = new HttpsProxyConnectTask(proxyConnection, targetHost, targetPort, proxyUser, proxyPassword); // create CONNECT task
    // The handler is given by method name, so the string must match onProxyConnected exactly.
    proxyTask.finished.connect(this, "onProxyConnected"); // notify via onProxyConnected()
    proxyTask.start(); // force start() call and read-ahead loop
  }

  /**
   * Handles onConnectionClose() callback. Called when one of both connections is closed or lost.
   * There is nothing more to do than to close both connections.
   */
  public void onConnectionClose(TCPConnection connection)
  {
    // Either connection ending tears down the pair.
    clientConnection.close();
    proxyConnection.close();
  }
  
  /**
   * Handles onProxyConnected() callback. Called when task sending CONNECT command returns.
   * If proxy succeeded, starts two TunnelingTask instances, each bouned to opposite
   * TCPConnection instances. Otherwise close both connections.
   * @param buffer ByteBuffer with remaining data.
   */
  public void onProxyConnected(ByteBuffer buffer)
  {
    // The cast holds because proxyTask is still the HttpsProxyConnectTask until this method
    // replaces it.
    HttpsProxyConnectTask finished = (HttpsProxyConnectTask)proxyTask;

    if (finished.getStatus().equals("200")) {
      // 200 returned by proxy, HTTPS tunnel operational
      proxyTask = new TunnelingTask(proxyConnection, clientConnection);
      clientTask = new TunnelingTask(clientConnection, proxyConnection);
      proxyTask.start(); // force read-ahead
      // Bytes the proxy sent after its response header are passed in here. Otherwise they would
      // never reach the client.
      if (buffer != null)
        proxyTask.onReceive(buffer); // send remaining data if any
      // clientTask was null until now, so client bytes that arrived during setup were not
      // forwarded.
      clientTask.start(); // force read-ahead
    } else {
      // proxy refused the tunnel, close both connections, log an error
      log.error("proxy error: " + finished.getStatus());
      clientConnection.close();
      proxyConnection.close();
    }
  }
  
  public void onProxyConnectionError() {
    clientConnection.close();
    proxyConnection.close();
  }
  
  /**
   * Handles onReceive() callback of both client and proxy TCPConnection instances.
   * Passes data read into onReceive() of matching task, if any.
   */
  public void onReceive(TCPConnection connection, ByteBuffer buffer) {
    // Client data is dropped while clientTask is null, that is, before the tunnel is up.
    if (connection == clientConnection) {
      log.debug("got " + buffer.limit() + " byte(s) from client");
      if (clientTask != null) clientTask.onReceive(buffer);
    }
    if (connection == proxyConnection) {
      if (proxyTask != null) proxyTask.onReceive(buffer);
    }

  }
}
