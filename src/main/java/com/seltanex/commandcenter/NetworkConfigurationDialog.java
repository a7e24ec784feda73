/*
 * Builds a modal Swing dialog for choosing how a unit's network is set up (disabled, DHCP client,
 * static address or DHCP server) and turns the user's choice into a new NetworkConfiguration. The
 * constructor lays out the controls once. getNetworkConfiguration then fills them from an existing
 * configuration, shows the dialog and blocks until it is disposed. The canceled flag is the shared
 * state that links these steps: the Ok and Cancel buttons set it in actionPerformed, and closing
 * the window sets it in windowClosing. getNetworkConfiguration reads it after the dialog returns
 * to decide between returning null and building a new configuration.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.NetworkConfiguration;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public final class NetworkConfigurationDialog implements ActionListener, WindowListener
{
    /**
     * Set true by Cancel or by the window close box, and false by Ok; it is read only after the
     * modal dialog has returned.
     */
    boolean canceled;
    JDialog dialog;
    JButton okButton,cancelButton;
    JRadioButton disabled,dhcp,manual,dhcpServer;
    JTextField ipInput,gatewayInput,netmaskInput;
    JLabel currentIPLabel;
    
    String helpText = TR.get("");
    CmsUnitManagementPane cmsPane;
    
    public NetworkConfigurationDialog(JFrame parent)
    {
	createGui(parent);
    }
    
    private void createGui(JFrame parent)
    {
	// The dialog is modal, so setVisible(true) in getNetworkConfiguration blocks until a button or
	// the close box disposes it.
	dialog=new JDialog(parent,TR.get("Network Configuration"),true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	dialog.addWindowListener(this);
	Container contentPane=dialog.getContentPane();
	contentPane.setLayout(new BoxLayout(contentPane,BoxLayout.PAGE_AXIS));
	
	// All four mode radio buttons share this group, so at most one is selected;
	// getNetworkConfiguration always selects one before showing the dialog.
	ButtonGroup group=new ButtonGroup();
	JPanel line;
	AbstractButton button;
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(currentIPLabel=new JLabel());
	line.add(Box.createHorizontalGlue());
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	button=disabled=new JRadioButton(TR.get("Disabled"));
	group.add(button);
	line.add(button);
	line.add(Box.createHorizontalGlue());
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	button=dhcp=new JRadioButton(TR.get("Obtain IP Address Automatically"));
	group.add(button);
	line.add(button);
	line.add(Box.createHorizontalGlue());
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	button=manual=new JRadioButton(TR.get("Assign Static IP Address"));
	group.add(button);
	line.add(button);
	line.add(Box.createHorizontalGlue());
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(new JLabel(TR.get("Address: ")));
	// Address, gateway and netmask are read back whatever mode is chosen, since nothing here
	// enables or disables them by mode.
	line.add(ipInput=new JTextField(24));
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(new JLabel(TR.get("Gateway: ")));
	line.add(gatewayInput=new JTextField(24));
	contentPane.add(line);
	
	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	line.add(new JLabel(TR.get("Netmask: ")));
	line.add(netmaskInput=new JTextField(24));
	contentPane.add(line);

	line=new JPanel();
	line.setLayout(new BoxLayout(line,BoxLayout.LINE_AXIS));
	contentPane.add(line);
	button=dhcpServer=new JRadioButton(TR.get("Run a DHCP Server"));
	group.add(button);
	line.add(button);
	line.add(Box.createHorizontalGlue());
	contentPane.add(line);
	
	JPanel p=new JPanel();
	p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
	contentPane.add(p);
	p.add(Box.createHorizontalGlue());
	button=cancelButton=new JButton(TR.get("Cancel"));
	button.addActionListener(this);
	p.add(button);
	p.add(Box.createHorizontalStrut(10));
	button=okButton=new JButton(TR.get("Ok"));
	button.addActionListener(this);
	p.add(button);
	
	dialog.setSize(300,200);
    }
    
    @Override
    public void actionPerformed(ActionEvent ev)
    {
	Object source=ev.getSource();
	// Both buttons dispose the dialog, which ends the blocking setVisible call; they differ only
	// in the flag value left behind.
	if(source==okButton)
	{
	    canceled=false;
	    dialog.dispose();
	} else if(source==cancelButton)
	{
	    canceled=true;
	    dialog.dispose();
	}
    }
    
    public Object getNetworkConfiguration(CmsUnitManagementPane pane, String ip, NetworkConfiguration configuration)
    {
	cmsPane=pane;
	Object object=null;
	
	// fill in dialog fields from current network configuration
	currentIPLabel.setText(TR.get("Current IP Address: ")+ip);
	// Each known mode string selects its radio button, and any other value, including null,
	// selects Disabled; for example "dhcp_server" selects the DHCP server option.
	String mode=configuration.getMode();
	if("dhcp".equals(mode))
	{
	    dhcp.setSelected(true);
	} else if("static".equals(mode))
	{
	    manual.setSelected(true);
	} else if("dhcp_server".equals(mode))
	{
	    dhcpServer.setSelected(true);
	} else
	{
	    disabled.setSelected(true);
	}
	ipInput.setText(configuration.getIPAddress());
	gatewayInput.setText(configuration.getGateway());
	netmaskInput.setText(configuration.getNetmask());

	// get new network configuration from dialog
	dialog.setVisible(true);
	// On cancel null is returned and nothing from the edited fields is used.
	if(canceled)
	{
	    return null;
	}
	
	// Disabled is the result when none of the other three buttons is selected.
	String newMode="disabled";
	if(dhcp.isSelected())
	{
	    newMode="dhcp";
	} else if(manual.isSelected())
	{
	    newMode="static";
	} else if(dhcpServer.isSelected())
	{
	    newMode="dhcp_server";
	}
	
	// The constructor takes mode, address, netmask, gateway in that order, which differs from the
	// on-screen order of gateway above netmask.
	object=new NetworkConfiguration(newMode,ipInput.getText(),netmaskInput.getText(),gatewayInput.getText());
	
	return object;
    }

    @Override
    public void windowClosed(WindowEvent ev)
    {
    }
    @Override
    public void windowActivated(WindowEvent ev)
    {
    }
    @Override
    public void windowClosing(WindowEvent ev)
    {
	// Closing through the window frame counts as a cancel; DISPOSE_ON_CLOSE then disposes the
	// dialog, which releases the blocked setVisible call.
	canceled=true;
    }
    @Override
    public void windowDeactivated(WindowEvent ev)
    {
    }
    @Override
    public void windowDeiconified(WindowEvent ev)
    {
    }
    @Override
    public void windowIconified(WindowEvent ev)
    {
    }

    @Override
    public void windowOpened(WindowEvent ev)
    {
    }
}
