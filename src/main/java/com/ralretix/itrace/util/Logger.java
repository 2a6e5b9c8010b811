/*
 * Static wrappers that pass a tag and message straight to android.util.Log at verbose, debug,
 * info, warning and error level.
 */
package com.ralretix.itrace.util;

import android.util.Log;

public class Logger {
	public static void LOGV(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void LOGI(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void LOGW(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void LOGE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
