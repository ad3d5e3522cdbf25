/*
 * Loads the library named native and declares emustart, which takes a byte array and this
 * instance; println writes text bytes to console when one is set.
 */
package ru.brineza.sapphire.debug.customemulatoradapter.almaz18T_emulator;

import java.io.IOException;
import java.io.OutputStream;

public class EmulatorJNI {
	
	static
	{
		System.loadLibrary("native");
	}
	
	public native byte[] emustart(byte[] ar, EmulatorJNI instance);

    private OutputStream console;

    public void println(String text) {
    	if (console != null) {
    		byte[] outdata = text.getBytes();
		  	try {
		  		console.write(outdata);
		  	} catch (IOException err) {
		  		err.printStackTrace();
		  	}
    	} 
    }
}
