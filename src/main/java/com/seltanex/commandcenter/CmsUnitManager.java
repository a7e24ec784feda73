package com.seltanex.commandcenter;

/**
 * Interface for an object that oversees the management and configuration of a CMS.
 */
public interface CmsUnitManager extends CloseableControlCenterTab
{
    /**
     * @return The UnitData for the managed CMS.
     */
    public UnitData getUnitData();
    
    /**
     * Separate from the inherited close(); this interface fixes no order between them.
     */
    public void disconnect();
   
    public void finish();
}
