/*
 * Reads and rewrites the core and memory clock values stored in graphics card firmware, held
 * either as a plain ROM file or as a resource in a flasher file's resource fork. The constructor
 * reloads a ROM definition table from ROMDefs.xml into system preferences and into a static array
 * shared by every instance. openDataFork checks the PCI expansion ROM headers and records vendor
 * and device ID, then determineCardIndex matches a table entry and sets the family flags that
 * choose offsets and value encodings. getCoreFreq, getMemFreq and saveFile work on the data fork
 * when it is open and on the resource buffer otherwise, so a fork must be opened first.
 */
package name.zaltanor.thomas.Graphiccelerator;

import com.apple.eio.FileManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

class ATIFile {

	private static final int ATI_ROM_SIZE = 128 * 1024;
	private final Application app;
	private final String path;
	private RandomAccessFile dataFork;
	private ResourceFork resFork;
	private boolean isDataFOpen, isResFOpen, isEFIImage, isEFICompressed;
	/**
	 * Family flags are only ever set, by determineCardIndex, and never cleared, so each instance
	 * should identify one ROM.
	 */
	private boolean isGF2MX, isGF3, isGF4Ti, isGF4MX;
	private boolean isGF5200, isGF6600LE, isGF6600, isGF6800, isGF7800, isQuad4500;
	/**
	 * cardIndex indexes roms and stays 0 until a card is matched, so getCardName reports the first
	 * entry before that.
	 */
	private short cardIndex, romsNumber;
	private ByteBuffer rom;
	/**
	 * Static and rebuilt by each constructor, so every instance sees the table most recently
	 * loaded.
	 */
	private static RomDescription [] roms;
	/**
	 * vendor and deviceID come from the last image header openDataFork read; romRevIndex is where
	 * the matched revision string sits in the scanned bytes.
	 */
	private int vendor, deviceID, romRevIndex;

	/**
	 * One ROM definition; an offset of 0 makes the offset getters fall back to a byte-pattern
	 * search.
	 */
	private class RomDescription {
		String cardName, romRevision;
		int coreOffset, memOffset;
		}

	ATIFile(Application aApp, String filePath) {
		app = aApp;
		path = filePath;

		// The node is removed and fetched again so the import below starts empty and leaves no
		// stale children from an earlier definitions file.
		Preferences nPreferences = Preferences.systemNodeForPackage(getClass());
		try
			{
			nPreferences.removeNode();
			}
			catch (BackingStoreException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
		nPreferences = Preferences.systemNodeForPackage(getClass());
		try	(InputStream nPreferencesFile =
				new BufferedInputStream (new FileInputStream (FileManager.getResource("ROMDefs.xml")))) {
			Preferences.importPreferences (nPreferencesFile);
			}
			catch (IOException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
			catch (InvalidPreferencesFormatException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
		// The count comes from the file rather than from childrenNames, so the file must define at
		// least this many child nodes.
		romsNumber = (short) nPreferences.getInt("ROMs Number", 0);
		String [] childrenNodes = null;
		try
			{
			childrenNodes = nPreferences.childrenNames();
			}
			catch (BackingStoreException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
		roms = new RomDescription [romsNumber];
		for (short romIndex=0; romIndex < romsNumber; romIndex++){
			roms[romIndex] = new RomDescription();
			// Entries are taken in the order childrenNames returns them, and that order fixes
			// every cardIndex value.
			Preferences aNode = nPreferences.node(childrenNodes[romIndex]);
			roms[romIndex].cardName = aNode.get("cardName", "");
			roms[romIndex].romRevision = aNode.get("romRevision", "");
			roms[romIndex].coreOffset = aNode.getInt("coreOffset", 0);
			roms[romIndex].memOffset = aNode.getInt("memOffset", 0);
		}
	}
	
	/**
	 * Returns the index of the first entry whose revision string occurs in romBuffer and, for the
	 * card names listed below, whose deviceID also fits; any other card name is accepted on the
	 * revision alone. A result of romsNumber means no match. The buffer must map one char per
	 * byte, because romRevIndex is later used as a file position.
	 */
	private short determineCardIndex(String romBuffer) {
		short romIndex;
		for(romIndex=0; romIndex<romsNumber; romIndex++) {
			while (romIndex<romsNumber
			&& (romRevIndex = romBuffer.indexOf(roms[romIndex].romRevision)) == -1) romIndex++;
			if (romIndex < romsNumber) {
				if (roms[romIndex].cardName.compareTo("GeForce2 MX OEM") == 0) {
					// On a device mismatch, continue lets the for loop advance past this entry and
					// keep searching.
					if (deviceID == 0x1001) isGF2MX = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce3 OEM") == 0) {
					if ((deviceID == 0x0002) || (deviceID == 0x0102) || (deviceID == 0x0202)) isGF3 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce FX 5200 Ultra OEM") == 0) {
					if (deviceID == 0x2103) isGF5200 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce4 Titanium OEM") == 0) {
					if (deviceID == 0x5002) isGF4Ti = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce4 MX OEM") == 0) {
					if ((deviceID == 0x7201) || (deviceID == 0x7101) || (deviceID == 0x8401)) isGF4MX = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce 6600 LE OEM") == 0) {
					if (deviceID == 0x4201) isGF6600LE = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce 6600 OEM") == 0) {
					if ((deviceID == 0x4101)
					|| (deviceID == 0xF200)
					|| (deviceID == 0x2102)) isGF6600 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce 6800 GT OEM") == 0) {
					if ((deviceID == 0x4500)
					|| (deviceID == 0x4100)) isGF6800 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce 6800 Ultra OEM") == 0) {
					if ((deviceID == 0x4000)
					|| (deviceID == 0x4100)) isGF6800 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("GeForce 7800 GT OEM") == 0) {
					if ((deviceID == 0x9200)
					|| (deviceID == 0xF500)
					|| (deviceID == 0xF700)) isGF7800 = true; else continue;
				} else if (roms[romIndex].cardName.compareTo("Quadro FX 4500 OEM") == 0) {
					if (deviceID == 0x9D00) isQuad4500 = true; else continue;
				}
				cardIndex = romIndex;
				return(romIndex);
			}
			else break;
		}
		return(romIndex);
	}

	String getCardName() {
		return(roms[cardIndex].cardName);
	}
	
	String getROMRevision() {
		return("ROM " + roms[cardIndex].romRevision);
	}
		
	/**
	 * Returns the file length, or 0 after reporting an error. With checkType false the file is
	 * opened without any validation or card matching. The file is opened read-write because
	 * saveFile writes through the same handle.
	 */
	int openDataFork(boolean checkType) {
		long fileLength;
		try	{
			dataFork = new RandomAccessFile(path, "rw");
			fileLength = dataFork.length();
			if (! checkType) {
				isDataFOpen = true;
				return((int) fileLength);
			}
			long fileOffset = 0;
			boolean invalidROM = true;
			// Walk the expansion ROM images, skipping those whose code type is 0
			while (invalidROM && (fileOffset < fileLength)) {
				dataFork.seek(fileOffset);
				// Every image must begin with the PCI expansion ROM signature bytes 55 AA;
				// stopping here leaves invalidROM as it was.
				if (dataFork.readUnsignedShort() != 0x55AA) {
					break;
				}
				dataFork.seek(fileOffset + 4);
				int expansionSig = dataFork.readUnsignedShort();
				dataFork.seek(fileOffset + 24);
				// The two bytes at offset 24 are a little-endian pointer to the PCI data
				// structure, assembled low byte first.
				int offsetLSB = dataFork.readUnsignedByte();
				int offsetMSB = dataFork.readUnsignedByte();
				offsetLSB += (offsetMSB << 8);
				dataFork.seek(fileOffset + offsetLSB + 4);
				// RandomAccessFile reads these as big-endian shorts, so the IDs compared in
				// determineCardIndex are in that byte order.
				vendor = dataFork.readUnsignedShort();
				deviceID = dataFork.readUnsignedShort();
				dataFork.seek(fileOffset + offsetLSB + 16);
				// Image length in 512-byte units; for example 0x40 moves the next header 64 * 512
				// = 32768 bytes further on.
				int pciLengthLSB = dataFork.readUnsignedByte();
				int pciLengthMSB = dataFork.readUnsignedByte();
				pciLengthLSB += (pciLengthMSB << 8);
				if (expansionSig == 0xF10E) {
					isEFIImage = true;
					dataFork.seek(fileOffset + 12);
					int imageType = dataFork.readUnsignedByte();
					// Compression type 1 at offset 12 marks a compressed EFI image.
					if (imageType == 1) isEFICompressed = true;
					dataFork.seek(fileOffset + 22);
					int efiOffsetLSB = dataFork.readUnsignedByte();
					int efiOffsetMSB = dataFork.readUnsignedByte();
					efiOffsetLSB += (efiOffsetMSB << 8);
					dataFork.seek(efiOffsetLSB);
				}
				dataFork.seek(fileOffset + offsetLSB + 20);
				int pciType = dataFork.readUnsignedByte();
				if (pciType == 0) invalidROM = true;
				else invalidROM = false;
				fileOffset += pciLengthLSB * 512;
				}

			if (invalidROM) {
				app.errorMessage(Application.resources.getString("invalidROMError"));
				dataFork.close();
				isDataFOpen = false;
				return(0);
			}
			if (vendor != Application.ATI_ID && vendor != Application.NVIDIA_ID) {
				app.errorMessage(Application.resources.getString("invalidROMError"));
				dataFork.close();
				isDataFOpen = false;
				return(0);
			}
			isDataFOpen = true;

			// ISO-8859-1 maps each byte to exactly one char, so indexOf positions in
			// determineCardIndex equal file offsets.
			if (determineCardIndex(new String(getDataFork((int) fileLength), StandardCharsets.ISO_8859_1)) >= romsNumber) {
				app.errorMessage(Application.resources.getString("unknownROMError"));
				dataFork.close();
				isDataFOpen = false;
				return(0);
			}
			}
			catch (IOException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				// Marks the fork open only if the file was actually opened, so closeDataFork
				// closes it and does not touch a null handle.
				isDataFOpen = (dataFork != null);
				closeDataFork();
				return(0);
				}
		return((int) fileLength);
	}

	void setDataForkLength(int length) {
		try	{
			dataFork.setLength(length);
			}
			catch (IOException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
		}

	boolean isDataForkOpen() {
		return(isDataFOpen);
	}
	
	boolean isResourceForkOpen() {
		return(isResFOpen);
	}
	
	void closeDataFork(){
		if (isDataFOpen) {
			try	{
				dataFork.close();
				isDataFOpen = false;
				}
				catch (IOException e)
					{
					app.errorMessage (e.getLocalizedMessage());
					}
		}
	}

	/**
	 * Needs resFork to have been created by addMacROM, addPCROM or loadResource.
	 */
	void closeResourceFork() {
		resFork.closeResourceF();
		isResFOpen = false;
	}

	/**
	 * Copies the data fork of file into this file's resource fork, after asking before replacing
	 * an existing ROM. The resource is named after the matched card, or "Mac ROM" when no entry
	 * matches. file must already have its data fork open.
	 */
	boolean addMacROM(ATIFile file, int length){
		resFork = new ResourceFork(app, path);
		if (resFork.openResourceF()) {
			isResFOpen = true;
			if ((rom = resFork.getResource()) != null) {
				if (JOptionPane.showConfirmDialog(app,
					Application.resources.getString("overwriteROMQuestion"),
					null,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						closeResourceFork();
						return(false);
				}
			}
		}
		else {
			app.errorMessage(Application.resources.getString("invalidFlasherError"));
			return(false);
		}
		byte[] romBuffer = file.getDataFork(length);
		boolean added;
		if (file.determineCardIndex(new String(file.getDataFork(length))) < romsNumber)
			added = resFork.addResource(romBuffer, length, roms[file.cardIndex].cardName);
		else added = resFork.addResource(romBuffer, length, "Mac ROM");
		closeResourceFork();
		return(added);
	}

	/**
	 * Same flow as addMacROM, but skips card matching and always names the resource "PC ROM".
	 */
	boolean addPCROM(ATIFile file, int length){
		resFork = new ResourceFork(app, path);
		if (resFork.openResourceF()) {
			isResFOpen = true;
			if ((rom = resFork.getResource()) != null) {
				if (JOptionPane.showConfirmDialog(app,
					Application.resources.getString("overwriteROMQuestion"),
					null,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
						closeResourceFork();
						return(false);
				}
			}
		}
		else {
			app.errorMessage(Application.resources.getString("invalidFlasherError"));
			return(false);
		}
		byte[] romBuffer = file.getDataFork(length);
		boolean added = resFork.addResource(romBuffer, length, "PC ROM");
		closeResourceFork();
		return(added);
	}

	/**
	 * Returns true with the resource fork left open and rom holding the ROM, which makes later
	 * reads and saveFile use the buffer. With no stored ROM it offers to import one from a chosen
	 * file, checked through openDataFork(true).
	 */
	boolean loadResource() {
		resFork = new ResourceFork(app, path);
		if (resFork.openResourceF()) {
			isResFOpen = true;
			if ((rom = resFork.getResource()) != null) {
				byte[] romBuffer = new byte[rom.capacity()];
				// This relative get moves the buffer position; later code uses only absolute
				// getInt, put and putShort, so the moved position does not matter.
				rom.get(romBuffer);
				if (determineCardIndex(new String(romBuffer)) < romsNumber) return(true);
				else {
					app.errorMessage(Application.resources.getString("unknownROMError"));
					closeResourceFork();
				}
			}
			else {
				if (JOptionPane.showConfirmDialog(app,
					Application.resources.getString("noROMQuestion"),
					null,
					JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					String newROMPath = app.
						getFilePath(Application.resources.getString("chooseROMPathDialogTitle"));
					if (newROMPath != null) {
						ATIFile newROM = new ATIFile(app, newROMPath);
						int romLength;
						if ((romLength = newROM.openDataFork(true)) > 0) {
							byte[] romBuffer = newROM.getDataFork(romLength);
							newROM.closeDataFork();
							resFork.addResource(romBuffer, romLength, roms[newROM.cardIndex].cardName);
							// Takes the card found in the imported file, since this instance
							// matched nothing.
							cardIndex = newROM.cardIndex;
							if ((rom = resFork.getResource()) != null) return(true);
							}
					}
				}
				closeResourceFork();
				return(false);
		}
		}
		else {
			app.errorMessage(Application.resources.getString("invalidFlasherError"));
			}
		return(false);
	}

	/**
	 * Reads length bytes from the start of the file and leaves the file pointer after them, so
	 * callers must seek before their next read or write. On IOException the unread tail stays
	 * zero.
	 */
	private byte[] getDataFork(int length) {
		byte[] romBuffer = new byte[length];
		try	{
			dataFork.seek(0);
			dataFork.readFully(romBuffer);
			}
			catch (IOException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				}
		return(romBuffer);
	}
	
	private int searchTable(byte[] romBuffer, byte[] entry) {
		return(searchTable(romBuffer, 0, entry));
	}
	
	/**
	 * Straight byte search returning the first index at or after offset where entry matches in
	 * full, or -1. For romBuffer {1,2,3,2,3,4} and entry {2,3,4} a partial match at 1 fails on the
	 * third byte, the scan restarts at 2, and 3 is returned.
	 */
	private int searchTable(byte[] romBuffer, int offset, byte[] entry) {
		int entryOffset=0, entryIndex=offset,
			romLength = romBuffer.length, entryLength = entry.length;
		while (entryIndex < romLength) {
			while ((entryIndex < romLength) && (romBuffer[entryIndex] != entry[0])) entryIndex++;
			if (entryIndex == romLength) break;
			else {
				int firstElement = entryIndex;
				while ((entryIndex < romLength)
					&& (entryOffset < entryLength)
					&& (romBuffer[entryIndex] == entry[entryOffset])) {
					entryIndex++;
					entryOffset++;
				}
				if (entryOffset == entryLength) return(firstElement);
				else {
					// Restarts one byte past the failed candidate so overlapping matches are not
					// missed.
					entryIndex = firstElement + 1;
					entryOffset = 0;
				}
			}
		}
		return(-1);
	}

	/**
	 * A configured offset takes priority; otherwise each family has a signature pattern and a
	 * fixed distance from it. Each search rereads the whole data fork.
	 */
	private int getCoreFreqOffset() {
		if (roms[cardIndex].coreOffset != 0)  return(roms[cardIndex].coreOffset);
		else {
			try	{
				if (isGF6800) {
					byte[] table = {0x00, 0x00, 0x20, (byte) 0x8C};
					return(searchTable(getDataFork((int) dataFork.length()), table)+4);
					}
				if (isGF6600 || isGF6600LE) {
					byte[] table = {(byte) 0xFF, 0x00, 0x00, 0x64};
					return(searchTable(getDataFork((int) dataFork.length()), table)+5);
					}
				if (isGF7800) {
					byte[] table = {0x00, 0x00, 0x2B, (byte) 0x8C};
					return(searchTable(getDataFork((int) dataFork.length()), table)+4);
					}
				if (isQuad4500) {
					byte[] table = {0x20, 0x22, (byte) 0xFF, 0x00};
					return(searchTable(getDataFork((int) dataFork.length()), table)+7);
					}
				else {
					byte[] table = {0x34, (byte) 0xD4, 0x03, 0x3C};
					// The fallback finds the second pattern starting from where the first one was
					// found and steps one byte back from it.
					int position = searchTable(getDataFork((int) dataFork.length()), table);
					byte[] table2 = {0x00, 0x05, 0x68, 0x00};
					return(searchTable(getDataFork((int) dataFork.length()), position, table2)-1);
					}
				}
				catch (IOException e)
					{
					app.errorMessage (e.getLocalizedMessage());
					return(0);
					}
			}
		}

	private int getMemFreqOffset() {
		if (roms[cardIndex].memOffset != 0)  return(roms[cardIndex].memOffset);
		else {
			try	{
				if (isGF6800) {
					byte[] table = {0x00, 0x00, 0x20, (byte) 0x8C};
					return(searchTable(getDataFork((int) dataFork.length()), table)+9);
					}
				if (isGF6600 || isGF6600LE) {
					byte[] table = {(byte) 0xFF, 0x00, 0x00, 0x64};
					return(searchTable(getDataFork((int) dataFork.length()), table)+10);
					}
				if (isGF7800) {
					byte[] table = {0x00, 0x00, 0x2B, (byte) 0x8C};
					return(searchTable(getDataFork((int) dataFork.length()), table)+9);
					}
				if (isQuad4500) {
					byte[] table = {0x20, 0x22, (byte) 0xFF, 0x00};
					return(searchTable(getDataFork((int) dataFork.length()), table)+12);
					}
				else {
					byte[] table = {0x34, (byte) 0xD4, 0x03, 0x3C};
					int position = searchTable(getDataFork((int) dataFork.length()), table);
					// Searching again from three bytes past the first hit finds the second
					// occurrence of the same pattern, and the second pattern is then located after
					// that.
					position = searchTable(getDataFork((int) dataFork.length()), position + 3, table);
					byte[] table2 = {0x04, 0x05, 0x68, 0x00};
					return(searchTable(getDataFork((int) dataFork.length()), position, table2)-1);
					}
				}
				catch (IOException e)
					{
					app.errorMessage (e.getLocalizedMessage());
					return(0);
					}
			}
		}

	/**
	 * Returns MHz as text. ATI values are 24-bit kHz: non-EFI bytes 01 86 A0 give readInt >> 8 =
	 * 100000 and "100.0"; EFI stores the same three bytes low byte first in units of 10 kHz.
	 * NVIDIA values are little-endian 16-bit, in MHz for the newer families and in hundredths of
	 * MHz otherwise, and return early.
	 */
	String getCoreFreq() {
		int coreFreq=0;
		if (isDataFOpen) {
			try	{
				if (vendor == Application.ATI_ID) {
					dataFork.seek(getCoreFreqOffset());
					if (isEFIImage) {
						coreFreq = dataFork.readUnsignedByte();
						coreFreq += (dataFork.readUnsignedByte() << 8);
						coreFreq += dataFork.readUnsignedByte() << 16;
						coreFreq *= 10;
					}
					else coreFreq = dataFork.readInt() >> 8;
					}
				else {
					if (isGF5200) {
						// Reads four characters at the matched revision's file position; the
						// revision decides how far past the offset the clock value lies.
						dataFork.seek(romRevIndex);
						byte[] romRev = new byte[4];
						dataFork.read(romRev);
						String rev = new String(romRev);
						if (rev.compareTo("2055") == 0) dataFork.seek(getCoreFreqOffset() + 19);
						else dataFork.seek(getCoreFreqOffset() + 13);
					}
					else if (isGF4MX) {
						dataFork.seek(romRevIndex);
						byte[] romRev = new byte[4];
						dataFork.read(romRev);
						String rev = new String(romRev);
						if ((rev.compareTo("2026") == 0) || (rev.compareTo("2032") == 0))
							dataFork.seek(getCoreFreqOffset() + 5);
						else dataFork.seek(getCoreFreqOffset() + 35);
					}
					else if (isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500) {
						dataFork.seek(getCoreFreqOffset());
					}
					else dataFork.seek(getCoreFreqOffset() + 5);
					coreFreq = dataFork.readUnsignedByte();
					coreFreq += (dataFork.readUnsignedByte() << 8);
					if (isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500)
						return(Float.toString((float) coreFreq));
					else return(Float.toString((float) coreFreq / 100));
					}
				}
				catch (IOException e)
					{
					app.errorMessage (e.getLocalizedMessage());
					}
			}
		else coreFreq = rom.getInt(getCoreFreqOffset()) >> 8;
		return(Float.toString((float) coreFreq / 1000));
		}

	String getMemFreq() {
		int memFreq=0;
		if (isDataFOpen) {
			try	{
				dataFork.seek(getMemFreqOffset());
				if (vendor == Application.ATI_ID) {
					if (isEFIImage) {
						memFreq = dataFork.readUnsignedByte();
						memFreq += (dataFork.readUnsignedByte() << 8);
						memFreq += dataFork.readUnsignedByte() << 16;
						memFreq *= 10;
					}
					else memFreq = dataFork.readInt() >> 8;
					}
				else {
					// Families not named here read the memory value right at the offset.
					if (isGF5200) dataFork.seek(getMemFreqOffset() + 13);
					else if (isGF2MX) dataFork.seek(getMemFreqOffset() + 5);
					memFreq = dataFork.readUnsignedByte();
					memFreq += (dataFork.readUnsignedByte() << 8);
					if (isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500)
						return(Float.toString((float) memFreq));
					else return(Float.toString((float) memFreq / 100));
					}
				}
				catch (IOException e)
					{
					app.errorMessage (e.getLocalizedMessage());
					}
			}
		else memFreq = rom.getInt(getMemFreqOffset()) >> 8;
		return(Float.toString((float) memFreq / 1000));
		}

	/**
	 * Expects the file pointer at the core clock offset, as set by saveFile, and values already
	 * multiplied by 1000. Older families divide by 10, so "100" becomes 100000 and then 10000,
	 * which getCoreFreq reads back as 10000 / 100 = 100.
	 */
	boolean writeNVIDIAROM(float coreFreq, float memFreq, int memClocksNumber) {
		if (isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500) { coreFreq /= 1000; memFreq /= 1000; }
		else { coreFreq /= 10; memFreq /= 10; }
		try	{
			if (isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500) {
				dataFork.writeByte((int) coreFreq); // Core low byte
				// The cast binds before the shift, and writeByte keeps only the low 8 bits, so the
				// two calls write the value low byte first.
				dataFork.writeByte((int) coreFreq >> 8); // Core high byte
				}
			else {
				// The count byte says how many copies of the core value follow the four skipped
				// bytes.
				int coreClocksNumber = dataFork.readUnsignedByte();
				dataFork.skipBytes(4);
				while (coreClocksNumber-- > 0) {
					dataFork.writeByte((int) coreFreq);
					dataFork.writeByte((int) coreFreq >> 8);
					}
				}
			dataFork.seek(getMemFreqOffset());
			// A count of 0 means the memory entry carries its own count byte, read the same way as
			// the core one.
			if (memClocksNumber == 0) { memClocksNumber = dataFork.readUnsignedByte(); dataFork.skipBytes(4); }
			while (memClocksNumber-- > 0) {
				dataFork.writeByte((int) memFreq);
				dataFork.writeByte((int) memFreq >> 8);
				}
			return(true);
			}
			catch (IOException e)
				{
				app.errorMessage(e.getLocalizedMessage());
				return(false);
				}
	}

	/**
	 * Writes to the data fork unless a resource fork is open, in which case it edits the buffer
	 * and saves the resource. Float.valueOf throws NumberFormatException on unparsable text, and
	 * nothing here catches it.
	 */
	boolean saveFile(String coreFreqString, String memFreqString) {
		float coreFreq = Float.valueOf(coreFreqString) * 1000;
		float memFreq = Float.valueOf(memFreqString) * 1000;
		if (! isResourceForkOpen()) try	{
			dataFork.seek(getCoreFreqOffset());
			if (vendor == Application.ATI_ID) {
				if (isEFIImage) {
					// Inverse of the EFI read: "1000" becomes 1000000 / 10 = 100000, written as
					// bytes A0 86 01.
					coreFreq /= 10;
					memFreq /= 10;
					dataFork.writeByte((int) coreFreq);
					dataFork.writeByte((int) coreFreq >> 8);
					dataFork.writeByte((int) coreFreq >> 16);
					dataFork.seek(getMemFreqOffset());
					dataFork.writeByte((int) memFreq);
					dataFork.writeByte((int) memFreq >> 8);
					dataFork.writeByte((int) memFreq >> 16);
				}
				else {
					// The short carries the top 16 of the 24 bits and the byte the low 8, giving a
					// big-endian 3-byte value and leaving the fourth byte read by readInt
					// unchanged.
					dataFork.writeShort((int) coreFreq >> 8);
					dataFork.writeByte((int) coreFreq);
					dataFork.seek(getMemFreqOffset());
					dataFork.writeShort((int) memFreq >> 8);
					dataFork.writeByte((int) memFreq);
					}
				}
			else return(writeNVIDIAROM(coreFreq, memFreq, (isGF3 || isGF4MX || isGF4Ti || isGF6600 || isGF6600LE || isGF6800 || isGF7800 || isQuad4500)? 1:0));
			return(true);
			}
			catch (IOException e)
				{
				app.errorMessage (e.getLocalizedMessage());
				return(false);
				}

		else {
			// ByteBuffer is big-endian by default, so this writes the same 3-byte layout as the
			// data fork path; writeResource then stores the buffer.
			rom.putShort(getCoreFreqOffset(),  (short)((int) coreFreq >> 8));
			rom.put(getCoreFreqOffset() + 2, (byte) coreFreq);
			rom.putShort(getMemFreqOffset(),  (short)((int) memFreq >> 8));
			rom.put(getMemFreqOffset() + 2, (byte) memFreq);
			if (resFork.writeResource()) return(true);
			else return(false);
			}
		}

}
