/*
 * Base for keyed event sources that hand every message dispatch and every listener registration to
 * the Handler given at construction, so each runs later on that handler's thread in the order
 * posted. Text and binary messages go to the single DataChannelListener field, and the key is the
 * id passed in.
 */
package org.belrotra.capture;

import android.os.Handler;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.belrotra.media.Keyed;

public abstract class EventSource implements Keyed {

    /**
     * Only the posted add and remove tasks change this list, so it is changed on the handler
     * thread alone.
     */
    private List<SourceListener> listeners = new ArrayList<>();
    private Handler handler;
    /**
     * When null, posted messages are dropped at dispatch time.
     */
    private Keyed.DataChannelListener listener;
    private String id;

    public EventSource(String id, Handler handler) {
        this.id = id;
        this.handler = handler;
    }

    private void dispatchString(String eventId, String text) {
        if (listener != null) {
            listener.onTextMessage(eventId, text);
        }
    }

    private void dispatchBuffer(String eventId, ByteBuffer buffer) {
        if (listener != null) {
            listener.onBinaryMessage(eventId, buffer);
        }
    }

    private void removeListenerNow(SourceListener listener) {
        listeners.remove(listener);
    }

    private void addListenerNow(SourceListener listener) {
        listeners.add(listener);
    }

    @Override
    public String getKey() {
        return id;
    }

    public void postString(String eventId, String text) {
        handler.post(() -> dispatchString(eventId, text));
    }

    public void postBuffer(String eventId, ByteBuffer buffer) {
        handler.post(() -> dispatchBuffer(eventId, buffer));
    }

    public void addListener(SourceListener listener) {
        handler.post(() -> addListenerNow(listener));
    }

    public void removeListener(SourceListener listener) {
        handler.post(() -> removeListenerNow(listener));
    }

    public interface SourceListener {
    }
}
