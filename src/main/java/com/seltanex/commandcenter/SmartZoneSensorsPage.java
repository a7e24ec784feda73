/*
 * Shows ITS data sources as rows in two scrolled lists, physical and virtual, and routes incoming
 * control messages to those rows. sources() sorts the message's sources by name, splits them and,
 * when the array changed, rebuilds the rows on the event thread. Each row is indexed by a key made
 * from id, reading type and lane, and also by sensor ID. activeTab makes every row request a week
 * of history and the archive metadata. The replies come back through sensorHistory and
 * sensorArchive, which find rows through those two maps. sensorRecords writes received records to
 * a CSV file the user picks, and trafficServiceMessage keeps the traffic service sensor list that
 * is handed to the configuration dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SimpleGraph;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources.ItsSource;
import com.seltanex.protocols.solarnetcontrol.MsgSensorArchive;
import com.seltanex.protocols.solarnetcontrol.MsgSensorHistory;
import com.seltanex.protocols.solarnetcontrol.MsgSensorRecords;
import com.seltanex.protocols.solarnetcontrol.MsgTrafficServiceSensor;
import com.seltanex.solarnet.ItsSensorRecord;
import com.seltanex.solarnet.ItsSensorRecord.PeriodicDopplerRadarRecord;
import com.seltanex.solarnet.ItsSensorRecord.PeriodicSidefireRadarRecord;
import com.seltanex.solarnet.ItsSensorRecord.PeriodicSidefireRadarRecord.Lane;
import com.seltanex.solarnet.ItsSensorRecord.PeriodicTrafficServiceRecord;
import com.seltanex.solarnet.ItsSensorRecord.PeriodicTravelTimeRecord;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.RunnableWithParameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Tab page with a 1x2 grid, physical sources on the left and virtual on the right; the tab hooks
 * only act in activeTab, which starts the data requests.
 */
public class SmartZoneSensorsPage extends JPanel implements ControlCenterTab
{
	private static final long serialVersionUID = 1L;

	public final static String LOG_ID = "SmartZoneSensorsPage";
	
	JPanel toolbar;
	JPanel mainPane;
	JPanel physicalPane, virtualPane;
	/**
	 * Created on the first Configure click and then reused; sources() and trafficServiceMessage
	 * push data to it only once it exists.
	 */
	SmartzoneSensorConfigurationDialog confDialog;
	
	JPanel physicalListPanel;
	JScrollPane physicalScrollPane;
	
	/**
	 * Last message passed to sources(), null before any arrives or after clearSources; activeTab
	 * sends requests only when it is set, and the next message is compared against it to decide
	 * whether to rebuild.
	 */
	private MsgItsDataSources itsSources = null;
	
	/**
	 * Rows in sorted source order, iterated by activeTab; refilled by the rebuild task on the
	 * event thread, but emptied at once by clearSources.
	 */
	private final ArrayList<SensorComponent> sensorComponents = new ArrayList<SensorComponent>();
	/**
	 * Keyed by the string concatenation of id, reading type and lane, e.g. id "A7", reading type
	 * 3, lane 1 gives "A731"; sensorHistory and sensorRecords rebuild the same concatenation to
	 * find a row.
	 */
	private final HashMap<String, SensorComponent> sensorComponentsById = new HashMap<String, SensorComponent>();
	private JPanel virtualListPanel;
	private JScrollPane virtualScrollPane;
	private SmartzoneVirtualSensorConfigurationDialog virtualConfDialog = null;
	/**
	 * Physical traffic service sources from the last rebuild; the same list object is cleared and
	 * refilled rather than replaced, and it is handed to the physical configuration dialog.
	 */
	private List<ItsSource> trafficServiceSelectedSources = new ArrayList<>();
	/**
	 * Contents are replaced by trafficServiceMessage; the list object itself stays the same and is
	 * passed to the dialog.
	 */
	private List<TrafficServiceSensorPayload> trafficServiceSensors = new ArrayList<>();
	
	/**
	 * One sensor ID can own several rows (different reading types or lanes), so each key holds a
	 * list; sensorArchive uses it to give archive metadata to all of them.
	 */
	private final HashMap<String, ArrayList<SensorComponent>> sensorComponentsBySensorID = new HashMap<String, ArrayList<SensorComponent>>();
	
	public SmartZoneSensorsPage( )
	{
		createGUI();
	}
	
	/**
	 * Builds a north toolbar and a center grid; each half is a titled vertical box holding a
	 * Configure button row above a scroll pane that wraps a vertical BoxLayout list of rows.
	 */
	private void createGUI( )
	{
		setLayout(new BorderLayout());
		toolbar = new JPanel();
		add(toolbar, BorderLayout.NORTH);
		createToolbar(toolbar);
		
		mainPane = new JPanel();
		mainPane.setLayout(new GridLayout(1,2));
		add(mainPane, BorderLayout.CENTER);
		
		physicalPane = new JPanel();
		physicalPane.setLayout(new BoxLayout(physicalPane,BoxLayout.PAGE_AXIS));
		physicalPane.setBorder(BorderFactory.createTitledBorder("Physical Sensors"));
		mainPane.add(physicalPane);
		
		Box physicalToolbar = Box.createHorizontalBox();
		physicalPane.add(physicalToolbar);
		
		JButton button = new JButton(TR.get("Configure Sensors"));
		physicalToolbar.add(button);
		button.addActionListener(this::configurePhysicalSensors);
		
		physicalToolbar.add(Box.createHorizontalGlue());
		
		physicalListPanel = new JPanel();
		physicalListPanel.setLayout(new BoxLayout(physicalListPanel,BoxLayout.PAGE_AXIS));
		physicalScrollPane = new JScrollPane(physicalListPanel);
		physicalScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		physicalScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// The oversized preferred size lets the scroll pane take the height left over after the
		// button row in the vertical box.
		physicalScrollPane.setPreferredSize(new Dimension(50000, 50000));
		physicalScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		physicalPane.add(physicalScrollPane);
		physicalPane.add(Box.createVerticalGlue());
		
		virtualPane = new JPanel();
		virtualPane.setLayout(new BoxLayout(virtualPane,BoxLayout.PAGE_AXIS));
		virtualPane.setBorder(BorderFactory.createTitledBorder("Virtual Sensors"));
		mainPane.add(virtualPane);
		
		Box virtualToolbar = Box.createHorizontalBox();
		virtualPane.add(virtualToolbar);
		
		button = new JButton(TR.get("Configure Sensors"));
		virtualToolbar.add(button);
		button.addActionListener(this::configureVirtualSensors );
		virtualToolbar.add(Box.createHorizontalGlue());
		
		virtualListPanel = new JPanel();
		virtualListPanel.setLayout(new BoxLayout(virtualListPanel,BoxLayout.PAGE_AXIS));
		virtualScrollPane = new JScrollPane(virtualListPanel);
		virtualScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		virtualScrollPane.setPreferredSize(new Dimension(50000, 50000));
		virtualScrollPane.getVerticalScrollBar().setUnitIncrement(32);
		virtualPane.add(virtualScrollPane);
	}
	
	private void createToolbar(JPanel c) {
		c.setLayout(new BoxLayout(c, BoxLayout.LINE_AXIS));
	}
	
	/**
	 * The dialog is built once and reused; before each show it gets the current sources (null if
	 * none have arrived), the traffic service sensors and the selected traffic service sources.
	 */
	public void configurePhysicalSensors(ActionEvent ev) {
		if (confDialog == null) {
			confDialog = new SmartzoneSensorConfigurationDialog();
		}
		confDialog.setSources(itsSources);
		confDialog.setTrafficServiceSensors(trafficServiceSensors);
		confDialog.setTrafficServiceSelectedSources(trafficServiceSelectedSources);
		confDialog.show();
	}

	/**
	 * Reuses one dialog like the physical one, but passes only the sources.
	 */
	public void configureVirtualSensors(ActionEvent ev) {
		if (virtualConfDialog == null) {
			virtualConfDialog = new SmartzoneVirtualSensorConfigurationDialog();
		}
		
		virtualConfDialog.setSources(itsSources);
		virtualConfDialog.show();
	}

	@Override
	public void activeTab()
	{
		// Without a sources message there are no rows to query, so nothing is sent.
		if(itsSources != null) {
			for(SensorComponent s : sensorComponents) {
				s.requestData();
			}
		}
	}

	@Override
	public void inactiveTab()
	{
	}
	
	/**
	 * Resets itsSources to null, so the next sources() call always rebuilds; the panels are
	 * emptied on the event thread because Swing components must be changed there.
	 */
	public void clearSources()
	{		
		sensorComponents.clear();
		itsSources = null;
		ArrayList<ItsSource> physical_sources = new ArrayList<ItsSource>();
		ArrayList<ItsSource> virtual_sources = new ArrayList<ItsSource>();
		SwingUtilities.invokeLater(() -> {
				physicalListPanel.removeAll();
				virtualListPanel.removeAll();
				physicalListPanel.revalidate();
				virtualListPanel.revalidate();
				physicalListPanel.repaint();
				virtualListPanel.repaint();
			});
	}
	
	public void sources(MsgItsDataSources msg)
	{
		// The component lists are cleared and refilled later on the event thread, only when the
		// panels are rebuilt; until then activeTab sees the previous or a partial list.
		
		ArrayList<ItsSource> physical_sources = new ArrayList<ItsSource>();
		ArrayList<ItsSource> virtual_sources = new ArrayList<ItsSource>();
		if(msg.sources != null)
		{
			// Sorts msg.sources in place, case-insensitively by name, so the message itself is
			// reordered; row order and the later Arrays.equals check both work on the sorted
			// array.
			Arrays.sort(msg.sources, (first,second) -> first.name.compareToIgnoreCase(second.name));
			
			for(ItsSource s : msg.sources)
			{
				if(s.isVirtual())
					virtual_sources.add(s);
				else
					physical_sources.add(s);
			}
		}
		
		// The panels are rebuilt only when the sorted source array differs element by element from
		// the last one. An identical message keeps the existing components and lists.
		if (itsSources == null || !Arrays.equals(itsSources.sources, msg.sources)) {
			SwingUtilities.invokeLater(() -> {
				physicalListPanel.removeAll();
				virtualListPanel.removeAll();
				sensorComponents.clear();
				trafficServiceSelectedSources.clear();

				// This runs later on the event thread and reads msg.sources directly; a message
				// with null sources builds no components.
				for (ItsSource source: msg.sources == null ? new ItsSource[0] : msg.sources) {
					SensorComponent sensorComponent = new SensorComponent(source);
					sensorComponents.add(sensorComponent);

					// A key that repeats within the message replaces the earlier row in the map
					// and is logged; both rows stay in the panel and the list.
					String mapKey = source.id + source.readingType + source.lane;
					if (sensorComponentsById.containsKey(mapKey)) {
						Log.info(LOG_ID, "#######JPS ###### %s already exists in sensorComponentsById", mapKey);
					}
					sensorComponentsById.put(mapKey, sensorComponent);
					
					// The row is appended under its sensor ID, creating the list on first use.
					if(!sensorComponentsBySensorID.containsKey(source.getSensorID()))
						sensorComponentsBySensorID.put(source.getSensorID(), new ArrayList<SensorComponent>());
					sensorComponentsBySensorID.get(source.getSensorID()).add(sensorComponent);

					if (source.isVirtual()) {
						virtualListPanel.add(sensorComponent);
					} else {
						physicalListPanel.add(sensorComponent);

						// Only physical sources are recorded as selected traffic service sources.
						if(source.isTrafficServiceSource()) {
							trafficServiceSelectedSources.add(source);
						}
					}
				}

				// Revalidate and repaint are needed after removeAll and add so Swing lays out and
				// redraws the changed lists.
				physicalListPanel.revalidate();
				virtualListPanel.revalidate();
				physicalListPanel.repaint();
				virtualListPanel.repaint();
			});
		}
		
		// Set on the calling thread at once, before the rebuild task runs, so a following message
		// is compared with this one even while that rebuild is still queued.
		itsSources = msg;
		
		if (confDialog != null) confDialog.setSources(msg);
	}
	
	/**
	 * One 64-pixel-high row: a name label with an icon, a history graph, and two buttons hidden
	 * until data arrives. Minimum, preferred and maximum widths of 600, 1400 and 10000 let the
	 * vertical BoxLayout stretch it across the list.
	 */
	public class SensorComponent extends JComponent implements ComponentListener {
		private static final long serialVersionUID = 1L;

		private final ItsSource source;
		private JLabel sensorName;
		private SimpleGraph historicalChart;
		private JButton historyButton;
		private SmartZoneSensorHistoryDialog historyDialog;
		private MsgSensorHistory sensorHistoryMessage;
		private JButton archivesButton;
		private ArrayList<ArchivedSensorMetadata> archives;
		
		public SensorComponent(ItsSource s) {
			source = s;
            // createComponents sets a BoxLayout, but doLayout is overridden without calling super,
            // so layoutComponents places the children by hand.
            setLayout(null);
            createComponents();
            setMinimumSize(new Dimension(600, 64));
            setPreferredSize(new Dimension(1400, 64));
            setMaximumSize(new Dimension(10000, 64));
		}

		/**
		 * Sends two requests, each in its own try, so a failure in the history request still lets
		 * the archive request go out. The window ends now and starts 7*24*60*60*1000 = 604,800,000
		 * ms earlier. Every row sends the same archive metadata query; sensorArchive spreads the
		 * reply by sensor ID.
		 */
		public void requestData() {
			try
			{
				MsgSensorHistory msg = new MsgSensorHistory();
				msg.query = true;
				msg.sensorID = source.id;
				msg.lane = source.lane;
				msg.readingType = source.readingType;
				msg.endDate = System.currentTimeMillis();
				msg.startDate = msg.endDate - 7*24*60*60*1000L;
				CommandCenter.sendControlMessage(msg);
				Log.info(LOG_ID, "request data for %s:%s: %s", source.id, source.name, msg);
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
			try
			{
				MsgSensorArchive msg = new MsgSensorArchive();
				msg.queryMetadata = true;
				msg.orgID = "[current]";
				CommandCenter.sendControlMessage(msg);
			}
			catch(Exception | Error ex)
			{
				Log.error(LOG_ID, ex);
			}
		}

		private void createComponents() {
            this.setBorder(BorderFactory.createLineBorder(Color.WHITE));
            this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
			// With no icon for the reading type, a traffic service source gets its provider's icon
			// later through the callback.
			Icon labelIcon = SmartZoneIcons.getSourceIcon(source.readingType);
			if (labelIcon != null) {
				sensorName = new JLabel(source.name, labelIcon, SwingConstants.LEADING);
			} else {
				sensorName = new JLabel(source.name, SwingConstants.LEADING);

				if(source.isTrafficServiceSource()) {
					// run relies on tsp, which setRuntimeParameter stores; the label change is
					// posted to the event thread.
					CommandCenter.getCommandCenter().smartZoneMapPage.executeWithTrafficServiceProviderWhenAvailable(source.id, new RunnableWithParameter<TrafficServiceProvider>() {

						private TrafficServiceProvider tsp;
						
						@Override
						public void run() {
							SwingUtilities.invokeLater(() -> {
								// Read before setIcon, the preferred size is grown to fit the
								// icon, because layoutComponents sizes the label from it. Example:
								// text 80x16, icon 24x24, gap 4 gives 108x24.
								Dimension dim = sensorName.getPreferredSize();
								if(dim.height < tsp.getIcon().getIconHeight()) {
									dim.height = tsp.getIcon().getIconHeight();
								}
								dim.width += tsp.getIcon().getIconWidth() + sensorName.getIconTextGap();
								sensorName.setIcon(tsp.getIcon());
								sensorName.setPreferredSize(dim);
								SensorComponent.this.revalidate();
							});
						}

						@Override
						public void setRuntimeParameter(TrafficServiceProvider runtimeParam) {
							tsp = runtimeParam;
						}

					});
				}

			}
			if (source.description != null && !source.description.isEmpty()) {
				sensorName.setToolTipText(source.description);
			}
            add(sensorName);
            // Graph with "date" on the x axis and the source's units on the y axis.
            historicalChart = new SimpleGraph("date", source.getUnits());
            add(historicalChart);
            historicalChart.setForeground(Color.BLACK);
            historyButton = new JButton(TR.get("Sensor Data"));
            add(historyButton);
            // Both buttons stay hidden until data() or archives() gets a non-empty result.
            historyButton.setVisible(false);
            historyButton.addActionListener(this::launchHistoryDialog);
            archivesButton = new JButton(TR.get("Archives"));
            add(archivesButton);
            archivesButton.setVisible(false);
            archivesButton.addActionListener(this::launchArchivesDialog);
		}
		
		@Override
		public void componentResized(ComponentEvent e) {
			this.layoutComponents();
		}

		@Override
		public void doLayout() {
			this.layoutComponents();
		}
		
		/**
		 * One dialog per row, reused; it is fed the dates and values of the last history message.
		 * The button only becomes visible after data() has stored a non-empty message.
		 */
		public void launchHistoryDialog(ActionEvent ev)
		{
			if(historyDialog == null)
			{
				historyDialog = new SmartZoneSensorHistoryDialog(source);
			}
			
			historyDialog.setData(sensorHistoryMessage.dates, sensorHistoryMessage.values);
		}
		
		public void launchArchivesDialog(ActionEvent ev) {
			// Archives stays null until the first archives() call for this row.
			if (archives != null) {
				new SmartZoneSensorArchivesDialog(archives).show();
			} else {
				CommandCenter.info("Something has gone wrong and the archives are not available at present. Please try again later.");
			}
		}
		
		/**
		 * Places children left to right from the left inset plus 10. Example with width 1400,
		 * insets of 1 and a 120-wide label: the label is at x 11 and vertically centred, the graph
		 * at 163 with width min(300, 1400-163-20-1) = 300 and height 64-1-32-1 = 30, and the
		 * history button at 479, with 16 between the buttons.
		 */
		private void layoutComponents() {
			int width = getWidth();
			int height = getHeight();
			Insets i = getInsets();
			int h_padding = 10;
			int v_padding = 16;
			int second_line = 46;
			int x_pos = i.left + 10;

			boolean needAdjustment = width < 1200;
			double widthAdjustment = width / 1200.0;
			Rectangle containerBounds = this.getBounds();		
			
			Dimension d = sensorName.getPreferredSize();
			sensorName.setBounds(x_pos, ((containerBounds.height - d.height) / 2), d.width, d.height);
			x_pos += d.width + 32;
			
			d = historicalChart.getPreferredSize();
			d.width = Math.min(300, width - x_pos - 20 - i.right);
			d.height = height - i.top - 32 - i.bottom;
			historicalChart.setBounds(x_pos, i.top + 16, d.width, d.height);
			x_pos += d.width + 16;
			
			d = historyButton.getPreferredSize();
			historyButton.setBounds(x_pos, i.top + 16, d.width, d.height);
			x_pos += d.width + 16;
			
			d = archivesButton.getPreferredSize();
			archivesButton.setBounds(x_pos, i.top + 16, d.width, d.height);
			x_pos += d.width + 16;
		}
		
		@Override
		public void componentHidden(ComponentEvent e) {
		}
		
		@Override
		public void componentMoved(ComponentEvent e) {
		}
		
		@Override
		public void componentShown(ComponentEvent e) {	
		}

		/**
		 * Labels each x point with its date in %tc form and loads the values into the graph. The
		 * tooltip reports dates[0] as the last reading. An empty set hides the button but leaves
		 * the old graph, and the message is stored either way.
		 */
		public void data(MsgSensorHistory msg) {
			Log.info(LOG_ID, "%s:%s got dataset of length %s", msg.sensorID, source.name, msg.values.length);
			if (msg.values.length > 0) {
                String[] x_values = new String[msg.dates.length];
                for (int i = 0; i < x_values.length; i++) {
                    x_values[i] = String.format("%tc", msg.dates[i]);
                }
                historicalChart.setXValues(x_values);
                historicalChart.setData(msg.values);
                if (source.description != null && !source.description.isEmpty()) {
                	sensorName.setToolTipText(source.description + ". Last reading: " + new Date(msg.dates[0]));
                } else {
                	sensorName.setToolTipText("Last reading: " + new Date(msg.dates[0]));
                }
                SwingUtilities.invokeLater(() -> {
                	historyButton.setVisible(true);
                });
            } else {
                SwingUtilities.invokeLater(() -> {
                	historyButton.setVisible(false);
                });
            }
            sensorHistoryMessage = msg;
		}

		/**
		 * The same list object is shared by every row with that sensor ID; the button shows only
		 * for a non-empty list.
		 */
		public void archives(ArrayList<ArchivedSensorMetadata> arrayList) {
			Log.info(LOG_ID, "archives(%s)", arrayList);
			archives = arrayList;
			SwingUtilities.invokeLater(() -> {
				archivesButton.setVisible(arrayList.size() > 0);
			});
		}
	}
	
	public void sensorHistory(MsgSensorHistory msg)
	{		
		Log.info(LOG_ID, "Got sensor history for sensor: %s of type %d:%d", msg.sensorID, msg.readingType, msg.lane);
		// Same concatenated key as the rebuild uses; a reply for a row that is not present is
		// logged only when CommandCenter.SMARTZONE is set.
		SensorComponent sensor = sensorComponentsById.get(msg.sensorID + msg.readingType+msg.lane);
		if(sensor != null) {
			sensor.data(msg);
		}
		else
		{
			if(CommandCenter.SMARTZONE) Log.error(LOG_ID, "Got sensor history for unknown sensor: %s of type %d (%s)", msg.sensorID, msg.readingType, sensorComponentsById.keySet());
		}
	}

	/**
	 * Groups the metadata by sensor ID, then hands each group to every row with that ID. Example:
	 * entries A, A, B with two rows for A and none for B give both A rows one 2-element list, and
	 * B is skipped. Rows with no entries keep their earlier archives.
	 */
	public void sensorArchive(MsgSensorArchive msg) {
		
		HashMap<String, ArrayList<ArchivedSensorMetadata>> map = new HashMap<>();
		for (ArchivedSensorMetadata r : msg.metadata) {
			ArrayList<ArchivedSensorMetadata> list = map.get(r.sensorID);
			if (list == null) {
				list = new ArrayList<ArchivedSensorMetadata>();
				map.put(r.sensorID, list);
			}
			list.add(r);
		}
		for(String id : map.keySet())
		{
			ArrayList<SensorComponent> componentList = sensorComponentsBySensorID.get(id);
			if(componentList == null)
				continue;
			for(SensorComponent component : componentList)
			{
				if(component != null)
					component.archives(map.get(id));
			}
		}
	}
	
	public void sensorRecords(MsgSensorRecords msg)
	{
		// Checks doppler, sidefire, bluetooth, then traffic service, and exports the first
		// non-empty array, naming the file after the row's label text.
		SensorComponent sensor = sensorComponentsById.get(msg.sensorID + msg.readingType + msg.lane);
		if (sensor != null) {
			if (msg.doppler_records != null && msg.doppler_records.length > 0) {
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.doppler_records);
			} else if (msg.sidefire_records != null && msg.sidefire_records.length > 0) {
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.sidefire_records);
			} else if (msg.bluetooth_records != null && msg.bluetooth_records.length > 0) {
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.bluetooth_records);
			} else if (msg.traffic_service_records != null && msg.traffic_service_records.length > 0) {
				exportToCsv(sensor.sensorName.getText(), msg.sensorType, msg.traffic_service_records);
			} else {
				CommandCenter.alert("No records currently available for this sensor.");
			}
		} else {
			Log.warn(LOG_ID, "Couldn't find a sensor component for incoming records.");
		}
	}

	/**
	 * Writes eight fields, each ending in a comma, so the line has a trailing comma. A negative
	 * value becomes an empty field. Averages are integers and std devs have two decimals; e.g.
	 * a_avg 52 with sd_avg -1 writes "52,,".
	 */
	private void formatLineFromDopplerRecord(PrintStream out, PeriodicDopplerRadarRecord r) {
		if (r.a_avg >= 0) {
			out.format("%d,", r.a_avg);
		} else {
			out.format(",");
		}
		if (r.sd_avg >= 0) {
			out.format("%.2f,", r.sd_avg);
		} else {
			out.format(",");
		}
		if (r.a_bq >= 0) {
			out.format("%d,", r.a_bq);
		} else {
			out.format(",");
		}
		if (r.sd_bq >= 0) {
			out.format("%.2f,", r.sd_bq);
		} else {
			out.format(",");
		}
		if (r.a_tq >= 0) {
			out.format("%d,", r.a_tq);
		} else {
			out.format(",");
		}
		if (r.sd_tq >= 0) {
			out.format("%.2f,", r.sd_tq);
		} else {
			out.format(",");
		}
		if (r.a_ct >= 0) {
			out.format("%d,", r.a_ct);
		} else {
			out.format(",");
		}
		if (r.sd_ct >= 0) {
			out.format("%.2f,", r.sd_ct);
		} else {
			out.format(",");
		}
	}

	/**
	 * Puts every lane on the same line as eleven fields: the lane number, always written, then ten
	 * stats that are blank when negative. A two-lane record yields 22 fields, though the header
	 * lists the lane group once.
	 */
	private void formatLineFromSidefireRecord(PrintStream out, PeriodicSidefireRadarRecord r) {
		for (Lane l : r.lanes) {
			out.format("%d,", l.lane_num);
			
			if (l.a_avg >= 0) {
				out.format("%d,", l.a_avg);
			} else {
				out.format(",");
			}
			
			if (l.sd_avg >= 0) {
				out.format("%.2f,", l.sd_avg);
			} else {
				out.format(",");
			}
			
			if (l.a_85 >= 0) {
				out.format("%d,", l.a_85);
			} else {
				out.format(",");
			}
			
			if (l.sd_85 >= 0) {
				out.format("%.2f,", l.sd_85);
			} else {
				out.format(",");
			}

			if (l.a_vol >= 0) {
				out.format("%d,", l.a_vol);
			} else {
				out.format(",");
			}
			
			if (l.sd_vol >= 0) {
				out.format("%.2f,", l.sd_vol);
			} else {
				out.format(",");
			}
			
			if (l.a_occ >= 0) {
				out.format("%.2f,", l.a_occ);
			} else {
				out.format(",");
			}
			
			if (l.sd_occ >= 0) {
				out.format("%.2f,", l.sd_occ);
			} else {
				out.format(",");
			}
			
			if (l.a_gap >= 0) {
				out.format("%.2f,", l.a_gap);
			} else {
				out.format(",");
			}
			
			if (l.sd_gap >= 0) {
				out.format("%.2f,", l.sd_gap);
			} else {
				out.format(",");
			}
		}
	}
	
	/**
	 * Four fields, blank when negative: the average is an integer, the rest have two decimals.
	 */
	private void formatLineFromBluetoothRecord(PrintStream out, PeriodicTravelTimeRecord r) {
		if (r.a_avg >= 0) {
			out.format("%d,", r.a_avg);
		} else {
			out.format(",");
		}
		if (r.sd_avg >= 0) {
			out.format("%.2f,", r.sd_avg);
		} else {
			out.format(",");
		}
		if (r.a_t >= 0) {
			out.format("%.2f,", r.a_t);
		} else {
			out.format(",");
		}
		if (r.sd_t >= 0) {
			out.format("%.2f,", r.sd_t);
		} else {
			out.format(",");
		}
	}
	
	/**
	 * Ten fields in fixed-width formats that pad with spaces, e.g. %5.1f of 42.0 writes " 42.0";
	 * negative values are left blank.
	 */
	private void formatLineFromTrafficServiceRecord(PrintStream out, PeriodicTrafficServiceRecord r) {
		if (r.a_averageSpeed >= 0) {
			out.format("%5.1f,", r.a_averageSpeed);
		} else {
			out.format(",");
		}
		if (r.sd_averageSpeed >= 0) {
			out.format("%6.2f,", r.sd_averageSpeed);
		} else {
			out.format(",");
		}
		if (r.a_trafficTime >= 0) {
			out.format("%4.0f,", r.a_trafficTime);
		} else {
			out.format(",");
		}
		if (r.sd_trafficTime >= 0) {
			out.format("%7.2f,", r.sd_trafficTime);
		} else {
			out.format(",");
		}
		if (r.a_distance >= 0) {
			out.format("%10.3f,", r.a_distance);
		} else {
			out.format(",");
		}
		if (r.sd_distance >= 0) {
			out.format("%10.3f,", r.sd_distance);
		} else {
			out.format(",");
		}
		if (r.a_baseSpeed >= 0) {
			out.format("%4.0f,", r.a_baseSpeed);
		} else {
			out.format(",");
		}
		if (r.sd_baseSpeed >= 0) {
			out.format("%5.1f,", r.sd_baseSpeed);
		} else {
			out.format(",");
		}
		if (r.a_baseTime >= 0) {
			out.format("%4.0f,", r.a_baseTime);
		} else {
			out.format(",");
		}
		if (r.sd_baseTime >= 0) {
			out.format("%7.2f,", r.sd_baseTime);
		} else {
			out.format(",");
		}
	}
	
	private void exportToCsv(  String unitName, int sensorType, ItsSensorRecord[] records )
	{
		// This calendar builds the default file name and is then reused to split each record
		// timestamp.
		Calendar c = Calendar.getInstance();

		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileFilter(new ExtensionFilter(TR.get("CSV Files"),new String[]{"csv"}));
		chooser.setCurrentDirectory(new File(CommandCenter.preferences.get("EMS Data Export Directory", ".")));
		// %2d pads with spaces, so month 3 and day 5 appear as " 3" and " 5" in the suggested
		// name.
		chooser.setSelectedFile(new File(String.format("%s Sensor Records %4d-%2d-%2d.csv", unitName, c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DATE))));
		int ret = chooser.showSaveDialog(this);
		if(ret == JFileChooser.APPROVE_OPTION)
		{
			// The chosen directory is saved under the same preference key that sets the starting
			// directory, so the next export opens there.
			CommandCenter.preferences.put("EMS Data Export Directory", chooser.getCurrentDirectory().getAbsolutePath());

			File file = chooser.getSelectedFile();

			PrintStream out = null;
			FileOutputStream fout = null;
			boolean success = false;
			try
			{
				fout = new FileOutputStream(file, false);
				// 64 KiB buffer, UTF-8 text and no autoflush; nothing reaches the file until flush
				// or close.
				out = new PrintStream(new BufferedOutputStream(fout, 64 * 1024), false, "UTF-8");
				
				// The header is chosen by sensorType; any value other than 0, 1, 2 or 4 writes no
				// header line.
				if (sensorType == 0) {
					out.println("Date,Time,Readings Averaged,Average Speed (average),Average Speed (std dev),Bottom Quartile (average),Bottom Quartile (std dev),Top Quartile (average),Top Quartile (std dev),Count (average),Count (std dev)");
				} else if (sensorType == 1) {
					out.println("Date,Time,Readings Averaged,Lane,Average Speed(average),Average Speed(std dev),85 Speed(average),85 Speed(std dev),Volume(average),Volume(std dev),Occupancy(average),Occupancy(std dev),Gap(average),Gap(std dev)");
				} else if (sensorType == 2) {
				    out.println("Date,Time,Readings Averaged,Speed KPH(average),Speed KPH(std dev),Travel Time(average),Travel Time(std dev)");
				} else if (sensorType == 4) {
				    out.println("Date,Time,Readings Averaged,Average Speed(average),Average Speed(std dev),Traffic Time(average),Traffic Time(std dev),Distance(average),Distance(std dev),Base Average Speed(average),Base Average Speed(std dev),Base Travel Time(average),Base Travel Time(std dev)");
				}

				for (int i = 0; i < records.length; i++) {
					c.setTimeInMillis(records[i].timestamp);
					int year = c.get(Calendar.YEAR);
					int month = c.get(Calendar.MONTH) + 1;
					int day = c.get(Calendar.DATE);
					int hour = c.get(Calendar.HOUR_OF_DAY);
					// Minutes are cut down to the quarter hour: 10:44 gives 44/15 = 2, printed as
					// 10:30.
					int minute = c.get(Calendar.MINUTE) / 15;

					// Prefix line with date time and sample size
					out.format("%d-%02d-%02d,%02d:%02d,", year, month, day, hour, minute * 15);
					out.format("%d,", records[i].n);

					// Add sensor data
					if (records[i] instanceof PeriodicDopplerRadarRecord) {
						formatLineFromDopplerRecord(out, (PeriodicDopplerRadarRecord) records[i]);
					} else if (records[i] instanceof PeriodicSidefireRadarRecord) {
						formatLineFromSidefireRecord(out, (PeriodicSidefireRadarRecord) records[i]);
					} else if (records[i] instanceof PeriodicTravelTimeRecord) {
						formatLineFromBluetoothRecord(out, (PeriodicTravelTimeRecord) records[i]);
					} else if (records[i] instanceof PeriodicTrafficServiceRecord) {
						formatLineFromTrafficServiceRecord(out, (PeriodicTrafficServiceRecord) records[i]);
					}
					// Record lines end in CRLF, while the header uses println and so the platform
					// line separator.
					out.format("\r\n");
				}
				
				// PrintStream hides write errors, so checkError is tested after the flush and
				// again after close; the sync in between forces the data to disk.
				out.flush();
				if (out.checkError()) throw new IOException("Error writing " + file);
				fout.getFD().sync();
				out.close();
				if (out.checkError()) throw new IOException("Error writing " + file);
				success = true;
			}
			catch(Exception ex)
			{
				Log.warn(LOG_ID, ex);
				CommandCenter.alert(TR.get("Unable to export sensor records:") + " " + ex);
			}
			finally
			{
				// The stream is flushed and the file descriptor synced before closing, so the data
				// is on disk before "Exported" is reported. Errors during sync or close here are
				// ignored; on the normal path they are checked before success is set.
				if(out != null) out.flush();
				try { if(fout != null) { fout.getFD().sync(); } } catch(Exception ex) { }
				try { if(out != null) { out.close(); } } catch(Exception ex) { }
				// The success notice appears only when every check passed; failures were already
				// reported by the catch block.
				if(success)
					CommandCenter.info(TR.get("Exported the sensor records."));
			}
		}
	}

	@Override
	public boolean hasUncommittedChanges() {
		return false;
	}

	// Special message processing for Traffic Service.
	public void trafficServiceMessage(MsgTrafficServiceSensor msg) {

		// When resultStatus is "S" the list is taken from updates, otherwise from instances; a
		// null array leaves the previous list untouched.
		if ("S".equals(msg.resultStatus)) {
			if (msg.updates != null) {
				trafficServiceSensors.clear();
				trafficServiceSensors.addAll(Arrays.asList(msg.updates));
			}
		} else {
			if (msg.instances != null) {
				trafficServiceSensors.clear();
				trafficServiceSensors.addAll(Arrays.asList(msg.instances));
			}
		}

		// The dialog gets the same list object after each update, if it has been created.
		if (confDialog != null) confDialog.setTrafficServiceSensors(trafficServiceSensors);
	}

}
