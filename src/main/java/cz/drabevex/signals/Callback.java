/*
 * Single hook a Signal invokes per receiver with the emitted arguments.
 */
package cz.drabevex.signals;

import java.lang.reflect.InvocationTargetException;

interface Callback
{
  public void call(Object[] args) throws InvocationTargetException, IllegalAccessException;  
}
