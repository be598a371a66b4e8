package cz.drabevex.proxy;

import cz.drabevex.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

/**
 * ConnectionTask subclass implementing logic for HTTPS proxy tunnel setup. First it sends
 * CONNECT command to HTTPS proxy and then processes proxy response. If proxy returned status
 * code 200, "finished" signal is emitted with remaining data if any when returned by proxy.
 * This is important as proxy may return some data beyond response header. These data must
 * be passed to emebded task (usually of TunnelingTask type, but this is not necessary).
 */
public class HttpsProxyConnectTask extends ConnectionTask
{
  private static Logger log = Logger.getLogger(HttpsProxyConnectTask.class);
  private TCPConnection proxyConnection;
  private String targetHost;
  private int targetPort;
  private String proxyUser = null;
  private String proxyPassword = null;
  /**
   * Holds at most 1000 bytes per response line. A longer line makes ByteBuffer.put throw
   * BufferOverflowException.
   */
  private LineParser lineParser = new LineParser(1000);
  private String status = "";
  /**
   * Only the first line, the status line, is checked for a status code.
   */
  private boolean firstLine = true;
  
  /**
   * HttpsProxyConnectTask constructor.
   * @param proxyConnection TCPConnection instance for communication with proxy.
   * @param targetHost Target host name.
   * @param targetPort Port on target host.
   * @param proxyUser Proxy user. Can be null, in that case no autorization header is sent to proxy.
   * @param proxyPassword Proxy password. Can be null, in that case no autorization header is sent to proxy.
   */
  public HttpsProxyConnectTask(TCPConnection proxyConnection, String targetHost, int targetPort, String proxyUser, String proxyPassword) {
      this.proxyConnection = proxyConnection;
      this.targetHost = targetHost;
      this.targetPort = targetPort;
      this.proxyUser = proxyUser;
      this.proxyPassword = proxyPassword;
  }
  
  /**
   * Initiates CONNECT command to proxy. 
   */
  public void start() {
    try {
      String connectHeader;
      // The Proxy-Authorization line is sent only when both user and password are non-null and
      // non-empty. Otherwise a bare CONNECT goes out.
      if (proxyUser != null && proxyPassword != null && proxyUser.length() > 0 && proxyPassword.length() > 0) {
        // Credentials are Base64 of "user:password" taken as ISO-8859-1 bytes.
        String authStr = Base64.encodeBytes((proxyUser+":"+proxyPassword).getBytes("iso-8859-1"));
        connectHeader = 
            "CONNECT "+targetHost+":"+targetPort+" HTTP/1.0\r\n"+
            "Proxy-Authorization: basic "+authStr+"\r\n" +
            "\r\n";
      } else {
        connectHeader = 
            "CONNECT "+targetHost+":"+targetPort+" HTTP/1.0\r\n" +
            "\r\n";
      }
      // Logs the request line only, so the credentials stay out of this log entry.
      log.debug("\"CONNECT "+targetHost+":"+targetPort+" HTTP/1.0\"");
      ByteBuffer cmdBuf = ByteBuffer.wrap(connectHeader.getBytes("iso-8859-1"));
      WriteOp cmdWop = new WriteOp(cmdBuf);
      proxyConnection.write(cmdWop);
      // Reading has to start here because the proxy's response arrives only through onReceive().
      proxyConnection.startReading(null); // read-ahead
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Processes response from proxy. After its completion, detects status returned by
   * proxy. If everything was ok (i.e. status==200), "finished" signal is emitted
   * with any data beyond the response header, or with null if there are none. If proxy
   * failed or it returned some other status, finished signal is emitted with the buffer.
   * @param buffer ByteBuffer with new data.
   */
  public void onReceive(ByteBuffer buffer) {
    log.debug("got " + buffer.limit() + " byte(s) from proxy");
    // The loop can end in the middle of a line. LineParser keeps the partial line and completes it
    // on the next call.
    while (lineParser.parse(buffer)) {
      String line = lineParser.getLine();  
      log.debug(proxyConnection.getID() + ": got line: '"+line+"' from proxy");
      if (firstLine) {
        log.info(proxyConnection.getID() + ": proxy response: " + line);
        firstLine = false;
        String [] parts = line.split(" ");
        // A status line with no space-separated code is recorded as status 500.
        if (parts.length < 2) {
          status = "500";
          // The signal fires on failure too. The handler must check getStatus() to tell success
          // from failure.
          finished.emit(buffer);
          return;
        }
        status = parts[1];
        if (!status.equals("200")) {
          finished.emit(buffer);
          return;
        }
      }
      // An empty line ends the header. The buffer position then sits just past it, so any
      // remaining bytes belong to the tunnelled stream.
      if (line.length() == 0) {
        // end of response header
        if (buffer.remaining() > 0) {
          // Example: with 10 bytes left at position 90, compact() moves them to index 0, and
          // flip() leaves position 0 and limit 10 for the receiver to drain.
          buffer.compact(); // if any data left, move them to the beginning of buffer and set pos/limit
          buffer.flip();
          finished.emit(buffer);
        }
        else {
          buffer.clear();
          finished.emit(null); // no data left => send null => no action is necessary by the caller
        }
        // Header parsing ends here. Later bytes are handled by whoever receives the finished
        // signal.
        return;
      }
    }
    // The header is unfinished and its bytes are in lineParser, so the buffer is emptied for
    // the next read.
    buffer.clear();
  }
  
  /**
   * No support for finish() signal. Use "finished" signal for this purpose instead.
   */
  
  public void finish() {
  }
  
  public String getStatus() {
    return status;
  }
}
