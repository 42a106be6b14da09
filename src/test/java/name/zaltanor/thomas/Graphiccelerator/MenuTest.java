package name.zaltanor.thomas.Graphiccelerator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import com.apple.eawt.ApplicationEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The About box, from the Help menu off Mac OS X and from the application menu through OSXAdapter
 */
class MenuTest {
    /**
     * Runs once for the class, so the About box that main sets up is shared by all tests.
     */
    @BeforeAll
    static void start() {
	// as the program starts: not on Mac OS X, so the File and Help menus get Quit and About
	Application.main(new String[0]);
    }

    final TestApplication app = new TestApplication();

    @AfterEach
    void close() {
	app.dispose();
	// Hides the shared box, so the next test's isShowing proves its own choice showed it.
	aboutBox().setVisible(false);
    }

    private static AboutBox aboutBox() {
	// Throws when no AboutBox window exists at all.
	return (AboutBox) Arrays.stream(Window.getWindows()).filter(window -> window instanceof AboutBox).findFirst().orElseThrow();
    }

    @Test
    void aboutFromTheHelpMenu() {
	String about = Application.resources.getString("aboutMenuItem");
	app.choose(about);
	AboutBox box = aboutBox();
	assertTrue(box.isShowing());
	box.dispatchEvent(new WindowEvent(box, WindowEvent.WINDOW_CLOSING));
	assertFalse(box.isShowing());
	app.choose(about);
	assertTrue(aboutBox().isShowing());
    }

    @Test
    void aboutThroughOSXAdapter() {
	// Registers this test's app only if no adapter was made before in this run.
	OSXAdapter.registerMacOSXApplication(app);
	OSXAdapter.adapter.handleAbout(new ApplicationEvent(app));
	assertTrue(aboutBox().isShowing());
    }
}
