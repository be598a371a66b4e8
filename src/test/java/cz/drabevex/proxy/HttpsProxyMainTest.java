package cz.drabevex.proxy;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Starts the program through HttpsProxyMain.main with a config file, once per client connection
 * (an unregistered run takes one), each time on its own port.
 */
public class HttpsProxyMainTest
{
  private static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** Starts the program with the given config lines and returns a client connected to it. */
  static Socket startAndConnect(String configLines) throws Exception {
    int localPort = freePort();
    File config = File.createTempFile("proxy", ".properties");
    config.deleteOnExit();
    FileWriter writer = new FileWriter(config);
    writer.write("log4jProperties=conf/log4j.properties\nlocalHost=127.0.0.1\nlocalPort=" + localPort + "\n" + configLines);
    writer.close();
    final String[] args = { config.getPath() };
    Thread program = new Thread() {
      public void run() {
        HttpsProxyMain.main(args);
      }
    };
    program.setDaemon(true);
    program.start();
    for (int i = 0; ; i++) {
      try {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), localPort);
        client.setSoTimeout(5000);
        return client;
      } catch (java.net.ConnectException e) {
        if (i == 100) throw e;
        Thread.sleep(50);
      }
    }
  }

  static ServerSocket listen() throws Exception {
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    server.setSoTimeout(5000);
    return server;
  }

  static String read(Socket socket, int length) throws Exception {
    InputStream in = socket.getInputStream();
    byte[] data = new byte[length];
    for (int n = 0; n < length; ) {
      int rd = in.read(data, n, length - n);
      if (rd < 0) break;
      n += rd;
    }
    return new String(data, "iso-8859-1");
  }

  @Test
  public void tcpTunnelRelaysBothWaysUntilTargetCloses() throws Exception {
    ServerSocket target = listen();
    Socket client = startAndConnect("proxyType=tcptunnel\ntargetHost=127.0.0.1\ntargetPort=" + target.getLocalPort() + "\n");
    Socket targetSide = target.accept();
    targetSide.setSoTimeout(5000);
    client.getOutputStream().write("ping".getBytes());
    assertEquals("ping", read(targetSide, 4));
    targetSide.getOutputStream().write("pong".getBytes());
    assertEquals("pong", read(client, 4));
    targetSide.close();
    assertEquals(-1, client.getInputStream().read());
  }
}
