/*
 * Wraps a native resource-fork library for one fixed path; the library is loaded once, when the
 * class initializes. Only openResourceF passes the path, so the other native calls take no file
 * argument and act on whatever state the native side keeps from opening. The two message methods
 * send failures to the application's error display.
 */
package name.zaltanor.thomas.Graphiccelerator;

import java.nio.ByteBuffer;

class ResourceFork{

    private final String path;
    private final Application app;

    ResourceFork(Application iApp, String iPath)
    {
        app = iApp;
        path = iPath;
    }

    boolean openResourceF()
    {
        return openResFork(path);
    };

    void closeResourceF(){
        closeResFork();
    }

    ByteBuffer getResource()
    {
        return getRes();
    };

    boolean addResource(byte[] devROM, int length, String what)
    {
        return addRes(devROM, length, what);
    };
    boolean writeResource()
    {
        return writeRes();
    };
    void writeError(int execCode)
    {
        app.errorMessage("Carbon error " + execCode);
    }
    void invalidROM()
    {
        app.errorMessage(Application.resources.getString("invalidROMError"));
    }

    private native boolean openResFork(String path);
    private native void closeResFork();
    private native ByteBuffer getRes();
    private native boolean addRes(byte[] devROM, int length, String what);
    private native boolean writeRes();

    static {
        System.loadLibrary("ResFork");
    }
}
