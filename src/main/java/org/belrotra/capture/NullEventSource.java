/*
 * EventSource built with a null id and a null handler.
 */
package org.belrotra.capture;

import org.belrotra.media.SortableKey;

public class NullEventSource extends EventSource implements SortableKey {

    protected NullEventSource() {
        super(null, null);
    }
}
