/*
 * A window for looking up units by SolarComm ID, factory serial number or IP address. Pressing
 * Enter in a field, or its Find button, sends a MsgFindUnit with only that criterion set, through
 * the CommandCenter's protocol. Replies come back through results(), which sorts active entries
 * first and refills the list on the Swing event thread. Selecting a row copies it to the clipboard
 * and enables the Go button. Go parses an organization and unit name out of the row text, switches
 * to that organization, hides the window and, a second later, sets the message board quick filter
 * to the unit name.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgFindUnit;
import com.seltanex.util.Utilities;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class FindUnitDialog implements ActionListener
{
  /**
   * Tag passed to every Log call in this class.
   */
  private static final String LOG_ID = "FIND_UNIT";

  JDialog  dialog;
  CommandCenter controlCenter;
  private final JTextField id;
  private final JTextField factoryID;
  private final JTextField ipAddress;
  private final JButton    findButton;
  private final JButton    closeButton;
  private final JButton    factoryFindButton;
  private final JButton    ipAddressFindButton;
  private final JButton goButton = new JButton(TR.get("Go to Organization"));

  private final DefaultListModel<String> results = new DefaultListModel<String>();
  private final JList<String>      resultsList;

  public FindUnitDialog(CommandCenter controlCenter)
  {
    this.controlCenter = controlCenter;
    // With a null owner the dialog is a top-level window of its own. Hiding instead of disposing
    // on close lets show() reopen it with the fields and results left as they were.
    dialog = new JDialog((Window)null, TR.get("Find Unit"));
    dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

    Container pane = dialog.getContentPane();
    pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));

    Box line = Box.createHorizontalBox();
    pane.add(line);

    line.add(new JLabel(" " + TR.get("SolarComm ID:")));
    id = new JTextField();
    line.add(id);
    id.addActionListener(this);
    // The 60-pixel height cap stops BoxLayout stretching the field vertically; the large width
    // lets it fill the row.
    id.setMaximumSize(new Dimension(50000, 60));

    findButton = new JButton(TR.get("Find"));
    line.add(findButton);
    findButton.addActionListener(this);

    line = Box.createHorizontalBox();
    pane.add(line);
    
    line.add(new JLabel(" " + TR.get("Factory Serial #:")));
    factoryID = new JTextField();
    line.add(factoryID);
    factoryID.addActionListener(this);
    factoryID.setMaximumSize(new Dimension(50000, 60));

    factoryFindButton = new JButton(TR.get("Find"));
    line.add(factoryFindButton);
    factoryFindButton.addActionListener(this);

    line = Box.createHorizontalBox();
    pane.add(line);
    
    line.add(new JLabel(" " + TR.get("IP Address:")));
    ipAddress = new JTextField();
    line.add(ipAddress);
    ipAddress.addActionListener(this);
    ipAddress.setMaximumSize(new Dimension(50000, 60));

    ipAddressFindButton = new JButton(TR.get("Find"));
    line.add(ipAddressFindButton);
    ipAddressFindButton.addActionListener(this);

    resultsList = new JList<String>(results);
    resultsList.addListSelectionListener(ev -> itemSelected());
    JScrollPane sp = new JScrollPane(resultsList);
    sp.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    sp.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
    // The oversized preferred size makes the PAGE_AXIS layout give the results list the space left
    // over in the fixed 640x480 window.
    sp.setPreferredSize(new Dimension(10000, 10000));

    pane.add(sp);

    dialog.setSize(640, 480);

    line = Box.createHorizontalBox();
    pane.add(line);
    line.add(goButton);
    goButton.addActionListener(this);
    // Stays disabled until itemSelected sees a selected row.
    goButton.setEnabled(false);
    line.add(Box.createHorizontalGlue());
    closeButton = new JButton(TR.get("Done"));
    line.add(closeButton);
    closeButton.addActionListener(this);
  }

  public void show()
  {
    dialog.setVisible(true);
    id.requestFocusInWindow();
  }

  private void itemSelected() {
    System.out.println("Yeah!");
    // An index of -1 means no row is selected, so Go is disabled and nothing is copied.
    goButton.setEnabled(resultsList.getSelectedIndex() != -1);
    if (resultsList.getSelectedIndex() != -1) {
      Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(resultsList.getSelectedValue().toString()), null);
    }
  }

  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();

    // A text field fires an ActionEvent on Enter, so the field and its button start the same
    // search.
    if (source == id || source == findButton)
    {
      findUnitBySolarCommID();
      return;
    }
    else if (source == factoryID || source == factoryFindButton)
    {  
      findUnitByFactoryID();
      return;
    }
    else if (source == ipAddress || source == ipAddressFindButton)
    {  
      findUnitByIPAddress();
      return;
    } else if (source == goButton) {
      String line = resultsList.getSelectedValue();

      Log.info(LOG_ID, "Switching to %s", line);
      
      // The row must look like "... => ORG.UNIT (active)" or end in " (deactivated)". For "x =>
      // acme.pump3 (active)", org is "acme" (from after the arrow up to the first '.') and
      // unit_name is "pump3" (from after that '.' up to " (active)").
      int pos = line.indexOf(" => ");
      if (pos == -1) {
        CommandCenter.alert("The line does not indicate an organization to switch to.");
        return;
      }
      pos += 4; // length of " => ".

      int pos2 = line.indexOf('.', pos);
      String org = line.substring(pos, pos2);

      CommandCenter.switchToOrganization(org);

      CommandCenter.setCurrentTab(1);
      
      int pos3 = line.indexOf(" (active)");
      if (pos3 == -1) pos3 = line.indexOf(" (deactivated)");
      String unit_name = line.substring(pos2 + 1, pos3);

      // The filter is set from a background thread that sleeps 1000 ms and then goes back to the
      // event thread through invokeLater, so this handler returns at once.
      dialog.setVisible(false);
      
      // Wait a moment before applying the quick filter for the selected unit.
      new Thread(() -> { Utilities.sleep(1000); SwingUtilities.invokeLater(() -> CommandCenter.setMessageBoardQuickFilterText(unit_name)); }).start();
    }
    
    // Reached only when no branch above returned. The Go branch falls through here, but its source
    // is never closeButton.
    if (source == closeButton)
    	{
      dialog.setVisible(false);
      return;
    	}
  }

  private void findUnitByFactoryID()
  {
    String text = factoryID.getText();

    if(!checkFactoryID(text))
    {
      CommandCenter.alert("\"" + text + "\" " + TR.get("is not a valid SolarText Serial Number"));
      return;
    }

    // Only factorySerialNumber is set, so the request carries a single search criterion.
    MsgFindUnit msg = new MsgFindUnit();
    msg.factorySerialNumber = text;
    try
    {
      // A failed send is only logged: the user sees no alert and the results list is left
      // unchanged.
      controlCenter.solarnetControlProtocol.sendMessage(msg);
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }
  
  private void findUnitBySolarCommID()
  {
    String text = id.getText();

    // The ID must be exactly six hex characters: five data digits followed by one check digit, as
    // checkSolarCommID reads them.
    if(text.length() != 6)
    {
    	CommandCenter.alert(TR.get("You must input a valid Factory ID"));
    	return;
    }
    
    // Non-hex text makes checkSolarCommID throw NumberFormatException, which is treated as an
    // invalid ID.
    boolean valid;
    try
    {
      valid = checkSolarCommID(text);
    }
    catch(NumberFormatException ex)
    {
      valid = false;
    }
    if(!valid)
    {
      CommandCenter.alert("\"" + text + "\" " + TR.get("is not a valid SolarComm ID"));
      return;
    }

    MsgFindUnit msg = new MsgFindUnit();
    msg.solarcommID = text;
    try
    {
      controlCenter.solarnetControlProtocol.sendMessage(msg);
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }

  private void findUnitByIPAddress()
  {
    String text = ipAddress.getText();

    // Anything of three or more characters is sent as typed; the address format is not checked
    // here.
    if(text.length() < 3)
    {
    	CommandCenter.alert(TR.get("You must input a valid IP address"));
    	return;
    }
    
    MsgFindUnit msg = new MsgFindUnit();
    msg.ipAddress = text;
    try
    {
      controlCenter.solarnetControlProtocol.sendMessage(msg);
    }
    catch(Exception ex)
    {
      Log.error(LOG_ID, ex);
    }
  }


  /**
   * Checks the check digit held in the lowest hex digit. The loop weights the data digits 7, 6, 5,
   * 4, 3, 2, starting with the lowest, and adds them to a start value of 7. Example: "00001E" has
   * data 0x1 and check digit 0xE; total = 7 + 7*1 = 14 = 0xE, so it is valid.
   */
  public static boolean checkSolarCommID(String idText)
    throws NumberFormatException
  {
    long id = Long.parseLong(idText, 16); // Can thrown NumberFormatException, which the caller must handle.
    long significant_digits = id>>4;
    long total = 7;
    int i;
    for(i=7; i>1; i--)
    {
      total += (i)*(significant_digits & 0xF);
      significant_digits >>=4;
    }
    return (id & 0xF) == (total & 0xF);
  }

  public static boolean checkFactoryID(String idText)
    throws NumberFormatException
  {
	  return true;
  }

  /**
   * The list is rebuilt inside invokeLater, so this may be called from any thread. msg.results is
   * sorted in place.
   */
  public void results(MsgFindUnit msg) {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          results.clear();
          // Active entries go before all others. Arrays.sort on objects is stable, so each group
          // keeps the order it arrived in.
          Arrays.sort(msg.results, (first, second) -> {
              if (first.indexOf("(active)") != -1) {
                // first is an active entry.  Now, if second is not active, then put it last.
                if (second.indexOf("(active)") != -1) return 0; // They're on the same level.
                else return -1;  // first should be first.
              } else {
                // first is not active; an active second should be first.
                return second.indexOf("(active)") != -1 ? 1 : 0;
              }
            });
          for (String r : msg.results) {
            results.addElement(r);
          }
        }
      });
  }

}
