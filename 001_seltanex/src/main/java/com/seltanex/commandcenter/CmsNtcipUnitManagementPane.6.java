package com.seltanex.commandcenter;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane
	extends JLayeredPane
	implements
	  ControlCenterTab,
	  MediaFetcher,
	  NetworkConnectClient,
	  OperatingEnvironment,
	  EventsPacketHandler,
	  CmsUnitManager
{

	private TransparentLabel glassPane, reconnectLabel;
	private JPanel rootPane, statusPane, messagePane, infoPane, controlPane;
	private BufferJPanel boardDisplayPanel, previewPanel;

	private JPanel mousePane;
	
	private JLabel nowPlayingLabel,
		           lastUpdatedLabel,
		           unitTimeLabel,
		           uptimeLabel,
		           batteryVoltageLabel,
		           temperatureLabel,
		           brightnessLabel,
		           gpsLocationLabel,
		           manufacturerLabel,
		           modelLabel,
		           versionLabel,
		           signTypeLabel,
		           resolutionLabel,
		           signAccessLabel
		           ;
	
	JPanel statusBox1;
	
	private Box nowPreviewingBox;
	private JLabel nowPreviewingLabel;
	private JTabbedPane messageCenterTables;

	private JPanel statusInfo;

	private Box previewBox, displayBox;

	private JPanel staticInfo;

	private JProgressBar progressBar;
	private JLabel connectionStatusLabel;

	JPanel messagesPanel;
	private JPanel graphicsPanel;

	/**
	 * Builds the whole tab: a root grid of status, information, control and message panes, a
	 * status bar along the bottom, and two overlay layers above it. It creates new components each
	 * time, so calling it twice would add a second set.
	 */
	private final void createGuiComponents()
	{
		// glassPane and reconnectLabel point to the same label, so text set through one shows
		// through the other.
		glassPane = reconnectLabel = new TransparentLabel(TR.get("Connecting..."));
		// Layer 1 puts the connecting label above the root pane at the default layer (0), so it
		// covers the whole tab until something hides it.
		add(glassPane, new Integer(1));
		
		rootPane = new JPanel();
		add( rootPane, JLayeredPane.DEFAULT_LAYER );
		rootPane.setLayout(new GridBagLayout());
		rootPane.setOpaque(true);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5,5,5,5);
		
		statusPane = new JPanel();
		statusPane.setLayout(new GridBagLayout());
		statusPane.setOpaque(true);
		statusPane.setBorder(BorderFactory.createTitledBorder("Status"));

		// Put status pane in first row, column 0.
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = .5;
		gbc.weighty = .5;
		// The status pane spans columns 0 and 1, over both the info and control panes in row 1.
		gbc.gridwidth = 2;
		rootPane.add(statusPane, gbc);
		
		infoPane = new JPanel();
		infoPane.setOpaque(false);
		infoPane.setLayout(new GridBagLayout());
		infoPane.setBorder(BorderFactory.createTitledBorder("Information"));

		// Put info pane in second row, column 0.
		gbc.gridy = 1;
		gbc.weightx = .35;
		gbc.weighty = .5;
		// gridwidth is reset to 1 here because the shared constraints object still holds the 2 set
		// for the status pane.
		gbc.gridwidth = 1;
		rootPane.add(infoPane, gbc);
		
		controlPane = new JPanel();
		controlPane.setOpaque(false);
		controlPane.setLayout(new GridBagLayout());
		controlPane.setBorder(BorderFactory.createTitledBorder("Control"));

		// Put control pane in second row, column 1.
		gbc.gridx = 1;
		gbc.weightx = .15;
		rootPane.add(controlPane, gbc);
	
		messagePane = new JPanel();
		messagePane.setOpaque(false);
		messagePane.setLayout(new GridBagLayout());
		messagePane.setBorder(BorderFactory.createTitledBorder("Message Center"));

		// Put message pane in the third column, spanning both rows.
		gbc.gridx = 2;
		gbc.gridy = 0;
		gbc.weightx = .5;
		gbc.weighty = 1.0;
		gbc.gridheight = 2;
		rootPane.add(messagePane, gbc);
		
		
		
		// Fill the status pane.
	
		gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5,5,5,5);
		JLabel l;
		
		// Now playing panel.
		statusBox1 = new JPanel();
		statusBox1.setLayout(new GridBagLayout());
		statusBox1.setOpaque(false);
		statusBox1.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));
		JButton button = new JButton(TR.get("Update"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				update();
			}
			
		});
		
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = .5;
		gbc.weighty = 1;
		statusBox1.add(nowPlayingLabel = new JLabel(TR.get("Now Displaying: fetching")), gbc);
		gbc.gridx = 1;
		gbc.weightx = .1;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusBox1.add(button, gbc);
		
		// statusPane has its own grid, so row 0 and column 0 here are unrelated to the values just
		// used inside statusBox1.
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1;
		gbc.weighty = .05;
		statusPane.add(statusBox1, gbc);
		
		// Last updated label.
		
		lastUpdatedLabel = new JLabel(TR.get("Last Updated: fetching"));
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);
		gbc.gridy = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		statusPane.add(lastUpdatedLabel, gbc);

		// Fill the display.
		
		displayBox = Box.createHorizontalBox();
		
		// Both board panels are built with the same 12 by 9 arguments; only the LED colour
		// differs, amber here for the live board and light blue for the preview.
		boardDisplayPanel = new BufferJPanel(12, 9);		
		boardDisplayPanel.setLedColor(0xff, 0xcc, 0x00);
		boardDisplayPanel.setType(this);
		boardDisplayPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()),
						BorderFactory.createLineBorder( Color.BLACK, 2 )
					));
		
		displayBox.add(boardDisplayPanel);
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 5, 0, 0);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridy = 2;
		gbc.weightx = 1;
		gbc.weighty = .3;
		statusPane.add(displayBox, gbc);
		
		// Fill the status info panel.
		
		statusInfo = new JPanel();
		statusInfo.setLayout(new GridBagLayout());
		statusInfo.setOpaque(true);
		
		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 1;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		// This EAST anchor replaces the NORTHWEST set above it, so the caption labels sit flush
		// right against the divider.
		gbc.anchor = GridBagConstraints.EAST;
		
		l = new JLabel("Unit Time ");
		statusInfo.add(l, gbc);
		gbc.gridy = 1;
		l = new JLabel("Up Time ");
		statusInfo.add(l, gbc);
		gbc.gridy = 2;
		l = new JLabel("Battery Voltage ");
		statusInfo.add(l, gbc);
		gbc.gridy = 3;
		l = new JLabel("Temperature ");
		statusInfo.add(l, gbc);
		gbc.gridy = 4;
		l = new JLabel("Brightness ");
		statusInfo.add(l, gbc);
		gbc.gridy = 5;
		l = new JLabel("GPS Location ");
		statusInfo.add(l, gbc);
		
		// Vertical line
		Box b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
		b.add(new JLabel(" "));
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		// The divider spans all six caption rows, so rows 0 to 5 must stay in step with the
		// captions and values around it.
		gbc.gridheight = 6;
		statusInfo.add(b, gbc);
		
		// Reset to a single row before adding values, since the divider left gridheight at 6.
		gbc.gridheight = 1;
		gbc.gridx = 2;
		statusInfo.add(unitTimeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 1;
		statusInfo.add(uptimeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 2;
		statusInfo.add(batteryVoltageLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 3;
		statusInfo.add(temperatureLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 4;
		statusInfo.add(brightnessLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 5;
		statusInfo.add(gpsLocationLabel = new JLabel(TR.get("fetching")), gbc);
		
		button = new JButton(TR.get("Map It"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				mapIt();
			}
			
		});		
		
		// The Map It button sits in column 3 of the GPS row, because gridy is still 5 from the
		// value label.
		gbc.gridx = 3;
		statusInfo.add(button, gbc);
		
		// Column 0 and row 3 of statusPane, below the now-playing box, the last-updated label and
		// the display box.
		gbc.gridx = 0;
		gbc.gridy = 3;
		gbc.weightx = 1.0;
		gbc.weighty = .5;
		statusPane.add(statusInfo, gbc);

		// Fill the static info panel.
		
		staticInfo = new JPanel();
		staticInfo.setLayout(new GridBagLayout());
		staticInfo.setOpaque(true);
		
		gbc = new GridBagConstraints();
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.VERTICAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		// As in the status info grid, this EAST anchor replaces the NORTHWEST anchor for the
		// caption column.
		gbc.anchor = GridBagConstraints.EAST;
		
		l = new JLabel("Manufacturer ");
		staticInfo.add(l, gbc);
		gbc.gridy = 1;
		l = new JLabel("Model ");
		staticInfo.add(l, gbc);
		gbc.gridy = 2;
		l = new JLabel("Version ");
		staticInfo.add(l, gbc);
		gbc.gridy = 3;
		l = new JLabel("Sign Type ");
		staticInfo.add(l, gbc);
		gbc.gridy = 4;
		l = new JLabel("Resolution ");
		staticInfo.add(l, gbc);
		gbc.gridy = 5;
		l = new JLabel("Sign Access ");
		staticInfo.add(l, gbc);
		
		// Vertical line
		b = Box.createVerticalBox();
		b.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Color.BLACK));
		b.add(new JLabel(" "));
		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.gridheight = 6;
		gbc.weighty = 1;
		gbc.weightx = 1;
		staticInfo.add(b, gbc);
		
		gbc.gridheight = 1;
		gbc.gridx = 2;
		staticInfo.add(manufacturerLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 1;
		staticInfo.add(modelLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 2;
		staticInfo.add(versionLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 3;
		staticInfo.add(signTypeLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 4;
		staticInfo.add(resolutionLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridy = 5;
		staticInfo.add(signAccessLabel = new JLabel(TR.get("fetching")), gbc);
		
		gbc.gridx = 0;
		gbc.gridy = 2;
		// Row 2 is the only row used in infoPane, so GridBagLayout places the static info panel as
		// if it were the first row.
		infoPane.add(staticInfo, gbc);
		
		
		// Fill the control pane.
		
		button = new JButton(TR.get("Message Settings"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				initializeProgressDisplay(TR.get("Collecting current message settings"), 1);
				// Deferring the work lets the event thread return first, so the progress display
				// set up just before can be painted before messageSettings runs.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run()
					{
						messageSettings(true);
					}
					
				});
			}
			
		});
		
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		gbc.gridy = 0;
		gbc.gridx = 0;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Edit NTCIP Defaults"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// The progress maximum is the number of entries in default_object_info, so
				// editNtcipDefaults is expected to advance one step per default object; an empty
				// list gives a maximum of zero.
				initializeProgressDisplay(TR.get("Collecting current default values"), default_object_info.size());
				// Same deferral as for message settings: the progress display gets a chance to
				// paint before editNtcipDefaults runs on the event thread.
				SwingUtilities.invokeLater(new Runnable() {
				
					@Override
					public void run()
					{
						editNtcipDefaults();
					}

				});
			}
		});
		
		gbc.gridy = 1;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("View Connection Log"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				viewConnectionLog();
			}
			
		});
		// The button is added but stays disabled, so its listener cannot fire from a click.
		button.setEnabled(false);
		gbc.gridy = 2;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Reset Controller"));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				// This deferral has no progress display set up before it; resetController still
				// runs later on the event thread, after this handler returns.
				SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run()
					{
						resetController();
					}

				});
			}
		});
		
		gbc.gridy = 3;
		controlPane.add(button, gbc);
		
		button = new JButton(TR.get("Disconnect & Close"));
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent ev)
			{
				disconnectAndClose();
			}
		});
		
		gbc.gridy = 4;
		controlPane.add(button, gbc);
		
		// Fill the message pane.
		
		gbc = new GridBagConstraints();

		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(5,5,5,5);
		
		// Now previewing panel.
		nowPreviewingBox = Box.createHorizontalBox();
		nowPreviewingBox.setOpaque(false);
		nowPreviewingBox.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.BLACK));

		nowPreviewingBox.add(nowPreviewingLabel = new JLabel(TR.get("Now Previewing: ")));

		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = .05;
		messagePane.add(nowPreviewingBox, gbc);
		
		// Fill the preview box.
		
		previewBox = Box.createHorizontalBox();
		previewBox.setOpaque(false);

		previewPanel = new BufferJPanel(12, 9);
		
		previewPanel.setLedColor(0x66, 0xbb, 0xff);
		previewPanel.setType(this);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(
						BorderFactory.createCompoundBorder(
								BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createLoweredBevelBorder()),
						BorderFactory.createLineBorder( Color.BLACK, 2 )
					));

		// Add the preview panel to the box.
		gbc.gridy = 1;
		gbc.weightx = 1.0;
		gbc.weighty = .15;
		previewBox.add(previewPanel);
		
		// Add the preview box to the second row.
		
		messagePane.add(previewBox, gbc);
		
		// Fill the message table.
		
		messageCenterTables = new JTabbedPane();

		gbc.gridy = 2;
		gbc.weightx = 1.0;
		gbc.weighty = .8;
		messagePane.add(messageCenterTables, gbc);
		
		// Each tab panel gets its GridBagLayout before its setup method fills it.
		messagesPanel = new JPanel();
		messagesPanel.setLayout(new GridBagLayout());
		setupMessageTable(messagesPanel);
		messageCenterTables.addTab("Messages", messagesPanel);
		
		graphicsPanel = new JPanel();
		graphicsPanel.setLayout(new GridBagLayout());
		setupGraphicsTable(graphicsPanel);
		messageCenterTables.addTab("Graphics", graphicsPanel);
		
		
		// Status bar.

		JPanel statusBar = new JPanel();
		gbc = new GridBagConstraints();

		// The status bar spans all three columns of row 2, under every pane above it.
		gbc.gridwidth = 3;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.anchor = GridBagConstraints.SOUTHWEST;

		gbc.gridy = 2;
		gbc.gridx = 0;
		rootPane.add(statusBar, gbc);

		statusBar.setLayout(new BoxLayout(statusBar, BoxLayout.LINE_AXIS));

		// Progress bar.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL);
		statusBar.add(progressBar);
		progressBar.setAlignmentY(JProgressBar.TOP_ALIGNMENT);
		progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
		progressBar.setBorderPainted(true);
		progressBar.setIndeterminate(false);
		progressBar.setStringPainted(false);
		
		// Connection status label.
		connectionStatusLabel = new JLabel("Benchmarking...");
		statusBar.add(connectionStatusLabel);
		connectionStatusLabel.setAlignmentY(JLabel.TOP_ALIGNMENT);
		connectionStatusLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLoweredBevelBorder(),
				BorderFactory.createEmptyBorder(2, 4, 2, 4)));
		
		JPanel mp = mousePane = new JPanel();
		// Layer 2 sits above both the root pane and the connecting label, so this pane is the
		// topmost child of the layered pane.
		add(mp, new Integer(2));
		mp.setVisible(true);
		mp.setLayout(new BoxLayout(mp, BoxLayout.PAGE_AXIS));
		// The colour has zero alpha and the pane is not opaque, so the layer paints nothing and
		// the panes below stay visible.
		mp.setBackground(new Color(0,255,0,0));
		mp.setOpaque(false);
	}

	/**
	 * Static and shared by every instance of this pane; its size sets the progress maximum for the
	 * defaults editor.
	 */
	final static ArrayList<NtcipDefaultObject> default_object_info = new ArrayList<NtcipDefaultObject>();
}
