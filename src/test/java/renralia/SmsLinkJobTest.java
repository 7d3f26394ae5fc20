/*
 * Exercises sms: links opened through Toolkit.openLink. A link with only a number must raise a
 * question showing that number. A system-message notification whose confirm button targets
 * "7155@ABO START" must, when fired, send the text after '@' to the number before it.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import standins.SmsLog;

/** Job: an sms: link in a message opened sends the SMS. */
public class SmsLinkJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void smsLinkOfASystemMessageSendsTheSms() throws Exception {
        SmsLog.clear();
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        h.login("1001", "alpha1");
        // The link is opened on its own thread, so the test thread stays free to answer the
        // question it raises.
        Thread noText = new Thread(() -> Toolkit.openLink("sms:7155")); // a link without '@': all number
        noText.start();
        SmsJobTest.yes(h, ui, "7155");
        // Joined with a timeout, so a link call that does not return cannot hang the test.
        noText.join(5000);
        h.chat.pushNotification(1001, "notifications/system-message", "{\"message\":{\"pl\":{\"plain\":\"Aktywuj usługę\"}},"
                + "\"confirmButton\":{\"pl\":{\"caption\":\"Wyślij\",\"targetUrl\":\"sms:7155@ABO START\"}},\"flags\":[]}", 77);
        h.await("the message", 10000, () -> Toolkit.getTopWindow() instanceof MessageForm);
        // Fire on the message form takes its confirm button, which opens the sms: target.
        ui.game(Canvas.FIRE);
        SmsJobTest.yes(h, ui, "7155");
        SmsLog.Sms sms = SmsJobTest.sent(h);
        assertEquals("7155", sms.number);
        assertEquals("ABO START", sms.text);
    }
}
