package renralia;

import static org.junit.Assert.*;

import java.util.List;

import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

/** Job: the ad banner request names the user's gender (AdBanner:68, from the own profile). */
public class AdGenderJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void bannerRequestCarriesTheProfileGender() throws Exception {
        h = MidletHarness.start();
        h.login("1002", "bravo2"); // Bob: gender=2 in his profile
        h.await("the first banner request", 15000, () -> WebApis.adQueries(1002).size() == 1);
        // The first banner request came before the profile was read, so only the second must name
        // the gender.
        h.chat.pushProfileVersion(1002, 1); // the client fetches its own profile
        h.await("the own profile read", 15000, () -> "Robert".equals(Session.getInstance().getCurrentProfile().firstName));
        Toolkit.resetNetwork(); // the next login asks for a banner again
        h.await("the second banner request", 30000, () -> WebApis.adQueries(1002).size() == 2);
        List<String> q = WebApis.adQueries(1002);
        // The & on both sides makes gender=2 a whole parameter, not the tail of another one.
        assertTrue(q.get(1), q.get(1).contains("&gender=2&"));
    }
}
