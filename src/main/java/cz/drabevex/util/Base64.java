package cz.drabevex.util;

/**
 * Plain RFC 4648 Base64, handed on to java.util.Base64.
 */
public class Base64
{
  public static String encodeBytes(byte[] source)
  {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  public static byte[] decode(String source)
  {
    return java.util.Base64.getDecoder().decode(source);
  }
}
