/*
 * Builds and runs a Swing window that reads and edits two clock frequencies held in firmware,
 * either inside a flasher file or in a raw ROM file, with both kinds handled through ATIFile. main
 * detects Mac OS X and sets hasAquaInterface before the constructor reads it. The constructor then
 * builds the widgets and registers with the application menu through reflection. Opening a file
 * replaces the shared workFile, fills the fields from it and enables the lower panel through
 * updateFreqPanel, and saving writes the two text fields back through that same workFile. Other
 * menu items copy a ROM into a flasher file or list frequencies read from Hardware.
 */
package name.zaltanor.thomas.Graphiccelerator;

import com.apple.eio.FileManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Main window of Graphiccelerator: reads and edits the core and memory frequencies stored in ATI video card firmware.
 */

@SuppressWarnings("nls")
class Application extends JFrame implements ActionListener {
    /**
     * Assigned by main once the constructor returns, and used as the parent of the shorten-ROM
     * confirmation dialog.
     */
    private static Application app;

    /**
     * Every visible string comes from this bundle, so a missing key makes getString throw
     * MissingResourceException at the point of use.
     */
    static final ResourceBundle resources = ResourceBundle.getBundle("name.zaltanor.thomas.Graphiccelerator.Resources");

    /**
     * Used for the Save accelerator, so Save is Command+S on Mac OS X and Ctrl+S elsewhere.
     */
    private static final int menuMask = // cmd on mac, ctrl else
	    Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

    /**
     * Created on the first About request and then reused, so only one about box exists per run.
     */
    private static AboutBox aboutBox;

    /**
     * Compared with each vendor code from Hardware.getNextCardVendor, and only cards with this
     * code are listed in the frequencies dialog.
     */
    static final int ATI_ID = 0x210;

    static final int NVIDIA_ID = 0xde10;

    /**
     * Starts true, but main overwrites it before the window is built. It chooses native or Swing
     * file dialogs, whether Exit and About are added to the menus, and whether application-menu
     * registration and web-link opening take place.
     */
    private static boolean hasAquaInterface = true;

    /**
     * Constructor
     */
    Application() {
	// This title is replaced by setTitle in initComponents.
	super("OSXAdapter");

	String javaVersion = System.getProperty("java.version");
	// For a version string such as "1.3.1", substring(2, 3) is "3", and 3 < 4 brings up the error.
	// "1.4.2" passes, and strings not starting with "1." skip the parse entirely.
	if (hasAquaInterface && javaVersion.startsWith("1.") && Integer.parseInt(javaVersion.substring(2, 3)) < 4) { //$NON-NLS-1$
	    // In case of Java 1.3
	    Object[] options = { resources.getString("quitButton") }; //$NON-NLS-1$
	    // The only option is the quit button, so the dialog's result is not needed, and cleanup
	    // ends the process before initComponents runs.
	    JOptionPane.showOptionDialog(this, resources.getString("invalidJavaVersionError"), null, //$NON-NLS-1$
		    JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

	    // Yup, we're outta here!
	    cleanup();
	}
	// The widgets are built before registration and before setVisible, so the window appears fully
	// laid out.
	initComponents();
	if (hasAquaInterface) macOSXRegistration();

	setLocation(150, 100);
	setVisible(true);
    }

    // Generic registration with the Mac OS X application menu
    private void macOSXRegistration() { // NOPMD
	// Reflection keeps the adapter class from being linked unless this path runs. Every failure is
	// only logged, and the window keeps working without application-menu handling.
	try {
	    Class osxAdapter = Class.forName("name.zaltanor.thomas.Graphiccelerator.OSXAdapter");
	    Class[] defArgs = { Application.class };
	    Method registerMethod = osxAdapter.getDeclaredMethod("registerMacOSXApplication", defArgs);
	    if (registerMethod != null) {
		Object[] args = { this };
		// registerMacOSXApplication receives this window as its single argument.
		registerMethod.invoke(osxAdapter, args);
	    }
	} catch (NoClassDefFoundError e) {
	    // This will be thrown first if the OSXAdapter is loaded on a system without the EAWT
	    System.err.println("This version of Mac OS X does not support the Apple EAWT. Application Menu handling has been disabled (" + e + ")");
	} catch (ClassNotFoundException e) {
	    // This shouldn't be reached; if there's a problem with the OSXAdapter we should get the
	    // above NoClassDefFoundError first.
	    System.err.println("This version of Mac OS X does not support the Apple EAWT. Application Menu handling has been disabled (" + e + ")");
	} catch (Exception e) {
	    // Any other reflection failure is printed with its stack trace and then ignored.
	    System.err.println("Exception while loading the OSXAdapter:");
	    e.printStackTrace();
	}
    }

    // Cette méthode est appelée à partir du constructeur pour initialiser la frame
    private void initComponents() {
	// Layout is two-level: FreqPanel is a grid with the open buttons in row 0, the core and memory
	// rows in 1 and 2, and Save in column 1 of row 3. The content pane stacks FreqPanel, the card
	// name and the ROM revision.
	buttonGroup1 = new ButtonGroup();
	FreqPanel = new JPanel();
	openFlasherButton = new JButton();
	openROMButton = new JButton();
	coreFreqLabel = new JLabel();
	memFreqLabel = new JLabel();
	coreFreqTextField = new JTextField();
	memFreqTextField = new JTextField();
	saveButton = new JButton();
	cardNameTextField = new JTextField();
	romRevisionTextField = new JTextField();
	menuBar = new JMenuBar();
	fileMenu = new JMenu();
	openFlasherMenuItem = new JMenuItem();
	openROMMenuItem = new JMenuItem();
	saveMenuItem = new JMenuItem();
	miscMenu = new JMenu();
	showFrequenciesMenuItem = new JMenuItem();
	addMacROMMenuItem = new JMenuItem();
	addPCROMMenuItem = new JMenuItem();
	helpMenu = new JMenu();
	aticceleratorWebLinkMenuItem = new JMenuItem();

	getContentPane().setLayout(new GridBagLayout());

	// Overrides the title passed to super in the constructor.
	setTitle(resources.getString("windowTitle"));
	setName(""); //$NON-NLS-1$
	// The window cannot be resized, so its size is whatever pack computes from the preferred sizes
	// at the end of this method.
	setResizable(false);
	// Closing the window exits the whole process through exitForm and cleanup.
	this.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent evt) {
		exitForm(evt);
	    }
	});

	FreqPanel.setLayout(new GridBagLayout());

	openFlasherButton.setText(resources.getString("openFlasherButton"));
	openFlasherButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		openFlasherButtonActionPerformed(evt);
	    }
	});

	// A new constraints object for each component keeps anchor and insets from leaking from the
	// previous component.
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.insets = new Insets(8, 5, 10, 5);
	FreqPanel.add(openFlasherButton, gridBagConstraints);

	openROMButton.setText(resources.getString("openROMButton"));
	openROMButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		openROMButtonActionPerformed(evt);
	    }
	});

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.insets = new Insets(8, 0, 10, 7);
	FreqPanel.add(openROMButton, gridBagConstraints);

	coreFreqLabel.setText(resources.getString("coreFreqLabel"));
	// The labels, fields and Save start disabled, and only updateFreqPanel(true) turns them on
	// after a successful load.
	coreFreqLabel.setEnabled(false);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	gridBagConstraints.insets = new Insets(0, 15, 5, 6);
	FreqPanel.add(coreFreqLabel, gridBagConstraints);

	memFreqLabel.setText(resources.getString("memFreqLabel"));
	memFreqLabel.setEnabled(false);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.anchor = GridBagConstraints.EAST;
	gridBagConstraints.insets = new Insets(0, 15, 8, 6);
	FreqPanel.add(memFreqLabel, gridBagConstraints);

	// Minimum and preferred sizes are both set, so the empty field keeps its 65-pixel width inside
	// GridBagLayout.
	coreFreqTextField.setMinimumSize(new Dimension(65, 22));
	coreFreqTextField.setPreferredSize(new Dimension(65, 22));
	coreFreqTextField.setEnabled(false);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(0, 0, 5, 7);
	FreqPanel.add(coreFreqTextField, gridBagConstraints);

	memFreqTextField.setMinimumSize(new Dimension(65, 22));
	memFreqTextField.setPreferredSize(new Dimension(65, 22));
	memFreqTextField.setEnabled(false);
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(0, 0, 8, 7);
	FreqPanel.add(memFreqTextField, gridBagConstraints);

	saveButton.setText(resources.getString("saveButton"));
	saveButton.setEnabled(false);
	saveButton.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		saveButtonActionPerformed(evt);
	    }
	});

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 1;
	gridBagConstraints.gridy = 3;
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets = new Insets(0, 0, 8, 7);
	FreqPanel.add(saveButton, gridBagConstraints);

	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.insets = new Insets(0, 10, 0, 10);
	getContentPane().add(FreqPanel, gridBagConstraints);

	// Display-only: not editable and not focusable, and filled from workFile when a file opens.
	cardNameTextField.setEditable(false);
	cardNameTextField.setText(resources.getString("defaultCardNameTextField"));
	cardNameTextField.setFocusable(false);
	cardNameTextField.setMinimumSize(new Dimension(275, 18));
	cardNameTextField.setPreferredSize(new Dimension(275, 18));
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.insets = new Insets(0, 10, 5, 10);
	getContentPane().add(cardNameTextField, gridBagConstraints);

	romRevisionTextField.setEditable(false);
	romRevisionTextField.setFocusable(false);
	romRevisionTextField.setMinimumSize(new Dimension(275, 18));
	romRevisionTextField.setPreferredSize(new Dimension(275, 18));
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 2;
	gridBagConstraints.insets = new Insets(0, 10, 10, 10);
	getContentPane().add(romRevisionTextField, gridBagConstraints);

	fileMenu.setText(resources.getString("fileMenu"));
	openFlasherMenuItem.setText(resources.getString("openFlasherMenuItem"));
	openFlasherMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		openFlasherMenuItemActionPerformed(evt);
	    }
	});

	fileMenu.add(openFlasherMenuItem);

	openROMMenuItem.setText(resources.getString("openROMMenuItem"));
	openROMMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		openROMMenuItemActionPerformed(evt);
	    }
	});

	fileMenu.add(openROMMenuItem);

	// Save gets a shortcut, but it fires only while the item is enabled, that is, after a file has
	// loaded.
	saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, menuMask));
	saveMenuItem.setText(resources.getString("saveMenuItem"));
	saveMenuItem.setEnabled(false);
	saveMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		saveMenuItemActionPerformed(evt);
	    }
	});

	fileMenu.add(saveMenuItem);

	// Off Mac OS X there is no application menu, so Exit is added here and routed to
	// actionPerformed through this listener.
	if (!hasAquaInterface) { // in case we're not on a Mac OS X machine
	    fileMenuSeparator = new JSeparator();
	    fileMenu.add(fileMenuSeparator);
	    exitMenuItem = new JMenuItem(resources.getString("exitMenuItem"));
	    exitMenuItem.addActionListener(this);
	    fileMenu.add(exitMenuItem);
	}

	menuBar.add(fileMenu);

	miscMenu.setText(resources.getString("miscMenu"));
	showFrequenciesMenuItem.setText(resources.getString("frequenciesMenuItem"));
	showFrequenciesMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		showFrequenciesMenuItemActionPerformed(evt);
	    }
	});

	miscMenu.add(showFrequenciesMenuItem);

	addMacROMMenuItem.setText(resources.getString("addMacROMMenuItem"));
	addMacROMMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		addMacROMMenuItemActionPerformed(evt);
	    }
	});

	miscMenu.add(addMacROMMenuItem);

	addPCROMMenuItem.setText(resources.getString("addPCROMMenuItem"));
	addPCROMMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		addPCROMMenuItemActionPerformed(evt);
	    }
	});

	miscMenu.add(addPCROMMenuItem);

	menuBar.add(miscMenu);

	helpMenu.setText(resources.getString("helpMenu"));
	aticceleratorWebLinkMenuItem.setText(resources.getString("aticceleratorWebLinkMenuItem"));
	aticceleratorWebLinkMenuItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent evt) {
		aticceleratorWebLinkMenuItemActionPerformed(evt);
	    }
	});

	helpMenu.add(aticceleratorWebLinkMenuItem);

	// About follows the same rule as Exit, appearing only when not on Mac OS X.
	if (!hasAquaInterface) {
	    helpMenuSeparator = new JSeparator();
	    helpMenu.add(helpMenuSeparator);
	    aboutMenuItem = new JMenuItem(resources.getString("aboutMenuItem"));
	    aboutMenuItem.addActionListener(this);
	    helpMenu.add(aboutMenuItem);
	}

	menuBar.add(helpMenu);

	setJMenuBar(menuBar);

	// Sizes the non-resizable window to fit all the components added above.
	pack();
    }

    /**
     * Asks for a ROM, then for a flasher file only if the ROM's data fork reports a positive
     * length, and hands both to addMacROM. The ROM fork is closed whether or not a flasher was
     * chosen.
     */
    private void addMacROMMenuItemActionPerformed(ActionEvent evt) {
	String romPath = getFilePath(resources.getString("chooseROMPathDialogTitle"));

	if (romPath != null) {
	    ATIFile romFile = new ATIFile(this, romPath);
	    int length = romFile.openDataFork(false);

	    if (length > 0) {
		String flasherPath = getFilePath(resources.getString("chooseFlasherPathDialogTitle"));

		if (flasherPath != null) {
		    ATIFile flasherFile = new ATIFile(this, flasherPath);

		    if (flasherFile.addMacROM(romFile, length))
			JOptionPane.showMessageDialog(this, resources.getString("romSavedMessage"), null, JOptionPane.INFORMATION_MESSAGE);
		}
		romFile.closeDataFork();
	    }
	}
    }

    /**
     * ROMs over 65536 bytes need the user's consent to be cut to 65536 bytes. For example, a
     * 131072-byte ROM is shortened and 65536 is passed to addPCROM. The ROM fork is closed on
     * every path after it opens.
     */
    private void addPCROMMenuItemActionPerformed(ActionEvent evt) {
	String romPath = getFilePath(resources.getString("chooseROMPathDialogTitle"));

	if (romPath != null) {
	    ATIFile romFile = new ATIFile(this, romPath);
	    int length = romFile.openDataFork(false);

	    if (length > 65536) {
		// JOptionPane.YES_OPTION and OK_OPTION share the value 0, so OK continues and Cancel or
		// closing the dialog returns.
		if (JOptionPane.showConfirmDialog(app, resources.getString("shortenROMQuestion"), null, JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
		    romFile.closeDataFork();
		    return;
		}
		// The length variable is set to match, because addPCROM receives it instead of rereading
		// the fork.
		romFile.setDataForkLength(65536);
		length = 65536;
	    }
	    String flasherPath = getFilePath(resources.getString("chooseFlasherPathDialogTitle"));

	    if (flasherPath != null) {
		ATIFile flasherFile = new ATIFile(this, flasherPath);

		if (flasherFile.addPCROM(romFile, length))
		    JOptionPane.showMessageDialog(this, resources.getString("romSavedMessage"), null, JOptionPane.INFORMATION_MESSAGE);
	    }
	    romFile.closeDataFork();
	}
    }

    /**
     * Queries Hardware for up to ten cards, keeps only those whose vendor equals ATI_ID, and stops
     * early when a card name comes back null. Each kept card adds its name, model, core frequency
     * and memory frequency to one message.
     */
    private void showFrequenciesMenuItemActionPerformed(ActionEvent evt) {
	Hardware hard = new Hardware();
	if (hard.findDevices()) {
	    String info = null;
	    float coreFreq;
	    float memFreq;
	    String model;
	    String cardName;
	    int vendor;
	    boolean firstDevice = true;

	    for (short i = 0; i < 10; ++i) {
		vendor = hard.getNextCardVendor();

		if (vendor == ATI_ID) {
		    cardName = hard.getNextCardName();
		    if (cardName == null) break;
		    // info starts null, so the first card's name replaces it, and the blank-line separator
		    // is added only before later cards.
		    if (!firstDevice) info += "\n\n"; //$NON-NLS-1$
		    if (info == null)
			info = cardName;
		    else
			info += cardName;
		    model = hard.getCardModel();
		    info += "\n" + model; //$NON-NLS-1$
		    info += "\n" + resources.getString("coreFreqLabel") + " "; //$NON-NLS-1$ //$NON-NLS-2$
		    coreFreq = hard.getCoreFrequency();
		    // The raw core value goes to standard output before any scaling.
		    System.out.print("coreFreq "); //$NON-NLS-1$
		    System.out.println(coreFreq);
		    if (coreFreq != 0.0F) {
			// For models containing "X1" the reading is scaled by 10, so 50.0 is shown as 500.0
			// MHz. A reading of exactly 0 shows the not-found text instead.
			if (model.indexOf("X1") != -1) { //$NON-NLS-1$
			    coreFreq *= 10;
			}
			info = info + String.valueOf(coreFreq) + " MHz"; //$NON-NLS-1$
		    } else
			info = info + resources.getString("freqNotFoundError"); //$NON-NLS-1$
		    info += "\n" + resources.getString("memFreqLabel") + " "; //$NON-NLS-1$ //$NON-NLS-2$
		    memFreq = hard.getMemFrequency();
		    if (memFreq != 0.0F) {
			// Memory uses the same "X1" scaling by 10 and the same zero test as the core
			// frequency.
			if (model.indexOf("X1") != -1) { //$NON-NLS-1$
			    memFreq *= 10;
			}
			info = info + String.valueOf(memFreq) + " MHz"; //$NON-NLS-1$
		    } else
			info = info + resources.getString("freqNotFoundError"); //$NON-NLS-1$
		    firstDevice = false;
		}
	    }
	    // All cards are shown in one plain dialog once the loop ends.
	    JOptionPane.showMessageDialog(this, info, resources.getString("frequenciesWindowTitle"), JOptionPane.PLAIN_MESSAGE);
	} else
	    errorMessage(resources.getString("noHardwareError"));
    }

    private void openFlasherMenuItemActionPerformed(ActionEvent evt) {
	openFlasher();
    }

    /**
     * Sauvegarde du firmware modifié
     */
    private void saveMenuItemActionPerformed(ActionEvent evt) {
	save();
    }

    /**
     * Sauvegarde du firmware modifié
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
	save();
    }

    /**
     * Dialogue popup demandant le fichier
     */
    private void openFlasherButtonActionPerformed(ActionEvent evt) {
	openFlasher();
    }

    /**
     * Enable or disable the lower GUI part
     */
    void updateFreqPanel(boolean enable) {
	// Disabling also clears both frequency fields, resets the card name to its default text and
	// blanks the revision, so no stale values from an earlier file remain.
	if (enable) {
	    coreFreqLabel.setEnabled(true);
	    memFreqLabel.setEnabled(true);
	    coreFreqTextField.setEnabled(true);
	    memFreqTextField.setEnabled(true);
	    saveButton.setEnabled(true);
	    saveMenuItem.setEnabled(true);
	} else {
	    coreFreqLabel.setEnabled(false);
	    memFreqLabel.setEnabled(false);
	    coreFreqTextField.setEnabled(false);
	    coreFreqTextField.setText(""); //$NON-NLS-1$
	    memFreqTextField.setEnabled(false);
	    memFreqTextField.setText(""); //$NON-NLS-1$
	    saveButton.setEnabled(false);
	    saveMenuItem.setEnabled(false);
	    cardNameTextField.setText(resources.getString("defaultCardNameTextField")); //$NON-NLS-1$
	    romRevisionTextField.setText(""); //$NON-NLS-1$
	}
    }

    /**
     * Closes whichever forks of the previous workFile are still open before it is replaced. On the
     * first open workFile is null and nothing happens.
     */
    private void preventDoubleOpening() {
	if (workFile != null) {
	    if (workFile.isDataForkOpen()) workFile.closeDataFork();
	    if (workFile.isResourceForkOpen()) workFile.closeResourceFork();
	}
    }

    /**
     * Récupère le fichier contenant le firmware à modifier
     */
    private void openFlasher() {
	// A cancelled dialog leaves the current file and fields untouched. A failed loadResource still
	// replaces workFile but clears and disables the panel, so Save cannot reach it.
	String path = getFilePath(resources.getString("chooseFlasherPathDialogTitle")); //$NON-NLS-1$

	if (path != null) {
	    preventDoubleOpening();
	    workFile = new ATIFile(this, path);

	    if (workFile.loadResource()) {
		coreFreqTextField.setText(workFile.getCoreFreq());
		memFreqTextField.setText(workFile.getMemFreq());
		cardNameTextField.setText(workFile.getCardName());
		romRevisionTextField.setText(workFile.getROMRevision());
		updateFreqPanel(true);
	    } else
		updateFreqPanel(false);
	}
    }

    /**
     * Récupère le firmware à modifier
     */
    private void openROM() {
	// Like openFlasher, but loads from the ROM's data fork and treats a length of 0 or less as
	// failure.
	String path = getFilePath(resources.getString("chooseROMPathDialogTitle")); //$NON-NLS-1$

	if (path != null) {
	    preventDoubleOpening();
	    workFile = new ATIFile(this, path);

	    if (workFile.openDataFork(true) > 0) {
		coreFreqTextField.setText(workFile.getCoreFreq());
		memFreqTextField.setText(workFile.getMemFreq());
		cardNameTextField.setText(workFile.getCardName());
		romRevisionTextField.setText(workFile.getROMRevision());
		updateFreqPanel(true);
	    } else
		updateFreqPanel(false);
	}
    }

    /**
     * Opens a file dialog, the native one or a Swing one depending on the interface
     */
    String getFilePath(String message) {
	// Both branches start in the working directory and return null when the user cancels. The
	// native dialog's directory and file name are joined by plain string concatenation.
	if (hasAquaInterface) {
	    FileDialog chooser = new java.awt.FileDialog(this, message);
	    chooser.setDirectory(System.getProperty("user.dir"));
	    chooser.setVisible(true);
	    String fileName = chooser.getFile();
	    if (fileName != null) return chooser.getDirectory() + fileName;
	} else {
	    JFileChooser chooser = new JFileChooser(System.getProperty("user.dir"));
	    chooser.setDialogTitle(message);
	    int returnVal = chooser.showDialog(this, resources.getString("chooseButton")); //$NON-NLS-1$
	    // A path is returned only when the user approves with the choose button.
	    if (returnVal == JFileChooser.APPROVE_OPTION) return chooser.getSelectedFile().getPath();
	}
	return null;
    }

    /**
     * Récupère le firmware à modifier
     */
    private void openROMButtonActionPerformed(ActionEvent evt) {
	openROM();
    }

    /**
     * Récupère le firmware à modifier
     */
    private void openROMMenuItemActionPerformed(ActionEvent evt) {
	openROM();
    }

    /**
     * Sauvegarde le nouveau firmware
     */
    private void save() {
	// The field texts are passed unparsed to saveFile, and the confirmation appears only when
	// saveFile returns true.
	if (workFile.saveFile(coreFreqTextField.getText(), memFreqTextField.getText()))
	    JOptionPane.showMessageDialog(this, resources.getString("romSavedMessage"), null, JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Opens the default browser and goes to the web site
     */
    private void aticceleratorWebLinkMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
	String server = "http://software.example/graphiccelerator.html";

	try {
	    // The page opens only on Mac OS X through FileManager.openURL; elsewhere the item does
	    // nothing. An IOException is shown to the user.
	    if (hasAquaInterface) FileManager.openURL(server);
	} catch (IOException err) {
	    errorMessage(err.getLocalizedMessage());
	}
    }

    /**
     * Quit without formality
     */
    private void cleanup() {
	// Ends the process at once with status 0. Open forks of workFile are not closed here.
	System.exit(0);
    }

    /**
     * Called when the window is closed
     */
    private void exitForm(java.awt.event.WindowEvent evt) {
	// Window closing, Exit, the Mac Quit item and the old-Java check all end in cleanup.
	cleanup();
    }

    /**
     * Called by OSXAdapter when the user chooses Quit, either in the Graphiccelerator/Quit menu or Command+Q
     */
    void quitMenuSelected() {
	// Quitting asks nothing and saves nothing.
	cleanup();
    }

    /**
     * Exit menu item handler
     */
    private void exitMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
	quitMenuSelected();
    }

    /**
     * Presents the about box to the user
     */
    void aboutMenuSelected() {
	// Reuses the existing box when there is one, so repeated About requests show the same window.
	if (aboutBox != null)
	    aboutBox.setVisible(true);
	else {
	    aboutBox = new AboutBox(this);
	    aboutBox.setVisible(true);
	}
    }

    /**
     * About menu item handler
     */
    private void aboutMenuItemActionPerformed(java.awt.event.ActionEvent evt) {
	aboutMenuSelected();
    }

    /**
     * Entry point: detects Mac OS X, sets up its menu bar and file dialogs, then opens the window
     */
    public static void main(String[] args) {
	// The OS name is lower-cased before the prefix test. This must run before new Application,
	// because the constructor and initComponents read hasAquaInterface.
	hasAquaInterface = System.getProperty("os.name").toLowerCase().startsWith("mac os x");
	if (hasAquaInterface) {
	    // These properties and UIManager keys are set before any Swing component exists, so the
	    // first window already uses them.
	    System.setProperty("apple.laf.useScreenMenuBar", "true"); // puts the menu bar up top and lets OS-X handle it
	    System.setProperty("com.apple.macos.use-file-dialog-packages", "true"); // allows seeing the Mac OS packages
	    // Makes JFileChooser treat packages and application bundles as single files instead of
	    // folders.
	    UIManager.put("JFileChooser.packageIsTraversable", "never");
	    UIManager.put("JFileChooser.appBundleIsTraversable", "never");
	}
	app = new Application();
    }

    private JSeparator fileMenuSeparator;
    private JSeparator helpMenuSeparator;
    private JMenuItem exitMenuItem;
    private JMenuItem aboutMenuItem;
    private JPanel FreqPanel;
    private JMenuItem addMacROMMenuItem;
    private JMenuItem addPCROMMenuItem;
    private JMenuItem aticceleratorWebLinkMenuItem;
    private ButtonGroup buttonGroup1;
    private JTextField cardNameTextField;
    private JLabel coreFreqLabel;
    private JTextField coreFreqTextField;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JLabel memFreqLabel;
    private JTextField memFreqTextField;
    private JMenuBar menuBar;
    private JMenu miscMenu;
    private JButton openFlasherButton;
    private JMenuItem openFlasherMenuItem;
    private JButton openROMButton;
    private JMenuItem openROMMenuItem;
    private JTextField romRevisionTextField;
    private JButton saveButton;
    private JMenuItem saveMenuItem;
    private JMenuItem showFrequenciesMenuItem;

    /**
     * Shared between opening and saving: null until the first open, then replaced on every open
     * that got a path.
     */
    private ATIFile workFile;

    /*
     * Implement the ActionListener interface, in case we're not on a Mac OS X machine
     */
    public void actionPerformed(ActionEvent e) {
	// Dispatch is by source identity. On Mac OS X neither item exists or is registered, so this
	// method is reached only off Mac.
	if (e.getSource() == exitMenuItem)
	    quitMenuSelected();
	else if (e.getSource() == aboutMenuItem) aboutMenuSelected();
    }

    /**
     * Displays an error message
     */
    void errorMessage(String error) {
	// Package-visible with no dialog title, and also used for the no-hardware and web-link errors.
	JOptionPane.showMessageDialog(this, error, null, JOptionPane.ERROR_MESSAGE);
    }
}
