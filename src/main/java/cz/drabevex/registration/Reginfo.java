/*
 * Keeps registration settings in a Properties map and guards them with a digest stored under the
 * "reg" key. load replaces the map from a properties file. save writes the current digest into
 * "reg" and stores the file. check recomputes the digest and compares it with the stored one, so
 * it is meaningful only after load or set.
 */
package cz.drabevex.registration;

import cz.drabevex.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class Reginfo
{
  protected Properties properties = new Properties();
  
  public void set(String property, String value)
  {
    properties.setProperty(property, value);
  }
  
  public void load(String regFileName)
  {
    // Clearing first means a missing or unreadable file leaves the map empty, since both
    // exceptions are swallowed.
    properties.clear();
    try {
      properties.load(new FileInputStream(regFileName));
    } catch (FileNotFoundException e) {
    } catch (IOException e) {
    }
  }
  
  public boolean check(String regSecret)
  {
    boolean ret = false;
    
    try {
      String fileDigest = properties.getProperty("reg");
      String digest = computeDigest(regSecret);
      // A file without "reg" gives null here, so equals returns false; a digest exception also
      // leaves the result false.
      ret = digest.equals(fileDigest);
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    
    return ret;
  }
  
  public void save(String regFileName, String regSecret)
  {
    try {
      FileOutputStream propFile = new FileOutputStream(regFileName);
      // computeDigest skips "reg", so writing it here does not change the digest it holds.
      properties.setProperty("reg", computeDigest(regSecret));
      properties.store(propFile, "TDP reginfo");
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }

  // Digest over all "key=value" lines except "reg", in sorted key order
  private String computeDigest(String regSecret)
      throws NoSuchAlgorithmException, UnsupportedEncodingException
  {
    MessageDigest messageDigest = MessageDigest.getInstance("md5");
    Enumeration keyEnum = properties.keys();
    List keys = Collections.list(keyEnum);
    Collections.sort(keys);
    Iterator it = keys.iterator();
    while (it.hasNext()) {
      String key = (String) it.next();
      if (!key.equals("reg")) 
      {
        String line = key + "=" + properties.getProperty(key);
        // Lines are fed with no separator, so entries a=1 and b=2 hash the bytes of "a=1b=2".
        messageDigest.update(line.getBytes("utf-8"));
      }
    }
    
    byte md5[] = messageDigest.digest();
    
    return Base64.encodeBytes(md5);
  }
  
  public String get(String key)
  {
    // A missing key yields an empty string, never null.
    return properties.getProperty(key, "");
  }

}
