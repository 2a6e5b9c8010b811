package com.ralretix.itrace_db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper owning three tables: Sites, Devices and Camera. Devices point to a site through site_id
 * and cameras to a device through device_id. The schema declares no foreign keys, so cascading
 * deletes are done in code by deleteSite and deleteDevice.
 */
public class ItraceDataSource extends SQLiteOpenHelper {

    /**
     * Changing this runs onUpgrade, whose branches are written for versions 3 and 4 only.
     */
    public static final int DATABASE_VERSION = 4;
    public static final String DATABASE_NAME = "ITrace";
    public static final String DATABASE_TABLE_SITES = "Sites";
    public static final String DATABASE_TABLE_DEVICES = "Devices";
    public static final String DATABASE_TABLE_CAMERAS = "Camera";

    // Id Col
    public static final String KEY_ROWID = "id";
    public static final String KEY_SITES_NAME = "name";
    public static final String KEY_SITES_LAYOUTS = "layouts";

    // Device table
    public static final String KEY_DEVS_NAME = "name";
    public static final String KEY_DEVS_ADDRESS = "address";
    public static final String KEY_DEVS_DEVICETYPE = "device_type";
    public static final String KEY_DEVS_CONTROLPORT = "control_port";
    public static final String KEY_DEVS_USERNAME = "username";
    public static final String KEY_DEVS_PASSWORD = "password";
    public static final String KEY_DEVS_RTSP_PORT = "rtsp_port";
    public static final String KEY_DEVS_SITE_ID = "site_id";
    public static final String KEY_DEVS_ARCH_PW1 = "archpw1";
    public static final String KEY_DEVS_ARCH_PW2 = "archpw2";


    // Camera Table
    public static final String KEY_CAMERA_AVAILABLE = "available";
    public static final String KEY_CAMERA_CANPTS = "can_ptz";
    public static final String KEY_CAMERA_NAME = "name";
    public static final String KEY_CAMERA_CANAUDIO = "can_audio";
    public static final String KEY_CAMERA_CONFIG = "config";
    public static final String KEY_CAMERA_INDEX = "cam_index";
    public static final String KEY_CAMERA_DEVICE_ID = "device_id";


    public ItraceDataSource(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters: sites are read by position (0 id, 1 name, 2 layouts). The upgrade
        // adds layouts with ALTER TABLE, which appends it last, so upgraded and new databases
        // share this order.
        String CREATE_SITE_TABLE = "CREATE TABLE " + DATABASE_TABLE_SITES + " ( " +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " name TEXT NOT NULL,  "
                + KEY_SITES_LAYOUTS + " TEXT );";

        db.execSQL(CREATE_SITE_TABLE);

        // Order must match the indexes 0 to 10 in CursorToItraceDevice. The archive password
        // columns come last and allow null, as they do when added by ALTER TABLE during an
        // upgrade.
        String CREATE_DEVICE_TABLE = "CREATE TABLE " + DATABASE_TABLE_DEVICES + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " name TEXT NOT NULL , address TEXT NOT NULL , device_type INTEGER NOT NULL , "
                + "control_port INTEGER NOT NULL , username TEXT NOT NULL , password TEXT NOT NULL , "
                + "rtsp_port INTEGER NOT NULL , site_id INTEGER NOT NULL, archpw1 TEXT, archpw2 TEXT ); ";

        db.execSQL(CREATE_DEVICE_TABLE);

        // Order must match CursorToItraceCamera: 0 id, 1 available, 2 config, 3 cam_index, 4
        // device_id.
        String CREATE_CAM_TABLE = "CREATE TABLE " + DATABASE_TABLE_CAMERAS + " ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + " available INTEGER NOT NULL , config TEXT NOT NULL , cam_index INTEGER NOT NULL , "
                + "device_id INTEGER NOT NULL); ";


        db.execSQL(CREATE_CAM_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // 3 to 4 adds only layouts. Below 3 to 4 adds layouts and both archive passwords. Any
        // target of 3 adds the passwords. Every other pair drops all tables and rebuilds them,
        // which loses all stored rows.
        if(newVersion == 4 && oldVersion == 3)
        {
            String ADD_COLUMN_LAYOUTS = "ALTER TABLE "+DATABASE_TABLE_SITES+" ADD COLUMN "+KEY_SITES_LAYOUTS+" TEXT ";
            db.execSQL(ADD_COLUMN_LAYOUTS);
        }
        else if(newVersion == 4 && oldVersion < 3)
        {
            String ADD_COLUMN_LAYOUTS = "ALTER TABLE "+DATABASE_TABLE_SITES+" ADD COLUMN "+KEY_SITES_LAYOUTS+" TEXT";
            String ADD_COLUMN_ARCH_PW1 = "ALTER TABLE "+DATABASE_TABLE_DEVICES+" ADD COLUMN "+KEY_DEVS_ARCH_PW1+" TEXT";
            String ADD_COLUMN_ARCH_PW2 = "ALTER TABLE "+DATABASE_TABLE_DEVICES+" ADD COLUMN "+KEY_DEVS_ARCH_PW2+" TEXT";
            db.execSQL(ADD_COLUMN_LAYOUTS);
            db.execSQL(ADD_COLUMN_ARCH_PW1);
            db.execSQL(ADD_COLUMN_ARCH_PW2);
        }
        else if(newVersion == 3)
        {
            String ADD_COLUMN_ARCH_PW1 = "ALTER TABLE "+DATABASE_TABLE_DEVICES+" ADD COLUMN "+KEY_DEVS_ARCH_PW1+" TEXT";
            String ADD_COLUMN_ARCH_PW2 = "ALTER TABLE "+DATABASE_TABLE_DEVICES+" ADD COLUMN "+KEY_DEVS_ARCH_PW2+" TEXT";
            db.execSQL(ADD_COLUMN_ARCH_PW1);
            db.execSQL(ADD_COLUMN_ARCH_PW2);
        }
        else
        {
            // Tables are dropped first because the CREATE TABLE statements in onCreate fail if a
            // table already exists.
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_SITES);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DEVICES);
            db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_CAMERAS);
            onCreate(db);
        }
    }


    /**
     * Reads by column position, so the query must return all columns in table order.
     */
    private DbItraceCamera CursorToItraceCamera(Cursor cursor)
    {
        DbItraceCamera it = new DbItraceCamera();
        it.setId(cursor.getLong(0));
        // Availability is stored as an integer; any nonzero value reads as true.
        it.setAvaiable(cursor.getInt(1)!=0);
        it.setConfigData(cursor.getString(2));
        it.setIndex(cursor.getInt(3));
        it.setDevId(cursor.getInt(4));
        return it;
    }


    /**
     * The id is left out, so an insert gets a fresh AUTOINCREMENT id and an update keeps the row's
     * id.
     */
    private ContentValues ItraceCameraToContentValues(DbItraceCamera camera)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_CAMERA_AVAILABLE, camera.isAvaiable()?1:0);
        cv.put(KEY_CAMERA_CONFIG, camera.getConfigData());
        cv.put(KEY_CAMERA_INDEX, camera.getIndex());
        cv.put(KEY_CAMERA_DEVICE_ID, camera.getDevId());
        return cv;
    }
    /**
     * Adds a new camera object to the database
     * @param camera - Camera to be added
     */
    public void addCamera(DbItraceCamera camera)
    {
        SQLiteDatabase db = getWritableDatabase();
        // The id returned by insert is not stored back into the camera object.
        db.insert(DATABASE_TABLE_CAMERAS, null, ItraceCameraToContentValues(camera));
    }

    /**
     * Deletes camera from the database using the camera's primary key id
     * @param camera - Camera to be deleted
     * @return success
     */
    public boolean deleteCamera(DbItraceCamera camera)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Returns true only if a row with this id existed.
        return db.delete(DATABASE_TABLE_CAMERAS, KEY_ROWID+"="+String.valueOf(camera.getId()), null) > 0;
    }


    /**
     * Updates a camera
     * @param camera - Camera to be updated
     */
    public void updateCamera(DbItraceCamera camera)
    {
        // Camera ids come from AUTOINCREMENT and start at 1, so an id of 0 or -1 matches no row
        // and nothing changes.
        String strFilter = KEY_ROWID + " = " + String.valueOf(camera.getId());
        ContentValues args = ItraceCameraToContentValues(camera);

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(DATABASE_TABLE_CAMERAS, args, strFilter, null);

    }


    /**
     * Updates the camera stored with the same device id and index, if there is one
     * @param camera - Camera to be updated
     */
    public void updateCameraByDeviceAndIndex(DbItraceCamera camera)
    {
        DbItraceCamera existingCam = findCameraOfDeviceAndIndex(camera.getDevId(), camera.getIndex());

        if(existingCam!=null)
        {
            // Overwrites the caller's id with the stored row's id so that updateCamera targets
            // that row.
            camera.setId(existingCam.getId());
            updateCamera(camera);
        }
    }



    /**
     * Inserts a camera unless one with the same device id and index is already stored
     * @param camera - Camera to be added
     */
    public void addCameraByDeviceAndIndex(DbItraceCamera camera)
    {
        // The pair of device id and index is kept unique only by this check. The schema has no
        // such constraint, and addCamera inserts duplicates.
        DbItraceCamera existingCam = findCameraOfDeviceAndIndex(camera.getDevId(), camera.getIndex());

        if(existingCam==null)
        {
            addCamera(camera);
        }
    }


    /**
     * Gets a list of available cameras for a device
     * @param device_id
     */
    public List<DbItraceCamera> getCamerasOfDevice(long device_id)
    {
        SQLiteDatabase db = getReadableDatabase();

        List<DbItraceCamera> camLst = new ArrayList<>();
        String[] Args = {String.valueOf(device_id)};
        // A null column list selects every column in table order, as CursorToItraceCamera needs.
        Cursor cursor = db.query(DATABASE_TABLE_CAMERAS, null, KEY_CAMERA_DEVICE_ID+" = ?", Args, null, null, null);

        // A device with no cameras yields an empty list, never null.
        if(cursor.moveToFirst())
        {
            do
            {
                DbItraceCamera camera = CursorToItraceCamera(cursor);
                camLst.add(camera);
            }while(cursor.moveToNext());
        }

        return camLst;
    }

    /**
     * Finds a camera using the device id and the index
     * @param device_id
     * @param index
     * @return camera if found, null otherwise
     */
    public DbItraceCamera findCameraOfDeviceAndIndex(long device_id, int index)
    {
        SQLiteDatabase db = getReadableDatabase();

        String[] Args = {String.valueOf(device_id), String.valueOf(index)};
        Cursor cursor = db.query(DATABASE_TABLE_CAMERAS, null, KEY_CAMERA_DEVICE_ID+" = ? AND "+KEY_CAMERA_INDEX+" = ?", Args, null, null, null);

        // If duplicates exist for the pair, the first row returned is used.
        if(cursor.moveToFirst())
        {
            return CursorToItraceCamera(cursor);
        }
        else
            return null;
    }

    /**
     * Deletes all cameras of one devie from the data base
     * @param device_id
     * @return (success)
     */
    public boolean deleteAllCamerasOfDevice(long device_id)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Returns true even when the device had no cameras. Callers rely on this to go on with
        // their next step.
        db.delete(DATABASE_TABLE_CAMERAS, KEY_CAMERA_DEVICE_ID+"="+String.valueOf(device_id), null);
        return true;
    }

    /**
     * Replaces the camera list to the one snpashot from the devie collected earlier
     * This is, all current cameras from the device are deleted, and the ones on the snapshot are
     * inserted into the db
     * @param camList - Cameras collected from the device
     * @param device_id - device id
     * @return (success)
     */
    public boolean replaceCamerasOfDevice(List<DbItraceCamera> camList, long device_id)
    {
        // Always true, so the snapshot is always inserted after the old rows are removed.
        if(deleteAllCamerasOfDevice(device_id))
        {
            for(DbItraceCamera itCam : camList)
            {
                // Forces every camera onto this device. The caller's objects are changed, and
                // their ids are ignored on insert.
                itCam.setDevId(device_id);
                addCamera(itCam);
            }
            return  true;
        }
        else
            return false;
    }


    /**
     * Indexes 0 to 10 follow the column order of the Devices table, with archpw1 and archpw2 last.
     */
    private DbItraceDevice CursorToItraceDevice(Cursor cursor)
    {
        DbItraceDevice it = new DbItraceDevice();
        it.setId(cursor.getLong(0));
        it.setName(cursor.getString(1));
        it.setAddress(cursor.getString(2));
        it.setDeviceTypeIdx(cursor.getInt(3));
        it.setControlPort(cursor.getInt(4));
        it.setUsername(cursor.getString(5));
        it.setPassword(cursor.getString(6));
        it.setRtspPort(cursor.getInt(7));
        it.setSiteId(cursor.getLong(8));
        it.setArchivePassword1(cursor.getString(9));
        it.setArchivePassword2(cursor.getString(10));
        return it;
    }

    /**
     * The site id is passed separately. updateDevice passes the device's own value.
     */
    private ContentValues ItraceDeviceToContentValues(DbItraceDevice device, long site_id)
    {
        ContentValues cv = new ContentValues();
        cv.put(KEY_DEVS_NAME, device.getName());
        cv.put(KEY_DEVS_ADDRESS, device.getAddress());
        cv.put(KEY_DEVS_DEVICETYPE, device.getDeviceTypeIdx());
        cv.put(KEY_DEVS_CONTROLPORT, device.getControlPort());
        cv.put(KEY_DEVS_USERNAME, device.getUsername());
        cv.put(KEY_DEVS_PASSWORD, device.getPassword());
        cv.put(KEY_DEVS_RTSP_PORT, device.getRtspPort());
        cv.put(KEY_DEVS_SITE_ID, site_id);
        cv.put(KEY_DEVS_ARCH_PW1, device.getArchivePassword1());
        cv.put(KEY_DEVS_ARCH_PW2, device.getArchivePassword2());
        return cv;

    }

    /**
     * Gives a device object by its id
     * @param id - Device Id
     * @return device if found, null otherwise
     */
    public DbItraceDevice getDevice(long id)
    {
        SQLiteDatabase db = getReadableDatabase();
        DbItraceDevice device = null;

        String[] Args = {String.valueOf(id)};
        Cursor result = db.query(DATABASE_TABLE_DEVICES, null, KEY_ROWID+" = ?", Args, null, null, null);

        // With several matches only the first row is returned.
        if(result.getCount()>0)
        {
            result.moveToFirst();
            device = CursorToItraceDevice(result);
        }
        return device;
    }

    /**
     * Finds a device by its address and port number
     * @param address  - Address (maybe ip or string address)
     * @param ctrlPort  - Control port
     * @return - Point to the deivce, null if the device was not found
     */
    public DbItraceDevice findDeviceByIpAndCtrlPort(String address, int ctrlPort)
    {
        SQLiteDatabase db = getReadableDatabase();
        DbItraceDevice device = null;
        String[] Args = {address, String.valueOf(ctrlPort)};
        // Address is matched as exact text. If several devices share address and port, the first
        // row wins.
        Cursor result = db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVS_ADDRESS+" = ? AND "+KEY_DEVS_CONTROLPORT+" = ?", Args, null, null, null);

        if(result.getCount()>0)
        {
            result.moveToFirst();
            device = CursorToItraceDevice(result);
        }
        return device;
    }


    /**
     * Adds device to the database
     * @param device - device pointer
     * @param site_id - site id where the device belogs to
     */
    public void addDevice(DbItraceDevice device, long site_id)
    {
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 on failure, and that value becomes the device id.
        long id = db.insert(DATABASE_TABLE_DEVICES, null, ItraceDeviceToContentValues(device, site_id));
        device.setId(id);
    }

    /**
     * Deletes device from the data base
     * @param device - pointer to the device
     * @return Success?
     */
    public boolean deleteDevice(DbItraceDevice device)
    {
        SQLiteDatabase db = getWritableDatabase();
        // Cameras are removed first. Because that step always reports true, the result only shows
        // whether the device row existed.
        return  deleteAllCamerasOfDevice(device.getId())
                && db.delete(DATABASE_TABLE_DEVICES, KEY_ROWID + "=" + String.valueOf(device.getId()), null) > 0;
    }


    /**
     * Delete all the devices from the database
     * @return true if any device was deleted
     */
    public boolean deleteAllDevices()
    {
        SQLiteDatabase db = getWritableDatabase();
        // Only the Devices table is cleared; rows in Camera are left as they are.
        return db.delete(DATABASE_TABLE_DEVICES, null, null) > 0;
    }

    /**
     * Updates a device
     * @param device - device to be updated
     */
    public void updateDevice(DbItraceDevice device)
    {
        String strFilter = KEY_ROWID + " = " + String.valueOf(device.getId());
        // Keeps the device in the site stored on the object.
        ContentValues args = ItraceDeviceToContentValues(device, device.getSiteId());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(DATABASE_TABLE_DEVICES, args, strFilter, null);
    }

    /**
     * Gets number of devices of a site, by site id
     * @param site_id - ID of the site
     * @return number of device
     */
    public int getNumDevicesOfSite(long site_id)
    {
        SQLiteDatabase db = getReadableDatabase();

        String[] Args = {String.valueOf(site_id)};
        // Counts by fetching every matching row.
        Cursor result = db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVS_SITE_ID+" = ?", Args, null, null, null);
        return result.getCount();

    }

    /**
     * Gets hte list of all devices of a site
     * @param site_id - id of the site
     */
    public List<DbItraceDevice> getDevicesOfSite(long site_id)
    {
        SQLiteDatabase db = getReadableDatabase();

        String[] Args = {String.valueOf(site_id)};
        Cursor cursor = db.query(DATABASE_TABLE_DEVICES, null, KEY_DEVS_SITE_ID+" = ?", Args, null, null, null);

        List<DbItraceDevice> deviceLst = new ArrayList<>();

        if(cursor.moveToFirst())
        {
            do{
                DbItraceDevice device = CursorToItraceDevice(cursor);
                deviceLst.add(device);
            }while(cursor.moveToNext());
        }
        return deviceLst;


    }


    /**
     * Returns the list of all devices available
     */
    public List<DbItraceDevice> getAllDevices()
    {
        SQLiteDatabase db = getReadableDatabase();
        // SELECT * keeps table column order for positional reading.
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE_DEVICES;

        List<DbItraceDevice> devLst = new ArrayList<>();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            do
            {
                DbItraceDevice device = CursorToItraceDevice(cursor);
                devLst.add(device);
            }while(cursor.moveToNext());
        }

        return devLst;
    }

    /**
     * Adds a site to the database. The site struct will be updated with its id
     * @param site - Site object to be added
     */
    public void addSite(DbItraceSite site)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(KEY_SITES_NAME, site.getName());
        cv.put(KEY_SITES_LAYOUTS, site.getLayoutConfig());
        // insert returns -1 on failure, and that is stored as the site id.
        long id = db.insert(DATABASE_TABLE_SITES, null, cv);
        site.setId(id);
    }

    /**
     * Tries to find the site with a name
     * @param name - Sitename
     * @return Site Pointer
     */
    public DbItraceSite findSite(String name)
    {
        SQLiteDatabase db = getReadableDatabase();
        DbItraceSite site = null;

        String[] Args = {name};
        // Exact, case-sensitive match. Names are not unique, so the first match is returned.
        Cursor result = db.query(DATABASE_TABLE_SITES, null, KEY_SITES_NAME+" = ? ", Args, null, null, null);
        if(result.getCount()>0)
        {
            result.moveToFirst();
            site = new DbItraceSite();
            site.setId(result.getLong(0));
            site.setName(result.getString(1));

            if(result.getColumnCount()>1)
                site.setLayoutConfig(result.getString(2));
        }
        return site;
    }


    /**
     * Deletes a site using its Id from the database
     * @return succesfully deleted ?
     */
    public boolean deleteSite(DbItraceSite site)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Devices are looked up by site id after the site row is gone, which works because nothing
        // links them. Devices and their cameras are removed only if the site row existed.
        if(db.delete(DATABASE_TABLE_SITES, KEY_ROWID+"="+String.valueOf(site.getId()), null) > 0)
        {
            List<DbItraceDevice> devicesOfSites = getDevicesOfSite(site.getId());
            for(DbItraceDevice it:devicesOfSites)
                deleteDevice(it);

            return true;
        }
        else
            return false;
    }

    /**
     * Deletes All the sies from the database
     * @return Success
     */
    public boolean deleteAllSites()
    {
        // Runs one delete pass per site, then per device. Returns true regardless of outcome.
        List<DbItraceSite> siteList = getSites();

        for(DbItraceSite site:siteList)
            deleteSite(site);

        return true;

    }


    /**
     * Updates a site
     * @param site - Site to be updated
     */
    public void updateSite(DbItraceSite site)
    {
        String strFilter = KEY_ROWID + " = " + String.valueOf(site.getId());
        ContentValues args = new ContentValues();
        args.put(KEY_SITES_NAME, site.getName());
        args.put(KEY_SITES_LAYOUTS, site.getLayoutConfig());

        SQLiteDatabase db = this.getWritableDatabase();
        db.update(DATABASE_TABLE_SITES, args, strFilter, null);

    }



    /**
     * Gives a site object by its id
     * @param id - Site Id
     * @return site if found, null otherwise
     */
    public DbItraceSite getSite(long id)
    {
        SQLiteDatabase db = getReadableDatabase();
        DbItraceSite site = null;

        String[] Args = {String.valueOf(id)};
        Cursor result = db.query(DATABASE_TABLE_SITES, null, KEY_ROWID+" = ?", Args, null, null, null);

        if(result.getCount()>0)
        {
            result.moveToFirst();
            site = new DbItraceSite();
            site.setId(result.getLong(0));
            site.setName(result.getString(1));

            if(result.getColumnCount()>1)
                site.setLayoutConfig(result.getString(2));
        }
        return site;
    }

    public List<DbItraceSite> getSites()
    {
        SQLiteDatabase db = getReadableDatabase();
        String selectQuery = "SELECT  * FROM " + DATABASE_TABLE_SITES;

        List<DbItraceSite> siteLst = new ArrayList<>();

        Cursor cursor = db.rawQuery(selectQuery, null);

        if(cursor.moveToFirst())
        {
            do
            {
                DbItraceSite itSite = new DbItraceSite();
                itSite.setId(cursor.getLong(0));
                itSite.setName(cursor.getString(1));
                if(cursor.getColumnCount()>1)
                    itSite.setLayoutConfig(cursor.getString(2));
                siteLst.add(itSite);
            }while(cursor.moveToNext());
        }

        return siteLst;
    }

    /**
     * Gets a list of Sites with at last one device attached
     */
    public List<DbItraceSite> getValidSites()
    {
        // Issues one count query per site.
        List<DbItraceSite> avaiableSites = getSites();
        List<DbItraceSite> validSites = new ArrayList<>();


        for(DbItraceSite site:avaiableSites)
        {
            if(getNumDevicesOfSite(site.getId())>0)
                validSites.add(site);
        }

        return validSites;
    }
}
