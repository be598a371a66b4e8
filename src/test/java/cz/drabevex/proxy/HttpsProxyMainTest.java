/*
 * End-to-end tests that run HttpsProxyMain.main on a daemon thread named "program", with a
 * temporary properties file that sets a free loopback port, and then talk to it over real sockets.
 * Each test stands up a loopback server as the target, or a ConnectPeer acting as the upstream
 * CONNECT proxy, and checks the exact bytes relayed each way. Tests that swap System.in,
 * System.out or System.err restore them in a finally block, because the streams are global to the
 * JVM.
 */
package cz.drabevex.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Starts the program through HttpsProxyMain.main with a config file, once per client connection
 * (an unregistered run takes one), each time on its own port.
 */
public class HttpsProxyMainTest
{
  /**
   * Binding to port 0 lets the system pick an unused port; the socket is closed so the program can
   * bind that port itself.
   */
  private static int freePort() throws Exception {
    ServerSocket socket = new ServerSocket(0);
    int port = socket.getLocalPort();
    socket.close();
    return port;
  }

  /** Starts the program with the given config lines and returns a client connected to it. */
  static Socket startAndConnect(String configLines) throws Exception {
    // The port is fixed before the program starts, so the config file and the client socket agree
    // on it.
    int localPort = freePort();
    File config = File.createTempFile("proxy", ".properties");
    config.deleteOnExit();
    FileWriter writer = new FileWriter(config);
    writer.write("log4jProperties=conf/log4j.properties\nlocalHost=127.0.0.1\nlocalPort=" + localPort + "\n" + configLines);
    writer.close();
    final String[] args = { config.getPath() };
    // The name "program" is what programCpuTime looks for; as a daemon, a main that never returns
    // does not keep the JVM alive.
    Thread program = new Thread("program") {
      public void run() {
        HttpsProxyMain.main(args);
      }
    };
    program.setDaemon(true);
    program.start();
    // The program binds its port asynchronously, so connection is retried every 50 ms; the
    // ConnectException from attempt 100 is rethrown, about 5 s in.
    for (int i = 0; ; i++) {
      try {
        Socket client = new Socket(InetAddress.getLoopbackAddress(), localPort);
        // With a 5000 ms read timeout, a relay that never delivers fails the test with
        // SocketTimeoutException instead of hanging it.
        client.setSoTimeout(5000);
        return client;
      } catch (java.net.ConnectException e) {
        if (i == 100) throw e;
        Thread.sleep(50);
      }
    }
  }

  static ServerSocket listen() throws Exception {
    // Backlog 1 on loopback only; the 5 s accept timeout makes a missing outgoing connection fail
    // rather than hang.
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    server.setSoTimeout(5000);
    return server;
  }

  /**
   * Loops until exactly length bytes arrive, because one read may return fewer; on early end of
   * stream the rest stays zero bytes, so the comparison fails.
   */
  static String read(Socket socket, int length) throws Exception {
    InputStream in = socket.getInputStream();
    byte[] data = new byte[length];
    for (int n = 0; n < length; ) {
      int rd = in.read(data, n, length - n);
      if (rd < 0) break;
      n += rd;
    }
    // ISO-8859-1 maps each byte to one char, so the string length equals the byte count.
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
    // Closing the target side must reach the client as end of stream, where read returns -1.
    targetSide.close();
    assertEquals(-1, client.getInputStream().read());
  }

  /**
   * Adds up the CPU nanoseconds of every live thread named "program", which is the thread
   * startAndConnect creates.
   */
  static long programCpuTime() {
    long total = 0;
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread.getName().equals("program"))
        total += ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
    return total;
  }

  @Test
  public void clientEndingItsSideWhileWritesArePendingGetsThemThenTheEnd() throws Exception {
    ServerSocket target = listen();
    Socket client = startAndConnect("proxyType=tcptunnel\ntargetHost=127.0.0.1\ntargetPort=" + target.getLocalPort() + "\n");
    final Socket targetSide = target.accept();
    // Writing 8,000,000 bytes while the client reads nothing fills the socket buffers, so the
    // relay holds data that is still pending.
    Thread writer = new Thread() {
      public void run() {
        try {
          targetSide.getOutputStream().write(new byte[8000000]);
        } catch (Exception e) {
        }
      }
    };
    writer.setDaemon(true);
    writer.start();
    // The 500 ms wait lets the backlog build up before the client half-closes.
    Thread.sleep(500);
    PrintStream stderr = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output to stderr is captured so the test can require that the program prints nothing during
    // the half-close.
    System.setErr(new PrintStream(printed, true));
    try {
      // Only the client's sending direction ends; its receiving side must still get everything
      // pending.
      client.shutdownOutput();
      Thread.sleep(300);
      long cpuTime = programCpuTime();
      Thread.sleep(1000);
      // 200000000 ns is 0.2 s of CPU within 1 s of wall time; more than that means the relay
      // busy-loops while blocked on writes.
      assertTrue("the program spins while the client does not read", programCpuTime() - cpuTime < 200000000L);
      // Drains to -1, which proves that all pending data and then the end are delivered.
      while (client.getInputStream().read(new byte[65536]) >= 0) {
      }
    } finally {
      System.setErr(stderr);
    }
    assertEquals("", printed.toString());
  }

  /**
   * A CONNECT peer: records the request header, writes the response parts 300 ms apart, then
   * echoes what comes through the tunnel.
   */
  static class ConnectPeer extends Thread {
    ServerSocket server;
    /**
     * Synchronized because the peer thread adds lines while the test thread reads them.
     */
    List<String> request = Collections.synchronizedList(new ArrayList<String>());
    String[] response;

    ConnectPeer(String... response) throws Exception {
      this.server = listen();
      this.response = response;
      setDaemon(true);
      start();
    }

    public void run() {
      try {
        Socket socket = server.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "iso-8859-1"));
        // The request header ends at the first empty line or at end of stream.
        for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine()) {
          request.add(line);
        }
        OutputStream out = socket.getOutputStream();
        for (String part : response) {
          // The 300 ms gaps make each part arrive at the program in a separate read.
          Thread.sleep(300);
          out.write(part.getBytes("iso-8859-1"));
          out.flush();
        }
        // Echoes byte by byte until the program closes its side, so assertEchoes sees its own data
        // come back.
        for (int c = in.read(); c >= 0; c = in.read()) {
          out.write(c);
          out.flush();
        }
        socket.close();
      } catch (Exception e) {
      }
    }

    Socket startProgram(String configLines) throws Exception {
      // localhost:9090 appears only in the CONNECT line; the peer never connects there.
      return startAndConnect("proxyType=https\nproxyHost=127.0.0.1\nproxyPort=" + server.getLocalPort()
          + "\ntargetHost=localhost\ntargetPort=9090\n" + configLines);
    }
  }

  static void assertEchoes(Socket client) throws Exception {
    client.getOutputStream().write("ping".getBytes());
    assertEquals("ping", read(client, 4));
  }

  static final String OK = "HTTP/1.0 200 Connection established\r\n\r\n";

  @Test
  public void httpsTunnelSendsConnectWithEncodedPasswordCredentials() throws Exception {
    InputStream stdin = System.in;
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // The "-e" run reads the password from stdin and prints an encodedProxyPassword line; \S+
    // takes the value up to the next whitespace.
    System.setIn(new ByteArrayInputStream("s3cret\n".getBytes()));
    System.setOut(new PrintStream(printed, true));
    try {
      HttpsProxyMain.main(new String[] { "-e" });
    } finally {
      System.setIn(stdin);
      System.setOut(stdout);
    }
    Matcher encoded = Pattern.compile("encodedProxyPassword=\\S+").matcher(printed.toString());
    // If nothing matched, group() below throws IllegalStateException and the test errors.
    encoded.find();

    ConnectPeer proxy = new ConnectPeer(OK);
    Socket client = proxy.startProgram("proxyUser=alice\n" + encoded.group() + "\n");
    assertEchoes(client);
    assertEquals("CONNECT localhost:9090 HTTP/1.0", proxy.request.get(0));
    // The expected header uses lowercase "basic" and the Base64 of "user:password" in plain text.
    assertEquals("Proxy-Authorization: basic " + cz.drabevex.util.Base64.encodeBytes("alice:s3cret".getBytes()),
        proxy.request.get(1));
  }

  @Test
  public void bytesAfterTheResponseHeaderReachTheClientExactly() throws Exception {
    // The 7 bytes that follow the header in the same write must be passed to the client before the
    // tunnel echoes.
    Socket client = new ConnectPeer(OK + "BANNER\n").startProgram("");
    assertEquals("BANNER\n", read(client, 7));
    assertEchoes(client);
  }

  @Test
  public void responseHeaderSplitOverReadsBringsTheTunnelUp() throws Exception {
    // The status line is split mid-word and the closing empty line comes separately, so the parser
    // must carry partial lines across reads.
    Socket client = new ConnectPeer("HTTP/1.0 200 Connection estab", "lished\r\n", "\r\n").startProgram("");
    assertEchoes(client);
  }

  @Test
  public void refusedConnectClosesTheClient() throws Exception {
    // A non-200 status must end the client's stream, with no tunnel.
    Socket client = new ConnectPeer("HTTP/1.0 403 Forbidden\r\n\r\n").startProgram("");
    assertEquals(-1, client.getInputStream().read());
  }
}
