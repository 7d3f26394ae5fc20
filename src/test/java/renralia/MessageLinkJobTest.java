package renralia;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import standins.PlatformRequests;

/** Job: opening a link in a received message (the links the server marks in it, in order). */
public class MessageLinkJobTest {
    private ContactSteps s;

    @After
    public void stop() { if (s != null) s.h.stop(); }

    @Test
    public void linksOfAReceivedMessageOpen() throws Exception {
        // Empties the recorded platform requests so the counts awaited in the loop start at zero
        // and the final list holds only this test's URLs.
        PlatformRequests.clear();
        s = new ContactSteps();
        s.h.chat.sendChat(1002, 1001, "two: http://a.example/x?y=1 and WWW.b.example");
        s.h.await("the message received", 10000, () -> Session.getInstance().findSessionById(1002) != null
                && Session.getInstance().findSessionById(1002).messages.size() == 1);
        s.ui.game(Canvas.FIRE);                                      // Bob's chat
        s.h.await("the message shown", 10000, () -> MainScreen.getInstance().children.elementAt(4) instanceof WrappedListView
                && ((WrappedListView) MainScreen.getInstance().children.elementAt(4)).itemCount() == 4);
        WrappedListView view = (WrappedListView) MainScreen.getInstance().children.elementAt(4);
        for (int n = 1; n <= 2; n++) {                               // down to each link, fire on it
            // Copied into finals because the lambdas below capture them; opened is the number of
            // requests expected after this pass.
            final int from = view.getSelectedIndex(), opened = n;
            s.ui.game(Canvas.DOWN);
            // The selection must move past where it was and rest on a row of kind 3, the kind this
            // loop stops on as a link line.
            s.h.await("next link line", 3000, () -> view.getSelectedIndex() > from && view.selectedKind() == 3);
            s.ui.game(Canvas.FIRE);
            s.h.await("link opened", 3000, () -> PlatformRequests.requested().size() == opened);
        }
        assertEquals("[http://a.example/x?y=1, http://WWW.b.example]", PlatformRequests.requested().toString());
    }
}
