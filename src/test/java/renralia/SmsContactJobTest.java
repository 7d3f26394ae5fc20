/*
 * Seeds account 1001 with a contact under uin -2 that has only a show name, a mobile phone and
 * group 1. The test then logs in and opens that contact from the list. The typed message must go
 * out as an SMS to that phone once the question showing the number is answered yes. The question
 * and the one-SMS check come from SmsJobTest's helpers.
 */
package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import localserver.State;

import org.junit.After;
import org.junit.Test;

import standins.SmsLog;

/** Job: an SMS-only contact (no number, a phone): writing to it sends an SMS. */
public class SmsContactJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void writingToAContactWithoutNumberSendsAnSms() throws Exception {
        // The SMS log is static, so it is cleared first; sent() then sees exactly one SMS.
        SmsLog.clear();
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        State.Account ann = h.chat.getState().getAccount(1001);
        State.Contact ewa = ann.putContact(-2, null);
        ewa.attributes.put("ShowName", "Ewa");
        ewa.attributes.put("MobilePhone", "600200300");
        ewa.groups.add(1);
        h.login("1001", "alpha1");
        h.await("Ewa on the list", 15000, () -> Session.getInstance().getContactById(-2) != null);
        ItemList list = (ItemList) MainScreen.getInstance().getFocusedChild();
        // At most ten moves down until the selected row is the uin -2 chat; if it is never
        // reached, the steps after the fire press fail.
        for (int i = 0; i < 10 && !(list.getSelectedItem() instanceof Chat && ((Chat) list.getSelectedItem()).getUin() == -2); i++)
            ui.game(Canvas.DOWN);
        ui.game(Canvas.FIRE);
        new UiSteps(h).typeInBox("Cześć Ewa");
        SmsJobTest.yes(h, ui, "600200300");
        SmsLog.Sms sms = SmsJobTest.sent(h);
        assertEquals("600200300", sms.number);
        assertEquals("Cześć Ewa", sms.text);
    }
}
