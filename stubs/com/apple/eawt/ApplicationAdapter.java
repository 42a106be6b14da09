/*
 * Stand-in for Apple's com.apple.eawt.ApplicationAdapter: an ApplicationListener that ignores every item.
 */
package com.apple.eawt;

public class ApplicationAdapter implements ApplicationListener {
    public void handleAbout(ApplicationEvent event) {
    }

    public void handleQuit(ApplicationEvent event) {
    }
}
