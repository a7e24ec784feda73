/*
 * Declares the actions that UnitFunctionsDialog's buttons trigger; each method is called by one
 * button's listener.
 */
package com.seltanex.cc3000;

public interface UnitManager {
	public void createUnit();
	public void editUnit();
	public void activateUnit();
	public void deactivateUnit();
	public void deleteUnit();
	public void undeleteUnit();
	public void manageUnit();
	public void debugUnit();
}
