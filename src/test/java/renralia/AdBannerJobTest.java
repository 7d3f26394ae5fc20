/*
 * Drives the MIDlet through login and checks the ad banner end to end against the local web API's
 * counters. The banner image must land in the notice bar, and the server must record one request
 * and one hit. Choosing the banner's entry in the main menu must then open a landing URL through
 * the platform and record one click. count sums the stats over every key that ends with a given
 * suffix.
 */
package renralia;

import static org.junit.Assert.*;

import java.util.Map;

import localserver.WebApis;

import org.junit.After;
import org.junit.Test;

import standins.PlatformRequests;

/** Job: the ad banner (ads JSON after login, the image in the notice bar, hit, click, landing page). */
public class AdBannerJobTest {
    private MidletHarness h;

    @After
    public void stop() { if (h != null) h.stop(); }

    @Test
    public void bannerShownHitCountedAndClickOpensTheLanding() throws Exception {
        h = MidletHarness.start();
        UiSteps ui = new UiSteps(h);
        h.login("1001", "alpha1");
        h.await("the banner image in the notice bar", 15000, () -> MainScreen.noticeBar.children.size() == 1
                && ((FormItem) MainScreen.noticeBar.children.elementAt(0)).getRequestedHeight() > 0);
        h.await("its hit counted", 10000, () -> count(".hits") == 1);
        assertEquals(1, count(".requests"));
        h.screenshot("target/screens/banner.png");

        // Clearing first lets the later size() == 1 check count only the request that choosing the
        // banner triggers.
        PlatformRequests.clear();
        String action = Session.getInstance().getAdBanner().getAction();
        ui.menu(Toolkit.LEFT_SOFT, action); // the banner's entry heads the main menu
        h.await("the landing page requested", 10000, () -> PlatformRequests.requested().size() == 1);
        assertTrue(PlatformRequests.requested().get(0), PlatformRequests.requested().get(0).contains("/ads/landing/"));
        h.await("the click counted", 10000, () -> count(".clicks") == 1);
    }

    private static int count(String suffix) {
        int n = 0;
        for (Map.Entry<String, Integer> e : WebApis.adStats().entrySet())
            if (e.getKey().endsWith(suffix)) n += e.getValue();
        return n;
    }
}
