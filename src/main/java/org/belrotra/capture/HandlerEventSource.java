package org.belrotra.capture;

import android.os.Handler;

import org.belrotra.media.KeyedSortable;

/**
 * Adds no behaviour; events and listener changes still post through the handler.
 */
public class HandlerEventSource extends EventSource implements KeyedSortable {

    /**
     * Constructs an event source mapped to a handler.
     *
     * @param id      the event source identifier
     * @param handler the handler that events are posted on
     */
    public HandlerEventSource(String id, Handler handler) {
        super(id, handler);
    }

}
