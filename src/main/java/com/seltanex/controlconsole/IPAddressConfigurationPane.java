/*
 * Edits the controller's IPv4 settings, either DHCP or a static address, gateway and netmask,
 * stored as KEY=value lines in a network configuration file. showPane places the pane and then
 * calls readConfiguration, which parses the file and hands the values to setMode to fill the
 * fields and pick the mode. Clicking a mode button also goes through setMode, which makes the text
 * fields editable only in static mode. OK runs writeConfiguration to rewrite the whole file and
 * then moves on. Focusing any of the three fields attaches the on-screen keyboard to it.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.ScreenKeyboard;
import com.seltanex.gui.TR;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class IPAddressConfigurationPane extends JPanel implements ControlPane, ActionListener, FocusListener {
  /**
   * Read by readConfiguration and rewritten in full by writeConfiguration.
   */
  private static final File NETWORK_CONF = new File("/etc/network.conf");

  private static final long serialVersionUID = 1L;

  private final MediaFetcher mediaFetcher;

  ButtonGroup group;
  JRadioButton dhcp;
  JRadioButton manual;
  JButton okButton;
  JButton cancelButton;
  
  JTextField ipInput;
  JTextField gatewayInput;
  JTextField netmaskInput;
  
  /**
   * Set once the disabled-networking notice has been shown, so each pane instance shows it at most
   * once.
   */
  boolean warned = false;
  private JButton wifiButton;

  public IPAddressConfigurationPane(MediaFetcher m) {
    mediaFetcher = m;
    setOpaque(true);
    JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
    panel.add(Box.createVerticalStrut(2));
    
    JPanel typePanel = new JPanel();
    typePanel.setLayout(new GridLayout(2,1));
    panel.add(typePanel);
    
    group = new ButtonGroup();
    
    dhcp = new JRadioButton(TR.get("Obtain IP Address Automatically     "));
    group.add(dhcp);
    dhcp.addActionListener(this);
    typePanel.add(dhcp);
    dhcp.setAlignmentX(Container.RIGHT_ALIGNMENT);
    
    manual = new JRadioButton(TR.get("Assign Static IP Address            "));
    group.add(manual);
    manual.addActionListener(this);
    typePanel.add(manual);
    manual.setAlignmentX(Container.RIGHT_ALIGNMENT);
    
    JPanel manualPane = new JPanel();
    panel.add(manualPane);
    manualPane.setLayout(new GridLayout(3,2));
    
    JLabel label;
    manualPane.add(label = new JLabel(TR.get("Address: ")));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    manualPane.add(ipInput = new JTextField(24));
    ipInput.addFocusListener(this);
    // Each grid row holds a label, a field and a 38-pixel strut; GridLayout sizes all cells alike,
    // so the strut sets the minimum row height.
    manualPane.add(Box.createVerticalStrut(38));
    
    manualPane.add(label = new JLabel(TR.get("Gateway: ")));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    manualPane.add(gatewayInput = new JTextField(24));
    gatewayInput.addFocusListener(this);
    manualPane.add(Box.createVerticalStrut(38));

    manualPane.add(label = new JLabel(TR.get("Net Mask: ")));
    label.setHorizontalAlignment(SwingConstants.RIGHT);
    manualPane.add(netmaskInput = new JTextField(24));
    netmaskInput.addFocusListener(this);
    manualPane.add(Box.createVerticalStrut(38));

    panel.add(Box.createVerticalStrut(2));

    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
    panel.add(Box.createVerticalGlue());
    panel.add(bp);
    bp.add(Box.createHorizontalGlue());

    JButton button;

    bp.add(cancelButton = button = new JButton(TR.get("Cancel")));
    button.setBackground(ControlConsole.CANCEL_COLOR);
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);

    bp.add(Box.createHorizontalStrut(20));
    bp.add(okButton = button = new JButton(TR.get("OK")));
    button.setBackground(ControlConsole.OK_COLOR);
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(Box.createHorizontalStrut(8));
    
    panel.add(Box.createVerticalStrut(18));
  }

  @Override
  public void actionPerformed(final ActionEvent ev) {
    Object source = ev.getSource();
    
    if (source == wifiButton) {
      ControlConsole.go(71);
      return;
    }

    // The current netmask is passed so setMode keeps it; the null address and gateway leave those
    // fields as they are.
    if (source == dhcp || source == manual) {
      setMode(dhcp.isSelected() ? "dhcp" : "static", null, netmaskInput.getText(), null);
      return;
    }

    if (source == cancelButton) {
      ControlConsole.goBack();
      return;
    }

    if (source == okButton) {
      // writeConfiguration shows its own error on failure, and navigation proceeds in either case.
      writeConfiguration();
      ControlConsole.go(52);
      return;
    }
  }

  @Override
  public void focusGained(FocusEvent e) {
    final Object target = e.getSource();
    if (target instanceof JTextField) {
      // Each text field registers this listener, so the keyboard follows whichever field has
      // focus.
      ScreenKeyboard.getKeyboard().setTarget((JTextField) target);
    }
  }

  @Override
  public void focusLost(FocusEvent e) {
  }

  private void setMode(String mode, String ipAddr, String netmask, String gateway) {
    if (ipAddr!=null) ipInput.setText(ipAddr);
    if (gateway!=null) gatewayInput.setText(gateway);
    if (netmask!=null) netmaskInput.setText(netmask);
    else netmaskInput.setText("255.255.255.0");

    if(mode==null || "dhcp".equals(mode)) {
      dhcp.setSelected(true);
      ipInput.setEditable(false);
      gatewayInput.setEditable(false);
      netmaskInput.setEditable(false);
    }

    if("static".equals(mode)) {
      manual.setSelected(true);
      ipInput.setEditable(true);
      gatewayInput.setEditable(true);
      netmaskInput.setEditable(true);
    }

    if("disabled".equals(mode) && !warned) {
      mediaFetcher.showText(TR.get("Networking is currently disabled on this controller, but this interface does not support that. You can still use this interface to re-enable networking."));
      warned = true;
    }
  }

  /**
   * The file is opened with append false, so it is truncated and any keys not written here are
   * lost. A mode line is written only for the selected button. Address, gateway and netmask are
   * written in every mode, so static values survive a switch to DHCP.
   */
  private void writeConfiguration() {
    try {
      PrintWriter conf = new PrintWriter(new BufferedWriter(new FileWriter(NETWORK_CONF, false)));
      
      conf.println("# Can be one of 'dhcp', 'static', or 'disabled'");
      

      if (dhcp.isSelected()) {
	conf.println("IPV4_MODE=dhcp");
	ControlConsole.log("Set Ethernet mode to DHCP");
      }
      if (manual.isSelected()) {
	conf.println("IPV4_MODE=static");
	ControlConsole.log("Set Ethernet mode to static");
      }
      
      conf.println("");
      conf.println("# These are only used when IPV4_MODE is 'static'");

      conf.println("IPV4_ADDRESS="+ipInput.getText());
      conf.println("IPV4_GATEWAY="+gatewayInput.getText());
      conf.println("IPV4_NETMASK="+netmaskInput.getText());
      conf.println("");
      // Closing flushes the buffered text to the file. Only opening the file can throw IOException
      // here, because PrintWriter records later write errors instead of throwing them.
      conf.close();
    } catch (IOException ex) {
      ex.printStackTrace();
      mediaFetcher.showText("Unable to save configuration: "+ex);
      return;
    }

  }
  
  private void readConfiguration() {
    // default values
    String mode = null;
    String ipAddr = null;
    String netmask = null;
    String gateway = null;
    
    if (NETWORK_CONF.exists()) {
      try (BufferedReader r = new BufferedReader(new FileReader(NETWORK_CONF))) {
        String line;
        while ((line = r.readLine()) != null) {
          // 10 is the length of IPV4_MODE=, so the substring is the mode value.
          if (line.indexOf("IPV4_MODE=") == 0) {
            mode = line.substring(10);
          }

          if (line.indexOf("IPV4_ADDRESS=") == 0) {
            ipAddr = line.substring(13);
          }
          if (line.indexOf("IPV4_NETMASK=") == 0) {
            netmask = line.substring(13);
          }
          if (line.indexOf("IPV4_GATEWAY=") == 0) {
            gateway = line.substring(13);
          }
        }
      } catch (IOException ex) {
        ex.printStackTrace();
      }
    }

    setMode(mode, ipAddr, netmask, gateway);
  }

  @Override
  public boolean switchTextLanguage() {
    // nothing to do here
    return false;
  }

  @Override
  public void dispose() {

  }

  @Override
  public void showPane(final boolean forward) {
    // The fields are refilled from the file on every showing, so they reflect the file's current
    // contents rather than earlier unsaved edits.
    ControlConsole.setCenter(this, ipInput);
    readConfiguration();
  }

  @Override
  public void hidePane() {
  }

  @Override
  public JComponent getJComponent() {
    return this;
  }
}
