/*
 * Forwards an emitted argument array to another Signal, letting one signal drive a chained one.
 */
package cz.drabevex.signals;

import java.lang.reflect.InvocationTargetException;

class SignalCallback implements Callback
{
  private Signal signal;
  
  public SignalCallback(Signal signal)
  {
    this.signal = signal;
  }
  
  public boolean equals(Object objectToTest)
  {
    if (this==objectToTest)
      return true;
    else if (objectToTest instanceof SignalCallback)
    {
      SignalCallback callback = (SignalCallback)objectToTest;
      if (signal.equals(callback.signal))
        return true;
    }
    return false;
  }
  
  /**
   * The hash follows the wrapped signal, keeping it consistent with equals.
   */
  public int hashCode()
  {
    return signal.hashCode();
  }

  public void call(Object[] args) throws InvocationTargetException, IllegalAccessException
  {
    // The array reaches emit(Object), which treats it as the full argument list and trims it to
    // the target's params.
    signal.emit(args);    
  }
}
