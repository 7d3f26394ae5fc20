/*
 * Stand-in record of sent SMS: MicroEmulator has no phone, so SmsConnection (the stand-in
 * for the host's empty sms:// handler) writes every text here and to System.out.
 */
package standins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SmsLog {

    /** One sent text: the number (address without "sms://" and port) and the text. */
    public static final class Sms {
        public final String number;
        public final String text;

        Sms(String number, String text) {
            this.number = number;
            this.text = text;
        }

        public String toString() {
            return "SMS to " + number + ": " + text;
        }
    }

    private static final List<Sms> SENT = Collections.synchronizedList(new ArrayList<Sms>());

    private SmsLog() {
    }

    static void record(String number, String text) {
        Sms sms = new Sms(number, text);
        SENT.add(sms);
        System.out.println(sms);
    }

    /** The texts sent so far, oldest first (a copy). */
    public static List<Sms> sent() {
        synchronized (SENT) {
            return new ArrayList<Sms>(SENT);
        }
    }

    public static void clear() {
        SENT.clear();
    }
}
