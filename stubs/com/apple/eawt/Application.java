/*
 * Stand-in for Apple's com.apple.eawt.Application, the Mac OS X application menu, which this
 * machine lacks. It only keeps the listeners registered with it: nothing here chooses About or Quit.
 */
package com.apple.eawt;

import java.util.ArrayList;
import java.util.List;

public class Application {
    /**
     * Listeners are kept but never called, unlike Apple's class.
     */
    private final List<ApplicationListener> listeners = new ArrayList<>();

    public void addApplicationListener(ApplicationListener listener) {
        listeners.add(listener);
    }
}
