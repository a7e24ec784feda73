/*
 * Exports a table of an organization's power units to a CSV file, with each unit's type, name,
 * serial number, status, whether its connection address looks like an IP address, and cell
 * generation. The static show method creates an instance whose constructor copies the units and
 * immediately runs the dialog flow. That flow moves itself onto the Swing event thread, asks the
 * export dialog for a file, and remembers the chosen folder in preferences. It then writes the
 * rows built by getData through the CsvExporter and reports either success or the I/O error.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.CsvExporter;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

class OrganizationConnectivityExportDialog {
  private static final String LOG_ID = "OrganizationConnectivityExportDialog";
  private final JFrame parent;
  private final String organization;

  /**
   * Copied in the constructor, so later changes to the caller's collection do not alter the
   * export.
   */
  private final Collection<PowerUnit> assets;

  private final CsvExporter exporter;

  /**
   * The instance is not returned, because all of its work starts from the constructor.
   */
  public static void show(JFrame parent, String organization, Collection<PowerUnit> assets) {
    new OrganizationConnectivityExportDialog(parent, organization, assets);
  }


  private OrganizationConnectivityExportDialog(JFrame parent, String organization, Collection<PowerUnit> assets) {
    this.parent = parent;
    this.organization = organization;
    this.assets = new ArrayList<>(assets);
    this.exporter = new CsvExporter();

    showDialog();
  }

  private void showDialog() {
    // Called off the event thread, it re-posts itself and returns, so the caller continues before
    // any dialog appears.
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(this::showDialog);
      return;
    }

    ExportDataDialog dialog = new ExportDataDialog(parent,
                                                   exporter,
                                                   String.format("%s Unit Cell Connection Export", organization),
CommandCenter.preferences.get("Organization Unit Connection Save Path", "."));
    int retVal = dialog.getValue();
    // Any value other than 1 ends here without writing a file or saving the path.
    if(retVal != 1) {
      return;
    }

    File file = dialog.getFile();
    // Stores the file's folder so the next export starts there; "." is used until one is saved.
    CommandCenter.preferences.put("Organization Unit Connection Save Path", file.getParent());

    try {
      exporter.export(file, getData());
      int result = JOptionPane.showConfirmDialog(parent,
                                                 "Successfully exported unit data to " + file.getAbsolutePath(),
                                                 "Export Unit Data",
                                                 JOptionPane.DEFAULT_OPTION,
                                                 JOptionPane.INFORMATION_MESSAGE);
      // With DEFAULT_OPTION the message has only an Ok button, whose value equals YES_OPTION;
      // closing the message instead skips opening the file.
      if(result == JOptionPane.YES_OPTION && dialog.shouldOpenFile()) {
        Desktop.getDesktop().open(file);
      }
    } catch(IOException e) {
      CommandCenter.alert(TR.get("Error exporting cell data: " + e.getLocalizedMessage()));
    }
  }

  private String[][] getData() {
    List<PowerUnit> units = new ArrayList<>(assets);
    // Active units come first, then inactive units that are not deleted, then deleted ones, each
    // group ordered by name ignoring case. For example, active "Beta", stored "Alpha" and deleted
    // "Able" sort as Beta, Alpha, Able.
    units.sort((a, b) -> {
      if(a.isActive() && b.isActive()) {
          return a.getUnitName().compareToIgnoreCase(b.getUnitName());
      }

      if(!a.isActive() && !b.isActive()) {
        if((a.isDeleted() && b.isDeleted()) ||
           (!a.isDeleted() && !b.isDeleted())) {
          return a.getUnitName().compareToIgnoreCase(b.getUnitName());
        }


        if(a.isDeleted()) {
          return 1;
        }

        return -1;
      }

      if(a.isActive()) {
        return -1;
      }

      return 1;
    });

    // One header row plus one row per unit, with six columns.
    String[][] data = new String[units.size() + 1][6];
    data[0][0] = "Type";
    data[0][1] = "Name";
    data[0][2] = "Serial Number";
    data[0][3] = "Active";
    data[0][4] = "IP Address";
    data[0][5] = "Cell Generation";

    Pattern ipaddr = Pattern.compile("^(vpn:)?\\d{1,3}.\\d{1,3}.\\d{1,3}.\\d{1,3}$");
    int index = 1;
    for(PowerUnit unit : units) {
      try {
        int column = 0;
        data[index][column++] = getPowerUnitType(unit);
        data[index][column++] = unit.getUnitName();
        data[index][column++] = getPowerUnitFactorySerialNumber(unit.unitData.factorySerialNumber, unit.unitData.solarcommID);
        data[index][column++] = unit.isActive() ? "Active" : unit.isDeleted() ? "Deactivated" : "In Storage";
        // The column reads "Yes" when the address fits the pattern above: four groups of one to
        // three digits, optionally preceded by vpn:.
        data[index][column++] = ipaddr.matcher(unit.unitData.connectionAddress).matches() ? "Yes" : "No";

        // Only 3, 4 and 5 get labels; any other value is shown as N/A.
        int cellGen = unit.unitData.cellGeneration;
        String cellGenLabel = "N/A";
        if(cellGen == 3) {
          cellGenLabel = "3G";
        }
        if(cellGen == 4) {
          cellGenLabel = "4G";
        }
        if(cellGen == 5) {
          cellGenLabel = "5G";
        }
        data[index][column] = cellGenLabel;

        ++index;
      } catch(Error | Exception e) {
        Log.warn(LOG_ID, "Error parsing out unit data for cell type export", e);
      }
    }

    // Trims unused trailing rows: with three units and one failure, four rows are allocated, index
    // ends at 3, and the header plus two rows are kept.
    return Arrays.copyOf(data, index);
  }

  /**
   * Checked in order and the first match wins; any other unit type yields an empty string.
   */
  private String getPowerUnitType(PowerUnit unit) {
    if(unit instanceof PowerUnitMessageBoard) {
      return "Message Board";
    }
    if(unit instanceof PowerUnitRadarSpeedTrailer) {
      return "Radar Speed Trailer";
    }
    if(unit instanceof PowerUnitSpeedLimitTrailer) {
      return "Speed Limit Trailer";
    }
    if(unit instanceof PowerUnitArrowBoard) {
      return "Arrow Board";
    }
    if(unit instanceof PowerUnitCamera) {
      return "Camera";
    }
    if(unit instanceof PowerUnitSolarTrak) {
      return "Solar Trak";
    }
    if(unit instanceof PowerUnitSolarCommSensor) {
      return "SolarComm Sensor";
    }
    return "";
  }

  // Falls back to the SolarComm ID when no factory serial number is set
  private String getPowerUnitFactorySerialNumber(String factorySerialNumber, String solarCommID) {
    // For example, an empty serial with ID "S12" gives S12; when both are empty or null, the
    // serial value itself is returned.
    if((factorySerialNumber == null || factorySerialNumber.isEmpty()) &&
       solarCommID != null && !solarCommID.isEmpty()) {
      return solarCommID;
    }

    return factorySerialNumber;
  }
}
