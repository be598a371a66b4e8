package cz.drabevex.util;

import java.security.SecureRandom;

public class PasswordGenerator
{
  private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
  private static SecureRandom random = new SecureRandom();

  /**
   * Returns a string as long as the pattern, each '*' replaced by a random letter or digit.
   */
  public static String getRandomPassword(String pattern)
  {
    StringBuffer password = new StringBuffer(pattern);
    for (int i = 0; i < password.length(); i++) {
      if (password.charAt(i) == '*') {
        password.setCharAt(i, CHARS.charAt(random.nextInt(CHARS.length())));
      }
    }
    return password.toString();
  }
}
