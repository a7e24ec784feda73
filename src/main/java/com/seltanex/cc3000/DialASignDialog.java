/*
 * A modal dialog that shows and manages the Touch Tone Control message board number stored in one
 * unit configuration variable. manage starts a 100 ms timer and shows the dialog; each tick looks
 * in the pane's cached configuration variables and, once a value appears, stops and hands it to
 * setNumber. setNumber switches the text and buttons between a disabled state (empty value) and an
 * enabled state that shows the number. Enable asks a web service over HTTP for a new number and
 * stores it on the unit. Disable sends an empty value, queues a callback for the confirmation,
 * requests the variable again and restarts polling.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.FileUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;

public class DialASignDialog
  implements ActionListener, WindowListener
{
  String number;
  boolean canceled;
  
  JDialog dialog;
   
  JTextField numberField;
  JPasswordField passwordInput;
  JPasswordField repeatInput;
   
  JButton okButton;
  JButton cancelButton;
  JButton otherButton;

  Timer refreshTimer;

  JTextArea info;
  CmsUnitManagementPane cmsPane;
  
  /**
   * The single key used to read, send, request and queue the message board number.
   */
  private static final String CONFIG_VARIABLE = "Message Board Number";

  String helpText = TR.get("Fetching Touch Tone Control information.");
     
  public DialASignDialog (JFrame parent)
  {
    // Created before the controls are built; it polls every 100 ms because it stops as soon as a
    // value is found.
    refreshTimer = new Timer(100, this);
    createGui(parent);
  }
   
  private void createGui (JFrame parent)
  {
    dialog = new JDialog(parent, TR.get("Touch Tone Control"), true);
    dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    dialog.addWindowListener(this);
      
    Container contentPane = dialog.getContentPane();
    contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
      
    info = new JTextArea(helpText);
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.BLACK), BorderFactory.createEmptyBorder(4, 8, 4, 8)));
    info.setMargin(new Insets(4, 8, 4, 8));
    contentPane.add(info);
      
    contentPane.add(Box.createVerticalStrut(16));
      
    contentPane.add(Box.createVerticalGlue());
    numberField = new JTextField(TR.get("fetching..."));
    numberField.setFont(numberField.getFont().deriveFont(22f));
    numberField.setBackground(new Color(1f, 1f, 1f, .1f));
    numberField.setEditable(false);
    numberField.setHorizontalAlignment(JTextField.CENTER);
    numberField.setAlignmentX(0.5f);
    // The very large maximum width lets BoxLayout stretch the field across the dialog while
    // keeping its preferred height.
    numberField.setMaximumSize(new Dimension(2000, numberField.getPreferredSize().height));
    contentPane.add(numberField);
    contentPane.add(Box.createVerticalGlue());
      
    JButton button;
    contentPane.add(Box.createVerticalStrut(16));
    JPanel p;
    contentPane.add(p = new JPanel());
    p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
    p.add(Box.createHorizontalGlue());
    p.add(button = cancelButton = new JButton(TR.get("Close")));
    button.addActionListener(this);
    p.add(Box.createHorizontalStrut(10));
    p.add(button = otherButton = new JButton(TR.get("Disable")));
    button.addActionListener(this);
    // Hidden until setNumber reports a non-empty number.
    button.setVisible(false);
    p.add(Box.createHorizontalStrut(10));
    p.add(button = okButton = new JButton(TR.get("Enable")));
    button.addActionListener(this);
    p.add(Box.createHorizontalStrut(10));
      
    dialog.setSize(600, 240);
  }
   
  /**
   * An empty string means the feature is disabled. Any other value is shown with each run of nine
   * digits split into groups of three, so "123456789" becomes "123-456-789", while strings without
   * such a run are shown unchanged.
   */
  private void setNumber (String number)
  {
    this.number = number;
    if ("".equals(number))
    {
      info.setText(TR.get("Touch Tone Control is currently disabled on this unit. To enable it, press the Enable button."));
      numberField.setText(TR.get("disabled"));
      cancelButton.setText(TR.get("Close"));
      otherButton.setVisible(false);
      okButton.setText(TR.get("Enable"));
    }
    else
    {
      info.setText(TR.get("To use Touch Tone Control, dial +1 866 439 4522 and enter the Message Board Number:"));
      numberField.setText(number.replaceAll("(\\d\\d\\d)(\\d\\d\\d)(\\d\\d\\d)", "$1-$2-$3"));
      cancelButton.setText(TR.get("Close"));
      otherButton.setText(TR.get("Disable"));
      otherButton.setVisible(true);
      okButton.setText(TR.get("Assign New Number"));
    }
  }
   
  public void actionPerformed (ActionEvent ev)
  {
    Object source = ev.getSource();
      
    if (source == refreshTimer)
    {
      // The timer only reads the cache and never asks for the value itself; it keeps polling until
      // the pane has stored something under the key.
      String value = cmsPane.configurationVariables.get(CONFIG_VARIABLE);
      if (value != null)
      {
        refreshTimer.stop();
        setNumber(value);
      }
      return;
    }

    if (source == okButton)
    {
      // The unit's connection address goes to the service as a query parameter.
      String addr = cmsPane.unitData.connectionAddress;
      try
      {
        URL url = new URL("http://tonecontrol.example/create?ip="+addr);
        String response = FileUtils.slurp(url.openStream());
        // The reply must start with "OK". substring(3) drops "OK" and one separator character, and
        // trim removes the rest of the whitespace, so "OK 123456789\n" yields "123456789", which
        // is then stored on the unit and shown.
        if (response.startsWith("OK"))
        {
          String new_number = response.substring(3).trim();
          cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, new_number);
          setNumber(new_number);
        }
        else
        {
          cmsPane.alert(TR.get("Unable to enable Touch Tone Control:")+" "+response);
        }
      }
      catch (Exception ex)
      {
        // Any failure, whether network, URL or pane, is reported through an alert and the dialog
        // stays open.
        cmsPane.alert(TR.get("Unable to enable Touch Tone Control:")+" "+ex);
      }
      return;
    }

    if (source == otherButton)
    {
      try
      {
        // Shows a pending state until the new value is confirmed, either by the queued callback,
        // which casts its argument to String, or by the restarted timer.
        numberField.setText(TR.get("disabling..."));
        cmsPane.sendConfigurationVariable(CONFIG_VARIABLE, "");
        // now we have to wait for confirmation that the value is actually set.
        cmsPane.configurationVariableQueue.add(CONFIG_VARIABLE, new AugmentedRunnable() {
          public void run (Object arg)
          {
            setNumber((String)arg);
          }
        });
        cmsPane.requestConfigurationVariable(CONFIG_VARIABLE);
        refreshTimer.start();
      }
      catch (Exception ex)
      {
        cmsPane.alert(TR.get("Unable to disable Touch Tone Control:")+" "+ex);
      }
      return;
    }

    if (source == cancelButton)
    {
      // The flag is set before dispose so that manage, once the modal show returns, sees it and
      // returns null. Closing through the window's close box does not set it.
      canceled = true;
      dialog.dispose();
      return;
    }
  }

  /**
   * Blocks in the modal show until the dialog is disposed.
   */
  public Object manage (CmsUnitManagementPane pane)
  {
    cmsPane = pane;
    Object result = null;
    refreshTimer.start();
    dialog.show();
    if (canceled)
      return null;
    return result;
  }

  public void windowClosed (WindowEvent ev) { }
   
  public void windowActivated (WindowEvent ev) { }
  public void windowClosing (WindowEvent ev) { }
  public void windowDeactivated (WindowEvent ev) { }
  public void windowDeiconified (WindowEvent ev) { }
  public void windowIconified (WindowEvent ev) { }
  public void windowOpened (WindowEvent ev) { }
      
}
