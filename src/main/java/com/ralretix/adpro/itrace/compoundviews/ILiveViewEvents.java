/*
 * Callbacks a live view sends to its owner: stream start, timeout, error, permanent failure, a
 * requested snapshot frame and double taps.
 */
package com.ralretix.adpro.itrace.compoundviews;

import android.graphics.Bitmap;

import com.ralretix.itrace.mgr.ICamera;

public interface ILiveViewEvents {

    void OnStreamStarted(ICamera camera);

    void OnStreamTimeout(ICamera camera);

    void OnStreamError(ICamera camera);

    void OnStreamPermanentlyFailed(ICamera camera);

    void OnImageSnapshot(Bitmap image);

    void OnDoubleTapOnView(int Id);
}
