package name.zaltanor.thomas.Graphiccelerator;

import static name.zaltanor.thomas.Graphiccelerator.TestApplication.image;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.put;
import static name.zaltanor.thomas.Graphiccelerator.TestApplication.write;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening a ROM file and saving new clocks into it, as File > Open ROM and Save do
 */
class ROMFileTest {
    @TempDir
    File folder;

    final TestApplication app = new TestApplication();

    @AfterEach
    void close() {
	app.dispose();
    }

    /** Opens the ROM, checks what the window shows, saves new clocks and checks that only their bytes changed */
    private void openAndSave(byte[] rom, String card, String revision, String core, String mem, int coreOffset, int memOffset,
	    int[] newCore, int[] newMem) throws Exception {
	String path = write(folder, "card.rom", rom);
	ATIFile file = new ATIFile(app, path);
	// openDataFork returns the ROM's length when it accepts the file and 0 when it refuses it.
	assertEquals(rom.length, file.openDataFork(true));
	assertEquals(List.of(card, "ROM " + revision, core, mem),
		List.of(file.getCardName(), file.getROMRevision(), file.getCoreFreq(), file.getMemFreq()));
	assertTrue(file.saveFile("450", "325"));
	file.closeDataFork();

	// Opens the file again, so the new clocks are read back from disk and not from the first
	// ATIFile.
	file = new ATIFile(app, path);
	file.openDataFork(true);
	assertEquals(List.of("450.0", "325.0"), List.of(file.getCoreFreq(), file.getMemFreq()));
	file.closeDataFork();
	// Changes rom in place into the expected file: the original bytes with only the clock bytes
	// replaced.
	put(rom, coreOffset, newCore);
	put(rom, memOffset, newMem);
	assertArrayEquals(rom, Files.readAllBytes(new File(path).toPath()));
	assertEquals(List.of(), app.errors);
    }

    private static int[] of(int... values) {
	return values;
    }

    @Test
    void classicATIROM() throws Exception {
	// 450000 kHz and 325000 kHz, 3 bytes big-endian
	openAndSave(TestApplication.classicROM(), "ATI Radeon 9600 Mac Edition", "EX-ATI-OF-001", "400.0", "300.0", 384, 388,
		of(0x06, 0xDD, 0xD0), of(0x04, 0xF5, 0x88));
    }

    @Test
    void efiATIROMAfterAPCImage() throws Exception {
	// A PC image of code type 0 in the first 512 bytes and an EFI image of code type 3 in the
	// second.
	byte[] rom = new byte[1024];
	System.arraycopy(image(512, 0x0210, 0x4971, 0, false), 0, rom, 0, 512);
	System.arraycopy(image(512, 0x0210, 0x4971, 3, true), 0, rom, 512, 512);
	// The clocks 0x00EA60 at 768 and 0x011170 at 772 are 60000 and 70000 tens of kHz, shown as
	// 600.0 and 700.0.
	put(put(put(rom, 0x80, "EX-ATI-EFI-001"), 768, 0x60, 0xEA, 0x00), 772, 0x70, 0x11, 0x01);
	// 45000 and 32500 tens of kHz, 3 bytes little-endian
	openAndSave(rom, "ATI Radeon X1900 XT Mac Edition", "EX-ATI-EFI-001", "600.0", "700.0", 768, 772, of(0xC8, 0xAF, 0x00), of(0xF4, 0x7E, 0x00));
    }

    @Test
    void olderNVIDIAROM() throws Exception {
	byte[] rom = put(image(1024, 0xDE10, 0x1001, 1, false), 0x80, "EX-NV-GF2MX-001");
	// core: two clocks after the first table, memory: one after the second, in hundredths of MHz
	put(rom, 0x100, 0x34, 0xD4, 0x03, 0x3C);
	// The count 2 comes first; both clocks 0x4E20, 20000 hundredths or 200.0 MHz, sit at 0x115 and
	// 0x117, and 450 MHz is 0xAFC8.
	put(rom, 0x110, 2, 0x00, 0x05, 0x68, 0x00, 0x20, 0x4E, 0x20, 0x4E);
	put(rom, 0x140, 0x34, 0xD4, 0x03, 0x3C);
	// One memory clock, 0x40D8 at 0x155, which is 16600 hundredths or 166.0 MHz; 325 MHz becomes
	// 0x7EF4.
	put(rom, 0x150, 1, 0x04, 0x05, 0x68, 0x00, 0xD8, 0x40);
	openAndSave(rom, "GeForce2 MX OEM", "EX-NV-GF2MX-001", "200.0", "166.0", 0x115, 0x155, of(0xC8, 0xAF, 0xC8, 0xAF), of(0xF4, 0x7E));
    }

    @Test
    void newerNVIDIAROM() throws Exception {
	byte[] rom = put(image(1024, 0xDE10, 0x4500, 1, false), 0x80, "EX-NV-GF6800GT-001");
	// core and memory clocks in MHz after the table
	put(rom, 0x100, 0x00, 0x00, 0x20, 0x8C, 0x5E, 0x01, 0, 0, 0, 0xF4, 0x01);
	openAndSave(rom, "GeForce 6800 GT OEM", "EX-NV-GF6800GT-001", "350.0", "500.0", 0x104, 0x109, of(0xC2, 0x01), of(0x45, 0x01));
    }

    @Test
    void refusesWhatIsNoKnownROM() throws Exception {
	String invalid = Application.resources.getString("invalidROMError");
	String unknown = Application.resources.getString("unknownROMError");
	byte[] pcOnly = put(image(512, 0x0210, 0x5041, 0, false), 0x80, "EX-ATI-OF-001");
	byte[] otherVendor = put(image(512, 0x8680, 0x5041, 1, false), 0x80, "EX-ATI-OF-001");
	byte[] unknownRevision = put(image(512, 0x0210, 0x5041, 1, false), 0x80, "EX-ATI-OF-999");
	byte[] otherDevice = put(image(512, 0xDE10, 0x4000, 1, false), 0x80, "EX-NV-GF2MX-001");
	String[] paths = { write(folder, "notes.txt", "not a ROM".getBytes()), write(folder, "pc.rom", pcOnly),
		write(folder, "other.rom", otherVendor), write(folder, "unknown.rom", unknownRevision),
		write(folder, "device.rom", otherDevice) };
	for (String path : paths) assertEquals(0, new ATIFile(app, path).openDataFork(true));
	// In path order: no ROM, a PC-only image and another vendor are invalid; an unknown revision
	// and an unknown device are unknown.
	assertEquals(List.of(invalid, invalid, invalid, unknown, unknown), app.errors);

	// cancelling the file dialog changes nothing
	app.choose(Application.resources.getString("openROMMenuItem"));
	assertEquals(5, app.errors.size());
    }
}
