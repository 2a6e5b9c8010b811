/*
 * Callbacks that a layout list and its dialogs use to read cameras and layouts and to report, by
 * list index, layouts that are created, selected, deleted or changed.
 */
package com.ralretix.adpro.itrace.dialogs;

import com.ralretix.adpro.itrace.CameraProperty;
import com.ralretix.adpro.itrace.helper.LayoutConfiguration;

import java.util.List;

public interface MultiViewLayoutConfigListener
{
    public List<CameraProperty> GetCurrentCameraList();

    public LayoutConfiguration getLayoutConfiguration(int index);

    public int onNewLayoutRequest(String name);

    public void onLayoutSelected(int index);

    public void onLayoutDeleteRequest(int index);   // alert to remove / delete layout configuration

    public void onLayoutChanged(int index, LayoutConfiguration layout);
}
