/*
 * Builds a Swing settings pane for the radar gun's speed units, the compass correction, the GPS
 * no-communication warning and a tuning-fork test mode, with values stored through
 * InformationDaemon. The constructor lays out titled Radar, Compass and GPS sections and a
 * Cancel/OK row, and registers the pane as listener on the toggle, spinner and buttons. One
 * actionPerformed handles every source by identity, including ticks of a repeating Swing Timer.
 * showPane loads stored values through setFromCurrent and then forces a stateChanged so the
 * corrected reading matches them. OK saves and navigates, and hidePane always ends test mode.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.events.RadarSource;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RadarConfigPane
	extends JPanel
	implements ControlPane, ActionListener, ChangeListener
{
	/**
	 * Tag passed to Log.error from this pane.
	 */
	private static final String LOG_ID = "RadarConfigPane";

	private final MediaFetcher mediaFetcher;

	JPanel			radarPanel;
	JPanel			compassPanel;
	JButton			okButton;
	JButton			cancelButton;

	JToggleButton		tuningForkButton;
	JRadioButton		mph;
	JRadioButton		kph;
	ButtonGroup		group;
	
	JTextField		compassReading;
	SpinnerNumberModel	compassOffsetModel;
	JSpinner		compassOffset;

	/**
	 * Created on the first switch into test mode and reused afterwards; this pane is its listener,
	 * so its ticks arrive in actionPerformed.
	 */
	Timer			signReblankTimer = null;

	private final JPanel gpsPanel;
	private final JCheckBox showGpsErrorCheckbox;

	public
	RadarConfigPane(MediaFetcher m)
	{
		mediaFetcher = m;
		group = new ButtonGroup();
		
		setOpaque(true);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		radarPanel = new JPanel();
		radarPanel.setLayout(new BoxLayout(radarPanel, BoxLayout.PAGE_AXIS));
		radarPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Radar")));
		add(radarPanel);

		{
			JPanel line = new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			radarPanel.add(line);

			line.add(Box.createHorizontalGlue());

			tuningForkButton = new JToggleButton(TR.get("Tuning Fork Test Mode"));
			tuningForkButton.setMargin(ControlConsole.buttonMargins);
			line.add(tuningForkButton);
			tuningForkButton.addActionListener(this);
		}
		
		radarPanel.add(Box.createVerticalStrut(32));
		
		{
			JPanel line = new JPanel();
			line.setLayout(new BoxLayout(line, BoxLayout.LINE_AXIS));
			radarPanel.add(line);

			JLabel l;
			line.add(l = new JLabel(" " + TR.get("Set the radar gun:")));

			line.add(Box.createHorizontalGlue());
			
			// The strut and both radio buttons go into radarPanel rather than the label row, so
			// they stack below the label, centred by the 0.5 alignment.
			radarPanel.add(Box.createVerticalStrut(16));
			
			mph = new JRadioButton(TR.get("MPH"));
			// The group makes MPH and KPH exclusive; neither is selected until setFromCurrent
			// finds a stored unit.
			group.add(mph);
			mph.setAlignmentX(0.5F);
			radarPanel.add(mph);
			
			radarPanel.add(Box.createVerticalStrut(16));
			
			kph = new JRadioButton(TR.get("KPH"));
			group.add(kph);
			kph.setAlignmentX(0.5F);
			radarPanel.add(kph);
		}
		
		compassPanel = new JPanel();
		compassPanel.setLayout(new BoxLayout(compassPanel, BoxLayout.PAGE_AXIS));
		compassPanel.setBorder(BorderFactory.createTitledBorder(TR.get("Compass")));
		add(compassPanel);

		{
			compassPanel.add(Box.createVerticalStrut(32));
			
			JPanel p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
			compassPanel.add(p);
			
			JLabel l;
			l = new JLabel(" " + TR.get("Compass Correction:") + " ");
			p.add(l);
			
			// Starts at 90 within -180..180 in steps of 1; setFromCurrent replaces this with the
			// stored correction when it parses.
			compassOffsetModel = new SpinnerNumberModel(90, -180, 180, 1);
			compassOffset = new JSpinner(compassOffsetModel);
			compassOffset.setUI(new InlineSpinnerUI(compassOffset));
			compassOffset.addChangeListener(this);
			compassOffset.setPreferredSize(new Dimension(180, compassOffset.getPreferredSize().height));
			p.add(compassOffset);
			
			p.add(Box.createHorizontalGlue());

			p = new JPanel();
			p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
			compassPanel.add(p);
			
			l = new JLabel(" " + TR.get("Corrected Reading:") + " ");
			p.add(l);
			
			// Read-only; only stateChanged writes the corrected heading here.
			compassReading = new JTextField("    0");
			compassReading.setEditable(false);
			p.add(compassReading);
		}

		gpsPanel = new JPanel();
		gpsPanel.setLayout(new BoxLayout(gpsPanel, BoxLayout.PAGE_AXIS));
		gpsPanel.setBorder(BorderFactory.createTitledBorder(TR.get("GPS")));
		add(gpsPanel);

		showGpsErrorCheckbox = new JCheckBox(TR.get("Show no-communications warning."));
		gpsPanel.add(showGpsErrorCheckbox);


		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		// The glue pushes the button row to the bottom of the pane.
		add(Box.createVerticalGlue());
		add(bp);

		bp.add(Box.createHorizontalGlue());
		
		cancelButton = new JButton(TR.get("Cancel"));
		cancelButton.setBackground(ControlConsole.CANCEL_COLOR);
		cancelButton.setMargin(ControlConsole.buttonMargins);
		bp.add(cancelButton);
		cancelButton.addActionListener(this);

		bp.add(Box.createHorizontalStrut(20));

		okButton = new JButton(TR.get("OK"));
		okButton.setBackground(ControlConsole.OK_COLOR);
		okButton.setMargin(ControlConsole.buttonMargins);
		bp.add(okButton);
		okButton.addActionListener(this);
		
		bp.add(Box.createHorizontalStrut(8));
		
	}

	@Override
	public void
	stateChanged(ChangeEvent ev)
	{
		Object source = ev.getSource();

		if (source == compassOffset)
		{
			int offset = compassOffsetModel.getNumber().intValue();
			int compass;
			
			try
			{
				// A missing or empty "Compass Data" value counts as a heading of 0, as does text
				// that fails to parse.
				String cd = InformationDaemon.getConfiguration("Compass Data");
				if(cd == null || "".equals(cd))
				{
					compass = 0;
				}
				else
				{
					// Keeps only the whole degrees before the decimal point, so "123.7" becomes
					// 123; a value with no '.' is parsed whole.
					if(cd.indexOf('.') >= 0)
						cd = cd.substring(0, cd.indexOf('.'));
					compass = Integer.parseInt(cd);
				}
			}
			catch(NumberFormatException e)
			{
				compass = 0;
			}

			// Adding 360 keeps the sum positive for headings 0..359 and offsets -180..180. For
			// example, heading 10 with offset -90 gives (360+10-90)%360 = 280, and heading 350
			// with offset 90 gives 800%360 = 80.
			compassReading.setText(Integer.toString((360 + compass + offset) % 360));
		}
	}
	
	@Override
	public void
	actionPerformed(ActionEvent ev)
	{
		// The checks are separate ifs rather than else-ifs; they still cannot overlap because each
		// source is a distinct object.
		Object source = ev.getSource();
		if (source == cancelButton)
		{
			// Cancel leaves without saving anything.
			ControlConsole.goBack();
		}

		if (source == okButton)
		{
			String current;
			boolean changed = false;

			try
			{
				// If the current units can't be read, current is null, so any selection counts as
				// a change.
				current = InformationDaemon.getRadarGunUnits();
			}
			catch(IOException e)
			{
				current = null;
			}
			
			try
			{
				if (mph.isSelected())
				{
					InformationDaemon.setRadarGunUnits("MPH");
					// changed is true only when the chosen unit differs from the stored one.
					changed = ! "MPH".equals(current);
				}
				else
					if (kph.isSelected())
					{
						InformationDaemon.setRadarGunUnits("KPH");
						changed = ! "KPH".equals(current);
					}
					else
					{
						mediaFetcher.showText(TR.get("You must select one of MPH or KPH in order to configure the radar gun."));
						// Returning here saves neither the compass nor the GPS setting and keeps
						// the pane open.
						return;
					}

				// Inside the same try as the unit save, so the correction is stored only if saving
				// the units succeeded.
				InformationDaemon.setConfiguration("Compass Correction", compassOffsetModel.getNumber().toString());
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				// After this message the handler still saves the GPS flag and navigates away.
				mediaFetcher.showText(TR.get("Unable to save your selection: ") + ex);
			}

			try
			{
				// Has its own try so the GPS flag is saved even when the earlier saves failed;
				// errors here are only logged.
				InformationDaemon.setConfiguration("Display No GPS Communication Error", (showGpsErrorCheckbox.isSelected()) ? "true" : "false");
			}
			catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}

			// A change of units leads to screen 52, and no change simply goes back.
			if (changed)
			{
				ControlConsole.go(52);
			}
			else
			{
				ControlConsole.goBack();
			}
		}

		if (source == tuningForkButton)
		{
			try
			{
				// The flag is stored before the signs blink, so a blink failure still leaves it
				// written.
				InformationDaemon.setConfiguration("Tuning Fork Test Mode", tuningForkButton.isSelected() ? "true" : "false");
				if (tuningForkButton.isSelected())
				{
					// Briefly switch every sign off and back on.
					for (DisplayDriver d: DisplayController.dc.displayDrivers)
					{
						d.setSignOn(false);
						try
						{
							// This runs inside the action handler, so each driver holds it for 500
							// ms; with three drivers the click takes about 1.5 s.
							Thread.sleep(500);
						}
						catch (Exception ex)
						{
						}
						d.setSignOn(true);
					}

					if (signReblankTimer == null)
					{
						// A Swing Timer repeats by default, so the blink recurs every 50 seconds
						// while test mode stays on.
						signReblankTimer = new Timer(50000, this);
					}
					signReblankTimer.start();
				}
				else
				{
					if (signReblankTimer != null)
					{
						// The timer is stopped but kept, and the next switch into test mode
						// restarts it.
						signReblankTimer.stop();
					}
				}
			}
			catch (Exception ex)
			{
				// Any failure, including one from a display driver, shows this message and leaves
				// the toggle as clicked.
				mediaFetcher.showText(TR.get("Unable to set Tuning Fork Test mode."));
			}
		}

		if (source == signReblankTimer)
		{
			// Each tick repeats the same half-second off/on blink on every driver.
			for (DisplayDriver d: DisplayController.dc.displayDrivers)
			{
				d.setSignOn(false);
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
				d.setSignOn(true);
			}

		}

	}

	private void
	setFromCurrent()
	{
		// The radar section is enabled only when RadarSource reports the gun as configurable.
		if (RadarSource.gunIsConfigurable == true)
		{
			radarPanel.setEnabled(true);
		}
		else
		{
			radarPanel.setEnabled(false);
		}
		// Disabling the panel does not reach its buttons, so the unit choices follow it here.
		mph.setEnabled(radarPanel.isEnabled());
		kph.setEnabled(radarPanel.isEnabled());

		try
		{
			String units = InformationDaemon.getRadarGunUnits();
			// A stored unit that is neither "MPH" nor "KPH" leaves the current selection
			// unchanged.
			if ("MPH".equals(units))
				mph.setSelected(true);
			if ("KPH".equals(units))
				kph.setSelected(true);
		}
		catch (IOException ex)
		{
			mediaFetcher.showText(TR.get("Unable to determine the current setting."));
		}

		// If the stored correction is missing or not an integer, the current offset is kept; a
		// value outside -180..180 is rejected by the spinner model.
		try {
			compassOffsetModel.setValue(new Integer(InformationDaemon.getConfiguration("Compass Correction")));
		} catch (NumberFormatException ex) {
			Log.error(LOG_ID, ex);
		}

		// Only the exact text "true" checks the box; a missing value or any other text clears it.
		showGpsErrorCheckbox.setSelected("true".equals(InformationDaemon.getConfiguration("Display No GPS Communication Error")));
	}

	@Override
	public void
	showPane(boolean forward)
	{
		ControlConsole.setCenter(this, null);
		setFromCurrent();
		// A model only fires a change when its value differs, so this synthetic event refreshes
		// the reading even when the loaded correction equals the old one.
		stateChanged(new ChangeEvent(compassOffset));
	}

	@Override
	public void
	hidePane()
	{
		if (signReblankTimer != null)
		{
			signReblankTimer.stop();
		}

		// setSelected does not fire an action event, so the stored flag is reset directly below
		// instead.
		if (tuningForkButton.isSelected())
		{
			tuningForkButton.setSelected(false);
		}

		try
		{
			InformationDaemon.setConfiguration("Tuning Fork Test Mode", "false");
		}
		catch (Exception ex)
		{
			System.out.println("Trouble resetting tuning fork test mode: "+ex);
		}
	}

	@Override
	public JComponent
	getJComponent()
	{
		return this;
	}

	/**
	 * Returns false and re-reads no label text.
	 */
	@Override
	public boolean
	switchTextLanguage()
	{
		return false;
	}

	@Override
	public void
	dispose()
	{
	}
}
