package cz.drabevex.proxy;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * Connection processor interface. Implementors of this interface are instantiated
 * by TCPListener class.
 */
public interface ConnectionProcessor
{
  /**
   * Processor initialization method.
   * @param selector Selector for server and client connection creation.
   * @param channel Client socket channel.
   * @param params Object of Properties type holding configuration to pass to
   * processor.
   * @throws ClosedChannelException
   * @throws IOException
   */
  public void init(Selector selector, SocketChannel channel, Properties params)
    throws ClosedChannelException, IOException;
}
