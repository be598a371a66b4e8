package cz.drabevex.proxy;

import cz.drabevex.signals.Signal;

import java.nio.ByteBuffer;

/**
 * Abstract connection task class. Subclasses contain code for different kinds of tasks
 * doing on top of TCPConnection class to acomplish higher-level task such as tunneling
 * and HTTP communication.
 */
public abstract class ConnectionTask
{
  /**
   * Emitted with a ByteBuffer argument when the task completes. Connected handlers decide what
   * runs next, since finish() does not emit it.
   */
  public Signal finished; 
  
  /**
   * Initializes finished signal to emit with ByteBuffer argument. Subclasse may use for
   * further communication between tasks.
   */
  public ConnectionTask() {    
    finished = new Signal(ByteBuffer.class);
  }
  
  /**
   * Starts the task. Called e.g. on connect, need to acknowledge later onReceive()
   * callback.
   */
  abstract void start();
  /**
   * onReceive callback.
   * @param buffer ByteBuffer with data read.
   */
  abstract void onReceive(ByteBuffer buffer);
  /**
   * Finishes the task. It is not accompanied by finished signal!
   */
  abstract void finish();
}
