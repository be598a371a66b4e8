/*
 * Holds a list of receivers, either reflected methods or other signals, and calls each with the
 * arguments passed to emit. The parameter types fixed at construction decide which methods connect
 * can find and how many arguments emit must supply; extra arguments are trimmed. Duplicates are
 * refused on connect. Failures during connect or inside a receiver are logged rather than thrown,
 * but too few arguments throw out of emit.
 */
package cz.drabevex.signals;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class Signal
{
  private static final Logger log = Logger.getLogger(Signal.class);  
  private List callbacks = new ArrayList();
  /**
   * Parameter types receivers must accept; its length is the number of arguments each emit passes
   * on.
   */
  private Class[] args;
  
  public Signal()
  {
    args = new Class[0];
  }
  
  public Signal(Class type)
  {
    args = new Class[] {type};
  }
  
  public Signal(Class type1, Class type2)
  {
    args = new Class[] {type1, type2};
  }
  
  public Signal(Class type1, Class type2, Class type3)
  {
    args = new Class[] {type1, type2, type3};      
  }
  
  public Signal(Class[] args)
  {
     this.args = args;
  }

  public void emit()
  {
    // The empty array goes through the array branch of validateEmitArgs, so on a signal with
    // parameters this throws.
    emit(new Object[0]);
  }
  
  public void emit(Object arg)
  {
    Object[] emitArgs = validateEmitArgs(arg);
    // Iterating a copy lets a receiver connect or disconnect during emit without disturbing this
    // loop.
    Iterator it = new ArrayList(callbacks).iterator();
    while(it.hasNext())
    {
      Callback callback = (Callback)it.next();
      try {
        // Each receiver's exception is logged on its own, so later receivers still run.
        callback.call(emitArgs);
      }catch(Exception e){
        log.warn("error executing callback " + callback.toString(),e);
      }
    }     
  }
  
  public void emit(Object arg1, Object arg2)
  {
    emit(new Object[] {arg1, arg2});
  }
  
  public void emit(Object arg1, Object arg2, Object arg3)
  {
    emit(new Object[] {arg1, arg2, arg3});
  }  

  private Object[] validateEmitArgs(Object arg)
  {
    Object[] emitArgs = null;
    if (arg==null)
    {
      // A null argument becomes one null per parameter, e.g. two nulls for a two-parameter signal.
      emitArgs = new Object[args.length];      
    }
    else if (!arg.getClass().isArray())
    {
      emitArgs = new Object[] {arg};
    }
    else
      emitArgs = (Object[])arg;
    
    // For a (String, Integer) signal, emit("a") yields one argument and throws here, before any
    // receiver runs and outside the try in emit.
    if (emitArgs.length<args.length)
    {
      throw new IllegalArgumentException("Need to provide at least "+ 
          args.length + " params however only " + emitArgs.length + " were provided");
    }
    // Extra params are dropped, as callbacks take exactly this signal's params.
    if (emitArgs.length>args.length)
      emitArgs = Arrays.copyOf(emitArgs, args.length);
    return emitArgs;
  }
  
  public boolean connect(Object connectTo, String methodName)
  {
    boolean result = false;
    try {
      // getMethod finds only a public method whose parameter types match args exactly.
      Method callBackMethod = findMethod(connectTo.getClass(), methodName, args);
      MethodCallback toAdd = new MethodCallback(callBackMethod, connectTo);
      // A callback equal to one already in the list is not added, and connect returns false.
      if (!callbacks.contains(toAdd))
      {
        callbacks.add(toAdd);
        result=true;
      }
      
    }catch(Exception e)
    {
      log.warn("ERROR CONNECTING SINGAL: ", e);
    }
    return result;
  }
  
  public boolean connect(Class connectTo, String methodName)
  {
    boolean result = false;
    try {
      Method callBackMethod = findMethod(connectTo, methodName, args);
      // A null target makes this a static method call.
      MethodCallback toAdd = new MethodCallback(callBackMethod, null);
      if (!callbacks.contains(toAdd))
      {
        callbacks.add(toAdd);
        result=true;
      }
      
    }catch(Exception e)
    {
      log.warn("ERROR CONNECTING SINGAL: ", e);
    }
    return result;
  }  
  
  public boolean connect(Signal connectTo)
  {
    boolean result = false;
    try {
      // A target may take fewer params because validateEmitArgs trims the forwarded array. Each
      // taken type must accept ours, e.g. our String passed to a target Object.
      if (connectTo.args.length>args.length)
        throw new IllegalArgumentException("Cannot connect to a signal with more params. " + 
            " Target signal has " + connectTo.args.length + " while this connecting signal only has " + 
            args.length);
      
      for (int i=0; i<connectTo.args.length; ++i)
        if (!connectTo.args[i].isAssignableFrom(args[i]))
          throw new IllegalArgumentException("Cannot connect to signal as params dont match. " + 
              " Param " + i + " is type " + args[i] + " however in target signal is of type " + 
              connectTo.args[i]);
    
      Callback toAdd = new SignalCallback(connectTo);
      
      if (!callbacks.contains(toAdd))
      {
        callbacks.add(toAdd);
        result=true;
      }
      
    }catch(Exception e)
    {
      log.warn("ERROR CONNECTING SINGAL: ", e);
    }
    
    return result;
  }  
  
  public void disconnect(Object toDisconnect, String methodName)
  {
    try {
      Method callBackMethod = findMethod(toDisconnect.getClass(), methodName, args);
      Callback callback = new MethodCallback(callBackMethod, toDisconnect);
      // A freshly built callback that equals the stored one is enough for removal.
      callbacks.remove(callback);
    } catch (SecurityException e) {
      e.printStackTrace();
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    }
  }
  
  public void disconnect()
  {
    callbacks.clear();
  }

  private Method findMethod(Class objectClass, String methodName, Class[] args)
    throws SecurityException, NoSuchMethodException
  {
    // A lookup failure propagates, so connect reports it as a logged warning and returns false.
    Method method = objectClass.getMethod(methodName, args);
    method.setAccessible(true);
    return method;
  }

}
