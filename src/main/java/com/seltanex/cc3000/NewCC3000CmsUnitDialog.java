/*
 * Shows a modal dialog for adding a unit, or for editing one when a UnitData is given, and builds
 * a UnitData from what the user entered. The editing constructor fills the inputs from the
 * existing unit and maps its stored connection type code to one of four display labels.
 * actionPerformed checks the ID against CmsUnitsData for duplicates and maps the chosen label back
 * to a code. getNewUnit shows the dialog, waits for it to close, and returns null unless OK was
 * accepted.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.SpringUtilities;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class NewCC3000CmsUnitDialog implements ActionListener
{
   String id;
   /**
    * One of the codes secure, tcp/mux, inet or modem, each paired with one of the display labels
    * below.
    */
   String connType;
   String connAddr;
   String location;
   String fontSet;
   String password;
   boolean canceled;
   boolean autoOpen;
   
   JDialog dialog;
   JTextField idInput;
   JTextField connAddrInput;
   JTextField locationInput;
   JTextField passwordInput;
   JCheckBox autoOpenInput;
   JComboBox<String>  connTypeInput;
   JComboBox<String> fontSetInput;
   JButton okButton;
   JButton cancelButton;

   /**
    * Null when adding a unit. When editing, this is the unit whose own ID may be kept without
    * counting as a duplicate.
    */
   final UnitData unitToEdit;
   final CmsUnitsData unitsData;
   
   /**
    * These translated labels are matched back to codes by string equality in both directions, so
    * each one must stay distinct.
    */
   private final String secureName = TR.get("TCP/IP Network Secure, 2.1.0 and Newer");
   private final String tcpmuxName = TR.get("TCP/IP Network Enhanced (Single Port), 1.9.0 and Newer");
   private final String inetName = TR.get("TCP/IP Network Standard (Multiport), All Versions");
   private final String modemName = TR.get("Point-to-Point Serial Dialup, 1.9.0 and Newer");


   public NewCC3000CmsUnitDialog(JFrame parent, CmsUnitsData units)
   {
      unitToEdit = null;
      unitsData = units;
      createGui(parent);
   }

   
   public NewCC3000CmsUnitDialog(JFrame parent, CmsUnitsData units, UnitData data)
   {
      unitToEdit = data;
      unitsData = units;
      createGui(parent);
      idInput.setText(id = data.id);
      connType = data.connectionType;
      if ("secure".equals(connType)) {
         connTypeInput.setSelectedItem(secureName);
      }
      else if ("tcp/mux".equals(connType)) {
         connTypeInput.setSelectedItem(tcpmuxName);
      }
      else if ("modem".equals(connType)) {
         connTypeInput.setSelectedItem(modemName);
      }
      else {
         connTypeInput.setSelectedItem(inetName);
      }
      connAddrInput.setText(connAddr = data.connectionAddress);
      locationInput.setText(data.description);
      password = data.password;
      if (password != null) passwordInput.setText(password);
      autoOpenInput.setSelected(autoOpen = "true".equals(data.autoOpen)); // Get stored value
      String fs = data.fontset;
      if (fs == null) fs = "US"; // Default to US if no fontset is set.
      fontSetInput.setSelectedItem(fontSet = fs);
   }
   
   
   private void createGui(JFrame parent)
   {
      JLabel l;
      JPanel p;
      JTextField t;
      
      dialog = new JDialog(parent, TR.get("Add a New Unit"), true);
      Container c = dialog.getContentPane();
      c.setLayout(new BoxLayout(c, BoxLayout.PAGE_AXIS));
      
      p = new JPanel( new SpringLayout() );
      c.add(p);

      l = new JLabel(TR.get("ID:"), SwingConstants.TRAILING);
      t = idInput = new JTextField(12);
      l.setLabelFor(t);
      p.add(l);
      p.add(t);
      
      l = new JLabel(TR.get("Connection Type:"), SwingConstants.TRAILING);
      // This sets the order of the list only; mapping labels to codes goes by the label text, not
      // by position.
      String types[] = { secureName, inetName, tcpmuxName, modemName };
      connTypeInput = new JComboBox<String>(types);
      l.setLabelFor(t);
      p.add(l);
      p.add(connTypeInput);

      l = new JLabel(TR.get("Connection Address:"), SwingConstants.TRAILING);
      t = connAddrInput = new JTextField(20);
      l.setLabelFor(t);
      p.add(l);
      p.add(t);

      l = new JLabel(TR.get("Password:"), SwingConstants.TRAILING);
      t = passwordInput = new JTextField(12);
      l.setLabelFor(t);
      p.add(l);
      p.add(t);
      
      l = new JLabel(TR.get("Auto-Open:"), SwingConstants.TRAILING);
      autoOpenInput = new JCheckBox("", false);
      l.setLabelFor(autoOpenInput);
      p.add(l);
      p.add(autoOpenInput);

      l = new JLabel(TR.get("Font Set:"), SwingConstants.TRAILING);
      fontSetInput = new JComboBox<String>(new String[] {TR.get("Auto-detect"), TR.get("US"),  TR.get("International")});
      p.add(l);
      p.add(fontSetInput);
      
      l = new JLabel(TR.get("Location:"), SwingConstants.TRAILING);
      t = locationInput = new JTextField(40);
      l.setLabelFor(t);
      p.add(l);
      p.add(t);

      // Seven rows of label and input, matching the seven pairs added above.
      SpringUtilities.makeCompactGrid(p, 7, 2, 6, 6, 6, 6);

      p = new JPanel();
      p.setLayout( new BoxLayout( p, BoxLayout.LINE_AXIS ) );
      c.add(p);
      p.add(Box.createHorizontalGlue());
      JButton b = cancelButton = new JButton(TR.get("Cancel"));
      b.addActionListener(this);
      p.add(b);
	  p.add(Box.createHorizontalStrut(10));
      b = okButton = new JButton(TR.get("Ok"));
      b.addActionListener(this);
      p.add(b);

      dialog.pack();
   }
   
   
   public void actionPerformed(ActionEvent ev)
   {
      Object source = ev.getSource();
      
      if (source == okButton)
      {
         id = idInput.getText();
         // Rejects an ID that another unit already has. A new unit fails on any existing ID, while
         // an edited unit may keep its own. Returning here leaves the dialog open so the user can
         // change the ID.
         if (unitsData.containsUnit(id) && (unitToEdit == null || !id.equals(unitToEdit.id))) {
            JOptionPane.showMessageDialog(dialog, TR.get("A unit with this ID already exists."), "Error", JOptionPane.ERROR_MESSAGE);
            return;
         }
         connAddr = connAddrInput.getText();
         location = locationInput.getText();
         password = passwordInput.getText();
         autoOpen = autoOpenInput.isSelected();
         fontSet = fontSetInput.getSelectedItem().toString();
         // Maps the chosen label back to its code; any label other than the first three becomes
         // modem.
         String t = connTypeInput.getSelectedItem().toString();
         if (secureName.equals(t)) {
            connType = "secure";
         }
         else if (tcpmuxName.equals(t)) {
            connType = "tcp/mux";
         }
         else if (inetName.equals(t)) {
            connType = "inet";
         }
         else {
            connType = "modem";
         }
         canceled = false;
         dialog.dispose();
      }
      
      if (source == cancelButton)
      {
         canceled = true;
         dialog.dispose();
      }
   }
   
   
   public UnitData getNewUnit()
   {
      // Starts as canceled, so closing the window, which has no listener here, also returns null;
      // only OK clears the flag.
      canceled = true;
      // Blocks until the dialog is disposed, because it is modal.
      dialog.show();
      if (canceled) return null;
      
      UnitData d = new UnitData();
      d.id = id;
      d.connectionType = connType;
      d.connectionAddress = connAddr;
      d.password = password;
      // An empty or missing location leaves the description unset instead of storing an empty
      // string.
      if (location != null && !"".equals(location)) {
         try {
            d.description = location;
         } catch (Exception | Error ex) {
            ex.printStackTrace();
         }
      }
      d.autoOpen = autoOpen;
      // The font set is stored as the display text of the chosen list item.
      d.fontset = fontSet;
      
      return d;
   }
}
