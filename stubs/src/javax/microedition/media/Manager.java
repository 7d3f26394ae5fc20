/*
 * Stand-in for MicroEmulator's javax.microedition.media.Manager, which offers no hook for player
 * locators: its createPlayer(String) returns null for every locator. This class, found ahead of the
 * host's on the classpath (target/classes before microemulator-2.0.4.jar), gives "capture://..."
 * locators the stand-in camera (standins.CameraPlayer); every other member does exactly what the
 * host's does (read from its bytecode with javap: null for other locators, wav/basic/mpeg and midi
 * stream players, playTone through PCTone, no supported types or protocols listed).
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;
import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;
import standins.CameraPlayer;

public final class Manager {

    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[0];
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[0];
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator != null && locator.startsWith("capture://"))
            return new CameraPlayer(locator);
        // Unknown locators give null here, whereas JSR-135 requires a MediaException.
        return null;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        return null;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
