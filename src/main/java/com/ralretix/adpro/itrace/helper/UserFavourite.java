/*
 * Stores a user's favourite starting view, made of a site, Live or MultiView, and a view index,
 * and turns it into JSON and back with Gson.
 */
package com.ralretix.adpro.itrace.helper;

import android.util.Log;

import com.google.gson.Gson;

/**
 * Helper class to hold a user favourites.
 */
public class UserFavourite {

    private static final String TAG = "UserFavourite";

    public enum eFavouriteView {
        Live,
        MultiView,
    }

    public boolean useFavourite;
    public int siteId;
    public eFavouriteView view;
    public int viewIdx;

    /**
     * These defaults mean no favourite is set: siteId -1 and view index 0 on Live.
     */
    public UserFavourite() {
        useFavourite  = false;
        siteId        = -1;
        view          = eFavouriteView.Live;
        viewIdx       = 0;
    }

    public String ToJsonString(){
        Gson gson = new Gson(); // this is the Gson object
        return gson.toJson(this);

    }

    /**
     * Never returns null. A null string, a parse exception or a null Gson result each fall back to
     * a new default instance, so callers get useFavourite false instead of an error.
     */
    public static UserFavourite FromJsonString(String jsonString){
        Gson gson = new Gson(); // this is the Gson object

        UserFavourite favourite = null;

        if(   jsonString != null
                && jsonString != ""){
            try {
                favourite = gson.fromJson(jsonString, UserFavourite.class);

            } catch (Exception ex) {
                Log.w(TAG, "Exeption: " + ex.getMessage());
            }

        }
        if (favourite == null)
            favourite = new UserFavourite();
        return favourite;
    }

}
