/*
 * Stand-in for the JSR-135 VideoControl interface, which MicroEmulator does not provide.
 * Compile-time only (not packaged): it declares just the members Toolkit.captureSnapshot uses;
 * on a device the platform's own javax.microedition.media.control.VideoControl is used.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * In JSR-135, VideoControl extends GUIControl; this stub extends Control.
 */
public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
