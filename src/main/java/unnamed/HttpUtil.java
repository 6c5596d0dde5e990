/*
 * Text helpers for HTTP and XML work: splitting and line reading, tag and entity removal, percent
 * coding, Base64 Basic credentials, fixed-point number text and a few input checks. Every method
 * is static and no state is kept; the private constructor prevents instances. urlEncode and
 * base64Encode both go through latin1OrUtf8, so a whole string is coded either as Latin-1 chars
 * or, when any char is above 255, as UTF-8 bytes. getXmlElement passes its result through
 * unescapeHtml, which url-decodes before it replaces entities.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class HttpUtil {
   private static final char[] base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
   /**
    * Upper-case hex digits indexed by a 4-bit value; urlEncode uses them for %XX.
    */
   public static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

   private HttpUtil() {
   }

   public static String[] split(String str, char delimiter) {
      // A max of 0 means no limit, so every delimiter splits.
      return split(str, delimiter, 0);
   }

   /**
    * Returns the parts between delimiters; with max above 0 there are at most max parts, and the
    * last keeps the rest. For example, split("a,b,c", ',', 2) gives "a" and "b,c". Empty parts are
    * kept, so "a,,b" gives three.
    */
   public static String[] split(String str, char delimiter, int max) {
      int index = 0;
      Vector vector = new Vector();
      int count = 0;
      int pos = 0;

      int start;
      while(true) {
         start = pos;
         // With max 0 or below this never matches, since count starts at 0, so the loop ends only
         // when no delimiter is left.
         if (count == max - 1) {
            break;
         }

         if ((index = str.indexOf(delimiter, start)) < 0) {
            vector.addElement(str.substring(start));
            ++count;
            break;
         }

         vector.addElement(str.substring(start, index));
         ++count;
         pos = index + 1;
      }

      // limit reached: the rest of the string is the last part
      if (max != 0 && index >= 0) {
         vector.addElement(str.substring(start));
         ++count;
      }

      String[] result = new String[count];
      vector.copyInto(result);
      return result;
   }

   /**
    * Reads bytes up to a LF or the end of the stream, taking each byte as one char and dropping
    * every CR; at the end of the stream it returns what it has, which is "" if it read nothing.
    */
   public static String readLine(InputStream in) throws IOException {
      StringBuffer buffer = new StringBuffer();

      int val;
      while((val = in.read()) != -1 && val != 10) {
         if (val != 13) {
            buffer.append((char)val);
         }
      }

      return buffer.toString();
   }

   /**
    * Drops everything from '<' to the next '>'; a lone '>' is dropped too, and text after an
    * unclosed '<' is lost.
    */
   public static String stripTags(String s) {
      boolean intag = false;
      char[] chars = s.toCharArray();
      StringBuffer out = new StringBuffer();

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '<') {
            intag = true;
         } else if (chars[i] == '>') {
            intag = false;
         } else if (!intag) {
            out.append(chars[i]);
         }
      }

      return out.toString();
   }

   public static String htmlToText(String s) {
      // Only the exact "<br/>" becomes a line break before the tags are stripped: "<b>a</b><br/>b"
      // gives "a\nb".
      return stripTags(replace(s, "<br/>", "\n")).trim();
   }

   /**
    * Each search starts just after the text put in last, so a replacement containing find is not
    * replaced again; "x<br/>y<br/>" with "\n" gives "x\ny\n". Any exception gives null.
    */
   private static String replace(String s, String find, String replace) {
      try {
         int replaceLen = replace.length();
         int findlen = find.length();
         // Starting at -replaceLen makes the first search begin at 0.
         int i = -replaceLen;

         String finalResult;
         for(; (i = s.indexOf(find, i + replaceLen)) >= 0; s = new StringBuffer(String.valueOf(finalResult)).append(s.substring(i + findlen)).toString()) {
            finalResult = new StringBuffer(String.valueOf(s.substring(0, i))).append(replace).toString();
         }

         return s;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Encodes one group of up to three chars, each at most 255, into four Base64 chars; len 1 or 2
    * puts '=' in the unused places. For "a:b" (0x61 0x3A 0x62) the six-bit values 24, 19, 41 and
    * 34 give "YTpi".
    */
   private static void encodeBlock(char[] in, char[] out, int len) {
      out[0] = base64Chars[in[0] >> 2];
      out[1] = base64Chars[(in[0] & 3) << 4 | (in[1] & 240) >> 4];
      out[2] = len > 1 ? base64Chars[(in[1] & 15) << 2 | (in[2] & 192) >> 6] : '=';
      out[3] = len > 2 ? base64Chars[in[2] & 63] : '=';
   }

   private static String base64Encode(String s) {
      byte len = 3;
      char[] arr = latin1OrUtf8(s);
      int lim = arr.length;
      char[] input = new char[3];
      char[] output = new char[4];
      StringBuffer str = new StringBuffer();

      int i;
      // The condition i < lim - 3 stops one group early, so the last one to three chars, even a
      // full group, are encoded after the loop.
      for(i = 0; i < lim - len; i += len) {
         System.arraycopy(arr, i, input, 0, len);
         encodeBlock(input, output, len);
         str.append(output);
      }

      // A fresh zeroed buffer keeps a short last group from mixing with chars of the previous
      // group.
      input = new char[3];
      System.arraycopy(arr, i, input, 0, lim - i);
      encodeBlock(input, output, lim - i);
      str.append(output);
      return str.toString();
   }

   public static String basicAuth(String user, String pass) {
      // Both empty means no credentials and gives null; otherwise the result is the Base64 of
      // "user:pass", the value HTTP Basic authentication uses, without the "Basic " prefix.
      if (user.length() == 0 && pass.length() == 0) {
         return null;
      } else {
         String str = new StringBuffer(String.valueOf(user)).append(':').append(pass).toString();
         return base64Encode(str);
      }
   }

   /**
    * value is scaled by 10^numDigits: formatFixed(-1234567, 6) gives "-1.234567", and -5 gives
    * "-0.000005", since the sign is written from value and both parts are taken as absolute
    * values.
    */
   public static String formatFixed(long value, int numDigits) {
      int factor = 1;

      for(int i = 0; i < numDigits; ++i) {
         factor *= 10;
      }

      long whole = Math.abs(value / (long)factor);
      long frac = Math.abs(value % (long)factor);
      StringBuffer str = new StringBuffer();
      if (value < 0L) {
         str.append('-');
      }

      str.append(whole);
      str.append('.');
      String fracStr = Long.toString(frac);
      // Leading zeros keep each digit in its place: frac 5 with 6 digits becomes "000005".
      fracStr = padLeft(fracStr, numDigits);
      str.append(fracStr);
      return str.toString();
   }

   /**
    * Reverses formatFixed: parseFixed("12.5", 6) gives 12500000, and "3", which has no '.', gives
    * 3000000.
    */
   public static int parseFixed(String str, int numDigits) {
      int factor = 1;

      for(int i = 0; i < numDigits; ++i) {
         factor *= 10;
      }

      int pos = str.indexOf('.');
      if (pos < 0) {
         return Integer.parseInt(str) * factor;
      } else {
         int whole;
         // A leading '.', as in ".5", means a whole part of 0.
         if (pos == 0) {
            whole = 0;
         } else {
            String wholeStr = str.substring(0, pos);
            whole = Integer.parseInt(wholeStr) * factor;
         }

         String fracStr = str.substring(pos + 1);
         // Digits beyond numDigits are cut off: parseFixed("1.2345678", 6) gives 1234567.
         fracStr = padRight(fracStr, numDigits).substring(0, numDigits);
         int frac = Integer.parseInt(fracStr);
         int result;
         // The sign is read from the first char, not from whole, so "-0.5" gives 0 - 500000 =
         // -500000 even though "-0" parses as 0.
         if (str.charAt(0) == '-') {
            result = whole - frac;
         } else {
            result = whole + frac;
         }

         return result;
      }
   }

   /**
    * Adds zeros in front up to len chars; a longer input comes back unchanged.
    */
   private static String padLeft(String input, int len) {
      StringBuffer str = new StringBuffer();
      int inputLength = input.length();

      int i;
      for(i = inputLength; i < len; ++i) {
         str.append('0');
      }

      str.append(input);
      return str.toString();
   }

   /**
    * Adds zeros after the input up to len chars; parseFixed then cuts the result to numDigits.
    */
   private static String padRight(String input, int len) {
      StringBuffer str = new StringBuffer();
      int inputLength = input.length();
      str.append(input);

      int i;
      for(i = inputLength; i < len; ++i) {
         str.append('0');
      }

      return str.toString();
   }

   /**
    * The chars of s as they are while all are Latin-1. If one is above 255, s is taken as UTF-8
    * instead, one char per byte.
    */
   private static char[] latin1OrUtf8(String s) {
      char[] chars = s.toCharArray();
      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] > 255) {
            try {
               byte[] bytes = s.getBytes("UTF-8");
               chars = new char[bytes.length];
               for(int j = 0; j < bytes.length; ++j) {
                  chars[j] = (char)(bytes[j] & 255);
               }
            } catch (Exception e) {
            }
            break;
         }
      }
      return chars;
   }

   /**
    * Letters and digits stay, a space becomes '+', and every other char or byte, '-', '.' and '_'
    * included, becomes %XX. "é" is "%E9" as Latin-1, but in a string that also holds a char above
    * 255 it is coded as UTF-8, "%C3%A9".
    */
   public static String urlEncode(String s) {
      char[] chars = latin1OrUtf8(s);
      StringBuffer out = new StringBuffer();

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] >= 'A' && chars[i] <= 'Z' || chars[i] >= 'a' && chars[i] <= 'z' || chars[i] >= '0' && chars[i] <= '9') {
            out.append(chars[i]);
         } else if (chars[i] == ' ') {
            out.append('+');
         } else {
            out.append('%');
            // Chars from latin1OrUtf8 are at most 255, so both nibbles index hexDigits.
            out.append(hexDigits[chars[i] >> 4]);
            out.append(hexDigits[chars[i] & 15]);
         }
      }

      return out.toString();
   }

   /**
    * Turns %XX into the char of that byte value and '+' into a space: "%41b+c" gives "Ab c". Bytes
    * are not joined into UTF-8 sequences, so "%C3%A9" gives two chars.
    */
   private static String urlDecode(String s) {
      char[] chars = s.toCharArray();
      StringBuffer out = new StringBuffer();

      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '%') {
            if (i >= chars.length - 2) {
               break;
            }

            char value = 0;

            for(int j = 1; j <= 2; ++j) {
               // Each hex digit shifts the value by 4 bits: "%4F" gives 4, then 4 * 16 + 15 = 79.
               value = (char)(value << 4);
               char base;
               int digit;
               if (chars[i + j] >= '0' && chars[i + j] <= '9') {
                  base = value;
                  digit = chars[i + j] - 48;
               } else {
                  char ch;
                  char offset;
                  if (chars[i + j] >= 'A' && chars[i + j] <= 'F') {
                     base = value;
                     ch = chars[i + j];
                     offset = 'A';
                  } else {
                     if (chars[i + j] < 'a' || chars[i + j] > 'f') {
                        break;
                     }

                     base = value;
                     ch = chars[i + j];
                     offset = 'a';
                  }

                  digit = ch - offset + 10;
               }

               value = (char)(base + digit);
            }

            out.append(value);
            // Skips the two hex digits; the loop's ++i then moves past them.
            i += 2;
         } else if (chars[i] == '+') {
            out.append(' ');
         } else {
            out.append(chars[i]);
         }
      }

      return out.toString();
   }

   /**
    * Url-decodes first, then replaces the named entities listed below and decimal ones:
    * "&lt;b&gt;" gives "<b>". An unknown entity leaves its '&' as it is.
    */
   public static String unescapeHtml(String s) {
      s = urlDecode(s);
      // The double-escaped forms come before "amp;", so "&amp;quot;" becomes '"' in one step
      // rather than "&quot;". The search and replace arrays are parallel.
      String[] search = new String[]{"amp;quot;", "amp;apos;", "amp;", "lt;", "gt;", "quot;", "apos;", "circ;", "tilde;"};
      char[] replace = new char[]{'"', '\'', '&', '<', '>', '"', '\'', '^', '~'};
      char[] chars = s.toCharArray();
      StringBuffer out = new StringBuffer();

      scan:
      for(int i = 0; i < chars.length; ++i) {
         if (chars[i] == '&') {
            if (i >= chars.length - 3) {
               break;
            }

            String substr = s.substring(i + 1);
            if (chars[i + 1] == '#') {
               // Only decimal references are read: "&#65;" gives 'A'. A missing ';' or a number
               // that fails to parse ends the scan.
               int end = substr.indexOf(59);
               if (end < 0) {
                  break;
               }

               String number = substr.substring(1, end);

               try {
                  out.append((char)Integer.parseInt(number));
                  // substr starts at i+1, so the ';' is at i+1+end. For "&#65;x", end is 3, i
                  // becomes 4 and then 5, which is the 'x'.
                  i += end + 1;
               } catch (NumberFormatException e) {
                  break;
               }
            } else {
               for(int j = 0; j < search.length; ++j) {
                  if (substr.startsWith(search[j])) {
                     out.append(replace[j]);
                     // i lands on the entity's last char, and the ++i of the continued loop moves
                     // past it.
                     i += search[j].length();
                     continue scan;
                  }
               }

               out.append(chars[i]);
            }
         } else {
            out.append(chars[i]);
         }
      }

      return out.toString();
   }

   /**
    * Falls back to the platform's default encoding if "utf-8" is not supported.
    */
   public static String decodeUtf8(byte[] data) {
      String result = null;

      try {
         result = new String(data, "utf-8");
      } catch (Exception e) {
         result = new String(data);
      }

      return result;
   }

   /**
    * Keeps the low 8 bits of each char: 'é' (0xE9) becomes byte -23, and chars above 255 lose
    * their high bits.
    */
   public static byte[] toBytes(String content) {
      char[] chars = content.toCharArray();
      byte[] byt = new byte[chars.length];

      for(int i = 0; i < chars.length; ++i) {
         byt[i] = (byte)chars[i];
      }

      return byt;
   }

   /**
    * Returns the unescaped text between the first "<tag ...>" and the next "</tag>": for "<a
    * x='1'>5&lt;6</a>" and "a" it gives "5<6". A message-less Exception is thrown when any of the
    * three marks is missing.
    */
   public static String getXmlElement(String xml, String tag) throws Exception {
      int startTag = xml.indexOf(new StringBuffer("<").append(tag).toString());
      if (startTag < 0) {
         throw new Exception();
      } else {
         int cursor = startTag + 1 + tag.length();
         xml = xml.substring(cursor);
         int endTag = xml.indexOf(">");
         if (endTag < 0) {
            throw new Exception();
         } else {
            int startVal = endTag + 1;
            xml = xml.substring(startVal);
            int endVal = xml.indexOf(new StringBuffer("</").append(tag).append(">").toString());
            if (endVal < 0) {
               throw new Exception();
            } else {
               String value = xml.substring(0, endVal);
               value = unescapeHtml(value);
               return value;
            }
         }
      }
   }

   public static String stripCdata(String xml) {
      int start = xml.indexOf("<![CDATA[");
      if (start < 0) {
         // -9 makes the substring below start at 0, so text without a CDATA start is kept whole.
         start = -9;
      }

      // Text before the CDATA start is dropped: "x<![CDATA[hi]]>" gives "hi".
      xml = xml.substring(start + 9);
      if (xml.endsWith("]]>")) {
         xml = xml.substring(0, xml.length() - 3);
      }

      return xml;
   }

   /**
    * Both bounds are inclusive; empty or non-numeric text gives false.
    */
   public static boolean isIntInRange(TextField v, int minValue, int maxValue) {
      try {
         int val = Integer.parseInt(v.getString());
         if (val >= minValue && val <= maxValue) {
            return true;
         }
      } catch (NumberFormatException e) {
      }

      return false;
   }

   /**
    * Keeps digits, '+', '*' and '#' after trimming: "*12# 3-4" gives "*12#34".
    */
   public static String keepDialChars(String s) {
      char[] chars = s.trim().toCharArray();
      if (chars.length == 0) {
         return "";
      } else {
         StringBuffer out = new StringBuffer();

         for(int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            if (c >= '0' && c <= '9' || c == '+' || c == '*' || c == '#') {
               out.append(c);
            }
         }

         return out.toString();
      }
   }
}
