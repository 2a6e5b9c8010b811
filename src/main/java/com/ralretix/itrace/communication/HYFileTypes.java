/*
 * Integer codes that tag file categories. The general types sit at 0x00 to 0x05. Two series of
 * eight consecutive codes follow, at 0xE0 to 0xE7 and 0xF0 to 0xF7, and then single codes from
 * 0xF8 to 0xFD.
 */
package com.ralretix.itrace.communication;

public class HYFileTypes {
   /**
    * Zero stands for an unknown type.
    */
   public static final int FILETYPE_UNKNOWN            = 0x00;
   public static final int FILETYPE_USER               = 0x01;
   public static final int FILETYPE_LICENSE            = 0x02;
   public static final int FILETYPE_FIRMWARE           = 0x03;
   public static final int FILETYPE_HIPI               = 0x04;
   public static final int FILETYPE_CAMDEF             = 0x05;
   
   // Server configurations
   public static final int FILETYPE_CONFIG_00			= 0xE0;
   /**
    * The server configuration codes are consecutive, so entry n is 0xE0 + n; for example, entry 3
    * is 0xE3.
    */
   public static final int FILETYPE_CONFIG_01			= 0xE1;
   public static final int FILETYPE_CONFIG_02			= 0xE2;
   public static final int FILETYPE_CONFIG_03			= 0xE3;
   public static final int FILETYPE_CONFIG_04			= 0xE4;
   public static final int FILETYPE_CONFIG_05			= 0xE5;
   public static final int FILETYPE_CONFIG_06			= 0xE6;
   public static final int FILETYPE_CONFIG_07			= 0xE7;
   
   //NetIO configurations
   public static final int FILETYPE_NETIO_00			= 0xF0;
   /**
    * The NetIO series follows the same pattern from 0xF0; for example, entry 5 is 0xF5, and the
    * last entry, 0xF7, sits just below the USBIO codes.
    */
   public static final int FILETYPE_NETIO_01			= 0xF1;
   public static final int FILETYPE_NETIO_02			= 0xF2;
   public static final int FILETYPE_NETIO_03			= 0xF3;
   public static final int FILETYPE_NETIO_04			= 0xF4;
   public static final int FILETYPE_NETIO_05			= 0xF5;
   public static final int FILETYPE_NETIO_06			= 0xF6;
   public static final int FILETYPE_NETIO_07			= 0xF7;
	
   //USBIO configurations
   public static final int FILETYPE_USBIO_00_CFG		= 0xF8;
   /**
    * The two USBIO configuration codes take 0xF8 and 0xF9, just before FILETYPE_USBIO at 0xFA.
    * Every code here fits in one unsigned byte, and the highest is 0xFD.
    */
   public static final int FILETYPE_USBIO_01_CFG		= 0xF9;
	   
   public static final int FILETYPE_USBIO				= 0xFA;
	   
   public static final int FILETYPE_DTC				    = 0xFB; 
   public static final int FILETYPE_CURRENT_CFG         = 0xFC;
   public static final int FILETYPE_VIDEO_CFG           = 0xFD;
}
