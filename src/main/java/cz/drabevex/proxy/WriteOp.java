/*
 * Pairs a buffer to send with a signal fired once it is fully written.
 */
package cz.drabevex.proxy;

import cz.drabevex.signals.Signal;

import java.nio.ByteBuffer;

public class WriteOp {

	public WriteOp(ByteBuffer cmdBuf) {
		buffer = cmdBuf;
	}
	public ByteBuffer buffer;
	public Signal completed = new Signal(WriteOp.class);

}
