/*
 * Callbacks a tab receives on becoming the active tab and on ceasing to be active.
 */
package com.seltanex.controlcenter;

public interface ControlCenterTab
{
    public  void activeTab();
    public  void inactiveTab();
}
