/*
 * Installs the stand-ins for what MicroEmulator lacks, through the host's own hooks:
 * ImplFactory.registerGCF gives the sms, http and https schemes of Connector to SmsConnection and
 * ErrorBodyHttp; PlatformRequests wraps MIDletBridge's MicroEmulator; AlphaBlending gives the
 * emulator context a display whose images blend drawRGB's alpha. (The camera needs no
 * install: it is reached through the Manager stand-in, see javax/microedition/media/Manager.java.)
 * Install with `--impl standins.Standins` on MicroEmulator's command line (org.microemu.app.Main
 * or Headless), or by calling Standins.install() after the host's Common has been created.
 */
package standins;

import java.io.IOException;
import java.util.Map;
import javax.microedition.io.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class Standins extends ConnectorAdapter implements ImplementationInitialization {

    public static void install() {
        AlphaBlending.install();
        PlatformRequests.install();
        Standins connector = new Standins();
        ImplFactory.registerGCF("sms", connector);
        ImplFactory.registerGCF("http", connector);
        ImplFactory.registerGCF("https", connector);
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        if (name.startsWith("sms:"))
            return new SmsConnection(name);
        if (name.startsWith("https:"))
            return new ErrorBodyHttp.Secure().openConnection(name, mode, timeouts);
        return new ErrorBodyHttp().openConnection(name, mode, timeouts);
    }

    public void registerImplementation(Map parameters) {
        install();
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }
}
