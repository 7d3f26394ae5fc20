package renralia;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTextUtil {
   private static Date date = null;
   private static Calendar calendar = null;
   private static TimeZone timeZone = null;
   /**
    * Shared by formatRelativeDate, so the calendar helpers here are not safe for concurrent use.
    */
   private static final StringBuffer buffer = new StringBuffer(20);

   public static final boolean isEmpty(String value) {
      if ((value == null) || (value.length() == 0)) {
         return true;
      }

      return false;
   }

   // collects the digits from right to left and skips any other characters
   public static final int parseInt(String value) {
      if ((value == null) || (value.length() == 0)) {
         return 0;
      }

      int i = 0;
      int j = 1;
      for (int k = value.length() - 1; k >= 0; k--) {
         char c;
         if (((c = value.charAt(k)) >= '0') && (c <= '9')) {
            i += (c - '0') * j;
            j *= 10;
         }
      }

      // Only a leading minus makes the result negative.
      if (value.charAt(0) == '-') {
         i = -i;
      }

      return i;
   }

   /**
    * "1F" gives 31; any non-hex char throws NumberFormatException, and over 16 digits shifts out
    * the high bits.
    */
   public static final long parseHex(String value) {
      if ((value == null) || (value.length() == 0)) {
         return 0L;
      }

      String lower = value.toLowerCase();
      long l = 0L;
      for (int i = 0; i < lower.length(); i++) {
         l = l << 4;

         char c;
         if (((c = lower.charAt(i)) >= '0') && (c <= '9')) {
            l = l | (byte) (c - '0');
            continue;
         }

         if ((c < 'a') || (c > 'f')) {
            throw new NumberFormatException("Illegal symbol: " + c);
         }

         l = l | (byte) (c - 'a' + 10);
      }

      return l;
   }

   /**
    * Negative values print as 16 hex digits because the shift is unsigned; 0 prints "0".
    */
   public static final String toHex(long value) {
      StringBuffer result = new StringBuffer(16);

      while (value != 0L) {
         int digit = (int) (value & 15L);
         result.append((char) (digit < 10 ? digit + 48 : digit - 10 + 97));

         value >>>= 4;
      }

      if (result.length() == 0) {
         result.append('0');
      } else {
         result.reverse();
      }

      return result.toString();
   }

   public static final int parseIntOr(String value, int defaultValue) {
      int i = defaultValue;
      try {
         i = Integer.parseInt(value);
      } catch (Exception e) {
      }
      return i;
   }

   // decodes one and two byte UTF-8 sequences only
   private static String decodeUtf8(byte[] bytes, int offset, int length) {
      if ((bytes == null) || (length == 0)) {
         return null;
      }

      char[] chars = new char[length];
      int i = 0;
      try {
         int j = 0;
         int k = 0;
         int m = 0;
         int n = offset + length;

         for (j = offset; j < n; j++) {
            int i1 = bytes[j];
            if (((bytes[j] & 0xC0) == 192) && (j + 1 < n) && ((bytes[(j + 1)] & 0x80) == 128)) {
               k = bytes[j] & 0x1F;
               m = bytes[(j + 1)] & 0x3F;

               i1 = k << 6 | m;

               j++;
            }

            chars[i] = ((char) i1);
            i++;
         }
      } catch (Exception e) {
      }
      return new String(chars, 0, i);
   }

   public static final String decodeUtf8(byte[] bytes) {
      return decodeUtf8(bytes, 0, bytes.length);
   }

   // filled by initFoldTable
   public static char[] foldTable = new char[400];

   /**
    * Reads a little-endian unsigned 16-bit value; bytes 0x34, 0x12 give 0x1234.
    */
   public static int readUnsignedPair(byte[] bytes, int offset) {
      int i = bytes[(offset + 1)] & 0x7F;
      i = (bytes[(offset + 1)] & 0x80) + i;

      int j = bytes[offset] & 0x7F;
      j = (bytes[offset] & 0x80) + j;

      return (i << 8) + j;
   }

   public static int unsignedByte(byte value) {
      int i = value & 0x7F;
      return (value & 0x80) + i;
   }

   public static String replaceAll(String text, String search, String replacement) {
      if (text == null) {
         return null;
      }
      if ((search == null) || (replacement == null)) {
         return new String(text);
      }

      StringBuffer result = new StringBuffer();

      int j = text.indexOf(search);
      int k = 0;

      // Matches do not overlap; an empty search would loop forever since k never advances.
      for (int m = search.length(); j != -1; j = text.indexOf(search, k)) {
         result.append(text.substring(k, j)).append(replacement);
         k = j + m;
      }

      result.append(text.substring(k, text.length()));

      return result.toString();
   }

   public static int getTimezoneOffset(long time) {
      updateCalendar(time);

      // Offset of the UTC zone for the current date, always 0 while updateCalendar fixes the zone
      // to UTC.
      return (timeZone.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), 0));
   }

   /**
    * Reuses one UTC calendar; offsets are applied by callers adding them to the time.
    */
   private static Calendar updateCalendar(long time) {
      if (calendar == null) {
         timeZone = TimeZone.getTimeZone("UTC");
         date = new Date();
         calendar = Calendar.getInstance(timeZone);
      }

      date.setTime(time);

      calendar.setTimeZone(timeZone);
      calendar.setTime(date);

      return calendar;
   }

   // mode 1: date only, 2: time only, 3: date and time, 0: time with the date unless it is today
   public static String formatTimestamp(long time, int offset, byte mode) {
      int j = 0;
      int m = 58;

      // Fields are read right after each update because the second call below overwrites the same
      // calendar.
      updateCalendar(time + offset);

      int n = calendar.get(1);
      int i1 = calendar.get(2);
      int i2 = calendar.get(5);

      int i3 = calendar.get(11);
      int i = calendar.get(12);

      updateCalendar(Session.currentTimeOffset() + offset);

      int i6 = calendar.get(1);
      int i5 = calendar.get(2);
      int i4 = calendar.get(5);

      StringBuffer result = new StringBuffer(17);
      if ((mode != 2) && ((mode == 1) || (mode == 3) || (n != i6) || (i1 != i5) || (i2 != i4))) {
         result.append(i2).append('.');
         // Month is zero-based, so index 8 is printed as 09.
         if (i1 < 9) {
            result.append('0');
         }

         result.append(i1 + 1).append('.').append(n);

         if (mode != 1)
         {
            // Two spaces separate date and time.
            result.append(' ').append(' ');
         }
      }
      if ((mode == 2) || (mode == 0) || (mode == 3))
      {
         if (i3 < 10)
         {
            result.append('0');
         }
         result.append(i3).append(':');
         if (i < 10) {
            result.append('0');
         }
         result.append(i);
      }
      return result.toString();
   }

   // recentDayNames[d - 1] names the day d days before today
   public static String formatRelativeDate(long time, long offset, String[] monthNames,
         String[] recentDayNames) {
      updateCalendar(time + offset);

      int i = calendar.get(1);
      int j = calendar.get(2);
      int k = calendar.get(5);

      int i1 = calendar.get(11);
      int i2 = calendar.get(12);

      updateCalendar(Session.currentTimeOffset() + offset);

      int i3 = calendar.get(1);
      int i4 = calendar.get(2);
      int i5 = calendar.get(5);
      buffer.setLength(0);

      // Works only within the same month; one day back gives recentDayNames[0].
      if ((i == i3) && (j == i4) && (i5 - k > 0) && (i5 - k <= recentDayNames.length)) {
         buffer.append(recentDayNames[(i5 - k - 1)]);
      } else {
         if ((i != i3) || (j != i4) || (k != i5)) {
            if (k < 10) {
               buffer.append('0');
            }
            buffer.append(k).append(' ').append(monthNames[j]);
         }

         if (i != i3) {
            buffer.append(' ').append(i);
         }

         if (buffer.length() > 0) {
            buffer.append(",");
         }
      }

      // Time is added when nothing was written (today) or after a date ending with a comma, not
      // after a day name.
      if ((buffer.length() == 0) || (buffer.charAt(buffer.length() - 1) == ',')) {
         if (buffer.length() > 0)
            buffer.append(' ');
         if (i1 < 10) {
            buffer.append('0');
         }

         buffer.append(i1).append(':');

         if (i2 < 10) {
            buffer.append('0');
         }

         buffer.append(i2);
      }

      return buffer.toString();
   }

   // parses yyyy-MM-ddTHH:mm[:ss][Z|+hh:mm|-hh:mm], returns 0 on bad input
   public static long parseIsoDate(String text) {
      long l = 0L;
      int j;
      if (isEmpty(text)) {

         return 0L;
      }

      j = 0;

      // Resets the shared calendar so only the fields set below matter.
      updateCalendar(0L);

      try {
         int i = Integer.parseInt(text.substring(0, j + 4));
         j += 4;

         if (text.charAt(j) != '-')
         {
            throw new NumberFormatException();
         }
         j++;
         int k = Integer.parseInt(text.substring(j, j + 2));

         if (text.charAt(j += 2) != '-') {
            throw new NumberFormatException();
         }
         j++;

         int m = Integer.parseInt(text.substring(j, j + 2));

         if (text.charAt(j += 2) != 'T') {
            throw new NumberFormatException();
         }
         j++;

         int n = Integer.parseInt(text.substring(j, j + 2));

         if (text.charAt(j += 2) != ':') {
            throw new NumberFormatException();
         }
         j++;

         int i1 = Integer.parseInt(text.substring(j, j + 2));

         int i2 = 0;

         j += 2;

         // Seconds are present only when char 16 is a colon, which fits the fixed-width layout.
         if ((16 < text.length()) && (text.charAt(16) == ':')) {
            j++;
            i2 = Integer.parseInt(text.substring(j, j + 2));

            j += 2;
         }

         calendar.set(1, i);

         calendar.set(2, k - 1);

         calendar.set(5, m);

         calendar.set(11, n);
         calendar.set(12, i1);
         calendar.set(13, i2);

         calendar.set(14, 0);
         l = calendar.getTime().getTime();

         if ((j < text.length()) && (text.charAt(j) != 'Z')) {

            int i4 = 1;
            if (text.charAt(j) == '-') {

               i4 = -1;
            } else if (text.charAt(j) != '+') {

               throw new NumberFormatException();
            }

            j++;
            int i5 = Integer.parseInt(text.substring(j, j + 2));

            j += 2;
            if (text.charAt(j) == ':') {
               j++;
            } else if (text.length() - j != 2) {
               throw new NumberFormatException();

            }

            int i6 = Integer.parseInt(text.substring(j, j + 2));
            l += 60000 * (i5 * 60 + i6) * i4;
         }
      } catch (NumberFormatException e) {
         return 0L;
      } catch (IndexOutOfBoundsException e) {
         return 0L;
      }

      return l;
   }

   private static String padTwo(int value) {
      String str;
      if ((str = String.valueOf(value)).length() == 1) {
         str = new StringBuffer("0").append(str).toString();
      }

      return str;
   }

   /**
    * Prints the UTC time with an offset suffix, but time is not shifted by offset.
    */
   public static String formatIsoDate(long time, int offset) {
      updateCalendar(time);

      int i = Math.abs(offset) / 60000;

      StringBuffer result = new StringBuffer(25);

      result.append(calendar.get(1));

      result.append('-');

      result.append(padTwo(calendar.get(2) + 1));

      result.append('-');

      result.append(padTwo(calendar.get(5)));

      result.append('T');

      result.append(padTwo(calendar.get(11)));

      result.append(':');

      result.append(padTwo(calendar.get(12)));

      result.append(':');

      // 秒
      result.append(padTwo(calendar.get(13)));

      // A zero offset prints as "-00:00".
      result.append(offset > 0 ? '+' : '-');

      result.append(padTwo(i / 60));

      result.append(':');

      result.append(padTwo(i % 60));

      String str;
      return str = result.toString();
   }

   public static int getField(long time, int field) {
      updateCalendar(time);
      return calendar.get(field);
   }

   public static String getYear(long time) {
      return String.valueOf(getField(time, 1));
   }

   public static String getMonth(long time) {
      return String.valueOf(getField(time, 2) + 1);
   }

   public static String getDayOfMonth(long time) {
      return String.valueOf(getField(time, 5));
   }

   // true when a word of text starts with pattern, compared through foldTable
   public static boolean containsFolded(String text, String pattern) {
      if ((text == null) || (pattern == null)) {
         return false;
      }

      int i = text.length();

      int j = pattern.length();

      if ((i <= 0) || (j <= 0) || (i < j)) {
         return false;
      }

      boolean wordStart = true;

      for (int m = 0; m < i; m++) {

         char c1;
         try {
            c1 = foldTable[text.charAt(m)];
         } catch (Exception e) {
            return false;
         }

         // punctuation and spaces separate words
         while ((((c1 >= ' ') && (c1 <= '/')) || ((c1 >= ':') && (c1 <= '@'))) && (m < i)) {
            wordStart = true;

            m++;

            try {
               c1 = foldTable[text.charAt(m)];
            } catch (Exception e) {
               return false;
            }
         }

         if (wordStart) {
            wordStart = false;

            int n;
            for (n = 0; (m < i) && (n < j); n++, m++) {
               char c2;
               try {
                  c1 = foldTable[text.charAt(m)];

                  c2 = foldTable[pattern.charAt(n)];
               } catch (Exception e) {
                  return false;
               }
               if (c1 != c2) {
                  // the outer loop looks at this character again, so a separator starts a word
                  m--;
                  break;
               }
            }

            if (n == j) {
               return true;
            }
         }
      }

      return false;
   }

   public static String stripPlus(String value) {
      if (value.startsWith("+")) {
         value = value.substring(1, value.length());
      }

      return value;
   }

   public static String nullToEmpty(String value) {
      if (value == null) {
         value = "";
      }

      return value;
   }

   // maps characters to lower case and Polish letters to plain ASCII ones
   public static void initFoldTable() {
      int[][] degrade = { //
              { 'ą', 'ć', 'ę', 'ł', 'ń', 'ó', 'ś', 'ż', 'ź', 'Ą', 'Ć', 'Ę', 'Ł', 'Ń', 'Ó', 'Ś', 'Ż', 'Ź' },//
              { 'a', 'c', 'e', 'l', 'n', 'o', 's', 'z', 'z', 'A', 'C', 'E', 'L', 'N', 'O', 'S', 'Z', 'Z' } //
      };

      for (int i = 0; i < foldTable.length; i++) {
         int code = i;

         if ((code >= 65) && (code <= 90))// 大写字母
         {
            code += 32;
         }

         foldTable[i] = ((char) code);
      }

      for (int j = 0; j < degrade[0].length; j++) {
         // Maps each Polish letter to the folded plain letter, so 'Ł' becomes 'l'.
         foldTable[degrade[0][j]] = foldTable[degrade[1][j]];
      }
   }
}
