/*
 * Static helpers for text: lenient decimal and hex parsing, hex output, a small UTF-8 decoder,
 * substring replacement, a fold table for case- and accent-insensitive word prefix search, and UTC
 * date parsing and formatting. Every date method goes through updateCalendar, which moves one
 * shared UTC Calendar, so each method reads the fields it needs before the next update overwrites
 * them. The relative formatters compare a time with Session.currentTimeOffset(), both shifted by
 * the caller's offset, and containsFolded relies on initFoldTable having filled foldTable.
 */
package renralia;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateTextUtil {
   private static Date date = null;
   private static Calendar calendar = null;
   private static TimeZone timeZone = null;
   /**
    * Reused by every formatRelativeDate call, which clears it first and returns a copy made by
    * toString.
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

      int result = 0;
      int place = 1;
      for (int pos = value.length() - 1; pos >= 0; pos--) {
         char c;
         if (((c = value.charAt(pos)) >= '0') && (c <= '9')) {
            result += (c - '0') * place;
            place *= 10;
         }
      }

      // Only a '-' in the first position negates: "-12" sums to 2 + 1 * 10 = 12 and becomes -12,
      // while "a1b2" gives 12.
      if (value.charAt(0) == '-') {
         result = -result;
      }

      return result;
   }

   public static final long parseHex(String value) {
      if ((value == null) || (value.length() == 0)) {
         return 0L;
      }

      // Lower-casing lets 'A' to 'F' pass the checks below. Each digit shifts the result four bits
      // left, so "1F" gives (1 << 4) | 15 = 31, and digits past the sixteenth push the first ones
      // out of the 64-bit value.
      String lower = value.toLowerCase();
      long result = 0L;
      for (int i = 0; i < lower.length(); i++) {
         result = result << 4;

         char c;
         if (((c = lower.charAt(i)) >= '0') && (c <= '9')) {
            result = result | (byte) (c - '0');
            continue;
         }

         if ((c < 'a') || (c > 'f')) {
            throw new NumberFormatException("Illegal symbol: " + c);
         }

         result = result | (byte) (c - 'a' + 10);
      }

      return result;
   }

   public static final String toHex(long value) {
      StringBuffer result = new StringBuffer(16);

      // Digits come out lowest first and are reversed below: 255 yields 'f', 'f', then "ff"; zero
      // skips the loop and is written as "0". The unsigned shift ends negative values after 16
      // digits.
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
      int result = defaultValue;
      // Any exception, including one for a null or non-numeric value, leaves defaultValue as the
      // result.
      try {
         result = Integer.parseInt(value);
      } catch (Exception e) {
      }
      return result;
   }

   // decodes one and two byte UTF-8 sequences only
   private static String decodeUtf8(byte[] bytes, int offset, int length) {
      // Null or zero length gives null, not an empty string, so the public overload returns null
      // for an empty array.
      if ((bytes == null) || (length == 0)) {
         return null;
      }

      char[] chars = new char[length];
      int count = 0;
      try {
         int pos = 0;
         int high = 0;
         int low = 0;
         int end = offset + length;

         for (pos = offset; pos < end; pos++) {
            int ch = bytes[pos];
            // A byte 110xxxxx followed inside the range by a 10xxxxxx byte is merged: 0xC3 0xB3
            // gives (0x03 << 6) | 0x33 = 0xF3. Any other byte becomes one char from its signed
            // value.
            if (((bytes[pos] & 0xC0) == 192) && (pos + 1 < end) && ((bytes[(pos + 1)] & 0x80) == 128)) {
               high = bytes[pos] & 0x1F;
               low = bytes[(pos + 1)] & 0x3F;

               ch = high << 6 | low;

               pos++;
            }

            chars[count] = ((char) ch);
            count++;
         }
      } catch (Exception e) {
      }
      return new String(chars, 0, count);
   }

   public static final String decodeUtf8(byte[] bytes) {
      return decodeUtf8(bytes, 0, bytes.length);
   }

   // filled by initFoldTable
   public static char[] foldTable = new char[400];

   /**
    * Reads an unsigned 16-bit little-endian value; adding the 0x80 bit back to the low seven bits
    * yields each byte as 0 to 255, so bytes 0x34, 0x12 give (0x12 << 8) + 0x34 = 4660.
    */
   public static int readUnsignedPair(byte[] bytes, int offset) {
      int high = bytes[(offset + 1)] & 0x7F;
      high = (bytes[(offset + 1)] & 0x80) + high;

      int low = bytes[offset] & 0x7F;
      low = (bytes[offset] & 0x80) + low;

      return (high << 8) + low;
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

      // Copies the text between matches and appends replacement for each, so ("a-b-c", "-", "+")
      // gives "a+b+c"; text without a match returns as a copy.
      int index = text.indexOf(search);
      int start = 0;

      // Matches do not overlap; an empty search would loop forever since start never advances.
      for (int searchLength = search.length(); index != -1; index = text.indexOf(search, start)) {
         result.append(text.substring(start, index)).append(replacement);
         start = index + searchLength;
      }

      result.append(text.substring(start, text.length()));

      return result.toString();
   }

   public static int getTimezoneOffset(long time) {
      updateCalendar(time);

      // Asks the shared zone, which updateCalendar fixes to UTC, for its offset at the start of
      // the calendar day of time; era 1 means AD and the last argument is milliseconds into that
      // day.
      return (timeZone.getOffset(1, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.DAY_OF_WEEK), 0));
   }

   /**
    * Moves the shared calendar to time and returns it, creating the UTC zone, Date and Calendar on
    * first use; its fields stay valid only until the next call.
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
      updateCalendar(time + offset);

      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);

      // The fields of time are copied to locals first, because this call moves the shared calendar
      // to the shifted now.
      updateCalendar(Session.currentTimeOffset() + offset);

      int nowYear = calendar.get(Calendar.YEAR);
      int nowMonth = calendar.get(Calendar.MONTH);
      int nowDay = calendar.get(Calendar.DAY_OF_MONTH);

      StringBuffer result = new StringBuffer(17);
      // Mode 2 never prints the date, modes 1 and 3 always do, and 0 or any other value prints it
      // only when the day differs from today.
      if ((mode != 2) && ((mode == 1) || (mode == 3) || (year != nowYear) || (month != nowMonth) || (day != nowDay))) {
         result.append(day).append('.');
         // Months are 0-based, so month < 9 means month + 1 has one digit and needs a zero; the
         // day is not padded, so day 7 of month index 2 starts "7.03.".
         if (month < 9) {
            result.append('0');
         }

         result.append(month + 1).append('.').append(year);

         if (mode != 1)
         {
            result.append(' ').append(' ');
         }
      }
      // Hour and minute are zero padded, so 9:05 prints as "09:05"; mode 1 and values above 3
      // print no time.
      if ((mode == 2) || (mode == 0) || (mode == 3))
      {
         if (hour < 10)
         {
            result.append('0');
         }
         result.append(hour).append(':');
         if (minute < 10) {
            result.append('0');
         }
         result.append(minute);
      }
      return result.toString();
   }

   // recentDayNames[d - 1] names the day d days before today
   public static String formatRelativeDate(long time, long offset, String[] monthNames,
         String[] recentDayNames) {
      updateCalendar(time + offset);

      int year = calendar.get(Calendar.YEAR);
      int month = calendar.get(Calendar.MONTH);
      int day = calendar.get(Calendar.DAY_OF_MONTH);

      int hour = calendar.get(Calendar.HOUR_OF_DAY);
      int minute = calendar.get(Calendar.MINUTE);

      updateCalendar(Session.currentTimeOffset() + offset);

      int nowYear = calendar.get(Calendar.YEAR);
      int nowMonth = calendar.get(Calendar.MONTH);
      int nowDay = calendar.get(Calendar.DAY_OF_MONTH);
      buffer.setLength(0);

      // Days earlier in the same month and year, at most recentDayNames.length back, get a name:
      // two days back picks recentDayNames[1], and the first of a month never names a day of the
      // previous one. A named day gets no time, as the buffer then does not end with ','.
      if ((year == nowYear) && (month == nowMonth) && (nowDay - day > 0) && (nowDay - day <= recentDayNames.length)) {
         buffer.append(recentDayNames[(nowDay - day - 1)]);
      } else {
         // Any day other than today gets a zero-padded day and the month name, the year only when
         // it differs, then a comma; today leaves the buffer empty, so only the time such as
         // "09:05" is written.
         if ((year != nowYear) || (month != nowMonth) || (day != nowDay)) {
            if (day < 10) {
               buffer.append('0');
            }
            buffer.append(day).append(' ').append(monthNames[month]);
         }

         if (year != nowYear) {
            buffer.append(' ').append(year);
         }

         if (buffer.length() > 0) {
            buffer.append(",");
         }
      }

      if ((buffer.length() == 0) || (buffer.charAt(buffer.length() - 1) == ',')) {
         if (buffer.length() > 0)
            buffer.append(' ');
         if (hour < 10) {
            buffer.append('0');
         }

         buffer.append(hour).append(':');

         if (minute < 10) {
            buffer.append('0');
         }

         buffer.append(minute);
      }

      return buffer.toString();
   }

   // parses yyyy-MM-ddTHH:mm[:ss][Z|+hh:mm|-hh:mm], returns 0 on bad input
   public static long parseIsoDate(String text) {
      long time = 0L;
      int pos;
      if (isEmpty(text)) {

         return 0L;
      }

      pos = 0;

      updateCalendar(0L);

      try {
         // Fields have fixed widths, so a wrong separator or a string cut short throws and returns
         // 0 below.
         int year = Integer.parseInt(text.substring(0, pos + 4));
         pos += 4;

         if (text.charAt(pos) != '-')
         {
            throw new NumberFormatException();
         }
         pos++;
         int month = Integer.parseInt(text.substring(pos, pos + 2));

         if (text.charAt(pos += 2) != '-') {
            throw new NumberFormatException();
         }
         pos++;

         int day = Integer.parseInt(text.substring(pos, pos + 2));

         if (text.charAt(pos += 2) != 'T') {
            throw new NumberFormatException();
         }
         pos++;

         int hour = Integer.parseInt(text.substring(pos, pos + 2));

         if (text.charAt(pos += 2) != ':') {
            throw new NumberFormatException();
         }
         pos++;

         int minute = Integer.parseInt(text.substring(pos, pos + 2));

         int second = 0;

         pos += 2;

         // Minutes end after 4 + 1 + 2 + 1 + 2 + 1 + 2 + 1 + 2 = 16 chars, so a ':' at index 16
         // means seconds follow.
         if ((16 < text.length()) && (text.charAt(16) == ':')) {
            pos++;
            second = Integer.parseInt(text.substring(pos, pos + 2));

            pos += 2;
         }

         calendar.set(Calendar.YEAR, year);

         calendar.set(Calendar.MONTH, month - 1);

         calendar.set(Calendar.DAY_OF_MONTH, day);

         calendar.set(Calendar.HOUR_OF_DAY, hour);
         calendar.set(Calendar.MINUTE, minute);
         calendar.set(Calendar.SECOND, second);

         calendar.set(Calendar.MILLISECOND, 0);
         time = calendar.getTime().getTime();

         // Nothing more or a 'Z' leaves time as read in UTC; otherwise a '+' or '-' must follow.
         if ((pos < text.length()) && (text.charAt(pos) != 'Z')) {

            int sign = 1;
            if (text.charAt(pos) == '-') {

               sign = -1;
            } else if (text.charAt(pos) != '+') {

               throw new NumberFormatException();
            }

            pos++;
            int offsetHours = Integer.parseInt(text.substring(pos, pos + 2));

            pos += 2;
            // The offset may be hh:mm or hhmm; without a colon exactly two chars must remain.
            if (text.charAt(pos) == ':') {
               pos++;
            } else if (text.length() - pos != 2) {
               throw new NumberFormatException();

            }

            int offsetMinutes = Integer.parseInt(text.substring(pos, pos + 2));
            // The offset is added with its sign: "+02:30" adds 60000 * 150 = 9,000,000 ms and
            // "-02:30" subtracts it.
            time += 60000 * (offsetHours * 60 + offsetMinutes) * sign;
         }
      } catch (NumberFormatException e) {
         return 0L;
      } catch (IndexOutOfBoundsException e) {
         return 0L;
      }

      return time;
   }

   private static String padTwo(int value) {
      String str;
      if ((str = String.valueOf(value)).length() == 1) {
         str = new StringBuffer("0").append(str).toString();
      }

      return str;
   }

   public static String formatIsoDate(long time, int offset) {
      updateCalendar(time);

      // Fields above come from time read in UTC and offset only sets the suffix: 5,400,000 ms
      // gives 90 minutes and "+01:30", while zero gives "-00:00".
      int offsetMinutes = Math.abs(offset) / 60000;

      StringBuffer result = new StringBuffer(25);

      result.append(calendar.get(Calendar.YEAR));

      result.append('-');

      result.append(padTwo(calendar.get(Calendar.MONTH) + 1));

      result.append('-');

      result.append(padTwo(calendar.get(Calendar.DAY_OF_MONTH)));

      result.append('T');

      result.append(padTwo(calendar.get(Calendar.HOUR_OF_DAY)));

      result.append(':');

      result.append(padTwo(calendar.get(Calendar.MINUTE)));

      result.append(':');

      // seconds
      result.append(padTwo(calendar.get(Calendar.SECOND)));

      result.append(offset > 0 ? '+' : '-');

      result.append(padTwo(offsetMinutes / 60));

      result.append(':');

      result.append(padTwo(offsetMinutes % 60));

      return result.toString();
   }

   public static int getField(long time, int field) {
      updateCalendar(time);
      return calendar.get(field);
   }

   public static String getYear(long time) {
      return String.valueOf(getField(time, Calendar.YEAR));
   }

   public static String getMonth(long time) {
      return String.valueOf(getField(time, Calendar.MONTH) + 1);
   }

   public static String getDayOfMonth(long time) {
      return String.valueOf(getField(time, Calendar.DAY_OF_MONTH));
   }

   // true when a word of text starts with pattern, compared through foldTable
   public static boolean containsFolded(String text, String pattern) {
      if ((text == null) || (pattern == null)) {
         return false;
      }

      int textLength = text.length();

      int patternLength = pattern.length();

      if ((textLength <= 0) || (patternLength <= 0) || (textLength < patternLength)) {
         return false;
      }

      boolean wordStart = true;

      for (int pos = 0; pos < textLength; pos++) {

         char c1;
         // Chars at or above foldTable's 400 entries throw here and make the result false.
         try {
            c1 = foldTable[text.charAt(pos)];
         } catch (Exception e) {
            return false;
         }

         // punctuation and spaces separate words
         while ((((c1 >= ' ') && (c1 <= '/')) || ((c1 >= ':') && (c1 <= '@'))) && (pos < textLength)) {
            wordStart = true;

            pos++;

            // When text ends in a separator, pos reaches textLength here, charAt throws and the
            // result is false.
            try {
               c1 = foldTable[text.charAt(pos)];
            } catch (Exception e) {
               return false;
            }
         }

         if (wordStart) {
            wordStart = false;

            int matched;
            // Folded chars are compared from the word start, and a match running into the end of
            // text fails the count check below. For "red Wolf" and "WOL", 'r' fails against 'w',
            // the space sets wordStart and the second word matches all three chars.
            for (matched = 0; (pos < textLength) && (matched < patternLength); matched++, pos++) {
               char c2;
               try {
                  c1 = foldTable[text.charAt(pos)];

                  c2 = foldTable[pattern.charAt(matched)];
               } catch (Exception e) {
                  return false;
               }
               if (c1 != c2) {
                  // the outer loop looks at this character again, so a separator starts a word
                  pos--;
                  break;
               }
            }

            if (matched == patternLength) {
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
      // Each first-row letter takes the fold of the letter below it, so 'Ł' maps through
      // foldTable['L'] to 'l'; this needs the loop below to run first, and all these letters lie
      // below the table size of 400.
      int[][] degrade = { //
              { 'ą', 'ć', 'ę', 'ł', 'ń', 'ó', 'ś', 'ż', 'ź', 'Ą', 'Ć', 'Ę', 'Ł', 'Ń', 'Ó', 'Ś', 'Ż', 'Ź' },//
              { 'a', 'c', 'e', 'l', 'n', 'o', 's', 'z', 'z', 'A', 'C', 'E', 'L', 'N', 'O', 'S', 'Z', 'Z' } //
      };

      // Every code maps to itself, except 'A' to 'Z' (65 to 90), which move up 32 to 'a' to 'z'.
      for (int i = 0; i < foldTable.length; i++) {
         int code = i;

         if ((code >= 65) && (code <= 90))// upper-case letters
         {
            code += 32;
         }

         foldTable[i] = ((char) code);
      }

      for (int j = 0; j < degrade[0].length; j++) {
         foldTable[degrade[0][j]] = foldTable[degrade[1][j]];
      }
   }
}
