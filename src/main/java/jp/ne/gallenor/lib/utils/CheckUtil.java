/*
 * Static checks that return a boolean for pattern matching, maximum length and presence. A null or
 * empty string passes the pattern and length checks, so a field that must not be blank also needs
 * checkRequired.
 */
package jp.ne.gallenor.lib.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CheckUtil {

    /**
     * matches() has to cover the whole string, and an empty value passes without being tested.
     */
    public static boolean checkCharType(String str, Pattern p) {
      if (str == null || str.isEmpty()) {
          return true;
      }
      Matcher m = p.matcher(str);
      return m.matches();
    }
    
    public static boolean checkLength(String str, int maxLength) {

      if (str == null) {
          // A null string counts as length 0, so it passes for any maximum that is zero or more.
          return maxLength >= 0;
      }
      // length() counts UTF-16 units, so a character outside the BMP takes two.
      if (str.length() > maxLength) {
          return false;
      }

      return true;
    }
    
    public static boolean checkRequired(String str) {

      if (str == null || str.isEmpty()) {
          return false;
      }
    
      return true;
    }
    
    public static final Pattern CHAR_TYPE_ALPHANUMERIC = Pattern.compile("^[a-zA-Z0-9]+$");
    public static final Pattern CHAR_TYPE_NUMBER = Pattern.compile("^[0-9]+$");
    public static final Pattern CHAR_TYPE_MAILADDRESS = Pattern.compile("^[-_.\\/+\\?0-9a-zA-Z]+@([-0-9a-zA-Z]+\\.)*([0-9a-zA-Z][-0-9a-zA-Z]+\\.)[a-zA-Z]{2,6}$");
    public static final Pattern CHAR_TYPE_MAILADDRESS_STRICT = Pattern.compile("^[\\p{L}0-9!#$%&\\'*+\\/=?^_`{|}~-]+(?:\\.[\\p{L}0-9!#$%&\\'*+\\/=?^_`{|}~-]+)*@(?:[_\\p{L}0-9][-_\\p{L}0-9]*\\.)*(?:[\\p{L}0-9][-\\p{L}0-9]{0,62})\\.(?:(?:[a-z]{2}\\.)?[a-z]{2,})$");

    public static final Pattern CHAR_TYPE_EM_HIRAGANA = Pattern.compile("^[\u3041-\u3093]+$");

    /**
     * Like checkCharType, this returns true for a null or empty address.
     */
    public static boolean checkMailAddress(String mailAddress) {

        return checkCharType(mailAddress, CHAR_TYPE_MAILADDRESS);
    }

    public static boolean checkMailAddressStrict(String mailAddress) {

        return checkCharType(mailAddress, CHAR_TYPE_MAILADDRESS_STRICT);
    }

}
