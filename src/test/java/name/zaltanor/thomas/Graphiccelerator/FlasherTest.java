/*
 * Drives ATIFile against flasher files in a fresh temporary folder: each test writes a flasher
 * with its fork beside it, then loads, adds or saves a ROM, then reads the fork back and compares
 * it byte for byte with the name line plus ROM layout that resource builds. Questions are answered
 * in order from the static answers queue, and file choices come from app.paths, so each test
 * queues the answers its dialogs will take. Reported errors land in app.errors, which refusals
 * checks in the order its cases ran.
 */
package name.zaltanor.thomas.Graphiccelerator;

import static name.zaltanor.thomas.Graphiccelerator.TestApplication.answers;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.classicROM;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.put;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.shownMessages;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JOptionPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The flasher jobs, through ATIFile and ResourceFork with the ResFork library that the build compiled:
 * a flasher's resource fork is the file beside it named <flasher>.rsrc
 */
class FlasherTest {
    /**
     * The name that getCardName gives for classicROM, and so the resource name expected in the
     * fork after a load or an add.
     */
    private static final String CARD = "ATI Radeon 9600 Mac Edition";

    @TempDir
    File folder;

    final TestApplication app = new TestApplication();

    /**
     * answers is static and shared by every test, so an answer left unused here would answer the
     * next test's first dialog.
     */
    @AfterEach
    void close() {
	app.dispose();
	answers.clear();
    }

    /**
     * The fork is written first, beside the data file, and the data file's path is returned; fork
     * reads it back by adding ".rsrc".
     */
    private String flasher(byte[] fork) throws Exception {
	write(folder, "Flasher.rsrc", fork);
	return write(folder, "Flasher", "flasher application".getBytes());
    }

    private byte[] fork(String flasher) throws Exception {
	return Files.readAllBytes(new File(flasher + ".rsrc").toPath());
    }

    /** The fork's content when it holds the ROM resource named name */
    private static byte[] resource(String name, byte[] rom) {
	// One name line followed by the ROM bytes, the fork layout that every assertion on fork
	// compares against.
	ByteArrayOutputStream fork = new ByteArrayOutputStream();
	fork.writeBytes((name + "\n").getBytes());
	fork.writeBytes(rom);
	return fork.toByteArray();
    }

    @Test
    void openFlasherAndSave() throws Exception {
	String flasher = flasher(resource(CARD, classicROM()));
	ATIFile file = new ATIFile(app, flasher);
	assertTrue(file.loadResource());
	// The core field 0x061A80 at 384 is 400000 and reads back as "400.0"; the memory field
	// 0x0493E0 at 388 gives "300.0".
	assertEquals(List.of(CARD, "ROM EX-ATI-OF-001", "400.0", "300.0"),
		List.of(file.getCardName(), file.getROMRevision(), file.getCoreFreq(), file.getMemFreq()));
	assertTrue(file.saveFile("450", "325"));
	file.closeResourceFork();
	// Saving "450" and "325" writes 450000 = 0x06DDD0 at 384 and 325000 = 0x04F588 at 388, three
	// bytes big-endian, and leaves every other byte as it was.
	assertArrayEquals(resource(CARD, put(put(classicROM(), 384, 0x06, 0xDD, 0xD0), 388, 0x04, 0xF5, 0x88)), fork(flasher));
    }

    @Test
    void flasherWithoutROMTakesOne() throws Exception {
	// With an empty fork, loadResource asks noROMQuestion; the queued YES makes it take the path
	// that getFilePath polls from app.paths.
	String flasher = flasher(new byte[0]);
	app.paths.add(write(folder, "card.rom", classicROM()));
	answers.add(JOptionPane.YES_OPTION);
	ATIFile file = new ATIFile(app, flasher);
	assertTrue(file.loadResource());
	assertEquals(Application.resources.getString("noROMQuestion"), shownMessages.get(shownMessages.size() - 1));
	assertEquals(List.of(CARD, "400.0", "300.0"), List.of(file.getCardName(), file.getCoreFreq(), file.getMemFreq()));
	assertArrayEquals(resource(CARD, classicROM()), fork(flasher));
	file.closeResourceFork();
    }

    private boolean addMacROM(String flasher, byte[] rom) throws Exception {
	ATIFile romFile = new ATIFile(app, write(folder, "card.rom", rom));
	boolean added = new ATIFile(app, flasher).addMacROM(romFile, romFile.openDataFork(false));
	romFile.closeDataFork();
	return added;
    }

    @Test
    void addMacROM() throws Exception {
	String flasher = flasher(new byte[0]);
	// Into an empty flasher the ROM goes in without a question, under the name that ROMDefs.xml
	// gives it.
	assertTrue(addMacROM(flasher, classicROM()));
	assertArrayEquals(resource(CARD, classicROM()), fork(flasher));

	// a flasher that holds a ROM asks first; a ROM that ROMDefs.xml doesn't know is named Mac ROM
	byte[] unknown = put(classicROM(), 0x80, "EX-ATI-OF-999");
	answers.add(JOptionPane.CANCEL_OPTION);
	assertFalse(addMacROM(flasher, unknown));
	assertEquals(Application.resources.getString("overwriteROMQuestion"), shownMessages.get(shownMessages.size() - 1));
	assertArrayEquals(resource(CARD, classicROM()), fork(flasher));
	answers.add(JOptionPane.YES_OPTION);
	assertTrue(addMacROM(flasher, unknown));
	assertArrayEquals(resource("Mac ROM", unknown), fork(flasher));
	assertEquals(List.of(), app.errors);
    }

    @Test
    void addLongPCROMThroughTheMenu() throws Exception {
	// 70000 bytes, longer than the 65536 the program keeps, while the header still counts only 2
	// pieces of 512.
	byte[] rom = Arrays.copyOf(classicROM(), 70000);
	String romPath = write(folder, "pc.rom", rom);
	String flasher = flasher(new byte[0]);
	// Polled in this order: the ROM to add, then the flasher to add it to.
	app.paths.addAll(List.of(romPath, flasher));
	// YES answers shortenROMQuestion, and OK closes romSavedMessage.
	answers.addAll(List.of(JOptionPane.YES_OPTION, JOptionPane.OK_OPTION));
	app.choose(Application.resources.getString("addPCROMMenuItem"));
	assertEquals(List.of(Application.resources.getString("shortenROMQuestion"), Application.resources.getString("romSavedMessage")),
		shownMessages.subList(shownMessages.size() - 2, shownMessages.size()));
	// Shortening cuts the ROM file itself on disk, not only the copy written into the fork.
	assertEquals(65536, new File(romPath).length());
	assertArrayEquals(resource("PC ROM", Arrays.copyOf(rom, 65536)), fork(flasher));
    }

    @Test
    void refusals() throws Exception {
	// No .rsrc file sits beside it, so loading fails with invalidFlasherError.
	String noFlasher = write(folder, "Other", "no fork beside it".getBytes());
	assertFalse(new ATIFile(app, noFlasher).loadResource());

	// bytes without the ROM signature are not added
	String flasher = flasher(new byte[0]);
	ATIFile notes = new ATIFile(app, write(folder, "notes.txt", "not a ROM".getBytes()));
	// Without the ROM signature, addPCROM refuses with invalidROMError and leaves the empty fork
	// untouched.
	assertFalse(new ATIFile(app, flasher).addPCROM(notes, notes.openDataFork(false)));
	notes.closeDataFork();
	assertArrayEquals(new byte[0], fork(flasher));

	// An unknown revision is refused on load with unknownROMError, whereas adding the same ROM
	// names it Mac ROM.
	flasher = flasher(resource(CARD, put(classicROM(), 0x80, "EX-ATI-OF-999")));
	ATIFile file = new ATIFile(app, flasher);
	assertFalse(file.loadResource());

	// a fork that can't be written
	flasher = flasher(resource(CARD, classicROM()));
	file = new ATIFile(app, flasher);
	assertTrue(file.loadResource());
	// Putting a directory where the fork was makes the write in saveFile fail, which is reported
	// as "Carbon error 21".
	new File(flasher + ".rsrc").delete();
	new File(flasher + ".rsrc").mkdir();
	assertFalse(file.saveFile("450", "325"));
	file.closeResourceFork();

	assertEquals(List.of(Application.resources.getString("invalidFlasherError"), Application.resources.getString("invalidROMError"),
		Application.resources.getString("unknownROMError"), "Carbon error 21"), app.errors);
    }
}
