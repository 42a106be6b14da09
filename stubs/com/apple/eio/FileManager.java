/*
 * Stand-in for Apple's com.apple.eio.FileManager (Mac OS X Java extensions), which this
 * machine lacks. Only the two members that Graphiccelerator calls.
 */
package com.apple.eio;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

public class FileManager {

    /**
     * Full path of a resource file that ships with the program.
     */
    public static String getResource(String resource) throws FileNotFoundException {
        // Searches the class path, where Apple's class looks in the application bundle's Resources
        // folder.
        URL url = FileManager.class.getClassLoader().getResource(resource);
        if (url == null || !"file".equals(url.getProtocol())) throw new FileNotFoundException(resource);
        try {
            return new File(url.toURI()).getPath();
        } catch (Exception e) {
            throw new FileNotFoundException(resource);
        }
    }

    /**
     * Opens the address in the desktop's browser.
     */
    public static void openURL(String url) throws IOException {
        try {
            // Uses the desktop browser through Desktop, not the Mac OS X launcher.
            Desktop.getDesktop().browse(new URI(url));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
