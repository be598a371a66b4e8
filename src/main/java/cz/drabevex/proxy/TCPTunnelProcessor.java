/*
 * Relays bytes between an accepted client channel and a new connection to targetHost:targetPort
 * from params. init wires both connections' signals to this processor and starts the outbound
 * connect. When the target connects, two TunnelingTasks start, each reading one side and writing
 * to the other. Closing or losing either side closes both.
 */
package cz.drabevex.proxy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TCPTunnelProcessor implements ConnectionProcessor {
    
	private static Logger log = Logger.getLogger(TCPTunnelProcessor.class);
	private TCPConnection clientConnection;
	private TCPConnection targetConnection;
	
	private ConnectionTask clientTask;
	private ConnectionTask targetTask;
	
	private Properties params;
        
    public TCPTunnelProcessor() {
    }
	
	public void init(Selector selector, SocketChannel channel, Properties params) throws ClosedChannelException, IOException {
		this.params = params;
		String targetHost = params.getProperty("targetHost");
		// targetPort must be present and numeric, otherwise parseInt throws NumberFormatException.
		int targetPort = Integer.parseInt(params.getProperty("targetPort"));
        
        
		clientConnection = new TCPConnection(selector, params);
		// Signals are attached before either channel is registered.
		attach(clientConnection);
		clientConnection.open(channel);
		clientConnection.setName("client");
		
		log.info(clientConnection.getID()+": accepted new connection from "+channel.socket().getRemoteSocketAddress());
        
		targetConnection = new TCPConnection(selector, params);
		attach(targetConnection);
		targetConnection.connect(targetHost, targetPort);
		targetConnection.setName("target");

	}

	private void attach(TCPConnection connection) {
		connection.onConnect.connect(this, "onConnect");
		connection.onReceive.connect(this, "onReceive");
		connection.onConnectionClosed.connect(this, "onConnectionClose");
		connection.onConnectionLost.connect(this, "onConnectionClose");
	}

	/**
	 * Only the target connection reaches this, since the accepted client channel is already
	 * connected and never requests OP_CONNECT.
	 */
	public void onConnect(TCPConnection connection) {
		clientTask = new TunnelingTask(clientConnection, targetConnection);
		targetTask = new TunnelingTask(targetConnection, clientConnection);
		clientTask.start();
		targetTask.start();
	}

	/**
	 * Each close defers while that side has writes pending, so data already queued still drains.
	 */
	public void onConnectionClose(TCPConnection connection) {
		clientConnection.close();
		targetConnection.close();
	}

	/**
	 * The tasks are null until the target connects, and reading starts only from the tasks, so no
	 * data arrives earlier.
	 */
	public void onReceive(TCPConnection connection, ByteBuffer buffer) {
		if(connection == clientConnection && clientTask != null) {
			clientTask.onReceive(buffer);
		}
		
		if(connection == targetConnection && targetTask != null) {
			targetTask.onReceive(buffer);
		}
	}

}
