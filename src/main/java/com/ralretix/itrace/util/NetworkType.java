/*
 * Sorts the active network connection into three coarse categories: not connected, LAN or mobile.
 * It then maps a category to a localized status string from the app's resources. The one-argument
 * string overload asks for the current category itself. The two-argument overload formats a
 * category the caller already has.
 */
package com.ralretix.itrace.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkType{
  	
	public static final int TYPE_NOT_CONNECTED = 0;
	public static final int TYPE_LAN = 1;
	public static final int TYPE_MOBILE = 2;
  	  
  public static int getNetworkType(Context context){  
    int result = TYPE_NOT_CONNECTED;      
    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);  
    // This returns null when there is no active network, which leaves the result at
    // TYPE_NOT_CONNECTED.
    NetworkInfo networkInfo = cm.getActiveNetworkInfo();  
    if (networkInfo != null){  
      int netType = networkInfo.getType();  
      // Wi-Fi, Ethernet and WiMAX all count as LAN. Any type not listed in either branch also
      // stays TYPE_NOT_CONNECTED.
      if ((netType == ConnectivityManager.TYPE_WIFI)
        || (netType == ConnectivityManager.TYPE_ETHERNET)
        || (netType == ConnectivityManager.TYPE_WIMAX)){  
        result = TYPE_LAN;  
      } else if ((netType == ConnectivityManager.TYPE_MOBILE)
        || (netType == ConnectivityManager.TYPE_MOBILE_DUN)
        || (netType == ConnectivityManager.TYPE_BLUETOOTH)){ //bluetooth is counted as mobile
        result = TYPE_MOBILE;  
      }
    }  
    return result;  
  }
  
  public static String getNetworkTypeStatusString(Context context){
	  int netType = NetworkType.getNetworkType(context); 
	  return getNetworkTypeStatusString(context, netType);
  }
  
  public static String getNetworkTypeStatusString(Context context, int netType){
	  String status;
      switch (netType) {
          case TYPE_LAN:
              status = context.getString(R.string.network_type_lan);
              break;
          case TYPE_MOBILE:
              status = context.getString(R.string.network_type_mobile);
              break;
          case TYPE_NOT_CONNECTED:
          // Any unrecognized int shows the same text as "not connected", so this method never
          // returns null for a bad category.
          default:
              status = context.getString(R.string.network_type_none);
              break;
      }
      return status;
  }	
}
