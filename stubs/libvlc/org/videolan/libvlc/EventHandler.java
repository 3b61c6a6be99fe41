/*
 * Stand-in for LibVLC's event dispatcher: the renderer is not rebuilt here (see README).
 * Each event goes to every handler added, as a Message whose data holds "event".
 */
package org.videolan.libvlc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class EventHandler {
    public static final int MediaPlayerEndReached = 0x109;
    public static final int MediaPlayerPositionChanged = 0x10c;

    private static EventHandler instance;
    private final ArrayList<Handler> handlers = new ArrayList<Handler>();

    public static synchronized EventHandler getInstance() {
        if (instance == null) instance = new EventHandler();
        return instance;
    }

    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) handlers.add(handler);
    }

    void callback(int event) {
        for (Handler h : handlers) {
            Bundle b = new Bundle();
            b.putInt("event", event);
            Message msg = Message.obtain();
            msg.setData(b);
            h.sendMessage(msg);
        }
    }
}
