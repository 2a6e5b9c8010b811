/*
 * Static helpers that format a date with the app's archive-list pattern and save a bitmap as JPEG
 * to the public Pictures directory, then register it with the media scanner and show a success or
 * failure toast.
 */
package com.ralretix.adpro.itrace;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoFragmentHelper {
	
	static public String dateToString(Context _context, Date _date)
	{
		// The pattern comes from a string resource, and a new formatter is built on each call.
		SimpleDateFormat dateformater = new SimpleDateFormat(_context.getString(R.string.archive_list_dateformat));
		
		return dateformater.format(_date);
	}	
	
	static public void savePicture(Context context, Bitmap bm, String imgName)
	{
		Bitmap bmToSave = bm;
        String strDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
    
        // An existing file with the same name is overwritten.
        File f = new File(strDirectory, imgName );
        try {
			OutputStream fOut = new FileOutputStream(f);
			
			// check resolution
			if (((bm.getHeight() == 288 && bm.getWidth() == 720)
			     ||
			     (bm.getHeight() == 128 && bm.getWidth() == 256)))
			{	// change height to proportional to width
				// Frames of 720x288 or 256x128 are stretched to a 4:3 height, e.g. 720 wide gives
				// 540 high; the bitmap passed in stays unchanged.
				bmToSave = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getWidth()*3/4, false);
			}
			bmToSave.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			
			fOut.flush();
			fOut.close(); 
			
			// The scan runs after the stream is closed, so the file is complete when it is
			// indexed.
			MediaScannerConnection.scanFile(context, new String[] { f.getPath() }, new String[] {"image/jpeg"}, null);
			
	        Toast.makeText(context.getApplicationContext(), R.string.snapshot_success, Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context.getApplicationContext(), R.string.snapshot_failed, Toast.LENGTH_SHORT).show();
		}
	}
}
