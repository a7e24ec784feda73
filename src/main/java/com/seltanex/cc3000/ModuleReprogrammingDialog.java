/*
 * Shows a modal dialog where the user picks a module string, module type, orientation and LED
 * color, then sends those choices as one command to a unit. show stores the CmsUnitManagementPane
 * before making the dialog visible, and because the dialog is modal, that call blocks until the
 * dialog is disposed. Pressing Reprogram Modules encodes the four choices as tab-separated fields,
 * sends them through the pane and registers a callback under the returned command id. It then
 * disposes the dialog at once, so the outcome is reported later by the callback rather than inside
 * the dialog. Done simply disposes the dialog.
 */
package com.seltanex.cc3000;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.AugmentedRunnable;

import java.awt.Color;
import java.awt.Container;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class 
ModuleReprogrammingDialog
	implements 
		ActionListener, 
		WindowListener
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String LOG_ID = "REPROGRAM_DIALOG";
	
	
	String username;
	String password;
	boolean canceled;

	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;

	JButton okButton;
	JButton cancelButton;


	/**
	 * Assigned only by show and needed by reprogramModules. The Reprogram button can be pressed
	 * only after show has set this field, because the dialog becomes visible only there.
	 */
	CmsUnitManagementPane cmsPane;

	/**
	 * Translated once per instance when the object is built, then shown in a read-only,
	 * word-wrapped text area at the top of the dialog.
	 */
	String helpText = 
		TR.get("This dialog allows you to reprogram the modules with their configuration information (type, orientation, etc.). This should only be done when directed by a Solar Technology technician. Incorrectly programming the modules may result in a non-functional display panel.");
	/**
	 * Each radio button below belongs to a ButtonGroup with one member selected at start.
	 * reprogramModules therefore finds exactly one selected button per group and appends exactly
	 * one value per field.
	 */
	private JRadioButton moduleTypeV3;
	private JRadioButton moduleTypeV4;
	private JRadioButton moduleTypeV5;
	private JRadioButton moduleTypeV6LD;
	private JRadioButton moduleTypeV6HD;
	private JRadioButton moduleOrientationHorizontal;
	private JRadioButton ledColorAmber;
	private JRadioButton ledColorRed;
	private JRadioButton ledColorGreen;

	private JRadioButton moduleTypeV3HD;
	private JRadioButton moduleTypeV4HD;
	private JRadioButton string0;
	private JRadioButton string1;

	/**
	 * Builds the dialog but does not show it; call show to display it and to supply the pane used
	 * for sending.
	 */
	public 
	ModuleReprogrammingDialog(
		final JFrame parent)
	{
		createGui(parent);
	}



	/**
	 * Create the Swing dialog that lets the user choose the module
	 * string, type, orientation and LED color.
	 *
	 */
	private void 
	createGui(
		final JFrame parent
	)
	{
		// create the Modal dialog
		dialog = 
			new JDialog(
				parent, 
				TR.get("Module Reprogramming"),
				true
			);

		// Closing from the title bar disposes the dialog, which also lets the blocked setVisible
		// call in show return.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);

		// get the dialog content pane
		Container contentPane = dialog.getContentPane();

		// set the layout for this dialog
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));

		JTextArea info;
		info = new JTextArea(helpText);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setBorder(
			BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(Color.BLACK),
				BorderFactory.createEmptyBorder(4,8,4,8)
			)
		);
		info.setMargin(new Insets(4,8,4,8));

		contentPane.add(info);



		JPanel p;
		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Module String")));
		contentPane.add(p);

		ButtonGroup bg;
		AbstractButton button;
		bg = new ButtonGroup();
		// String 1 is selected by default and is sent as field value 0; String 2 is sent as 1.
		button = string0 = new JRadioButton(TR.get("String 1"));
		p.add(button);
		bg.add(button);
		button.setSelected(true);
		button = string1 = new JRadioButton(TR.get("String 2"));
		p.add(button);
		bg.add(button);





		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Module Type")));
		contentPane.add(p);

		bg = new ButtonGroup();
		button = moduleTypeV3 = new JRadioButton(TR.get("V3"));
		p.add(button);
		bg.add(button);
		// V3 is the default module type.
		button.setSelected(true);

		button = moduleTypeV4 = new JRadioButton(TR.get("V4"));
		p.add(button);
		bg.add(button);

		button = moduleTypeV5 = new JRadioButton(TR.get("V5"));
		p.add(button);
		bg.add(button);

		button = moduleTypeV3HD = new JRadioButton(TR.get("V3 HD"));
		p.add(button);
		bg.add(button);

		button = moduleTypeV4HD = new JRadioButton(TR.get("V4 HD"));
		p.add(button);
		bg.add(button);

		button = moduleTypeV6LD = new JRadioButton(TR.get("V6 38mm"));
		p.add(button);
		bg.add(button);

		button = moduleTypeV6HD = new JRadioButton(TR.get("V6 19mm"));
		p.add(button);
		bg.add(button);





		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("Module Orientation")));
		contentPane.add(p);

		bg = new ButtonGroup();
		// Vertical is not kept in a field. Orientation is read only through the Horizontal button,
		// so choosing Vertical sends false.
		button = new JRadioButton(TR.get("Vertical"));
		p.add(button);
		bg.add(button);
		button.setSelected(true);

		button = moduleOrientationHorizontal = new JRadioButton(TR.get("Horizontal"));
		p.add(button);
		bg.add(button);






		p = new JPanel();
		p.setBorder(BorderFactory.createTitledBorder(TR.get("LED Color")));
		contentPane.add(p);

		bg = new ButtonGroup();
		button = ledColorAmber = new JRadioButton(TR.get("Amber"));
		p.add(button);
		bg.add(button);
		button.setSelected(true);

		button = ledColorRed = new JRadioButton(TR.get("Red"));
		p.add(button);
		bg.add(button);

		button = ledColorGreen = new JRadioButton(TR.get("Green"));
		p.add(button);
		bg.add(button);




		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		button = new JButton(TR.get("Reprogram Modules"));
		p.add(button);
		// This button has its own listener, because actionPerformed handles only the Done button.
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent arg0)
			{
				reprogramModules();
			}
		});

		p.add(Box.createHorizontalGlue());


		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
		contentPane.add(p);
		p.add(Box.createHorizontalGlue());
		button = okButton = new JButton(TR.get("Done"));

		// Done reaches actionPerformed, which disposes the dialog without sending anything.
		button.addActionListener(this);


		p.add(button);

		// configure the initial dialog bounds - this may need to be scaled
		dialog.setSize(600, 390);
	}

	/**
	 * Builds a five-field, tab-separated parameter string: a constant 0, the string index, the
	 * type code, the color code, and true or false for horizontal. For example, String 2, V4, Red
	 * and Vertical give 0, 1, 5, 2 and false joined by tabs.
	 */
	protected void reprogramModules()
	{
		StringBuilder params = new StringBuilder();

		params.append("0");
		params.append("\t");

		if(string0.isSelected())
			params.append("0");
		if(string1.isSelected())
			params.append("1");

		params.append("\t");

		// The type codes do not follow the button order: V3 is 4, V4 is 5, V5 is 6, V3 HD is 0, V4
		// HD is 3, V6 38mm is 2 and V6 19mm is 1.
		if(moduleTypeV3.isSelected())
			params.append(4);
		if(moduleTypeV4.isSelected())
			params.append(5);
		if(moduleTypeV5.isSelected())
			params.append(6);
		if(moduleTypeV3HD.isSelected())
			params.append(0);
		if(moduleTypeV4HD.isSelected())
			params.append(3);
		if(moduleTypeV6LD.isSelected())
			params.append(2);
		if(moduleTypeV6HD.isSelected())
			params.append(1);

		params.append("\t");

		// Colors are sent as 1 for Amber, 2 for Red and 3 for Green.
		if(ledColorAmber.isSelected())
			params.append(1);
		if(ledColorRed.isSelected())
			params.append(2);
		if(ledColorGreen.isSelected())
			params.append(3);

		params.append("\t");
		// Appends the boolean as the text true or false.
		params.append(moduleOrientationHorizontal.isSelected());

		try
		{
			Log.info(LOG_ID, "Sending command \"%s\" : \"%s\"", "Reprogram Display Modules", params);
			// The command id returned here is the key under which the result callback is queued.
			// If sending throws IOException, no callback is registered.
			int id = cmsPane.sendCommand("Reprogram Display Modules", params.toString());

			// Runs later with the result text for this command id. Only an exact "success" counts
			// as success; any other text, including null, is shown in an alert after the
			// translated prefix.
			cmsPane.commandResultsQueue.add(Integer.toString(id), new AugmentedRunnable<String>() {
				@Override
				public void run(String o) {
					Log.info(LOG_ID, "Command result: %s", o);
					if("success".equals(o))
					{ 
						ControlCenter.info(TR.get("Modules successfully reprogrammed."));
					}
					else
					{
						ControlCenter.alert(TR.get("Unable to reprogram modules:") + " " + o);
					}
				}
			});
		}
		catch(IOException ex)
		{
			// A send failure is logged and reported at once. The dialog is still disposed
			// afterwards, just as on success.
			Log.error(LOG_ID, ex);
			ControlCenter.alert(TR.get("Unable to reprogram modules:") + " " + ex);
		}

		// close the dialog once the command has been sent
		dialog.dispose();
	}



	/**
	 * Close the dialog when Done is pressed.
	 */
	@Override
	public void 
	actionPerformed(
		final ActionEvent ev
	)
	{
		// Only the Done button is wired to this listener, and any other source is ignored.
		Object source = ev.getSource();

		// Done button
		if(source == okButton)
		{
			dialog.dispose();
		}
	}



	/**
	 * Show the modal dialog, sending commands through the given pane.
	 * @param pane
	 */
	public Object 
	show(
		final CmsUnitManagementPane pane
	) 
	{
		// Must be set before setVisible, because the modal setVisible call blocks and the
		// Reprogram button needs this pane while it does.
		cmsPane = pane;
		Object object = null;

		// show the dialog and wait for the user to respond
		dialog.setVisible(true);

		// check if the user canceled the operation
		if(canceled)
		{
			// the user canceled
			return null;
		}
		return object;
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowClosed(java.awt.event.WindowEvent)
	 */
	@Override
	public void 
	windowClosed(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowActivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowActivated(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowClosing(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowClosing(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowDeactivated(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowDeactivated(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowDeiconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowDeiconified(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowIconified(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowIconified(
		final WindowEvent ev
	)
	{
	}



	/**
	 * Default override, not implemented.
	 * @see java.awt.event.WindowListener#windowOpened(java.awt.event.WindowEvent)
	 */
	@Override
	public void
	windowOpened(
		final WindowEvent ev
	)
	{
	}

}
