package name.zaltanor.thomas.Graphiccelerator;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The program's window, with the file dialogs and error messages taken by the test, and a thread that
 * answers each question or message dialog with the next of {@link #answers} (OK when there is none).
 */
class TestApplication extends Application {
    /**
     * Concurrent, because the answering thread polls it while the test thread adds to it.
     */
    static final Deque<Integer> answers = new ConcurrentLinkedDeque<>();
    static final List<Object> shownMessages = new CopyOnWriteArrayList<>();
    final List<String> errors = new ArrayList<>();
    final Deque<String> paths = new ArrayDeque<>();

    static {
	// A daemon thread, so it never keeps the JVM running after the tests; it scans every open
	// window about every 100 ms.
	Thread answerer = new Thread(() -> {
	    Map<JOptionPane, Boolean> seen = Collections.synchronizedMap(new IdentityHashMap<>());
	    while (true) {
		for (Window window : Window.getWindows())
		    if (window instanceof JDialog && window.isShowing()
			    && ((JDialog) window).getContentPane().getComponent(0) instanceof JOptionPane) {
			JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
			// answer once the dialog has been showing for a round
			if (seen.put(pane, Boolean.TRUE) != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
			    shownMessages.add(pane.getMessage());
			    Integer answer = answers.poll();
			    try {
				// The value is set on the event thread; setting it closes the dialog that
				// JOptionPane built around the pane, and an empty queue answers OK.
				SwingUtilities.invokeAndWait(() -> pane.setValue(answer == null ? JOptionPane.OK_OPTION : answer));
			    } catch (Exception e) {
				throw new IllegalStateException(e);
			    }
			}
		    }
		try {
		    Thread.sleep(100);
		} catch (InterruptedException e) {
		    return;
		}
	    }
	});
	answerer.setDaemon(true);
	answerer.start();
    }

    void errorMessage(String error) {
	errors.add(error);
    }

    /**
     * Each file dialog takes the next queued path; an empty queue gives null.
     */
    String getFilePath(String message) {
	return paths.poll();
    }

    /** Chooses the menu item with the given text, as the user does */
    void choose(String text) {
	// Only the items directly in each menu are searched; getItem gives null for separators.
	// Unknown text throws.
	for (int menu = 0; menu < getJMenuBar().getMenuCount(); menu++)
	    for (int item = 0; item < getJMenuBar().getMenu(menu).getItemCount(); item++) {
		JMenuItem menuItem = getJMenuBar().getMenu(menu).getItem(item);
		if (menuItem != null && text.equals(menuItem.getText())) {
		    menuItem.doClick();
		    return;
		}
	    }
	throw new IllegalArgumentException(text);
    }

    /** A ROM image of 512-byte pieces: 0x55AA, the PCI data structure at 0x40 with vendor, device and code type */
    static byte[] image(int size, int vendor, int device, int codeType, boolean efi) {
	byte[] rom = new byte[size];
	// Byte 2 is the image length in 512-byte units, for example 2 for 1024 bytes.
	put(rom, 0, 0x55, 0xAA, size / 512);
	if (efi) put(rom, 4, 0xF1, 0x0E);
	// The pointer at 24 (0x18) names 0x40 as the PCI data structure.
	put(rom, 24, 0x40);
	// Vendor and device go in high byte first; 0x0210 becomes 0x02, 0x10.
	put(rom, 0x40, 'P', 'C', 'I', 'R', vendor >> 8, vendor, device >> 8, device);
	// Image length at 0x50 and code type at 0x54.
	put(rom, 0x50, size / 512, 0, 0, 0, codeType);
	return rom;
    }

    /** A classic ATI ROM that ROMDefs.xml knows: 400 and 300 MHz, 3 bytes big-endian at 384 and 388 */
    static byte[] classicROM() {
	// 0x061A80 is 400000 kHz and 0x0493E0 is 300000 kHz.
	return put(put(put(image(1024, 0x0210, 0x5041, 1, false), 0x80, "EX-ATI-OF-001"), 384, 0x06, 0x1A, 0x80),
		388, 0x04, 0x93, 0xE0);
    }

    static byte[] put(byte[] rom, int offset, int... bytes) {
	// The cast keeps only the low 8 bits, which is what lets image pass vendor and vendor >> 8.
	for (int i = 0; i < bytes.length; i++) rom[offset + i] = (byte) bytes[i];
	return rom;
    }

    static byte[] put(byte[] rom, int offset, String text) {
	// Writes no terminator; the bytes after the text keep their value.
	System.arraycopy(text.getBytes(), 0, rom, offset, text.length());
	return rom;
    }

    static String write(File folder, String name, byte[] bytes) throws IOException {
	File file = new File(folder, name);
	Files.write(file.toPath(), bytes);
	return file.getPath();
    }
}
