/*
 * Binds a reflected Method to the object it is called on, so Signal can invoke it with emitted
 * arguments.
 */
package cz.drabevex.signals;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class MethodCallback implements Callback
{
  private Method method;
  private Object target;
  
  public MethodCallback(Method method, Object target)
  {
    this.method = method;
    this.target=target;
  }
  
  public boolean equals(Object objectToTest)
  {
    if (this==objectToTest)
      return true;
    else if (!(objectToTest instanceof MethodCallback))
        return false;
    MethodCallback callbackToTest = (MethodCallback)objectToTest;
    // Equality needs both method and target to match; Signal relies on this to reject duplicates
    // and to remove a matching entry on disconnect.
    if (this.method.equals(callbackToTest.method)
        && this.target.equals(callbackToTest.target))
      return true;
    return false;
  }
  
  public void call(Object[] args) throws IllegalArgumentException, 
        IllegalAccessException, InvocationTargetException
  {
    method.invoke(target, args);
  }

}
