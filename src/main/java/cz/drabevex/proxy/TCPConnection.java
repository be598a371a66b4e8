/*
 * Drives one non-blocking socket channel through a selector. process() handles a ready key: it
 * finishes a pending connect, reads into rbuf, and writes the current WriteOp. updateIntrestOps()
 * then recomputes the key's interest set from that state. Reading runs only while rbuf exists and
 * has space. Writes queue in wQueue and go out one WriteOp at a time. Events leave through four
 * Signals, and a close requested while writes are pending is deferred until they drain.
 */
package cz.drabevex.proxy;

import cz.drabevex.signals.Signal;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;
import java.util.Properties;

import org.apache.log4j.Logger;

public class TCPConnection implements Selectable{

	protected int id;
	protected String name;
	protected SocketChannel socketChannel;
	protected Selector selector;
	protected Properties connectionParams;

	/**
	 * Read buffer; null means reading is paused, since OP_READ is requested only while it is
	 * non-null with space left.
	 */
	protected ByteBuffer rbuf;
	/**
	 * WriteOp being sent now, or null; refilled from wQueue by updateIntrestOps.
	 */
	protected WriteOp wop;
	protected LinkedList wQueue;
    /**
     * Set by close() when writes are still pending; updateIntrestOps then closes once the current
     * op and the queue are empty.
     */
    protected boolean closing;
    
    protected ConnectionProcessor processor;
	
	/**
	 * Reason codes for onConnectionClosed(int): CONNECTION_CLOSEDBYPEER emits onConnectionClosed,
	 * any other value emits onConnectionLost.
	 */
	public static final int /*enum*/ CONNECTION_LOST = 0;
	public static final int /*enum*/ CONNECTION_CLOSEDBYPEER = 1;
	
	private static Logger log = Logger.getLogger(TCPConnection.class);
	
	public TCPConnection(Selector selector, Properties connectionParams) {
		id = ConnectionNumberGenerator.getConnectionNumber();
		name = "";
		rbuf = null;
		wop = null;
		wQueue = new LinkedList();
		closing = false;
        this.selector = selector;
		this.connectionParams = connectionParams;
	}
	
	/**
	 * Takes an already connected channel; with no rbuf and no writes it is registered with no
	 * interest until startReading or write.
	 */
	public void open(SocketChannel socketChannel) throws ClosedChannelException, IOException {
		log.debug("TCPConnection::open");
		this.socketChannel = socketChannel;
		updateIntrestOps();
	}
    
    public void connect(String host, int port) throws IOException {
        log.debug("TCPTunnelConnection::connect()");
        
        socketChannel = SocketChannel.open();
        socketChannel.configureBlocking(false);
        // A non-blocking connect normally returns before completing, leaving the channel
        // unconnected, so updateIntrestOps requests OP_CONNECT.
        socketChannel.connect(new InetSocketAddress(host, port));
        
        updateIntrestOps();
    }

    public void process(SelectionKey key) throws ClosedChannelException {
        
		// Tested on the interest set, which holds OP_CONNECT only while the channel is
		// unconnected.
		if((key.interestOps() & SelectionKey.OP_CONNECT) != 0) {

            log.debug(id+": TCPTunnelConnection::onConnect");

            try {
            	socketChannel.finishConnect();            
                updateIntrestOps();
                onConnect.emit(this);
            } catch (IOException e1) {
                log.info(id+":"+name+" connection lost!");
                try {
                    // The channel is closed first so that close() cannot defer for pending writes
                    // and goes straight to cancelling the key.
                    socketChannel.close();
                } catch (IOException e) {}
                this.onConnectionClosed(TCPConnection.CONNECTION_LOST);
            }
		}
        
        // isValid guards against a key cancelled by a failed connect just above.
        if(key.isValid() && key.isReadable()) {
			
            log.debug(id+": TCPTunnelConnection::process read");
            
            try {

                if(rbuf == null) {
                    rbuf = this.allocBuffer();
                }
				
                // Fills rbuf from its position; -1 means end of stream, 0 means nothing available.
                int rd = socketChannel.read(rbuf);
                if(rd == -1) {
                    log.debug(id+":remote closed connection!");
                    // Reading stops, so a close deferred for pending writes does not read the end
                    // of stream again and again.
                    rbuf = null;
                    updateIntrestOps();
                    onConnectionClosed.emit(this);
                    // Closes or defers closing, emits the matching signal and disconnects all four
                    // signals, so no further events reach listeners.
                    onConnectionClosed(TCPConnection.CONNECTION_CLOSEDBYPEER);
                } else if (rd > 0) {
                    // Exposes the bytes just read, e.g. 100 bytes into an empty 32000-byte buffer
                    // give position 0 and limit 100.
                    rbuf.flip();
                    log.debug(id+":TCPTunnelConnection::process read data: <"+rbuf.toString()+">");
                    log.debug(id+":recv "+rbuf.limit());
                    onReceive.emit(this, rbuf);
                    // Recomputed after listeners ran because they may take rbuf away; with rbuf
                    // null, reading pauses until startReading.
                    updateIntrestOps();
				} else if(rd == 0) {
		 			log.debug(id+":rd == 0");
				}
			} catch (IOException e) {
                log.info(id+":"+name+" connection lost!");
                try {
                    socketChannel.close();
                } catch (IOException e1) {}
                this.onConnectionClosed(TCPConnection.CONNECTION_LOST);
			}
		}

		if(key.isValid() && key.isWritable()) {
			// wop is non-null here because OP_WRITE is requested only while wop has bytes
			// remaining.
			log.debug(id+":send "+wop.buffer.limit());
			try {
				// May send only part of the buffer; OP_WRITE stays set until remaining() reaches
				// 0, and then the op completes.
				socketChannel.write(wop.buffer);
				updateIntrestOps();
			} catch (IOException e) {
                log.info(id+":"+name+" connection lost!");
                try {
                    socketChannel.close();
                } catch (IOException e1) {}
                this.onConnectionClosed(TCPConnection.CONNECTION_LOST);
			}
		}
    }

    /**
     * Recomputes interest ops from state. A finished WriteOp is reported and replaced by the next
     * queued one, and a deferred close runs once nothing is left. The key is registered on first
     * use; a closed channel is left as it is.
     */
    protected synchronized void updateIntrestOps() {
        int ops = 0;
        
        if(wop != null && wop.buffer.remaining() == 0) {
            log.debug(id+":wop completed -> notify listener");
			// Cleared before emitting, so the listener gets the buffer back at position 0 and
			// limit capacity, ready for reuse as a read buffer.
			wop.buffer.clear();
            wop.completed.emit(wop);
			wop = null;
        }
                    
        if(wop == null) {
            if(wQueue.size() > 0) {
                wop = (WriteOp) wQueue.removeFirst();
            }else if(closing) {
            	close();
            }

        }

        // A closed channel, by close() above or earlier, has no key to update.
        if(!socketChannel.isOpen()) {
            return;
        }

		if(!socketChannel.isConnected()) {
			ops |= SelectionKey.OP_CONNECT;
		}
		
        if(socketChannel.isConnected() &&  socketChannel.isOpen()) {
	        // A full read buffer drops OP_READ, which stops reading until space is made.
	        if(rbuf != null && rbuf.remaining() > 0) {
	            ops |= SelectionKey.OP_READ;
	        }
	        
	        if(wop != null && wop.buffer.remaining() > 0) {
	            ops |= SelectionKey.OP_WRITE;
	        }
        }

        String opsStr = "";
        if((ops & SelectionKey.OP_CONNECT) != 0) {
            opsStr += "OP_CONNECT ";
        }
        if((ops & SelectionKey.OP_READ) != 0) {
            opsStr += "OP_READ ";
        }
        if((ops & SelectionKey.OP_WRITE) != 0) {
            opsStr += "OP_WRITE ";
        }           
        log.debug(id+":TCPConnection::updateIntrestOps "+opsStr);
        
		// The first call registers the channel with this object as the key's attachment; later
		// calls only change the interest set.
		SelectionKey key = socketChannel.keyFor(selector);
		if(key !=null) {
        	key.interestOps(ops);
        }else {
	        log.debug(id+":socketChannel.register(selector,"+ops+",this)");     
         	try {
				socketChannel.register(selector, ops, this);
			} catch (ClosedChannelException e) {
				e.printStackTrace();
			}
        }
    }
    
    protected ByteBuffer allocBuffer() {
        log.debug(id+":alloc new buffer");
        // Capacity comes from the bufferCapacity property, 32000 by default; a non-numeric value
        // makes parseInt throw NumberFormatException.
        int bufferCapacity = Integer.parseInt(connectionParams.getProperty("bufferCapacity", "32000"));
        return ByteBuffer.allocateDirect(bufferCapacity); 
	}

	/**
	 * Ops are sent in order: the first one queued while none is active becomes current at once,
	 * and later ones wait until it completes.
	 */
	public synchronized void write(WriteOp wop) {
		wQueue.add(wop);
        log.debug(id+":TCPConnection::write()");
		updateIntrestOps();
	}

	/**
	 * When the channel is open and writes are pending, this only sets closing; otherwise it
	 * cancels the key and closes the channel.
	 */
	protected synchronized void close() {
		if(socketChannel.isOpen() && (wop != null || wQueue.size() > 0)) {
			log.debug(id+": setting closing flag");
			closing = true;
		} else {
			log.debug(id+": close()");
			SelectionKey key = socketChannel.keyFor(selector);
			if(key != null) {
				key.cancel();
			}
			try {
				socketChannel.close();
			} catch (IOException e) {

			}
		}
	}

	protected void onConnectionClosed(int reason) {
		close();
		if(reason == TCPConnection.CONNECTION_CLOSEDBYPEER) {
			onConnectionClosed.emit(this);
			log.info(id+": connection closed by "+name+".");
		} else {
			onConnectionLost.emit(this);
			log.info(id+":"+name+" connection lost.");
		}
		this.onConnect.disconnect();
		this.onReceive.disconnect();
		this.onConnectionClosed.disconnect();
		this.onConnectionLost.disconnect();
	}

	/**
	 * A given buffer replaces rbuf; with null, the current rbuf is kept or a new one is allocated.
	 */
	public synchronized void startReading(ByteBuffer buffer) {
		if(buffer != null) {
			rbuf = buffer;
		}
		if(rbuf == null) {
			rbuf = allocBuffer();
		}
  		this.updateIntrestOps();
	}
    
    public void setName(String newName) {
        this.name = newName;
    }

	public int getID() {
		return id;
	}

	// cz.drabevex.signals
	public Signal onConnect = new Signal(TCPConnection.class);
	/**
	 * Emitted with this connection and the flipped rbuf; data lies between position and limit.
	 */
	public Signal onReceive = new Signal(TCPConnection.class, ByteBuffer.class);
	public Signal onConnectionClosed = new Signal(TCPConnection.class);
	public Signal onConnectionLost = new Signal(TCPConnection.class);

};
