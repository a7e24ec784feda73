package com.seltanex.commandcenter;

/**
 * Receives requests to start or stop CommandCenter management of a CMS unit.
 */
public interface CmsManager
{
    /**
     * Tells the CommandCenter that we're managing the CMS.
     *
     * @param unitData the UnitData for the CMS (not the physical board)
     * 
     * @param shouldManage true if we should manage this CMS now. False if no longer want the CommandCenter to manage this CMS
     */
    public void manageCmsUnit(UnitData unitData, boolean shouldManage);
}
