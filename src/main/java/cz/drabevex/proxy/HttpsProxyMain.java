/*
 * Starts the proxy from a configuration file named by the first argument, or with "-e" prints an
 * encoded password line for that file; with no arguments it prints usage and ends. The main path
 * loads the properties, configures log4j from the file they name, and copies proxy, credential and
 * target settings into a separate Properties object. That object goes to a TCPListener on
 * localHost:localPort, which hands it to each HttpsProxyProcessor or TCPTunnelProcessor it
 * creates. process() then runs the selector loop for the life of the program.
 */
package cz.drabevex.proxy;

import cz.drabevex.registration.Reginfo;
import cz.drabevex.util.Base64;
import cz.drabevex.util.Console;
import cz.drabevex.util.PasswordGenerator;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.apache.log4j.PropertyConfigurator;

/**
 * Main class for https proxy.
 */
public class HttpsProxyMain
{
  private static Logger log = Logger.getLogger(HttpsProxyMain.class);
  private static Properties config;

  public static void main(String[] args)
  {
    config = new Properties();
    if (args.length == 0) {
      System.out.println("\nTDProxy v.1.0\n");
      System.out.println("usage:\n");
      System.out.println(" java -jar TDPRoxy.jar <config file>");
      System.out.println("\npreparing encoded password:\n");
      System.out.println(" java -jar TDPRoxy.jar -e");
    } else {
      // registration info
      Reginfo reg = new Reginfo();
      reg.load("proxy.key"); 

      if (args[0].equalsIgnoreCase("-e")) {
        // password prep if -e option supplied
        try {
          String password = Console.passwordPrompt("\nEnter proxy password please: ");
          StringBuffer passwordPrep = new StringBuffer(PasswordGenerator.getRandomPassword("**************"));
          // The password goes in at index 7 of the random padding, so seven padding characters
          // come before it.
          passwordPrep.insert(7, password);
          // encode password with serious Base64 algorithm ;-)
          String obfuscatedPassword = Base64.encodeBytes(passwordPrep.toString().getBytes("utf-8"));
          System.out.println("\nTo use encoded password replace 'proxyPassword' line in proxy configuration file with:\n");
          System.out.println("encodedProxyPassword=" + obfuscatedPassword + "\n");
        } catch (UnsupportedEncodingException e) {
          log.debug(e);
        }
      } else {
      // main part of proxy start
        try {
          FileInputStream configStream = new FileInputStream(args[0]);
          config.load(configStream);
          configStream.close();
          // now, when proxy config file is loaded, we can obtain log4j configuration
          String log4jProperties = config.getProperty("log4jProperties");
          // Logging is configured only after the proxy file loads, because that file names the
          // log4j properties file.
          PropertyConfigurator.configure(log4jProperties);
          // logger can now be used
          try { // capturing IO errors

            boolean demo = !reg.check("jrocnrpc9");
            if (demo) log.debug("unregistered DEMO");
            else {
              log.debug("registered to: " + reg.get("customer"));
              log.debug("registered to: " + reg.get("company"));
            }
            Selector selector = Selector.open();
            Properties params = new Properties();
            String localHost = config.getProperty("localHost", "127.0.0.1");
            int localPort = Integer.parseInt(config.getProperty("localPort", "8080"));
            String proxyHost = config.getProperty("proxyHost", "127.0.0.1");
            String proxyPort = config.getProperty("proxyPort", "1080");
            // Ports stay strings here; the processors call Integer.parseInt on them when they
            // connect.
            params.put("proxyHost", proxyHost);
            params.put("proxyPort", proxyPort);
            String proxyUser = config.getProperty("proxyUser");
            String proxyPassword = config.getProperty("proxyPassword");
            String proxyType = config.getProperty("proxyType", "https");
            // Credentials reach params only when proxyUser is set, so without it the CONNECT task
            // sends no Proxy-Authorization line.
            if (proxyUser != null) {
              if (proxyPassword == null) {
                // Password source order: plain proxyPassword, then encodedProxyPassword, then an
                // interactive prompt.
                String encPassword = config.getProperty("encodedProxyPassword");
                if (encPassword == null) {
                  proxyPassword = Console.passwordPrompt("Enter proxy password please: ");
                } else {
                  String revPassword = new String(Base64.decode(encPassword), "utf-8");
                  // This reverses the "-e" encoding by dropping seven characters at each end.
                  // Example: a decoded 17-character string yields substring(7, 10), the three
                  // characters that were inserted.
                  proxyPassword = revPassword.substring(7, 7+(revPassword.length()-14));
                }
              }
              params.put("proxyUser", proxyUser);
              params.put("proxyPassword", proxyPassword);
            }
            String targetHost = config.getProperty("targetHost", "127.0.0.1");
            String targetPort = config.getProperty("targetPort", "9090");
            params.put("targetHost", targetHost);
            params.put("targetPort", targetPort);
            if (demo) params.put("demo", "true");
            
            // Only "https" and "tcptunnel" create a listener here. Any other proxyType ends the
            // start.
            if (proxyType.equals("https")) {
              log.info("initializing HTTPS proxy (" + proxyHost + ":" + proxyPort + ") tunnel to " + targetHost + ":" + targetPort);
              new TCPListener(selector, localHost, localPort, HttpsProxyProcessor.class, params);
            } else if (proxyType.equals("tcptunnel")) {
              log.info("initializing TCP tunnel to " + targetHost + ":" + targetPort);
              new TCPListener(selector, localHost, localPort, TCPTunnelProcessor.class, params);
            } else {
              log.error("unknown proxyType: " + proxyType);
              return;
            }
            log.log(Priority.INFO, "listening on " + localHost + ":" + localPort);
            process(selector);
          } catch (IOException e) {
            e.printStackTrace();
          }
        } catch (FileNotFoundException e) {
          System.out.println("Configuration file " + args[0] + " not found!");
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private static void process(Selector selector) throws IOException
  {
    while (true) {
      // select() blocks until at least one registered channel is ready; a zero result just loops
      // again.
      int n = selector.select();
      if (n > 0) {
        Set keys = selector.selectedKeys();
        for (Iterator it = keys.iterator(); it.hasNext();) {
          SelectionKey key = (SelectionKey)it.next();
          // The key leaves the selected set here, or the next select() would report it again
          // without a new event.
          it.remove();
          // A connection closed during an earlier key in this batch leaves its key invalid, and it
          // is skipped.
          if (key.isValid()) {
            // Each key's attachment is the Selectable that registered it: a listener or a
            // connection.
            Selectable selectable = (Selectable)key.attachment();
            try {
              // A failure in one handler is logged and the loop keeps serving other connections;
              // only an IOException from select() ends process().
              selectable.process(key);
            } catch (Exception e) {
              log.debug(e);
            }
          }
        }
      }
    }
  }
}
