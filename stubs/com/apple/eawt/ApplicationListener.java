/*
 * Stand-in for Apple's com.apple.eawt.ApplicationListener: the About and Quit items of the
 * Mac OS X application menu.
 */
package com.apple.eawt;

/**
 * Lacks Apple's other menu handlers, such as Preferences.
 */
public interface ApplicationListener {
    void handleAbout(ApplicationEvent event);

    void handleQuit(ApplicationEvent event);
}
