/*
 * Stand-in for LibVLC: the renderer is not rebuilt here (see README). It keeps the media
 * location, the playing state and the position, and sends the position and end events that a
 * playing media would; it decodes and draws nothing.
 */
package org.videolan.libvlc;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import java.io.File;

public class LibVLC {
    private static LibVLC instance;
    private String mrl;
    private boolean playing = false;
    private float position = 0;

    public static synchronized LibVLC getInstance() throws LibVlcException {
        if (instance == null) instance = new LibVLC();
        return instance;
    }

    public void init(Context context) throws LibVlcException {
        if (context == null) throw new LibVlcException("no context");
    }

    public static String nativeToURI(String path) {
        if (path.contains("://")) return path;
        return Uri.fromFile(new File(path)).toString();
    }

    /** Opens the media and starts it at position 0; returns its index in the play list. */
    public int readMedia(String mrl, boolean novideo) {
        this.mrl = mrl;
        playing = true;
        position = 0;
        EventHandler.getInstance().callback(EventHandler.MediaPlayerPositionChanged);
        // This stub always returns 0, whereas LibVLC gives the media's place in its play list.
        return 0;
    }

    public String getMrl() {
        return mrl;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        playing = !playing;
    }

    public float getPosition() {
        return position;
    }

    public void setPosition(float pos) {
        position = pos;
        EventHandler.getInstance().callback(pos >= 1 ? EventHandler.MediaPlayerEndReached
                : EventHandler.MediaPlayerPositionChanged);
    }

    /** The media's own length is not known here: 0, as LibVLC gives before it has read it. */
    public long getLength() {
        return 0;
    }

    public void attachSurface(Surface surface, Object player, int width, int height) {
    }

    public void detachSurface() {
    }
}
