/*
 * Wraps a native library that queries graphics cards for the rest of the package; the library is
 * loaded once, when the class initializes. The two frequency getters rebuild an int from a
 * four-byte array returned by native code, divide it by 1000, and return zero when no array comes
 * back.
 */
package name.zaltanor.thomas.Graphiccelerator;

class Hardware{

    static {
        System.loadLibrary("Hardware");
    }

    boolean findDevices()
    {
        return findDev();
    };
    int getNextCardVendor()
    {
        return getNextVendor();
    };
    String getNextCardName()
    {
        return getNextName();
    };
    String getCardModel()
    {
        return new String(getModel());
    };
    float getCoreFrequency()
    {
        byte[] freqbytes = getCoreFreq();
        int freq;

        if(freqbytes!=null)
        {
            // Bytes are read big-endian and masked to unsigned, e.g. {0,0,0x03,0xE8} gives 1000,
            // which the division below turns into 1.0.
            freq=((freqbytes[0]&0xFF)<<24)+((freqbytes[1]&0xFF)<<16)+((freqbytes[2]&0xFF)<<8)+
                    (freqbytes[3]&0xFF);
            return (float)freq/1000;
        }
        else
            return 0f;

    };
    float getMemFrequency()
    {
        byte[] freqbytes = getMemFreq();
        int freq;

        if(freqbytes!=null)
        {
            freq=((freqbytes[0]&0xFF)<<24)+((freqbytes[1]&0xFF)<<16)+((freqbytes[2]&0xFF)<<8)+
                    (freqbytes[3]&0xFF);
            return (float)freq/1000;
        }
        else
            return 0f;
    };

    private native boolean findDev();
    private native int getNextVendor();
    private native String getNextName();
    private native byte[] getModel();
    private native byte[] getCoreFreq();
    private native byte[] getMemFreq();
}
