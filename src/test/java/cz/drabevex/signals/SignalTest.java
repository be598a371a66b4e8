/*
 * Checks signal chaining: a two-String Signal connected to a one-String Signal forwards only its
 * first argument, which reaches Receiver.take through a connection made by method name.
 */
package cz.drabevex.signals;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SignalTest
{
  public static class Receiver {
    /**
     * Public, so the test can read what take collected.
     */
    public List<Object> received = new ArrayList<Object>();

    public void take(String value) {
      received.add(value);
    }
  }

  @Test
  public void signalConnectedToOneWithFewerParamsDeliversTheFirstParams() {
    Signal pair = new Signal(String.class, String.class);
    Signal single = new Signal(String.class);
    Receiver receiver = new Receiver();
    single.connect(receiver, "take");
    pair.connect(single);
    pair.emit("first", "second");
    assertEquals("[first]", receiver.received.toString());
  }
}
