/*
 * Moves data one way, handing each filled read buffer to the peer as one reused WriteOp.
 */
package cz.drabevex.proxy;

import java.nio.ByteBuffer;

public class TunnelingTask extends ConnectionTask {
	private TCPConnection connection;
	private TCPConnection peerConnection;

	protected WriteOp peerWop = new WriteOp(null);

	public TunnelingTask(TCPConnection connection, TCPConnection peerConnection) {
		this.connection = connection;
		this.peerConnection = peerConnection; 
	}
	
	void start() {
		connection.startReading(null);		
	}

	void onReceive(ByteBuffer buffer) {
		peerWop.completed.connect(this, "onWriteCompleted");
		peerWop.buffer = connection.rbuf;
		peerConnection.write(peerWop);
		// Reading pauses until the write completes and returns the buffer.
		connection.rbuf = null;
	}

	public void onWriteCompleted(WriteOp wop) {
		connection.startReading(wop.buffer);
	}
	
	void finish() { }

}
