package renralia;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import standins.SmsLog;

/** Job: recommend by SMS (Tools, recommend: the number typed, the SMS sent). */
public class SmsJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void recommendBySms() throws Exception {
        SmsLog.clear();
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        h.login("1001", "alpha1");
        ui.menu(Toolkit.LEFT_SOFT, AppConstants.ggMenuText);
        ui.pick(AppConstants.recommendText);
        // The question comes first, and after it the text box for the number.
        SmsJobTest.yes(h, ui, AppConstants.recommendConfirmText);
        new UiSteps(h).typeInBox("600100200");
        SmsJobTest.yes(h, ui, "600100200"); // "send an SMS to 600100200?"
        SmsLog.Sms sms = SmsJobTest.sent(h);
        assertEquals("600100200", sms.number);
        // The SMS body is the local server's recommend URL.
        assertEquals(h.http.baseUrl() + "/recommend", sms.text);
    }

    /** Answers yes (left soft key) to the question that contains text. */
    static void yes(MidletHarness h, UiSteps ui, String text) throws Exception {
        // Waits up to 30 s for a question containing text.
        h.await("question with " + text, 30000, () -> h.topTexts().contains(text));
        ui.soft(Toolkit.LEFT_SOFT);
    }

    /** The one SMS sent. */
    static SmsLog.Sms sent(MidletHarness h) throws Exception {
        // Waits until exactly one SMS is logged and then returns it.
        h.await("an SMS sent", 10000, () -> SmsLog.sent().size() == 1);
        return SmsLog.sent().get(0);
    }
}
