/*
 * Stand-in for Apple's com.apple.eawt.ApplicationEvent: an item chosen in the Mac OS X
 * application menu, marked handled by the listener that took it.
 */
package com.apple.eawt;

import java.util.EventObject;

public class ApplicationEvent extends EventObject {
    /**
     * Nothing reads this here, unlike Apple's event.
     */
    private boolean handled;

    public ApplicationEvent(Object source) {
        super(source);
    }

    public void setHandled(boolean state) {
        handled = state;
    }
}
