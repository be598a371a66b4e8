package cz.drabevex.proxy;

/**
 * Global connection number generator, protected by synchronized block
 * of getConnectionNumber() method.
 */
public class ConnectionNumberGenerator
{
  private static int nextConnectionNumber = 0;

  /**
   * Synchronized so concurrent callers never get the same number. Numbering starts at 0.
   */
  public static synchronized int getConnectionNumber()
  {
    return nextConnectionNumber++;
  }
}
