package name.zaltanor.thomas.Graphiccelerator;

import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Hands the About and Quit items of the Mac OS X application menu on to Graphiccelerator
 */
class OSXAdapter extends ApplicationAdapter {
    /**
     * Holds the one adapter that registration creates, so only the first Application handed to
     * registerMacOSXApplication gets the About and Quit items.
     */
    static OSXAdapter adapter;

    private final Application mainApp;

    private OSXAdapter(Application inApp) {
	mainApp = inApp;
    }

    public void handleAbout(ApplicationEvent event) {
	event.setHandled(true);
	mainApp.aboutMenuSelected();
    }

    public void handleQuit(ApplicationEvent event) {
	event.setHandled(true);
	mainApp.quitMenuSelected();
    }

    /**
     * Called by Application.macOSXRegistration through reflection
     */
    static void registerMacOSXApplication(Application inApp) {
	// A second call, even with another Application, keeps the first adapter and adds no second
	// listener.
	if (adapter == null) {
	    adapter = new OSXAdapter(inApp);
	    new com.apple.eawt.Application().addApplicationListener(adapter);
	}
    }
}
