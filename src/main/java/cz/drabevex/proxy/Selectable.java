package cz.drabevex.proxy;

import java.io.IOException;
import java.nio.channels.SelectionKey;

/**
 * Interface to implement by any classs used in select loop of TCPProxy application.
 * Contains single process() method used to process event triggered by selector.
 */
public interface Selectable
{
  /**
   * Called by the select loop for a key whose attachment is this object.
   */
  public void process(SelectionKey selected) throws IOException, InstantiationException, IllegalAccessException;
}
