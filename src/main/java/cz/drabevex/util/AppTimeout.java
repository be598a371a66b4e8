/*
 * Background thread that waits about three minutes, then prints a purchase notice and ends the
 * whole JVM.
 */
package cz.drabevex.util;

public class AppTimeout extends Thread
{
  public void run()
  {
    int count = 3*60;  // 3 minutes
    
    while (count-- > 0)
    {
      try {
        // An interrupt ends that second early but the count still drops, so interrupts only
        // shorten the wait.
        Thread.sleep(1000);
      } catch (InterruptedException e) {
      }
    }
    
    System.out.println("\nThank you for trying our product. Please buy full version to remove connection time limit.\n");
    System.exit(0);
  }

}
