/*
 * Holds all saved layout configurations plus the index of the last selected one, and turns the
 * whole object into JSON and back with Gson. Gson works on the fields, so the m-prefixed field
 * names are the JSON keys.
 */
package com.ralretix.adpro.itrace.helper;

import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;

public class LayoutConfigurationArray {

    private static String TAG = "LayoutConfigurationArray";

    private int mLastSelectedConfiguration;
    private ArrayList<LayoutConfiguration> mList;

    public ArrayList<LayoutConfiguration> getList() {
        return mList;
    }

    public void setList(ArrayList<LayoutConfiguration> lst) {
        mList = lst;
    }

    public String ToString(){
        Gson gson = new Gson(); // this is the Gson object
        return gson.toJson(this);

    }

    /**
     * A parse exception is logged and gives null, as does a null string, so callers must handle a
     * null result.
     */
    public static LayoutConfigurationArray FromString(String jsonString){
        Gson gson = new Gson(); // this is the Gson object

        LayoutConfigurationArray newLC = null;

        if(   jsonString != null
                && jsonString != ""){
            try {
                newLC = gson.fromJson(jsonString, LayoutConfigurationArray.class);

            } catch (Exception ex) {
                Log.w(TAG, "Exeption: " + ex.getMessage());

            }

        }

       return newLC;
    }

    /**
     * A missing list, or an index at or past the list size, reads as -1. For example, a stored 3
     * with 3 layouts returns -1, which covers a list that shrank after the index was saved.
     */
    public Integer getLastSelectedConfiguration() {
        if (mList == null || mLastSelectedConfiguration >= mList.size())
            return -1;
        else
            return mLastSelectedConfiguration;
    }

    /**
     * A value at or above the list size is ignored, and the previous index stays.
     */
    public void setLastSelectedConfiguration(Integer lastSelectedConfiguration) {
        if (lastSelectedConfiguration < mList.size())
            this.mLastSelectedConfiguration = lastSelectedConfiguration;
    }

}
