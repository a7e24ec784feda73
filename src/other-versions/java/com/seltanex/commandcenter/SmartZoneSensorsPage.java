/*
 * Shows ITS data sources as two side-by-side lists of rows, physical and virtual, and exports
 * sensor records to CSV. sources() receives each source list, sorts it by name and rebuilds the
 * rows on the Swing event thread when the list changed. activeTab() has every row request a week
 * of history. sensorHistory() and sensorRecords() route replies to a row through
 * sensorComponentsById, keyed by source id plus reading type. Record replies end in exportToCsv,
 * which writes a user-chosen file with one line per record.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SimpleGraph;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.solarnet.ItsSensorRecord;
import com.seltanex.util.ExtensionFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SmartZoneSensorsPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;

	public static final String LOG_ID = "SmartZoneSensorsPage";

	JPanel toolbar;
	JPanel mainPane;
	JPanel physicalPane;
	JPanel virtualPane;
	/**
	 * Created on first use and then reused; sources() also hands it each new source list once it
	 * exists.
	 */
	SmartzoneSensorConfigurationDialog confDialog;
	JPanel physicalListPanel;
	JScrollPane physicalScrollPane;
	
	/**
	 * Last source list received; it stays null until sources() first runs, and while null the
	 * first sources() call always rebuilds the rows.
	 */
	private MsgItsDataSources itsSources = null;
	/**
	 * Rows in build order, walked by activeTab so each row sends its own history request.
	 */
	private final ArrayList<SensorComponent> sensorComponents = new ArrayList<>();
	/**
	 * Rows keyed by the source id joined with its reading type, so id "A7" with type 3 gives
	 * "A73". History and record replies build the same key from their own fields to find the row.
	 */
	private final HashMap<String, SensorComponent> sensorComponentsById = new HashMap<>();

	private JPanel virtualListPanel;
	private JScrollPane virtualScrollPane;

	/**
	 * Created on first button press; unlike the physical dialog, it only gets a source list when
	 * it is opened.
	 */
	private SmartzoneVirtualSensorConfigurationDialog virtualConfDialog = null;

	/**
	 * Builds the full widget tree at once; sensor rows are added later, when sources() receives a
	 * list.
	 */
	public SmartZoneSensorsPage()
	{
		createGUI();
	}


	private void createGUI()
	{
		setLayout(new BorderLayout());
		
		toolbar = new JPanel();
		add(toolbar, BorderLayout.NORTH);
		createToolbar(toolbar);
		
		mainPane = new JPanel();
		// One row and two columns split the width evenly between the physical and virtual panes.
		mainPane.setLayout(new GridLayout(1,2));
		add(mainPane, BorderLayout.CENTER);

		/**** Set up physical sensor pane. *****/
		Box physicalToolbar;
		physicalPane = new JPanel();
		physicalPane.setLayout(new BoxLayout(physicalPane,BoxLayout.PAGE_AXIS));
		physicalPane.setBorder(BorderFactory.createTitledBorder("Physical Sensors"));
		mainPane.add(physicalPane);

		physicalToolbar = Box.createHorizontalBox();
		physicalPane.add(physicalToolbar);

		JButton	button = new JButton(TR.get("Configure Sensors"));
		physicalToolbar.add(button);
		button.addActionListener(this::configurePhysicalSensors);

		physicalToolbar.add(Box.createHorizontalGlue());

		physicalListPanel = new JPanel();
		physicalListPanel.setLayout(new BoxLayout(physicalListPanel, BoxLayout.PAGE_AXIS));
		physicalScrollPane = new JScrollPane(physicalListPanel);
		physicalScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		physicalScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// The huge preferred size lets the scroll pane take as much room as the enclosing layouts
		// allow, instead of shrinking to the height of its list.
		physicalScrollPane.setPreferredSize(new Dimension(50000,50000));
		physicalPane.add(physicalScrollPane);

		// Glue absorbs any height left below the scroll pane.
		physicalPane.add(Box.createVerticalGlue());



		/**** Set up the virtual sensor pane. ****/
		Box virtualToolbar;
		virtualPane = new JPanel();
		virtualPane.setLayout(new BoxLayout(virtualPane,BoxLayout.PAGE_AXIS));
		virtualPane.setBorder(BorderFactory.createTitledBorder("Virtual Sensors"));
		mainPane.add(virtualPane);

		virtualToolbar = Box.createHorizontalBox();
		virtualPane.add(virtualToolbar);

		button = new JButton(TR.get("Configure Sensors"));
		virtualToolbar.add(button);
		button.addActionListener(this::configureVirtualSensors);

		virtualToolbar.add(Box.createHorizontalGlue());

		virtualListPanel = new JPanel();
		virtualListPanel.setLayout(new BoxLayout(virtualListPanel, BoxLayout.PAGE_AXIS));
		virtualScrollPane = new JScrollPane(virtualListPanel);
		virtualScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setPreferredSize(new Dimension(50000,50000));
		virtualPane.add(virtualScrollPane);
	}
	
	
	/**
	 * Lays the top toolbar out left to right; no controls are added to it here.
	 */
	private void createToolbar(JPanel c)
	{
		c.setLayout(new BoxLayout(c, BoxLayout.LINE_AXIS));
	}

	
	/**
	 * Hands the latest source list to the dialog before each showing, so it reflects whatever
	 * sources() last stored; this may be null if no list has arrived yet.
	 */
	public void configurePhysicalSensors(ActionEvent ev)
	{
		if(confDialog == null)
			confDialog = new SmartzoneSensorConfigurationDialog();

		confDialog.setSources(itsSources);
		confDialog.show();
	}
	
	public void configureVirtualSensors(ActionEvent ev)
	{
		if(virtualConfDialog == null)
			virtualConfDialog = new SmartzoneVirtualSensorConfigurationDialog();	
		virtualConfDialog.setSources(itsSources);
		virtualConfDialog.show();
	}
	

	// **** Interface: ControlCenterTab ****************************************

	@Override
	public void activeTab()
	{
		// Each activation re-requests a week of history for every row, so charts refresh whenever
		// the tab is shown.
		if (itsSources != null)
		{
			for (SensorComponent s : sensorComponents)
				s.requestData();
		}
	}

	@Override
	public void inactiveTab() { /* nothing to do when the tab becomes inactive */ }

	/**
	 * Called with each source list message; splits the sources by isVirtual() and keeps the
	 * message as the new baseline for change detection.
	 */
	public void sources(MsgItsDataSources msg)
	{
		ArrayList<ItsSource> physical_sources = new ArrayList<>();
		ArrayList<ItsSource> virtual_sources = new ArrayList<>();
		
		if (msg.sources != null)
		{
			// Sorts msg.sources in place, ignoring case, so "beta" comes before "Gamma"; the rows
			// built below and the comparison with the next message both see this order.
			Arrays.sort(msg.sources, (a, b) -> a.name.compareToIgnoreCase(b.name));
			for (ItsSource s : msg.sources)
			{				
				if(s.isVirtual())
					virtual_sources.add(s);
				else physical_sources.add(s);
			}
		}
		
		if (confDialog != null)
			confDialog.setSources(msg);

		// Rows are rebuilt only when the sorted array differs element by element from the previous
		// one; an identical list keeps the existing rows and their charts.
		if (itsSources == null || !Arrays.equals(itsSources.sources, msg.sources))
		{
			// Panel changes run on the Swing event thread; the lambda uses the captured msg, not
			// the field assigned below.
			SwingUtilities.invokeLater(() -> {
				physicalListPanel.removeAll();
				virtualListPanel.removeAll();
				sensorComponents.clear();

				if (msg.sources != null)
				{
					for (ItsSource s : msg.sources)
					{
						SensorComponent sensorComponent = new SensorComponent(s);
						sensorComponents.add(sensorComponent);
						// A later source with the same id and reading type replaces the earlier
						// entry under that key.
						sensorComponentsById.put(s.id + s.readingType, sensorComponent);
						
						if(s.isVirtual())
							virtualListPanel.add(sensorComponent);
						else physicalListPanel.add(sensorComponent);
					}
				}

				// After removeAll and add, revalidate recomputes the BoxLayout, and repaint clears
				// leftover pixels of removed rows.
				physicalListPanel.revalidate();
				virtualListPanel.revalidate();
				physicalListPanel.repaint();
				virtualListPanel.repaint();
			});
		}

		// Stored at once, before the queued rebuild runs, so a following call compares against
		// this message.
		itsSources = msg;
	}
	
	/** A GUI component that represents an ITS sensor. */
	public class SensorComponent extends JComponent implements ComponentListener
	{
		private static final long serialVersionUID = 1L;

		/**
		 * The source this row shows; its id, lane and reading type fill every history request.
		 */
		private final ItsSource source;
		
		private JLabel sensorName;
		private SimpleGraph historicalChart;
		private JButton historyButton;
		private SmartZoneSensorHistoryDialog historyDialog;
		/**
		 * Last history reply given to data(), kept for the Sensor Data button.
		 */
		private MsgSensorHistory sensorHistoryMessage;

		
		public SensorComponent(ItsSource s)
		{
			source = s;
			// Equal minimum, preferred and maximum heights of 64 keep every row the same height in
			// the vertical list, while width can range from 600 to 10000.
			setLayout(null);
			createComponents();
			setMinimumSize (new Dimension(600, 64));
			setPreferredSize(new Dimension(800, 64));
			setMaximumSize (new Dimension(10000, 64));
		}
		
		
		
		/**
		 * Asks the server for this source's readings from the last seven days up to now; the reply
		 * arrives later through sensorHistory().
		 */
		public void requestData()
		{
			MsgSensorHistory msg = new MsgSensorHistory();
			msg.query = true;
			msg.sensorID = source.id;
			msg.lane = source.lane;
			msg.readingType = source.readingType;
			msg.endDate = System.currentTimeMillis();
			// 24*60*60*1000*7 is 604,800,000 ms, computed in long arithmetic.
			msg.startDate = msg.endDate - (24L * 60L * 60L * 1000L * 7L); /* One week. */
			try
			{
				CommandCenter.sendControlMessage(msg);
			}
			catch (Exception|Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		
		
		
		private void createComponents()
		{
			setBorder(BorderFactory.createLineBorder(Color.WHITE));
			// The BoxLayout set here is overridden in practice, because doLayout places the
			// children itself.
			setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

			sensorName = new JLabel(source.name, SmartZoneIcons.getSourceIcon(source.readingType), SwingConstants.LEADING);
			if(source.description!=null && !source.description.isEmpty())
				sensorName.setToolTipText(source.description);
			add(sensorName);

			historicalChart = new SimpleGraph("date", source.getUnits());
			add (historicalChart);
			historicalChart.setForeground(Color.BLACK);
			
			historyButton = new JButton(TR.get("Sensor Data"));
			add (historyButton);
			// Hidden until data() receives a history with at least one value.
			historyButton.setVisible(false);
			historyButton.addActionListener(this::launchHistoryDialog);
		}
		
		
		public void componentHidden(ComponentEvent event)
		{
		}

		
		public void componentMoved(ComponentEvent event)
		{
		}

		
		public void componentResized(ComponentEvent event)
		{
			layoutComponents();
		}

		
		public void componentShown(ComponentEvent event)
		{
		}
		
		
		/**
		 * Replaces the layout manager's placement with the fixed positions from layoutComponents
		 * whenever Swing lays this row out.
		 */
		public void doLayout()
		{
			layoutComponents();
		}

		
		/**
		 * Creates the history dialog once per row and passes it the arrays of the last stored
		 * reply; the button is only visible once such a reply had values.
		 */
		public void launchHistoryDialog(ActionEvent ev)
		{
			if(historyDialog == null)
				historyDialog = new SmartZoneSensorHistoryDialog(source);
			
			historyDialog.setData(sensorHistoryMessage.dates, sensorHistoryMessage.values);
		}
		
		
		/**
		 * Places label, chart and button left to right at a top offset of 16. For example, with
		 * width 800, height 64, one-pixel insets and a 120-wide label: the label sits at x 11, the
		 * chart at x 163 with width min(300, 800-163-20-1)=300 and height 64-1-32-1=30, and the
		 * button at x 479.
		 */
		private void layoutComponents()
		{
			int width = getWidth();
			int height = getHeight();
			Insets i = getInsets();
			
			final int h_padding = 10;
			final int v_padding = 16;
			final int second_line = 46;
			int x_pos = i.left+10;
			
			boolean needAdjustment = width < 1200;
			double widthAdjustment = width / 1200.0;

			Dimension d = sensorName.getPreferredSize();
			sensorName.setBounds(x_pos, i.top+v_padding, d.width, d.height);
			x_pos += d.width + 32;
			
			d = historicalChart.getPreferredSize();
				// The chart is capped at 300 px and shrinks to leave 20 px plus the right inset on
				// narrow rows.
				d.width = Math.min(300, width - x_pos - 20 - i.right);
			d.height = height - i.top - 32 - i.bottom;
			historicalChart.setBounds(x_pos, i.top+v_padding, d.width, d.height);
			x_pos += d.width + 16;

			d = historyButton.getPreferredSize();
			historyButton.setBounds(x_pos, i.top+v_padding, d.width, d.height);
		}
		
		
		/**
		 * Turns each timestamp into a full date-time label with %tc for the chart's x axis and
		 * plots the values. The last entry of dates is shown as the last reading in the tooltip.
		 */
		public void data(MsgSensorHistory msg)
		{
			
			if (msg.values.length > 0)
			{
				String[] x_values = new String[msg.dates.length];
				for (int i=0; i<x_values.length; i++)
					x_values[i] = String.format("%tc", msg.dates[i]);
				historicalChart.setXValues(x_values);
				historicalChart.setData(msg.values);

				if(source.description!=null && !source.description.isEmpty())
					sensorName.setToolTipText(source.description + ". Last reading: " + new Date(msg.dates[msg.dates.length-1]));
				else
					sensorName.setToolTipText("Last reading: " + new Date(msg.dates[msg.dates.length-1]));
				// The button's visibility changes on the event thread, while the chart is updated
				// directly by the caller's thread.
				SwingUtilities.invokeLater(() -> historyButton.setVisible(true));
			}
			else SwingUtilities.invokeLater(() -> historyButton.setVisible(false));
			
			sensorHistoryMessage = msg;
		}
	}

	/**
	 * Finds the row by the same id-plus-type key used in sources(); an unknown key is logged with
	 * every known key to help trace mismatches.
	 */
	public void sensorHistory(MsgSensorHistory msg)
	{
		SensorComponent sensor = sensorComponentsById.get(msg.sensorID + msg.readingType);
		
		if (sensor == null)
		{
			Log.error(LOG_ID, "Got sensor history for unknown sensor: %s of type %d (%s)", msg.sensorID, msg.readingType, sensorComponentsById.keySet());
			return;
		}
		
		sensor.data(msg);
	}
	
	/**
	 * Exports the first non-empty array, checked in the order doppler, sidefire, bluetooth; the
	 * file name uses the row's label text.
	 */
	public void sensorRecords(MsgSensorRecords msg)
	{
		SensorComponent sensor = sensorComponentsById.get(msg.sensorID + msg.readingType);

		if (sensor != null)
		{
			if (msg.doppler_records != null && msg.doppler_records.length > 0)
			{
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.doppler_records);
			}
			else if (msg.sidefire_records != null && msg.sidefire_records.length > 0)
			{
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.sidefire_records);
			}
			else if (msg.bluetooth_records != null && msg.bluetooth_records.length > 0)
			{
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.bluetooth_records);				
			}
			else
			{
				CommandCenter.alert("No records currently available for this sensor.");
			}
		}
		else
		{
			Log.warn(LOG_ID, "Couldn't find a sensor component for incoming records.");
		}
	}
	
	
		/**
		 * A negative value marks a missing reading and yields an empty field. Eight fields are
		 * written, matching the eight doppler header columns after Readings Averaged, each
		 * followed by a comma.
		 */
		private void formatLineFromDopplerRecord(PrintStream out, ItsSensorRecord.PeriodicDopplerRadarRecord r)
		{
			if (r.a_avg >= 0)
				out.format("%d,",r.a_avg);
			else
				out.format(",");					
			if (r.sd_avg >= 0)
				out.format("%.2f,",r.sd_avg);
			else
				out.format(",");					

			if (r.a_bq >= 0)
				out.format("%d,",r.a_bq);
			else
				out.format(",");					
			if (r.sd_bq >= 0)
				out.format("%.2f,",r.sd_bq);
			else
				out.format(",");					

			if (r.a_tq >= 0)
				out.format("%d,",r.a_tq);
			else
				out.format(",");					
			if (r.sd_tq >= 0)
				out.format("%.2f,",r.sd_tq);
			else
				out.format(",");					

			if (r.a_ct >= 0)
				out.format("%d,",r.a_ct);
			else
				out.format(",");					
			if (r.sd_ct >= 0)
				out.format("%.2f,",r.sd_ct);
			else
				out.format(",");					
		}

	
	
		/**
		 * Writes eleven fields per lane, lane number first, matching the single-lane header.
		 * Further lanes continue on the same line, so a two-lane record gets 22 fields after the
		 * count.
		 */
		private void formatLineFromSidefireRecord(PrintStream out, ItsSensorRecord.PeriodicSidefireRadarRecord r)
		{
			for (ItsSensorRecord.PeriodicSidefireRadarRecord.Lane l : r.lanes)
			{
				out.format("%d,",l.lane_num);
					
				if (l.a_avg >= 0)
					out.format("%d,",l.a_avg);
				else
					out.format(",");					
				if (l.sd_avg >= 0)
					out.format("%.2f,",l.sd_avg);
				else
					out.format(",");					
	
				if (l.a_85 >= 0)
					out.format("%d,",l.a_85);
				else
					out.format(",");					
				if (l.sd_85 >= 0)
					out.format("%.2f,",l.sd_85);
				else
					out.format(",");					
	
				if (l.a_vol >= 0)
					out.format("%d,",l.a_vol);
				else
					out.format(",");					
				if (l.sd_vol >= 0)
					out.format("%.2f,",l.sd_vol);
				else
					out.format(",");					
	
				// Occupancy and gap averages are printed with two decimals, while speed and volume
				// averages are printed as integers.
				if (l.a_occ >= 0)
					out.format("%.2f,",l.a_occ);
				else
					out.format(",");					
				if (l.sd_occ >= 0)
					out.format("%.2f,",l.sd_occ);
				else
					out.format(",");					
	
				if (l.a_gap >= 0)
					out.format("%.2f,",l.a_gap);
				else
					out.format(",");					
				if (l.sd_gap >= 0)
					out.format("%.2f,",l.sd_gap);
				else
					out.format(",");					
			}
		}
		
		/**
		 * Writes four fields matching the travel time header: average speed and its deviation,
		 * then travel time and its deviation.
		 */
		private void formatLineFromBluetoothRecord(PrintStream out, ItsSensorRecord.PeriodicTravelTimeRecord r)
		{
			System.out.println(r.toString());
			if (r.a_avg >= 0)
				out.format("%d,",r.a_avg);
			else
				out.format(",");					
			if (r.sd_avg >= 0)
				out.format("%.2f,",r.sd_avg);
			else
				out.format(",");					
			
			if (r.a_t >= 0)
				out.format("%.2f,",r.a_t);
			else
				out.format(",");					
			if (r.sd_t >= 0)
				out.format("%.2f,",r.sd_t);
			else
				out.format(",");
			
		}

	
	/**
	 * Lets the user pick a save file, then writes a header chosen by sensorType and one line per
	 * record. The line holds the date, the quarter-hour time, the reading count and the
	 * type-specific fields.
	 */
	private void exportToCsv(String unitName, int sensorType, ItsSensorRecord[] records)
	{
		Calendar c = Calendar.getInstance();
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"), new String[] { "csv" }));
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("EMS Data Export Directory", ".")));
		// %2d pads with spaces, not zeros, so month 3 and day 5 appear as " 3" and " 5" in the
		// suggested name.
		chooser.setSelectedFile(new File(String.format("%s Sensor Records %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH))));
		int ret = chooser.showSaveDialog(this);
		if (ret == JFileChooser.APPROVE_OPTION)
		{
			// Remembers the chosen folder for the next export.
			CommandCenter.preferences.put("EMS Data Export Directory", chooser.getCurrentDirectory().getAbsolutePath());

			File file = chooser.getSelectedFile();

			PrintStream out = null;
			FileOutputStream fout = null;
			boolean success = false;

			try
			{
				fout = new FileOutputStream(file, false);
				// 64 KiB buffering without autoflush; everything is written as UTF-8.
				out = new PrintStream(new BufferedOutputStream(fout, 65536), false, "UTF-8");

				// A sensorType other than 0, 1 or 2 gets no header line but still gets record
				// lines.
				if (sensorType == 0)
				{
					out.println("Date,Time,Readings Averaged,Average Speed (average),Average Speed (std dev),Bottom Quartile (average),Bottom Quartile (std dev),Top Quartile (average),Top Quartile (std dev),Count (average),Count (std dev)");
				}
				else if (sensorType == 1)
				{
					out.println("Date,Time,Readings Averaged,Lane,Average Speed(average),Average Speed(std dev),85 Speed(average),85 Speed(std dev),Volume(average),Volume(std dev),Occupancy(average),Occupancy(std dev),Gap(average),Gap(std dev)");
				}
				else if (sensorType == 2)
				{
					out.println("Date,Time,Readings Averaged,Speed KPH(average),Speed KPH(std dev),Travel Time(average),Travel Time(std dev)");
				}

				// For each record.
				for (int i = 0; i < records.length; i++)
				{
					c.setTimeInMillis(records[i].timestamp);

					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH) + 1;
					int day = c.get(Calendar.DAY_OF_MONTH);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					// Integer division by 15, then multiplying by 15, rounds down to the quarter
					// hour, so 14:37 is written as 14:30.
					int minute = c.get(Calendar.MINUTE) / 15;

					out.format("%d-%02d-%02d,%02d:%02d,", year, month, day, hour, minute * 15);

					out.format("%d,",records[i].n);

					if (records[i] instanceof ItsSensorRecord.PeriodicDopplerRadarRecord)
					{
						formatLineFromDopplerRecord(out, (ItsSensorRecord.PeriodicDopplerRadarRecord)records[i]);
					}
					else if (records[i] instanceof ItsSensorRecord.PeriodicSidefireRadarRecord)
					{
						formatLineFromSidefireRecord(out, (ItsSensorRecord.PeriodicSidefireRadarRecord)records[i]);
					}
					else if (records[i] instanceof ItsSensorRecord.PeriodicTravelTimeRecord)
					{
						formatLineFromBluetoothRecord(out, (ItsSensorRecord.PeriodicTravelTimeRecord)records[i]);						
					}
					// Record lines end in CRLF, while the header line uses println and so the
					// platform line separator.
					out.format("\r\n");
				}
				
				success = true;
			}
			catch (Exception ex)
			{
				Log.warn(LOG_ID, ex);
				CommandCenter.alert(TR.get("Unable to export sensor records:")+" " + ex);
			}
			finally
			{
				// Flushes, forces the data to disk through the file descriptor, then closes,
				// ignoring failures in each step; the success notice appears only if every record
				// was written.
				if (out != null) out.flush();
				if (fout != null) try { fout.getFD().sync(); } catch (Exception ex) { }
				if (out != null) try { out.close(); } catch (Exception ex) { }

				if (success) CommandCenter.info(TR.get("Exported the sensor records."));
			}
		}
	}

	
}
