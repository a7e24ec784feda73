/*
 * Shows radar record gap results in a read-only, word-wrapped text area inside an 800x1000 scroll
 * pane, in a modal dialog opened from the constructor. The gap lines come first, then the gap-fill
 * lines, each ending in CRLF.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgUnitTransientRadarRecords;

import java.awt.Dimension;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class UnitTransientRecordFixDialog {

  CmsUnitManagementPane pane;
  JTextArea displayText;
  private final static String LOG_ID = "Unit Transient Record Dialog";

  UnitTransientRecordFixDialog(MsgUnitTransientRadarRecords msg) {
    displayResults(msg);
  }

  public void displayResults(MsgUnitTransientRadarRecords msg) {
    try {
      StringBuilder displayRecords = new StringBuilder();

      // Both arrays must be present, otherwise only "No results" is shown; two empty arrays give
      // an empty text area.
      if (msg.gapFillInfo != null && msg.gapInfo != null) {
        int gapInfoLength = msg.gapInfo.length;
        int gapFillInfoLength = msg.gapFillInfo.length;

        for (int i = 0; i < gapInfoLength; i++) {
          displayRecords.append(msg.gapInfo[i]);
          displayRecords.append("\r\n");
        }

        for (int i = 0; i < gapFillInfoLength; i++) {
          displayRecords.append(msg.gapFillInfo[i]);
          displayRecords.append("\r\n");
        }

      } else {
        displayRecords.append("No results");
      }

      displayText = new JTextArea(displayRecords.toString());
      displayText.setEditable(false);
      displayText.setLineWrap(true);
      displayText.setWrapStyleWord(true);

      JScrollPane s = new JScrollPane(displayText);
      s.setPreferredSize(new Dimension(800, 1000));
      // Message type -1 is JOptionPane.PLAIN_MESSAGE, so no icon is shown; with a null parent the
      // dialog uses a default frame.
      JOptionPane.showMessageDialog(null, s, "Record History", -1);
    } catch (Error | Exception e) {
      // Any error while building or showing the dialog is logged rather than passed to the caller.
      Log.error(LOG_ID, "Error populating record history dialog", e);    
    }
  }


}
