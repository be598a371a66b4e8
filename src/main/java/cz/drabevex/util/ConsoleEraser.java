package cz.drabevex.util;

/**
 * From start() until halt(), keeps overwriting the last character on the console line, so what
 * is typed at a prompt does not show.
 */
class ConsoleEraser extends Thread
{
  private volatile boolean erasing = true;

  public void run()
  {
    while (erasing) {
      System.out.print("\010 ");
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Returns once the thread has stopped printing.
   */
  public void halt()
  {
    erasing = false;
    try {
      join();
    } catch (InterruptedException e) {
    }
  }
}
