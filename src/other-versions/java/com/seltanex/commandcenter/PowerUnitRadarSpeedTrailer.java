/*
 * Models one radar speed trailer unit in the command center. It holds the unit's latest battery,
 * status, display settings and schedule-derived speed thresholds, and shows them in two Swing
 * views: a row in the unit list and a pin-or-label marker on the map. The inner Manager registers
 * itself with the communicator and receives the replies that makeInitialRequests asks for. Each
 * callback writes the outer fields, then updates labels and colors on both views. Selection is
 * shared state: a click in either view calls setSelected, which tells both the trailer page and
 * the map page and repaints both.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.EasyIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class PowerUnitRadarSpeedTrailer extends PowerUnit
{

	// String constants
	private static final String CONFIG_KEY_UNITS = "Radar Gun Units";
	/**
	 * When this configuration variable arrives with the exact value "YES", radarGunIsConfigurable
	 * becomes true; any other value makes it false.
	 */
	private static final String CONFIG_KEY_RADAR_CONFIGURABLE = "Radar Gun Is Configurable";
	/**
	 * Tag passed to Log.warn when re-requesting the schedule list fails in schedule().
	 */
	private static final String LOG_ID = "RST";
	
	// Notifications that this type of unit is able to handle.
	private static final Set<String> SUPPORTED_NOTIFICATIONS;
	/**
	 * Built once; getSupportedNotifications hands out this same set instance to every caller.
	 */
	static
	{
		// Add all desired notifications to a list and turn it into a set
		SUPPORTED_NOTIFICATIONS = new HashSet<>(Arrays.asList ( 
			"Short Projected Runtime",
			"Low Battery Voltage",
			"Unit Moves",
			"Lost Communication with Unit"
		));
	}
	// Shared empty array; use this instead of new PowerUnitRadarSpeedTrailer[0]
	public static final PowerUnitRadarSpeedTrailer[] NULL_ARRAY = new PowerUnitRadarSpeedTrailer[0];
	
	/**
	 * Trailer page that is told about selection changes and whose controlCenter opens the unit
	 * management view on double-click.
	 */
	PowerUnitRadarSpeedTrailerPage page;
	/**
	 * Last status text from statusDescription. It is replaced by "No GPS Fix" when severity is 0
	 * or 1 and the GPS lock quality is 0, and it is shown again on reconnection and when the unit
	 * stops playing "_blank".
	 */
	String statusText = "";
	/**
	 * Last color chosen by setStatusColor; the map pin is filled with it when the unit is not
	 * selected.
	 */
	Color statusColor = Color.black;
	
	private boolean selected;
	/**
	 * Severity from the server. With a GPS fix, 0 gives green and 1 gives yellow; without a fix
	 * both give ORANGE. 254 gives gray and any other value gives red.
	 */
	private int statusCode;

	ListComponent listComponent;
	MapComponent mapComponent;


	Manager manager;
		
	public String id;
	public String locationDescription;

	/**
	 * -1 means no reading has arrived yet; the map voltage text is built only when this is above
	 * 0.
	 */
	double batteryVoltage = -1;
	int signStatusCode = -1;
    double []batteryHistory = new double[0];

	int photocellReading;
	int photocellMinimum = 1500;
	int photocellMaximum = 3750;

	long unitUptime;
	long unitUptimeTime;
	long unitRuntime;
	long unitRuntimeTime;

	/**
	 * Seconds, taken from the first stage of the RST_normal message; a display time of 500 ms
	 * gives 0.5.
	 */
	public double refreshRate;
	/**
	 * Seconds, taken from the first stage of the RST_flashing message, converted the same way as
	 * refreshRate.
	 */
	public double flashRate;
	/**
	 * These three flags say what happens above the extreme speed. scheduleList starts from blank
	 * and switches to flash or alternate when it finds the matching Radar schedule.
	 */
	public boolean extremeAlternate;
	public boolean extremeBlank;
	public boolean extremeFlash;

	public boolean radarGunIsConfigurable = false;
	/**
	 * Stays "MPH" until the units configuration variable arrives with a non-empty value.
	 */
	public String speedUnits = "MPH";
	/**
	 * After scheduleList runs, this is an offset below the speed limit, not an absolute speed. A
	 * RST_normal range of 20..35 gives underSpeed 15 and speedLimit 35.
	 */
	public int underSpeed;
	public int speedLimit;
	/**
	 * After scheduleList runs, this is the offset above the limit: the RST_flashing range maximum
	 * minus speedLimit, so 50 and 35 give 15.
	 */
	public int extremeSpeed;
    /**
     * True while the unit plays the message titled "_blank". volatile makes a write from one
     * thread visible to any other thread that reads it.
     */
    public volatile boolean poweredDown = false;
    /**
     * Sentinel for "no runtime received". Any value at or below 0 shows "N/A" in the list and no
     * runtime text on the map.
     */
    private static final double NO_PROJECTED_RUNTIME = -2290;
    double projectedRuntime = NO_PROJECTED_RUNTIME;


    /**
     * The Manager registers itself as a communicator listener before the list and map views are
     * built. Its callbacks write to those views.
     */
    public PowerUnitRadarSpeedTrailer(MapPage mapPage, PowerUnitRadarSpeedTrailerPage rstPage, UnitData unitData, MessageBoardCommunicator comm)
	{
		super(mapPage, unitData, comm);
		
		this.page = rstPage;
		this.id = unitData.id;

		manager = new Manager(comm, true);

		listComponent = new ListComponent();
		mapComponent = new MapComponent();
	}

   	public JComponent getListComponent()
    {
        return listComponent;
    }
   	
   	public JComponent getMapComponent()
    {
        return mapComponent;
    }

	/**
	 * All work is posted to the Swing thread. When disconnected, the status label becomes a red
	 * underlined "Not Connected" link with a hand cursor, and ListComponent.mouseClicked opens the
	 * not-connected dialog from it. The final setStatusColor forces red whenever isConnected() is
	 * false.
	 */
	@Override
   	public void unitConnectedToServer(final boolean connected)
    {
        SwingUtilities.invokeLater(() -> {
                    if (connected)
                    {
                        listComponent.statusLabel.setText(statusText);
                        listComponent.setBackground(null);
                        listComponent.setCursor(Cursor.getDefaultCursor());

                        mapComponent.statusLabel.setText(statusText);
                        
                        listComponent.speedLimitLabel.setVisible(true);
                    } else
                    {
                        listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>Not Connected</u></font></html>");
                        listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                        setStatusColor();
                        listComponent.setBackground(Color.RED);
                        listComponent.speedLimitLabel.setVisible(false);

                        mapComponent.statusLabel.setText("Not Connected");
                    }
            setStatusColor();
        });
    }
   		
   	public void setPinMode(boolean b)
	{
		mapComponent.setPinMode(b);
	}

	/**
	 * Mode 0 is the compact row that shows only the pattern label. Every other mode shows the
	 * description, intensity label and battery sparkline. ListComponent sizes its height from
	 * listDisplayMode to match.
	 */
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		if (mode == 0)
		{
			listComponent.patternLabel.setVisible(true);
			listComponent.descriptionLabel.setVisible(false);
			listComponent.intensityControlLabel.setVisible(false);
			listComponent.sparkline.setVisible(false);
		} else
		{
			listComponent.patternLabel.setVisible(false);
			listComponent.descriptionLabel.setVisible(true);
			listComponent.intensityControlLabel.setVisible(true);
			listComponent.sparkline.setVisible(true);
		}
	}

	/**
	 * The order is: trailer page, list row repaint, map page, then map repaint. The map repaint is
	 * needed because the marker's fill color depends on selected.
	 */
	public void setSelected(boolean s)
	{
		selected = s;
		
		if (selected)
		{
			page.selectUnit(this);
		} else
		{
			page.unselectUnit(this);
		}
		
		listComponent.repaint();

		
		if (selected)
		{
			mapPage.selectUnit(this);
		} else
		{
			mapPage.unselectUnit(this);
		}
		
		mapPage.mapKit.getMainMap().repaint();
	}


	@Override
	public Set<String> getSupportedNotifications() {
		return SUPPORTED_NOTIFICATIONS;
	}

	
	/**
	 * Precedence runs from lowest to highest: the base color from statusCode and the GPS lock,
	 * then gray when powered down, then red when not connected. For example, statusCode 0 with
	 * lockQuality 0 gives ORANGE, becomes gray if powered down, and red if also disconnected. The
	 * result is stored in statusColor, applied to both status labels and returned.
	 */
	private Color setStatusColor()
	{
	    Color c;
		switch (statusCode)
		{
			case 0:
				if (position != null && position.lockQuality > 0)
				{
					c = Color.green;
				} else
				{
					c = ORANGE;
				}
				break;
			case 1:
				if (position != null && position.lockQuality > 0)
				{
					c = Color.yellow;
				} else
				{
					c = ORANGE;
				}
				break;
			case 254:
			{
				c = Color.gray;
				break;
			}

			default:
				c = Color.red;
		}
		if (poweredDown)
		{
			c = Color.GRAY;
		}

		if (!isConnected())
		{
			c = new Color(0xff0000);
		}

		statusColor = c;

		listComponent.statusLabel.setForeground(c);
		mapComponent.statusLabel.setForeground(c);

		return c;
	}


	/**
	 * Sets the label's text and color, then repaints the map view so the marker shows the change.
	 */
	void setLabelTo(JLabel label, String text, Color color, boolean visible)
	{
	    label.setText(text);
		label.setForeground(color);
		mapComponent.repaint();
	}

	/**
	 * After the base requests, this asks for the four RST_ messages whose stage times feed
	 * refreshRate and flashRate, the board 0 schedule list for the speed thresholds, both
	 * configuration variables, and the current message that decides poweredDown. Every reply
	 * arrives later through the Manager callbacks.
	 */
	@Override
	public void makeInitialRequests() throws IOException
	{  
        super.makeInitialRequests();

		communicator.requestMessage("", "RST_normal");
		communicator.requestMessage("", "RST_flashing");
		communicator.requestMessage("", "RST_max_flashing");
		communicator.requestMessage("", "RST_alternating");

		communicator.requestScheduleList(0);
		communicator.requestConfigurationVariable(CONFIG_KEY_UNITS);
		communicator.requestConfigurationVariable(CONFIG_KEY_RADAR_CONFIGURABLE);
        communicator.requestCurrentlyDisplayingMessage(0);
	}

	/**
	 * Receives the communicator callbacks for this unit and turns each one into outer-field
	 * updates and view changes.
	 */
	private class Manager extends MessageBoardManager
	{
		
		public Manager(MessageBoardCommunicator communicator, boolean inSwingThread)
		{
			super(communicator, true);
			
			communicator.addListener(this);
		}


		/**
		 * List color thresholds: 12 V or more is green, from 11 up to 12 is yellow, below 11 is
		 * red. For example, 11.5 shows "11.5V" in yellow. The map label is then rebuilt by
		 * setVoltageLabel, which combines voltage and runtime.
		 */
		@Override
		public void batteryVoltage(final double voltage)
		{
			PowerUnitRadarSpeedTrailer.this.batteryVoltage = voltage;
			setStatusColor();

			String volts = String.format("%1.1fV", voltage);
			setLabelTo(mapComponent.voltageLabel, volts, Color.white, true);
			
			Color c = Color.green;
			
			if (voltage < 12)
				c = Color.yellow;
			if (voltage < 11)
				c = Color.red;

		    listComponent.voltageLabel.setText(volts);
            listComponent.voltageLabel.setForeground(c);
            mapComponent.setVoltageLabel();
		}
		
		/**
		 * Above 90 shows the infinity sign, above 0 shows the value rounded to a whole number
		 * (12.6 becomes "13"), and 0 or less, including the -2290 sentinel, shows "N/A".
		 */
		@Override
		public void projectedRuntime(final double runtime)
		{
            PowerUnitRadarSpeedTrailer.this.projectedRuntime = runtime;
            if (runtime > 90d)
            {
                listComponent.projectedRuntimeLabel.setText("\u221e"); // unicode infinity sign.
            } else if (runtime > 0)
            {
                listComponent.projectedRuntimeLabel.setText(String.format("%1.0f", runtime));
            } else
            {
                listComponent.projectedRuntimeLabel.setText("N/A");
            }
            mapComponent.setVoltageLabel();
		}
		
		
		@Override
		public void batteryHistory(double []history)
		{
		    // The sparkline was created with a 10.7 V to 13.4 V range, so it scales the history
		    // against those bounds.
		    listComponent.sparkline.setData(history);
		}


		@Override
		public void operationStatus(int state, int status)
		{
			// Only the status argument is kept, as statusCode; the status color is recomputed from
			// it immediately.
			statusCode = status;
			setStatusColor();
			
			repaint();
		}
		
		/**
		 * The labels show the status argument as given. statusText, with its possible "No GPS Fix"
		 * replacement, is what unitConnectedToServer and nowPlaying show later.
		 */
		@Override
		public void statusDescription(String status, int severity)
		{
			statusCode = severity;
			statusText = status;
			if (severity <= 1
					&& position != null
					&& position.lockQuality == 0)
			{
				statusText = "No GPS Fix";
			}
			setStatusColor();

			if (poweredDown)
			{
	            listComponent.statusLabel.setText("Radar & Display Off");
	            mapComponent.statusLabel.setText("Radar & Display Off");
			}
			else
			{
	            listComponent.statusLabel.setText(status);
	            mapComponent.statusLabel.setText(status);
			}
			
			repaint();
		}
		
		
		@Override
		public void message(String libraryName, Sequence message)
		{
			// Only the first stage's display time is read. It is divided by 1000 to turn
			// milliseconds into seconds.
			String title = message.getTitle();
			
			if ("RST_normal".equals(title))
			{
			    refreshRate = message.getStages()[0].getDisplayTime() / 1000.0;
			}
			else if ("RST_flashing".equals(title))
			{
			    flashRate = message.getStages()[0].getDisplayTime() / 1000.0;
			}
			else if ("RST_max_flashing".equals(title))
			{

			}
			else if ("RST_alternating".equals(title))
			{
			    
			}
		}
		

		/**
		 * Resets every threshold to -1 and the extreme action to blank. It then scans only
		 * terminated-event schedules whose source is "Radar", and finally turns the absolute
		 * speeds into offsets from the limit.
		 */
		public void scheduleList(int boardNumber, SchedulerPacket [] schedules)
		{
			extremeAlternate = false;
			extremeBlank = true;
			extremeFlash = false;

		    extremeSpeed = speedLimit = underSpeed = -1;
			
			for (SchedulerPacket p : schedules)
			{
				if (p instanceof SchedulerTerminatedEventPacket)
				{
					Schedule s = p.getSchedule();
					if ("Radar".equals(s.getSourceID()))
					{
						String t = s.getScheduledSequence();
						
						if ("RST_normal".equals(t))
						{
							underSpeed = s.getDataRangeMinimum();
							speedLimit = s.getDataRangeMaximum();
							refreshSpeedLabel();
						} else
						if ("RST_flashing".equals(t))
						{
							extremeSpeed = s.getDataRangeMaximum();
						} else
						if ("RST_max_flashing".equals(t))
						{
							extremeAlternate = false;
							extremeBlank = false;
							extremeFlash = true;
						} else
						if ("RST_alternating".equals(t))
						{
							extremeAlternate = true;
							extremeBlank = false;
							extremeFlash = false;
						}
					}
				}
			}
			
			// For example, RST_normal 20..35 and RST_flashing max 50 give underSpeed 15,
			// speedLimit 35 and extremeSpeed 15. With no Radar schedules, all three stay -1, so
			// both offsets come out as 0.
			underSpeed = speedLimit - underSpeed;
			extremeSpeed = extremeSpeed - speedLimit;
		}
		

		/**
		 * When a RST_normal Radar schedule reports a maximum different from speedLimit, this
		 * requests the full list again so that scheduleList recomputes every threshold together. A
		 * failed request is only logged.
		 */
		@Override
		public void schedule(int boardNumber, Schedule schedule)
		{
			if ("Radar".equals(schedule.getSourceID()))
			{
				String t = schedule.getScheduledSequence();
				if ("RST_normal".equals(t))
				{
					if (speedLimit != schedule.getDataRangeMaximum())
					{
						try
						{
							communicator.requestScheduleList(boardNumber);
						} catch (Exception ex)
						{
							Log.warn (LOG_ID, communicator.loggingTag, ex);
						}
					}
				}
			}
		}


		/**
		 * Use SwingUtilities.invokeLater() to queue up label changes to be completed in the Swing
		 * thread as soon as possible.
		 */
		private void refreshSpeedLabel()
		{
			// Label text changes are posted to the Swing thread because schedule callbacks call
			// this directly.
			SwingUtilities.invokeLater(new Runnable() // move to Swing thread
			{
				@Override
				public void run()
				{
					listComponent.speedLimitLabel.setText("<html><b>"+speedLimit+"</b></html>");
					
					mapComponent.messageLabel.setText("<html><b>"+ speedLimit +"</b></html>");
					
					repaint();
				}
			});
		}
		
        /**
         * An empty units value keeps the previous units. Radar configurability is true only for
         * the exact string "YES".
         */
        public void configurationVariable(String id, String value)
        {
            if (CONFIG_KEY_UNITS.equals(id) && !"".equals(value))
            {
                speedUnits = value;
            }
            if (CONFIG_KEY_RADAR_CONFIGURABLE.equals(id))
            {
                radarGunIsConfigurable = "YES".equals(value);
            }
        }

        /**
         * Status labels are rewritten only while connected, so a "Not Connected" label stays in
         * place until the connection returns.
         */
        @Override
        public void nowPlaying(int boardNumber, Sequence message)
        {
            PowerUnitRadarSpeedTrailer.this.poweredDown = "_blank".equals(message.getTitle());
			setStatusColor();

			if(isConnected())
			{
				if (poweredDown)
				{
					listComponent.statusLabel.setText("Radar & Display Off");
					mapComponent.statusLabel.setText("Radar & Display Off");
				}
				else
				{
					listComponent.statusLabel.setText(statusText);
					mapComponent.statusLabel.setText(statusText);
				}
			}

			repaint();
        }

    }

	/**
	 * One unit's row in the list, with children placed by absolute positioning. A release anywhere
	 * toggles selection, a left double-click opens unit management, and a left click on the status
	 * label while disconnected opens the not-connected dialog.
	 */
	private class ListComponent extends JComponent implements ComponentListener, MouseListener
	{
		private static final long serialVersionUID = 1L;
		
		private JLabel nameLabel;
		private JLabel patternLabel;
		private JLabel statusLabel;
		public JLabel intensityControlLabel;
		private JLabel descriptionLabel;
		private JLabel speedLimitLabel;
		public JLabel voltageLabel;
		public JLabel projectedRuntimeLabel;
		private Sparkline sparkline;
		
		public ListComponent()
		{
			addComponentListener(this);
			addMouseListener(this);
			
			createGui();
		}
		
		
		private void createGui()
		{
			// With no layout manager, layoutComponents places every child; both doLayout and
			// componentResized call it.
			setLayout(null);

			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
			setBorder(BorderFactory.createLineBorder(Color.white));

			ATTHelperFuncs.setATTViewIfNeeded(unitData, this);
			
			nameLabel = new JLabel(unitData.id); // TODO: Find shorter id
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);

			// Shows "??" until refreshSpeedLabel writes the speed limit. The nested borders give
			// white, black and white rings around the number.
			speedLimitLabel = new JLabel("<html><b>??</b></html>");
			add(speedLimitLabel);
			speedLimitLabel.setOpaque(true);
			speedLimitLabel.setForeground(Color.black);
			speedLimitLabel.setBackground(Color.white);
			speedLimitLabel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.white, 1),
					BorderFactory.createLineBorder(Color.black, 2)),
				BorderFactory.createLineBorder(Color.white, 2))
			);

			descriptionLabel = new JLabel(unitData.description);
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			descriptionLabel.setVisible(false);
			
			intensityControlLabel = new JLabel();
			add(intensityControlLabel);
			intensityControlLabel.setForeground(Color.WHITE);
			intensityControlLabel.setVisible(false);

			statusLabel = new JLabel("");
			add(statusLabel);
			statusLabel.setForeground(Color.WHITE);
			// Registering this row on the status label too means clicks on the label reach
			// mouseClicked with statusLabel as the source.
			statusLabel.addMouseListener(this);

			patternLabel = new JLabel("");
			add(patternLabel);
			patternLabel.setForeground(Color.white);
			
			projectedRuntimeLabel = new JLabel();
            add(projectedRuntimeLabel);
            projectedRuntimeLabel.setForeground(Color.white);
			
			voltageLabel = new JLabel(""); //TODO: Set position based on previous elements and Layout
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);
			
			// Battery voltage history graph between 10.7V and 13.4V
			sparkline = new Sparkline(10.7, 13.4);
			add(sparkline);
			sparkline.setPreferredSize(new Dimension(92,32));
			sparkline.setVisible(false);
		}


		@Override
		public Dimension getMinimumSize()
		{
			return new Dimension (800, 48);
		}


		/**
		 * Heights by mode: 0 gives 48, 2 gives 400, and anything else gives 72. Placing default
		 * before case 2 does not change matching, because switch matches on the labels.
		 */
		@Override
		public Dimension getPreferredSize()
		{
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension (800, 48);
				default:
					return new Dimension (800, 72);
				case 2:
					return new Dimension (800, 400);
			}
		}


		/**
		 * The large maximum width lets the row stretch across the list. Its heights follow the
		 * same modes as the preferred size, with 640 for mode 2.
		 */
		@Override
		public Dimension getMaximumSize()
		{
			switch (listDisplayMode)
			{
				case 0:
					return new Dimension (5000, 48);
				default:
					return new Dimension (5000, 72);
				case 2:
					return new Dimension (5000, 640);
			}
		}
		
		
		@Override
		public void componentResized(ComponentEvent event)
		{
			layoutComponents();
		}
		
		
		@Override
		public void doLayout()
		{
			layoutComponents();
		}

		
		/**
		 * Builds two text rows at 16 and 46 pixels below the top inset. Left columns sit at x
		 * offsets of 10, 360, 510 and 610 from the left inset. Runtime and voltage are
		 * right-aligned, with runtime 100 pixels further left. For example, an 800-wide row with a
		 * 1-pixel border puts the voltage label's right edge at x 789.
		 */
		private void layoutComponents()
		{
			int width = getWidth();
			int height = getHeight();
			
			Insets i = getInsets();
			
			int h_padding = 10;
			int v_padding = 16;
			int second_line = 46;
			
			Dimension d;
			
			d = nameLabel.getPreferredSize();
			nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);
			
			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);
			
			d = statusLabel.getPreferredSize();
			statusLabel.setBounds(i.left + h_padding + 350, i.top + v_padding, d.width, d.height);

			d = intensityControlLabel.getPreferredSize();
			intensityControlLabel.setBounds(i.left + h_padding + 350, i.top + second_line, d.width, d.height);
			
			d = patternLabel.getPreferredSize();
			patternLabel.setBounds(i.left + h_padding + 500, i.top + v_padding, d.width, d.height);
			
			d = speedLimitLabel.getPreferredSize();
			// Centers the speed sign vertically inside the insets, plus one pixel: (height - top -
			// bottom - labelHeight) / 2 + 1.
			speedLimitLabel.setBounds(i.left + h_padding + 600, i.top + (height - i.top - i.bottom - d.height)/2 + 1, d.width, d.height);
			
            d = projectedRuntimeLabel.getPreferredSize();
            projectedRuntimeLabel.setBounds(width - 100 - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

			d = voltageLabel.getPreferredSize();
			voltageLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

			d = sparkline.getPreferredSize();
			// The sparkline sits 8 pixels further in from the right padding and 8 pixels above the
			// second text row.
			sparkline.setBounds(width - i.right - h_padding - 8 - d.width, i.top + second_line - 8, d.width, d.height);
		
			repaint();
		}


		/**
		 * Paints dark gray, or dark red when the unit is not connected to the server. A selected
		 * row gets 4-pixel blue bars at both edges and a translucent blue wash. The child labels
		 * paint over this afterwards.
		 */
		@Override
		public void paintComponent(Graphics g)
		{
			int width = getWidth();
			int height = getHeight();

			if (unitConnectedToServer)
			{
				g.setColor(new Color(32, 32, 32));
			} else
			{
				g.setColor(new Color(64, 32, 32));
			}
			
			g.fillRect(0, 0, width, height);

			if (selected)
			{
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width-4, 0, 4, height);

				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width-8, height-1);
			}
		}


		@Override
		public void componentHidden(ComponentEvent event) {}


		@Override
		public void componentMoved(ComponentEvent event) {}


		@Override
		public void componentShown(ComponentEvent event) {}


		@Override
		public void mouseClicked(MouseEvent ev)
		{
			Object source = ev.getSource();
			
			int button = ev.getButton();
			int click_count = ev.getClickCount();

			// A click on the status label only opens the dialog. It never falls through to the
			// double-click branch, even when connected.
			if ( source == statusLabel )
			{
				if (!PowerUnitRadarSpeedTrailer.this.unitConnectedToServer && button == MouseEvent.BUTTON1)
				{
					UnitNotConnectedDialog dialog = new UnitNotConnectedDialog(null, PowerUnitRadarSpeedTrailer.this.page);
					dialog.handle(CommandCenter.getSolarNetAccount(), PowerUnitRadarSpeedTrailer.this);
				}
			}
			else if (button == MouseEvent.BUTTON1 && click_count == 2)
			{
				if (PowerUnitRadarSpeedTrailer.this.isServerConnectedToUnit())
				{
					PowerUnitRadarSpeedTrailer.this.page.controlCenter.manageCmsUnit(PowerUnitRadarSpeedTrailer.this.unitData, true);
				}
				else
				{
					CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
				}
			}
		}


		@Override
		public void mouseEntered(MouseEvent ev) {}


		@Override
		public void mouseExited(MouseEvent ev) {}


		@Override
		public void mousePressed(MouseEvent ev) {}


		@Override
		public void mouseReleased(MouseEvent ev)
		{
			Object source = ev.getSource();

			// Skipping here keeps the click that opens the not-connected dialog from also toggling
			// selection.
			if (!unitConnectedToServer && (source == statusLabel))
				return;

			setSelected(!selected);
			repaint();
		}
	}

	/**
	 * The unit's marker on the map. Pin mode shows only an icon inside a status-colored circle.
	 * Label mode shows the id, status, speed-limit sign and voltage in a rounded box, with an
	 * arrow pointing at the location. The waypoint built in the constructor ties this component to
	 * the map.
	 */
	public class MapComponent extends JComponent implements MouseListener
	{
		private static final long serialVersionUID = 1L;

		private final MapPage.SwingWaypoint waypoint;

		private JLabel pinIconLabel;
		private JLabel idLabel;
		private JLabel statusLabel;
		private JLabel messageLabel;
		private JLabel voltageLabel;

		private Box componentBox;

		boolean pinMode = true;
		private Box minimizeBar;

		public MapComponent()
		{
			setLayout( new BoxLayout(this, BoxLayout.PAGE_AXIS) );

			createChildren();

			setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));

			addMouseListener(this);

			waypoint = new MapPage.SwingWaypoint(PowerUnitRadarSpeedTrailer.this);
		}


		/**
		 * In the map's z-order, the expanded label goes to index 0, which Swing paints on top, and
		 * the pin goes to index 1. revalidate() is called because the preferred height changes
		 * with the mode.
		 */
		public void setPinMode(boolean pinMode)
		{
			this.pinMode = pinMode;

			pinIconLabel.setVisible(pinMode);
			minimizeBar.setVisible(!pinMode);
			componentBox.setVisible(!pinMode);
			
			if (mapPage != null && mapPage.mapKit.getMainMap().isAncestorOf(this))
			{
				mapPage.mapKit.getMainMap().setComponentZOrder(this, pinMode ? 1 : 0);
			}
			
			revalidate();
		}
		
		/**
		 * Builds HTML from whichever parts are known. For example, 11.8 V with a 20.4-day runtime
		 * gives "11.8V" in #CC9900, then ", Estimated Runtime: 20 days". A runtime alone gets no
		 * leading comma, and with neither value the label is left empty.
		 */
		void setVoltageLabel()
		{
            String volts = "";
            String projection = "";
            if (batteryVoltage > 0.0)
            {
                String c = "#00FF00"; // fluorescent green.
                if (batteryVoltage < 12)
                    c = "#CC9900";

                if (batteryVoltage < 11)
                    c = "CC0000"; // dark-ish red

                volts = String.format("<font color=\"%s\">%1.1fV</font>", c, Double.valueOf(batteryVoltage));
            }
            if (PowerUnitRadarSpeedTrailer.this.projectedRuntime > 0.0)
            {
                if (PowerUnitRadarSpeedTrailer.this.projectedRuntime > 90d)
                {
                    projection = "Estimated Runtime: Infinity";
                } else
                {
                    projection = String.format("Estimated Runtime: %1.0f days", PowerUnitRadarSpeedTrailer.this.projectedRuntime);
                }

                if (!"".equals(volts))
                {
                    projection = ", " + projection;
                }
            }
            voltageLabel.setText("<html>"+volts+projection+"</html>");
		}

		/**
		 * Children stack vertically: the pin icon, a minimize bar and the label box. Only the pin
		 * icon starts visible, matching the initial pinMode of true.
		 */
		private void createChildren()
		{
			JLabel label;

			Container mainPanel = this;

			pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));
			pinIconLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
			mainPanel.add(pinIconLabel);


			minimizeBar = Box.createHorizontalBox();
			mainPanel.add(minimizeBar);
			minimizeBar.setAlignmentX(Component.CENTER_ALIGNMENT);

			minimizeBar.add(Box.createHorizontalGlue());

			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			// The fully transparent background together with a null border leaves only the icon
			// visible on the button.
			button.setBackground(new Color(0,0,0,0));
			button.setBorder(null);
			button.setMargin(new Insets(0, 0, 0, 0));

			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0)
				{
					setPinMode(true);
				}
			});

			minimizeBar.setVisible(false);


			componentBox = Box.createHorizontalBox();
			mainPanel.add(componentBox);
			componentBox.setVisible(false);

			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setAlignmentY(0f);
			panel.setBackground(new Color(0,0,0,0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			componentBox.add(panel);


			label = idLabel = new JLabel(PowerUnitRadarSpeedTrailer.this.id);
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);

			label = statusLabel = new JLabel("-");
			panel.add(label);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);


			label = messageLabel = new JLabel("???", SwingConstants.CENTER);
			panel.add(label);
			label.setForeground(Color.black);
			label.setBackground(Color.white);
			label.setOpaque(true);
			label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.white, 1),
					BorderFactory.createLineBorder(Color.black, 2)),
				BorderFactory.createLineBorder(Color.white, 2))
			);
			// The maximum size is fixed at the preferred size of the "???" text, so BoxLayout will
			// not stretch the sign across the panel.
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(Component.CENTER_ALIGNMENT);

			label = voltageLabel = new JLabel("-");
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);

		}

		@Override
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		/**
		 * An inactive unit reports TINY. Otherwise, 11 pixels in pin mode or 20 in label mode are
		 * added below the content for the pointer arrow drawn by paintComponent.
		 */
		@Override
		public Dimension getPreferredSize()
		{
			if (!isActive())
			{
				return TINY;
			}

			Dimension basic = super.getPreferredSize();
			return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
		}

		/**
		 * Skipping painting entirely hides the marker and its children while the unit is inactive.
		 */
		@Override
		public void paint(Graphics graphics)
		{
			if (!isActive())
			{
				return;
			}

			super.paint(graphics);
		}


		/**
		 * The shape height excludes the arrow space reserved in getPreferredSize. Pin mode unites
		 * a circle with an arrow that extends 11 pixels below it. Label mode unites a rounded box
		 * with a 16-pixel-wide, 20-pixel-tall arrow. The outline is drawn last, over the fill.
		 */
		@Override
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int width = getWidth();
			int height = getHeight() - (pinMode ? 11 : 20);

			Area area;

			// Pin Mode
			if (pinMode)
			{
				Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
				Polygon arrow = new Polygon();
				// For a width of 40, the arrow base runs from x 14 to x 23 at height - 2, and its
				// tip is at x 18, 11 pixels below the shape. Subtracting the circle leaves only
				// the part that sticks out.
				arrow.addPoint((width - 2) / 2 - 8 / 2 - 1, height - 2);
				arrow.addPoint((width - 2) / 2 + 8 / 2, height - 2);
				arrow.addPoint((width - 2) / 2 - 1, height + 11);
				Area circ_area = new Area(circle);
				Area arrow_area = new Area(arrow);
				arrow_area.subtract(circ_area);
				area = circ_area;
				area.add(arrow_area);
			} else // Label mode
			{
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
				Polygon arrow = new Polygon();
				arrow.addPoint(width / 2 - 8, height);
				arrow.addPoint(width / 2 + 8, height);
				arrow.addPoint(width / 2, height + 20);
				area = new Area(rect);
				area.add(new Area(arrow));
			}

			if (pinMode)
			{
				// A selected pin uses the selection color. Otherwise it takes the status color,
				// and the unselected background only when no status color is set.
				g.setColor(selected ? SELECTED_BACKGROUND : statusColor != null ? statusColor : UNSELECTED_BACKGROUND);
			} else
			{
				g.setColor(selected ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			}

			g.fill(area);

			g.setColor(selected ? SELECTED_COLOR : UNSELECTED_COLOR);

			g.draw(area);
		}


		/**
		 * With the left button, a single click expands a pin into the label, or toggles selection
		 * when the label is already open. A double click opens unit management when the server is
		 * connected to the unit, and shows an alert otherwise.
		 */
		@Override
		public void mouseClicked(MouseEvent ev)
		{
			if (!isActive())
			{
				return;
			}

			int button = ev.getButton();
			int click_count = ev.getClickCount();

			if (button == MouseEvent.BUTTON1)
			{
				if (click_count == 1)
				{
					if (pinMode)
					{
						setPinMode(false);
					} else
					{
						setSelected(!selected);
					}
				} else if (click_count == 2)
				{
					if (isServerConnectedToUnit())
					{
						page.controlCenter.manageCmsUnit(unitData, true);
					} else
					{
						CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
					}
				}
			}
		}


		@Override
		public void mouseEntered(MouseEvent arg0) {}


		@Override
		public void mouseExited(MouseEvent arg0) {}


		@Override
		public void mousePressed(MouseEvent arg0) {}


		@Override
		public void mouseReleased(MouseEvent arg0) {}
	}
}
