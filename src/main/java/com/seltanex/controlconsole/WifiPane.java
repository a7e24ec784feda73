/*
 * Builds a Swing panel that switches a WiFi module between disabled and enabled, with an SSID and
 * a WPA2 passphrase. The SSID and passphrase fields start locked, and the auth field's document
 * listener unlocks them once authCodeIsValid passes. showPane loads the stored configuration each
 * time the pane is entered going forward. OK checks the input and sends one "Set WIFI Parameters"
 * command to InformationDaemon; on success it replaces the whole panel with a lone Reboot button.
 * Focus on any text field moves the on-screen keyboard's target to that field.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class WifiPane extends JPanel implements ControlPane, ActionListener, FocusListener
{
  private static final long serialVersionUID = 1L;

  private static final String LOG_ID = "GUI";

  private final MediaFetcher mediaFetcher;

  /**
   * Holds the SSID read in showPane or the lowercased SSID just sent; the confirmation message
   * inserts it.
   */
  String ssid = "";

  JButton okButton;
  JButton cancelButton;
  JRadioButton disabledButton;
  JRadioButton enabledButton;
  
  private final JTextField ssidField;
  /**
   * Created only when a save succeeds and the panel is rebuilt; until then it is null and matches
   * no event source.
   */
  private JButton rebootButton;
  private JButton commPassButton;

  private final JTextField authField;
  
  private final JTextComponent passField;

  private String passphrase;

  public WifiPane(MediaFetcher m)
  {
    mediaFetcher = m;
    
    setOpaque(true);
    
    JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    panel.add(new JLabel(TR.get("WiFi Configuration")));

    ButtonGroup bg = new ButtonGroup();
    Container line = Box.createHorizontalBox();
    panel.add(line);
    line.add(Box.createHorizontalGlue());
    disabledButton = new JRadioButton(TR.get("Disabled"));
    disabledButton.addActionListener(this);
    bg.add(disabledButton);
    line.add(disabledButton);
    line.add(Box.createHorizontalGlue());
    enabledButton = new JRadioButton(TR.get("Enabled"));
    enabledButton.addActionListener(this);
    // Enabled stays greyed out until textUpdated turns it on after the auth code is accepted.
    enabledButton.setEnabled(false);
    bg.add(enabledButton);
    line.add(enabledButton);
    line.add(Box.createHorizontalGlue());
    
    line = Box.createHorizontalBox();
    panel.add(line);
    line.add(new JLabel(TR.get("Auth Code:") + " "));
    authField = new JTextField();
    authField.setEditable(true);
    authField.addFocusListener(this);
    line.add(authField);
    // All three document callbacks route to textUpdated, so every insert, removal or attribute
    // change in the auth field rechecks the code.
    authField.getDocument().addDocumentListener(new DocumentListener(){
      
      @Override
      public void changedUpdate(DocumentEvent event) {
        textUpdated();
      }

      @Override
      public void insertUpdate(DocumentEvent event) {
        textUpdated();
      }

      @Override
      public void removeUpdate(DocumentEvent event) {
        textUpdated();
      }
      
      private void textUpdated(){
        // authCodeIsValid is also true whenever Enabled is already selected, so after an unlock,
        // or after showPane preselects Enabled, any further auth-field edit runs this block again.
        if(authCodeIsValid())
        {
          enabledButton.setEnabled(true);
          enabledButton.setSelected(true);
          // The auth field is locked once it has done its job, and the keyboard jumps to the SSID
          // field so typing can continue there.
          authField.setEnabled(false);
          ssidField.setEnabled(true);
          passField.setEnabled(true);
          ScreenKeyboard.getKeyboard().setTarget(ssidField);
        }
      }
  });
    
    line = Box.createHorizontalBox();
    panel.add(line);
    line.add(new JLabel(TR.get("SSID:") + " "));
    ssidField = new JTextField();
    ssidField.setEditable(true);
    ssidField.addFocusListener(this);
    line.add(ssidField);

    line = Box.createHorizontalBox();
    panel.add(line);
    line.add(new JLabel(TR.get("WPA2 Passphrase:") + " "));
    passField = new JTextField();
    passField.setEditable(true);
    passField.addFocusListener(this);
    line.add(passField);

    
    // button panel
    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
    panel.add(Box.createVerticalGlue());
    panel.add(bp);

    bp.add(Box.createHorizontalGlue());

    // The chained assignment keeps a field reference for the source check in actionPerformed while
    // the shared local variable is styled.
    AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
    button.setMargin(ControlConsole.buttonMargins);
    button.setBackground(ControlConsole.CANCEL_COLOR);
    bp.add(button);
    button.addActionListener(this);

    bp.add(Box.createHorizontalStrut(20));

    button = okButton = new JButton(TR.get("OK"));
    button.setMargin(ControlConsole.buttonMargins);
    button.setBackground(ControlConsole.OK_COLOR);
    bp.add(button);
    button.addActionListener(this);

    bp.add(Box.createHorizontalStrut(8));
  }

  public void actionPerformed(ActionEvent ev)
  {
    Object source = ev.getSource();
    
    // Buttons are told apart by identity against the stored fields, so every button must register
    // this pane as its listener.
    if (source == cancelButton)
    {
      ControlConsole.goBack();
    }
    else if(source == commPassButton)
    {
      ControlConsole.go(72);
    }
    else if (source == okButton)
    {
      String parameters;
      
      if (enabledButton.isSelected()) {
        
        String new_ssid = ssidField.getText();
  
        // For example "ab" is rejected with a message and the pane stays as it is, while "abc"
        // passes.
        if (new_ssid.length() < 3) {
          mediaFetcher.showText(TR.get("The SSID must be at least 3 characters long."));
          return;
        }
        
        // This is a local variable that hides the passphrase field, which is only written in
        // showPane. The passphrase is sent exactly as entered.
        String passphrase = passField.getText();
        if (passphrase.length() < 1) {
          mediaFetcher.showText(TR.get("The Passphrase cannot be empty."));
          return;
        }

        // The SSID is lowercased before sending but the passphrase is not: "MyNet" with "pw"
        // becomes "mynet\tpw", with a tab as the separator.
        ssid = new_ssid.toLowerCase();
        StringBuilder sb = new StringBuilder();
        sb.append(ssid);
        sb.append("\t");
        sb.append(passphrase);
        parameters = sb.toString();
      }
      else
      {
        // With Disabled selected no field is checked and only the literal "disabled" is sent.
        parameters = "disabled";
      }

      try {
        // If the command throws, the catch logs the error and shows it, and the form is left in
        // place so the user can try again.
        InformationDaemon.command("Set WIFI Parameters", parameters);
        
        if (enabledButton.isSelected())
        {
          String text = TR.get("This device will be set up with the WIFI module enabled following a reboot.  The WIFI module's SSID is: \"%SSID%\".");
          // The token is replaced after translation, so translated strings must keep %SSID% for
          // the name to appear.
          text = text.replace("%SSID%", ssid);
          mediaFetcher.showText(text);
        }
        
        // Every form component is removed, which leaves Reboot as the only control; the keyboard
        // is hidden because no text field remains.
        removeAll();
        ScreenKeyboard.getKeyboard().hideKeyboard();
  
        Container line; 
  
        line = Box.createHorizontalBox();
        add(Box.createVerticalGlue());
        add(line);
        add(Box.createVerticalGlue());
  
        line.add(Box.createHorizontalGlue());
        line.add(rebootButton = new JButton(TR.get("Reboot")));
        rebootButton.setMargin(ControlConsole.buttonMargins);
        rebootButton.addActionListener(this);
        line.add(Box.createHorizontalGlue());
      }
      catch(Exception ex){
        Log.warn(LOG_ID, ex);
        mediaFetcher.showText(TR.get("Unable to save settings:") + " " + ex);
      }
    }
    else if (source == rebootButton) {
      ControlConsole.go(52);
    }
  }

  public void showPane(boolean forward)
  {
    if (forward) {

      // A forward entry puts focus on the auth field first.
      ControlConsole.setCenter(this, authField);

      ssid = InformationDaemon.getConfiguration("WiFi SSID");
      // An empty stored SSID means WiFi is off, so the form returns to its locked state with the
      // auth field cleared.
      if ("".equals(ssid)) {
        disabledButton.setSelected(true);
        enabledButton.setEnabled(false);
        ssidField.setEnabled(false);
        passField.setEnabled(false);
        authField.setText("");
        authField.setEnabled(true);
      }
      else {
        // With a stored SSID, Enabled is selected and the fields are filled, so authCodeIsValid
        // returns true from here on.
        enabledButton.setSelected(true);
        ssidField.setEnabled(true);
        ssidField.setText(ssid);
        ScreenKeyboard.getKeyboard().setTarget(ssidField);
        passphrase = InformationDaemon.getConfiguration("WiFi Passphrase");
        passField.setEnabled(true);
        passField.setText(passphrase);
      }
    } else {

      // Coming back from another pane keeps the field contents and only chooses focus: the SSID
      // field if unlocked, otherwise the auth field.
      ControlConsole.setCenter(this, this.authCodeIsValid() ? ssidField: authField);
    }
  }

  /**
   * The code is compared after lowercasing, so letter case is ignored; the check also passes
   * whenever Enabled is selected, whatever the field holds.
   */
  private boolean authCodeIsValid() {
    // check if this is our secret Comm Board password
    return "auth-code-placeholder".equals(authField.getText().toLowerCase()) || enabledButton.isSelected();
  }

  public void hidePane()
  {
  }

  @Override
  public JComponent getJComponent()
  {
    return this;
  }

  @Override
  public boolean switchTextLanguage() {
    return false;
  }

  @Override
  public void dispose()
  {
    System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
  }
  
  @Override
  public void focusGained(FocusEvent ev) {
    Object source = ev.getSource();
    
    // The passphrase field is declared as JTextComponent but is built as a JTextField, so this
    // check also covers it and all three fields feed the keyboard.
    if (source instanceof JTextField)
    {
      ScreenKeyboard.getKeyboard().setTarget((JTextField) source);
    }
  }
  
  @Override
  public void focusLost(FocusEvent ev) {
  }
}
