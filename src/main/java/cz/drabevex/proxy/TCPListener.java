package cz.drabevex.proxy;

import cz.drabevex.util.AppTimeout;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * 
 * 
 * This class provide asynchronous listening on local port.
 * When new connection is accepted, given ConnectionProcessor is instantializated and
 * initialised.
 * 
 */

public class TCPListener implements Selectable{

    private ServerSocketChannel socketChannel;
    private Class processorClass;
    private Selector selector;
    private Properties params;
    
    private static Logger log = Logger.getLogger(TCPListener.class);
	/**
	 * If true, then this is demo version. 
	 */
    private boolean demo = false;
	/**
	 * If demo is true, then this object is control timeout until server is running. 
	 */
	private AppTimeout appTimeout = null;

    /**
     * 
     * @param selector Selector which is used for listen of incomming connection on ServerSocketChannel.
     * @param localAddress Address to bind.
     * @param localPort Port to bind.
     * @param processorClass Class which will be initialised on the new connection.
     * @param params Params passed to this class will be pased to the process classes .
     * @throws IOException
     */
	public TCPListener(
            Selector selector,
			String localAddress,
			int localPort,
			Class processorClass,
			Properties params
		) throws IOException {

		this.processorClass = processorClass;
		this.params = params;
        this.selector = selector;
		
		// Only the exact value "true" enables demo mode.
		if(params.getProperty("demo", "false").equals("true")) {
			demo = true;
		}

        socketChannel = ServerSocketChannel.open();
		// Binds before going non-blocking. Registers with itself as attachment so the selector
		// loop can dispatch to process().
		socketChannel.socket().bind(new InetSocketAddress(localAddress, localPort));
		socketChannel.configureBlocking(false);
		socketChannel.register(selector, SelectionKey.OP_ACCEPT, this);
    }

    public void process(SelectionKey key) throws IOException, InstantiationException, IllegalAccessException {
        if(key.isAcceptable()) {
			// In demo mode the first accepted connection starts AppTimeout and any later one exits
			// the process.
			if(demo) {
				if(appTimeout == null) {
					appTimeout = new AppTimeout();
					appTimeout.start();
				} else {
					System.out.println("\nThank you for trying our product. Please buy full version to remove connection count limit.\n");
					System.exit(0);
				}
			}
            SocketChannel channel = socketChannel.accept();
            channel.configureBlocking(false);
            // processorClass must implement ConnectionProcessor and have an accessible no-argument
            // constructor; a new instance is made per accepted connection.
            ConnectionProcessor processor = (ConnectionProcessor) processorClass.newInstance();
            processor.init(selector, channel, params);
        }
    }

}
