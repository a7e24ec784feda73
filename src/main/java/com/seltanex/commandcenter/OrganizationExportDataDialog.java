/*
 * Exports an organization's power units to a CSV file through an export dialog. The static show
 * call starts everything: the constructor copies the asset collection, creates the exporter and
 * runs the dialog flow at once. If it is called off the Swing event thread, that flow is re-posted
 * onto it. When the user confirms a file, the chosen folder is stored in preferences, and getData
 * builds a header row plus one row per active, non-deleted unit sorted by name. The exporter then
 * writes those rows, a confirmation is shown and the file may be opened. An IOException from
 * writing or opening the file is reported through an alert rather than thrown.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.util.CsvExporter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class OrganizationExportDataDialog
{

	private final JFrame parent;
	private final String organization;
	/**
	 * Holds a private ArrayList copy, so the filtering in getData never changes the caller's
	 * collection.
	 */
	private final Collection<PowerUnit> assets;
	private final CsvExporter exporter;
	
	/**
	 * The new instance is not kept, because the constructor does all the work.
	 */
	public static void show(final JFrame parent, final String organization, final Collection<PowerUnit> assets)
	{
		new OrganizationExportDataDialog(parent, organization, assets);
	}
	
	private OrganizationExportDataDialog(final JFrame parent, final String organization, final Collection<PowerUnit> assets){
		
		this.parent = parent;
		this.organization = organization;
		this.assets = new ArrayList<>(assets);
		
		this.exporter = new CsvExporter();
		
		showDialog();
	}
	
	private void showDialog()
	{
		// Swing components must be built on the event thread, so a call from another thread only
		// schedules the method and returns without waiting.
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::showDialog);
		} else {
			
			//create a new export dialog
			ExportDataDialog dialog = new ExportDataDialog
			(
				this.parent,
				this.exporter,
				String.format("%s Unit Data Export", this.organization),
				CommandCenter.preferences.get("Organization Unit Data Save Path", ".")
			);
			
			//if the dialog was completed successfully
			int retVal = dialog.getValue();
			// Any value other than 1 leaves nothing saved and no preference changed.
			if (retVal == 1) {
				
				//save the file
				File file = dialog.getFile();
				// Only the parent directory is stored, and it becomes the starting folder of the
				// next export dialog.
				CommandCenter.preferences.put("Organization Unit Data Save Path", file.getParent());
				
				try
				{
					this.exporter.export(file, getData());
					// DEFAULT_OPTION offers a single OK button, and closing the window gives
					// CLOSED_OPTION, so the file is then not opened.
					int result = JOptionPane.showConfirmDialog
					(
						this.parent, 
						"Successfully exported unit data to " + file.getAbsolutePath(), 
						"Export Unit Data", 
						JOptionPane.DEFAULT_OPTION, 
						JOptionPane.INFORMATION_MESSAGE
					);
					//open the file if the user selected it
					if (result == JOptionPane.OK_OPTION && dialog.shouldOpenFile()) {
						Desktop.getDesktop().open(file);
					}
				}
				catch (IOException e)
				{
					// Both export and Desktop.open can throw IOException, so a file that was
					// written but could not be opened also ends here.
					CommandCenter.alert(TR.get("Error exporting unit data: " + e.getLocalizedMessage()));
				}
			}
		}
	}
	
	/**
	 * Returns a rectangular table with five columns: row 0 holds the headers and rows 1..n hold
	 * one unit each. For example, active units named B, A and C give four rows in the order
	 * headers, A, B, C.
	 */
	private String[][] getData() {
		
		//remove assets that are marked for deletion or aren't activated
		this.assets.removeIf(PowerUnit::isDeleted);
		// Filtering mutates the stored copy, so a later call starts from the already reduced list.
		this.assets.removeIf(asset -> !asset.isActive());
		
		//data will be sorted by power unit name
		List<PowerUnit> units = new ArrayList<>(this.assets);
		// Uses String natural order, which is case-sensitive, so "Zed" sorts before "alpha".
		units.sort(Comparator.comparing(PowerUnit::getUnitName));
		
		String[][] data = new String[units.size() + 1][5];
		
		//headers
		data[0][0] = "type";
		data[0][1] = "name";
		data[0][2] = "serial_number";
		data[0][3] = "controller_id";
		data[0][4] = "ip_address";
		
		//root data
		int index = 1;
		for (PowerUnit unit : units) {
			// The column counter follows the header order 0 to 4, and the last write does not
			// increment it.
			int column = 0;
			data[index][column++] = this.getPowerUnitType(unit);
			data[index][column++] = unit.getUnitName();
			data[index][column++] = this.getPowerUnitFactorySerialNumber(unit.unitData.factorySerialNumber, unit.unitData.solarcommID);
			data[index][column++] = unit.unitData.solarcommID;
			data[index][column] = unit.unitData.connectionAddress;
			index++;
		}
		
		//return the data
		return data;
	}
	
	/**
	 * Types are checked in this order and the first match wins. A unit of none of these types gets
	 * an empty type cell.
	 */
	private String getPowerUnitType(PowerUnit unit) {
		if (unit instanceof PowerUnitMessageBoard)
			return "Message Board";
		if (unit instanceof PowerUnitRadarSpeedTrailer)
			return "Radar Speed Trailer";
		if (unit instanceof PowerUnitSpeedLimitTrailer)
			return  "Speed Limit Trailer";
		if (unit instanceof PowerUnitArrowBoard)
			return  "Arrow Board";
		if (unit instanceof PowerUnitCamera)
			return "Camera";
		if (unit instanceof PowerUnitSolarTrak)
			return "Solar Trak";
		
		return "";
	}
	
	private String getPowerUnitFactorySerialNumber(String factorySerialNumber, String solarCommID) {
		// && binds tighter than ||, so the factory serial is returned when it is non-empty or when
		// there is no usable controller ID; otherwise the controller ID is returned. For example,
		// ("", "C12") gives "C12", ("", "") gives "" and (null, null) gives null.
		if (
			factorySerialNumber != null && !factorySerialNumber.isEmpty() 
			|| 
			solarCommID == null || solarCommID.isEmpty()
		){
			return factorySerialNumber;
		}
		
		return solarCommID;
	}
}
