/*
 * Writes a slice of a byte array to a named file in the root of external storage and reports the
 * outcome as a boolean instead of throwing. Each I/O failure is printed and turns the result
 * false. dump is the whole-array shortcut.
 */
package com.ralretix.itrace.util;

import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDump {
	public static boolean dumpToFile(String filename, byte[] in, int offset, int length) {
		
		File path = Environment.getExternalStorageDirectory();
		File outFile = new File(path.getAbsolutePath() + "/" + filename);
		BufferedOutputStream out = null;
		try {
			// Opening creates or truncates the file. If it fails, there is no stream to close, so
			// the method returns at once.
			out = new BufferedOutputStream(new FileOutputStream(outFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		
		boolean success = true;
		try {
			out.write(in,offset,length);
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		
		// Flushing is skipped after a failed write, but the stream is still closed below.
		if(success)
		{
			try {
				out.flush();
			} catch (IOException e) {
				e.printStackTrace();
				success = false;
			}
		}

		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	public static boolean dump(String filename, byte[] in) {
		// in must be non-null because its length is read here.
		return dumpToFile(filename, in, 0, in.length);
	}
}
