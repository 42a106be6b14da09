/*
 * Checks the frequency report, which lists the cards read from the file that
 * GRAPHICCELERATOR_CARDS names, one tab-separated line per card, and shows them in one message.
 * The first test writes that file and checks the message; the second leaves it absent and expects
 * noHardwareError. The file is deleted after each test, so noCards sees no file whichever order
 * the tests run in.
 */
package name.zaltanor.thomas.Graphiccelerator;

import static name.zaltanor.thomas.Graphiccelerator.TestApplication.shownMessages;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Misc > Show Frequencies, through Hardware and the Hardware library that the build compiled, which reads
 * the cards from the file that GRAPHICCELERATOR_CARDS names (set by the build for the tests)
 */
class HardwareTest {
    /**
     * The environment variable must be set, or building this field fails before any test runs.
     */
    private final File cards = new File(System.getenv("GRAPHICCELERATOR_CARDS"));

    final TestApplication app = new TestApplication();

    @AfterEach
    void close() {
	app.dispose();
	cards.delete();
    }

    @Test
    void showsTheATICards() throws Exception {
	// Only the two lines whose first column is 0x210 appear in the report; a memory column of
	// "none" is shown as freqNotFoundError.
	Files.writeString(cards.toPath(), "0x210\tATY,RV350\tATI Radeon 9600 Pro\t400000\t300000\n"
		+ "0xde10\tNVDA,Display-A\tNVIDIA GeForce 7800 GT\t400000\t500000\n"
		+ "0x210\tATY,RadeonX1900\tATI Radeon X1900 XT\t62500\tnone\n");
	app.choose(Application.resources.getString("frequenciesMenuItem"));
	String core = Application.resources.getString("coreFreqLabel");
	String mem = Application.resources.getString("memFreqLabel");
	// Cards are separated by a blank line, and the last card has no trailing newline.
	assertEquals("ATY,RV350\nATI Radeon 9600 Pro\n" + core + " 400.0 MHz\n" + mem + " 300.0 MHz\n\n"
		+ "ATY,RadeonX1900\nATI Radeon X1900 XT\n" + core + " 625.0 MHz\n" + mem + " "
		+ Application.resources.getString("freqNotFoundError"), shownMessages.get(shownMessages.size() - 1));
    }

    @Test
    void noCards() {
	app.choose(Application.resources.getString("frequenciesMenuItem"));
	assertEquals(List.of(Application.resources.getString("noHardwareError")), app.errors);
    }
}
