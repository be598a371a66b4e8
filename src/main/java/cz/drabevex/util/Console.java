/*
 * Prompts on standard output and reads one line from standard input as a password, with a
 * ConsoleEraser thread started before the read and halted after it.
 */
package cz.drabevex.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class Console 
{
  private static Logger log = Logger.getLogger("Console");  
  
  public static String passwordPrompt(String promptStr) 
  {
    String pass = "";
    ConsoleEraser consoleEraser = new ConsoleEraser();
    System.out.print(promptStr);
    BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
    consoleEraser.start(); // begin erasing
    try 
    {
      pass = stdin.readLine();
    } catch (IOException ioe) 
    {
      log.error(ioe);
    }
    // Reached even when reading fails; an IOException leaves the empty default, while end of input
    // makes readLine return null.
    consoleEraser.halt();
    return pass;
  }  
}
