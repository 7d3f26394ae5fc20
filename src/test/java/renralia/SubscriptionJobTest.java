/*
 * Marks account 1001 as needing a subscription and submits the login. The test answers the offer:
 * yes to the payment question, the weekly plan from the offered list, and yes to sending to 7155.
 * The SMS text must carry the uin, one payment submission must reach the web API, and the sent
 * notice must show. The account must stay unpaid and offline.
 */
package renralia;

import static org.junit.Assert.*;

import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

import standins.SmsLog;

/** Job: the paid-subscription offer (appmsg 402, getinfo2, setinfo, the SMS) answered, the account still unpaid. */
public class SubscriptionJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void subscriptionOfferOrderedStaysUnpaid() throws Exception {
        SmsLog.clear();
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        WebApis.markNeedsSubscription(1001, true);
        // The login is only submitted, not awaited, because the offer comes up instead of a
        // finished login.
        h.submitLogin("1001", "alpha1");
        SmsJobTest.yes(h, ui, AppConstants.paymentText); // appmsg 402: the offer question
        ui.pick("Abonament tygodniowy"); // from getinfo2
        SmsJobTest.yes(h, ui, "7155");
        SmsLog.Sms sms = SmsJobTest.sent(h);
        assertEquals("7155", sms.number);
        assertEquals("ABO TYDZIEN 1001", sms.text);
        assertEquals(1, WebApis.paymentSubmissions(1001).size());
        assertTrue(WebApis.paymentSubmissions(1001).get(0).contains("ABO TYDZIEN 1001"));
        h.await("the sent notice", 5000, () -> h.topTexts().contains(AppConstants.smsSentText));
        assertFalse(h.chat.getState().isPaid(1001));
        assertFalse(h.chat.isOnline(1001));
    }
}
