package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;

/**
 * One asset in a jobsite's lists: either a unit (message board, arrow board, RST, camera or
 * sensor unit) or an ITS sensor. Two items are equal when they name the same unit or the same
 * sensor id.
 */
public class JobsiteAssetListItem
{
    public final UnitData unitData;
    public final MsgItsDataSources.ItsSensor itsSensor;
    /** Shown name: the unit's id (its name) or the sensor's name. */
    public final String name;
    /** Organization id of the jobsite the asset is assigned to, set when the jobsite is edited. */
    public String jobsiteOrganizationId;

    public JobsiteAssetListItem( UnitData unitData )
    {
        this.unitData = unitData;
        this.itsSensor = null;
        this.name = unitData.id;
    }

    public JobsiteAssetListItem( MsgItsDataSources.ItsSensor itsSensor )
    {
        this.unitData = null;
        this.itsSensor = itsSensor;
        this.name = itsSensor.name;
    }

    private String key()
    {
        return unitData != null ? "unit:" + unitData.id : "sensor:" + itsSensor.id;
    }

    @Override
    public boolean equals( Object obj )
    {
        if (!(obj instanceof JobsiteAssetListItem))
            return false;
        return key().equals(((JobsiteAssetListItem) obj).key());
    }

    @Override
    public int hashCode()
    {
        return key().hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
