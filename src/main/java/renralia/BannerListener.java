/*
 * AdBanner calls this with the non-empty image bytes it downloaded.
 */
package renralia;

public interface BannerListener {
	void onBannerLoaded(final byte[] mode);
}
