/*
 * Parses a fixed-column alarm notification string into public fields. The constructor moves a
 * cursor through the string, reads each field at a fixed width and skips one separator after it,
 * then derives the view type and the quad id. A zero camera mask forces text view and clears the
 * quad id. The string must reach at least offset 109 or substring throws.
 */
package com.ralretix.itrace.communication.data;

import java.math.BigInteger;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HYNotificationEvent 

{
	
	
	public enum EAlarmViewType 
	{
		EAVT_LIVE, 
		EAVT_QUAD, 
		EAVT_DURESS, 
		EAVT_TEXT, 
		EAVT_OTHER,
	}
	
	public String deviceName;
	public int eventId;
	
	
	public Date eventDate;
	public String alarmSign;
	public Date receivedDate;
	
	public int zoneNumber;
	public int alarmNumber;
	public String alarmType;
	
	public int profileNumber;
	public String zoneText;
	public String alarmText;
	public int cameraMask;
	
	public String eventUrl;
	public String emailId;
	
	public EAlarmViewType viewType;
	public long quadId;
	public Date reviewDate;
			
	/**
	 * Throws ParseException when the leading timestamp does not match dd-MM-yy HH:mm:ss.
	 */
	public HYNotificationEvent(String eventParams) throws ParseException
	{
		int curIndex = 0;
		DateFormat formater = new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.ENGLISH);
		eventDate = formater.parse(eventParams.substring(curIndex, curIndex + 17));
		curIndex +=18;
		
		alarmSign = eventParams.substring (curIndex, curIndex +  1);
		// A one-character sign is followed by two skipped characters.
		curIndex +=3;
		
		zoneNumber = Integer.parseInt(eventParams.substring (curIndex, curIndex +3));
		curIndex += 4;
		
		alarmNumber =  Integer.parseInt(eventParams.substring (curIndex, curIndex +4));
		curIndex += 5;
		
		alarmType = eventParams.substring (curIndex, curIndex +4);
		curIndex += 5;
		
		profileNumber =  Integer.parseInt(eventParams.substring (curIndex, curIndex +3));
		curIndex += 4;
		
		zoneText = eventParams.substring (curIndex, curIndex +20);	
		curIndex += 21;
		
		alarmText = eventParams.substring (curIndex, curIndex +20);
		
		curIndex += 21;
		String viewString =eventParams.substring (curIndex, curIndex + 1);
		char[] charlist = viewString.toCharArray();
		// Only L, Q and D are recognised here; EAVT_TEXT comes only from the zero-mask rule below.
		switch ( charlist[0])
		{
			case 'L': viewType = EAlarmViewType.EAVT_LIVE; break;
			case 'Q': viewType = EAlarmViewType.EAVT_QUAD; break;
			case 'D': viewType = EAlarmViewType.EAVT_DURESS; break;
			default: viewType = EAlarmViewType.EAVT_OTHER; break;
		}
		
		curIndex += 2;
		// Sixteen hex digits; a blank or non-hex value gives 0, and longValue keeps only the low
		// 64 bits.
		String quadIdStr = eventParams.substring (curIndex, curIndex + 16).toUpperCase();
		try {
			quadId  = (new BigInteger(quadIdStr.trim(), 16)).longValue();
		} catch (NumberFormatException e) {
			quadId  = 0;
		}
		
		curIndex += 17;
		// This parse is not caught, so a non-hex mask throws NumberFormatException out of the
		// constructor.
		cameraMask = (new BigInteger (eventParams.substring (curIndex, curIndex +  8).toUpperCase(), 16)).intValue();	
		if (cameraMask == 0)
		{
			viewType = EAlarmViewType.EAVT_TEXT; 
			quadId = 0;
		}	
		curIndex += 9;
		
		// The cursor is at 109 here, so the email id is the 22 characters up to index 131, and
		// only when the string is at least 131 long.
		if(131 <= eventParams.length())
			emailId = eventParams.substring (curIndex, 131);
		else
			emailId = null;
		// Records the local time of parsing, not a time carried in the message.
		receivedDate = new Date();
	}
	
	/**
	 * Builds the per-site preferences key, for example site A gives A_EVLST.
	 */
	public static String getEventListPreferencesName(String SiteName)
	{
		return SiteName + "_" + "EVLST";
	}
}
