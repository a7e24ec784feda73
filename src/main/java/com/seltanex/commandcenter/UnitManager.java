package com.seltanex.commandcenter;

/**
 * Actions and permission checks behind UnitFunctionsDialog. The two boolean methods decide which
 * edit buttons get built.
 */
public interface UnitManager
{
	public boolean canEditUnits();
	public boolean canUserCreateUnits();
	
	public void createUnit();
	public void editUnit();
	public void activateUnit();
	public void deactivateUnit();
	public void deleteUnit();
	public void undeleteUnit();
	public void manageUnit();
	public void debugUnit();
	public void showUnitPositionHistory();
	
	public void goConnectionless();
	public void goNotConnectionless();
	public void upgradeToInhouseRelease();
	public void applyUpgrade();
	public void bulkMoveToNewOrg();
	
	/**
	 * Makes the selected units SmartZone sensors too, or stops that. Pages whose units cannot be
	 * sensors keep these defaults, which do nothing.
	 */
	public default void setSmartZoneSensor() {}
	public default void deactivateSmartZoneSensor() {}
}
