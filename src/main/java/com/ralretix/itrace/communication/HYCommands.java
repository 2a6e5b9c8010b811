package com.ralretix.itrace.communication;

/**
 * Command codes, signal types and PTZ codes used by the communication layer. Each value is fixed,
 * so an existing code must not change and a new one must not reuse a value. Entries are grouped by
 * purpose, not by number, so check the whole class for clashes before adding one.
 */
public class HYCommands {
    // Custom commands
    public final static int COMMAND_UNKNOWN_COMMAND			= 0x3C;
    public final static int COMMAND_GOODBYE					= 0x3D;
    public final static int COMMAND_UNLOCK_REC				= 0x28;	// !unused
    public final static int COMMAND_UNLOCK_ALL_RECS			= 0x29;	// !unused

    // Standard commands and codes
    public final static int COMMAND_ENCRYPT                 = 0x10; // data1=0-1020
    public final static int COMMAND_VERSION                 = 0x11; // data1=number=1
    
    public final static int COMMAND_PTZ                     = 0x12; // data1=code(Pan,tilt), data2=camera, data3=data
    /**
     * This is listed with the standard commands but numbered 0x40, next to values used further
     * down: 0x41 is trick play and 0x42 gets pictures.
     */
    public final static int COMMAND_INTERNAL_COMMAND		= 0x40;
    public final static int COMMAND_GETNAME                 = 0x14; // data1=1/Nargs data2=Nargs
    public final static int COMMAND_SET_CONFIG              = 0x17; // data=crc, data1=total bytes (Only used in lan protocol...)
    public final static int COMMAND_GET_CONFIG              = 0x18; // data=crc, (Only used in lan protocol...)
    public final static int COMMAND_TIMELINE                = 0x19; // data1=StartTime data2=EndTime data3=CamList data4=Code
    public final static int COMMAND_KEEP_ALIVE              = 0x1a;
    public final static int COMMAND_CHALLENGE               = 0x1b; // No data returned automatically, used to force a new challenge
    public final static int COMMAND_MD5_AUTH                = 0x1c; // data=password_crc
    public final static int COMMAND_EXEC_COMMAND            = 0x1d; // data1=command data2=arg
    public final static int COMMAND_GET_RECDAYS             = 0x1f; // data=Challenge returns datecodes of record days
    public final static int COMMAND_GET_SUBSET             	= 0x20;
    public final static int COMMAND_GET_MOTION             	= 0x21;
    public final static int COMMAND_GET_ACTIVECFG           = 0x22; // data1=Data Len, returns the last received active configuration/mappings
    public final static int COMMAND_SET_ACTIVECFG           = 0x23; // data1=Data Len, data=configuration data
    public final static int COMMAND_GET_LIVELIMITATIONS     = 0x39; // last received Live Limitation mappings
    // Transfer file command
    public final static int COMMAND_SEND_FILE               = 0x25; // Code=Filename
    public final static int COMMAND_GET_FILE                = 0x24; // Code=Filename
    // Configuration commands
    public final static int COMMAND_COPY_CONFIG             = 0x2b; // data1=target name, data2=filename
    public final static int COMMAND_SAVE_ACTIVECFG          = 0x2a; // data1=filename
    // Video file retrieval commands
    public final static int COMMAND_VIDEO_SEARCH			= 0x2c; // data1=Cameras, data2=Start time, data3=total bytes, data4=filters in order cam mot pir
    // Logging commands
    public final static int COMMAND_LOG_SEARCH			    = 0x2d; // data1=Cameras, data2=Start time, data3=filters
    public final static int COMMAND_EVENT_SEARCH			= 0x3a; // data1=Cameras, data2=Start time, data3=filters
    // Vision mode command
    public final static int COMMAND_VM22A           		= 0x45; // data1=Setup shift, data2 Secondary Index
    // Compression command
    public final static int COMMAND_ZIP						= 0x2e;
    public final static int COMMAND_ZIPPAYLOAD				= 0x2f;
    // Unlock HD commands
    public final static int COMMAND_GET_RECID_INFO			= 0x26; // Code=Record Cluster ID
    public final static int COMMAND_GET_HD_INFO				= 0x27;
    // Shutdown disk cmd
    public final static int COMMAND_SHUTDOWNDISK			= 0x31; // data1 key
    // Statusmap (XML statusmap)
    public final static int COMMAND_STATUSMAP				= 0x33; // data1= version data2=Sequence
    // Statusmap (XML statusmap ext)
    public final static int COMMAND_STATUSMAP_EX			= 0x4e; // data1= version data2=Sequence
    // Statusbit, simple status retrieval
    public final static int COMMAND_STATUSBIT               = 0x32; // data1=trashcode, data2=group, data3=index
    // Trick play commands
    public final static int COMMAND_TRICK 					= 0x41; // code=uuid, data1=ff/rev speed, data2=playhead position, data3=command
    // Page activity commands
    public final static int COMMAND_SET_PAGE_BIT			= 0x43;
    public final static int COMMAND_GETPICS                 = 0x42;
    public final static int COMMAND_ARM_DISARM				= 0x44;
    public final static int COMMAND_GETHIPICARDINFO 		= 0x48;
    public final static int COMMAND_GETHIKCARDINFO	 		= 0x49;
    public final static int COMMAND_GETIPCAMBRAND 		   	= 0x47;
    /**
     * This is separate from COMMAND_PTZ (0x12): it carries a sequence number in data, and the
     * command comes last.
     */
    public final static int COMMAND_PANTILTZOOM			   	= 0x46;        // data = sequence, data1 = camera, data2= speed, date3=Command
    public final static int COMMAND_GETNBRCAMSTREAMS        = 0x4a;	       // Num streams for all cameras currently connected (byte per cam)
    public final static int COMMAND_GETCONFIGMD5            = 0x4b;
    /**
     * Set and get priority both identify the caller by its local UUID in the code field.
     */
    public final static int COMMAND_SETCMS_PRIORITY			= 0x4f;        // data = Priority Sequence, data1=Camera, data2=Priority Level, code=Local UUID
    public final static int COMMAND_GETCMS_PRIORITY			= 0x50;        // code = local UUID
    public final static int COMMAND_COMMAND_SEARCH			= 0x4d;       
	// Data retrieval commands
    public final static int COMMAND_BACKUP_MEDIACHECK		= 0x4c; 	   // data = sequence, data1 = cameras, data2=start time, data3=end time, data4=mediaType 
    public final static int COMMAND_BACKUP_START			= 0x37; 	   // data = sequence, data1 = cameras, data2=start time, data3=end time, data4=mediaType 
    public final static int COMMAND_BACKUP_STATUS			= 0x38;
    public final static int COMMAND_POSTMOTION_SEARCH 		= 0x35;		   // Single Search Bar or Graph Search
    public final static int COMMAND_POSTMOTION_GRAPH_SEARCH 	 = 0x36;
    
    public final static int COMMAND_GET_TIMELINE_DATA		= 0x52;		// data1 = Request version, data2= camera, data3=start, data4=endtime, data5 fileFilter,data6 label filter

    //Default Configuration Commands 
    public final static int COMMAND_DEFAULT_CONFIG			= 0x3b;			// code=config, data1=config size in bytes
	
    public static final int COMMAND_CLIENTVERSION			= 0x30;
	
    // Signals
    public final static int TYPE_MAX_CONNECT_REACHED        = 0x101; // Let the GUI know about the max connected clients reached
    public final static int TYPE_NOTIFICATION				= 0x102; // Let GUI know that new information is available
    public final static int TYPE_PAGEACTIVE_NOTIFICATION    = 0x103;
    
    // Pantilt control values used when making hykill calls from the AVC command
    // for VCR and camera control...
    
    public final static int PTZ_PAN_LEFT                    = 0;
    public final static int PTZ_PAN_LEFT_STOP               = 1;
    public final static int PTZ_PAN_RIGHT                   = 2;
    public final static int PTZ_PAN_RIGHT_STOP              = 3;
    public final static int PTZ_TILT_UP                     = 4;
    public final static int PTZ_TILT_UP_STOP                = 5;
    public final static int PTZ_TILT_DOWN                   = 6;
    public final static int PTZ_TILT_DOWN_STOP              = 7;
    public final static int PTZ_ZOOM_IN                     = 8;
    public final static int PTZ_ZOOM_IN_STOP                = 9;
    public final static int PTZ_ZOOM_OUT                    = 10;
    public final static int PTZ_ZOOM_OUT_STOP               = 11;
    public final static int PTZ_FOCUS_NEAR                  = 12;
    public final static int PTZ_FOCUS_NEAR_STOP             = 13;
    public final static int PTZ_FOCUS_FAR                   = 14;
    public final static int PTZ_FOCUS_FAR_STOP              = 15;
    public final static int PTZ_IRIS_OPEN                   = 16;
    public final static int PTZ_IRIS_OPEN_STOP              = 17;
    public final static int PTZ_IRIS_CLOSE                  = 18;
    public final static int PTZ_IRIS_CLOSE_STOP             = 19;
    /**
     * Preset and aux codes 20 to 25 have no stop partner, so the even/odd pairing above does not
     * apply to them.
     */
    public final static int PTZ_PRESET_GOTO                 = 20;
    public final static int PTZ_PRESET_SET                  = 21;
    public final static int PTZ_PRESET_DELETE               = 22;
    public final static int PTZ_PRESET_HOME                 = 23;
    public final static int PTZ_AUX_SET                     = 24;
    public final static int PTZ_AUX_CLR                     = 25;
    public final static int PTZ_WASH                        = 26;
    public final static int PTZ_WASH_STOP                   = 27;
    public final static int PTZ_WIPE                        = 28;
    public final static int PTZ_WIPE_STOP                   = 29;
    /**
     * Values jump from 29 to 48, and 30 to 47 are not assigned here.
     */
    public final static int PTZ_POSITION_SET                = 48; // extra value is preset ID to use
    public final static int PTZ_POSITION_GET                = 49;
}
