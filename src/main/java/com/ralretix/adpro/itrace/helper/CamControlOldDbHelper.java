/*
 * Reads camera server records from a SQLite database named camcontrol in the app's database
 * directory. The constructor stores that file's path in a static field. openDataBase opens the
 * file directly by that path, not through SQLiteOpenHelper's own getters. getEntries then reads
 * every row of camserver_list into CamControlDbEntry objects, so openDataBase must succeed before
 * getEntries is called. The create and upgrade hooks only log, so the helper never builds or
 * migrates the table itself.
 */
package com.ralretix.adpro.itrace.helper;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralretix.itrace.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class CamControlOldDbHelper extends SQLiteOpenHelper
{
	private static String TAG = "CamConrolOldDbHelper";
	private static String DB_NAME = "camcontrol";
	/**
	 * Static, so each new helper overwrites it for all instances. It is set from
	 * Context.getDatabasePath for the database name.
	 */
	private static File dbFile;

	public static final String TABLE_NAME = "camserver_list";
	public static final String ID_COLUMN = "_id";
	public static final String NAME_COLUMN = "cam_name";
	public static final String HOST_COLUMN = "host";
	public static final String USERNAME_COLUMN = "username";
	public static final String PASSWORD_COLUMN = "password";
	public static final String POSITION_COLUMN = "position";

	private SQLiteDatabase mDataBase;
	private final Context mContext;

	public CamControlOldDbHelper(Context context)
	{
		// Version 1 is passed. Since onCreate and onUpgrade do nothing, any table must already
		// exist in the file.
		super(context, DB_NAME, null, 1);

	    Logger.LOGI(TAG, "Constructor");

	    dbFile = context.getDatabasePath(DB_NAME);

	    mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Logger.LOGI(TAG, "onCreate");
		// nothing to be done
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Logger.LOGI(TAG, "onUpgrade");
		// nothing to be done
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		Logger.LOGI(TAG, "onOpen");
	}

	/*
	 * Check whether the DB exist
	 */
	private boolean checkDataBase()
	{
		File dbFile = new File(CamControlOldDbHelper.dbFile + DB_NAME);
		return dbFile.exists();
	}

	/**
	* Copies the database from the assets to the database path.
	* */
	private void copyDataBase() throws IOException
	{
		// Open db file from application package inputstream
		InputStream mInput = mContext.getAssets().open(DB_NAME);

		// Open the empty db as the output stream
		String outFileName = dbFile + DB_NAME;

		OutputStream mOutput = new FileOutputStream(outFileName);

		// transfer bytes from the inputfile to the output file
		byte[] mBuffer = new byte[1024];

		int mLength;

		// read returns -1 at the end of the stream, and each pass writes only the bytes actually
		// read into the 1024-byte buffer.
		while ((mLength = mInput.read(mBuffer)) > 0)
		{
			mOutput.write(mBuffer, 0, mLength);
		}

		// Close the streams
		mOutput.flush();
		mOutput.close();
		mInput.close();
	}

	public boolean openDataBase() throws SQLException
	{
		// CREATE_IF_NECESSARY turns a missing file into an empty database. getEntries would then
		// fail on the missing table, not this call.
		mDataBase = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.CREATE_IF_NECESSARY);
		return (mDataBase != null);
	}

	/**
	 * Closes the handle opened directly by openDataBase first, then lets SQLiteOpenHelper close
	 * any database it opened itself.
	 */
	@Override
	public synchronized void close()
	{
    	if (mDataBase != null)
	  		mDataBase.close();

    	// call parent
    	super.close();
	}

	public List<CamControlDbEntry> getEntries()
	{
		ArrayList<CamControlDbEntry> res = new ArrayList<CamControlDbEntry>();
		String[] Cols = { CamControlOldDbHelper.NAME_COLUMN, CamControlOldDbHelper.HOST_COLUMN, CamControlOldDbHelper.USERNAME_COLUMN, CamControlOldDbHelper.PASSWORD_COLUMN };

    	// No selection or ordering is given, so all rows come back in SQLite's default order. The
    	// column indexes read below follow the order of the Cols array.
    	Cursor cursor = mDataBase.query(CamControlOldDbHelper.TABLE_NAME, Cols,
    			null, null, null, null, null);

        // moveToFirst is false on an empty table, which gives an empty list.
        if (cursor.moveToFirst()) {
            do {
            	CamControlDbEntry dbe = new CamControlDbEntry();
            	dbe.name = cursor.getString(0);
            	dbe.address = cursor.getString(1);
            	dbe.user = cursor.getString(2);
            	dbe.password = cursor.getString(3);
            	res.add(dbe);
            } while (cursor.moveToNext());
        }

		return res;
	}
}
