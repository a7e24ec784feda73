/*
 * Represents one arrow-board unit in three views at once: a row in the unit list, a marker on the
 * ordinary map, and a marker on the SmartZone map. The inner Manager registers with the
 * communicator and receives the unit's messages: battery, runtime, status, pattern, intensity,
 * antenna history and compass. It writes the results into the list row's labels and, through
 * mapComponentSupport, into whichever map components have registered. Map components are created
 * lazily under mapComponentLock, build their children on the EDT and then register themselves.
 * Connection and power-loss callbacks rewrite the status label and put the time since last contact
 * into the pattern label.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.ArrowBoardPanel;
import com.seltanex.gui.MouseActionButtonAdapter;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.solarnetcontrol.MsgAntennaHistory;
import com.seltanex.protocols.solarnetcontrol.MsgBatteryInfo;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.ArrowBoardPatterns;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.Utilities;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * An arrow board unit, shown in the unit list, on the map and on the SmartZone map.
 */
@SuppressWarnings(value = "serial")
public final class PowerUnitArrowBoard extends PowerUnit {

	/**
	 * Fixed colours used by setBatteryVoltageLabel for its voltage bands and by setStatusColor for
	 * severity 1.
	 */
	private static final Color AMBER = new Color(191,169,0);
	private static final Color GREEN = new Color(0,160,0);
	private static final Color RED = new Color(160,0,0);
	/**
	 * Tag passed to every Log call in this class, so all of its messages can be filtered together.
	 */
	private static final String LOG_ID = "AB_UNIT";

    /**
     * Manager.pattern uses any received index other than -1 directly as an index into this array.
     */
    public static final String[] PATTERN_NAMES = ArrowBoardPatterns.PATTERN_NAMES;



	/** These are unit notifications which make sense for this type of unit. */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<>( Arrays.asList( new String[] {
		"Short Projected Runtime",
		"Low Battery Voltage",
		"Message Changes",
		"Unit Moves",
		"Lost Communication with Unit"
	} ) );

	/**
	 * Created once in the constructor. Its Swing children are built later on the EDT, so its label
	 * fields stay null until ensureGuiExists has run.
	 */
	private final ListComponent listComponent;

	/**
	 * Both map components are built lazily by their getters and guarded by mapComponentLock. Once
	 * built, each is kept for the life of this unit.
	 */
	private MapComponent mapComponent;
	private SmartZoneMapComponent smartZoneMapComponent;
	/**
	 * Shared by both getters, so two threads asking at the same moment cannot each create an
	 * instance of the same component.
	 */
	private Object mapComponentLock = new Object();

	// Manager
	private final Manager manager;

	// Basic state
	public int pattern = -1;
	/**
	 * Last colour chosen by setStatusColor. Both map components read it when painting, and it is
	 * null until the first status description arrives.
	 */
	private Color statusColor;
	/**
	 * Raw status from the latest operationStatus message. The list row's paintComponent gives the
	 * value -2 its own background colour.
	 */
	private int statusCode;

	private final PowerUnitArrowBoardPage listPage;

	/**
	 * Last status description received. unitConnectedToServer puts it back on the labels when the
	 * unit reconnects without a lost-power state.
	 */
	public String statusText = "";
	/**
	 * Days of runtime from the latest projectedRuntime message. Values above 90 are shown as
	 * infinity, and zero or below as N/A.
	 */
	public double projectedRuntime;


	/**
	 * The Manager adds itself as a communicator listener while it is being constructed, so
	 * messages for this unit can start arriving from that point on.
	 */
	public PowerUnitArrowBoard( MapPage mapPage, SmartZoneMapPage smartZoneMapPage,
			PowerUnitArrowBoardPage listPage,
			UnitData info,
			MessageBoardCommunicator communicator ) {
		super( mapPage, smartZoneMapPage, info, communicator );
		this.listPage = listPage;
		// Create a manager for this kind of unit
		manager = new Manager( communicator, true );
		// Create a component to go into a list of units
		listComponent = new ListComponent();
	}


	/**
	 * Returns null while there is no map page, or while the unit is inactive or deleted and
	 * nothing was built before. Once created, the same component is returned even if the unit
	 * later goes inactive.
	 */
	@Override
	public AbstractMapComponent getMapComponent() {
		synchronized( mapComponentLock ) {
			if ( mapPage != null && isActive() && !isDeleted() ) {
				if( mapComponent == null ) {
					// Construction off the EDT is only logged, not refused. MapComponent's
					// constructor then queues its child creation with invokeLater instead of
					// running it at once.
					if ( !SwingUtilities.isEventDispatchThread() ) Log.error( LOG_ID, new Exception( "map component constructor not in EDT" ) );
					mapComponent = new MapComponent();
				}
			}

			return mapComponent;
		}
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		// Same conditions as getMapComponent, but checked against the SmartZone page.
		// getSmartZoneMapComponent reuses this test.
		if ( smartZoneMapPage != null && isActive() && !isDeleted() ) return true;
		return false;
	}

	@Override
	public AbstractMapComponent getSmartZoneMapComponent() {
		synchronized( mapComponentLock ) {
			// Apart from the page it checks, this mirrors getMapComponent: create once under the
			// shared lock, and return null when the conditions fail and no component exists yet.
			if ( hasSmartZoneMapComponent() ) {
				if( smartZoneMapComponent == null ) {
					if ( !SwingUtilities.isEventDispatchThread() ) Log.error( LOG_ID, new Exception( "SmartZone map component constructor not in EDT" ) );
					smartZoneMapComponent = new SmartZoneMapComponent();
				}
			}

			return smartZoneMapComponent;
		}
	}

	@Override
	public void makeInitialRequests() {
		// The requests go out one after another. An exception from any of them skips the remaining
		// ones and is only logged.
		try {
			super.makeInitialRequests();
			communicator.requestOperatingStatus( 0 );
			communicator.requestArrowPattern();
			communicator.requestArrowBoardIntensityControl();
			communicator.requestCompassReading();
		} catch ( Exception ex ) {
			Log.error( LOG_ID, ex );
		}
	}


	@Override
	public JComponent getListComponent() {
		return listComponent;
	}


	/**
	 * Keeps the list page's selection in step with this unit. The repaint is needed because the
	 * list row draws its highlight from isSelected.
	 */
	@Override
	public void setSelected( boolean selected ) {
		super.setSelected( selected );
		if ( isSelected() ) listPage.selectUnit( this );
		else listPage.unselectUnit( this );
		listComponent.repaint();
	}


	/**
	 * The manager receives and processes all messages for this particular
	 * kind of unit. It updates any visual elements in response.
	 */
	private class Manager extends MessageBoardManager {

		public Manager( MessageBoardCommunicator communicator, boolean invokeInSwing ) {
			super( communicator, true );
			// Without this registration the communicator would deliver none of the callbacks below
			// to this manager.
			communicator.addListener( this );
		}

		/**
		 * Handle voltage messages.
		 *
		 * This is formatted for both map and list views.
		 */
		@Override
		public void batteryVoltage( double voltage ) {
			// One decimal place, so for example 12.345 becomes "12.3V". The map view gets the same
			// text in white.
			String volts = String.format( "%1.1fV", voltage );
			mapComponentSupport.setVoltageLabel( volts, Color.white, true);
			// List colour bands: 12 V and above green, 11 up to 12 yellow, below 11 red. For
			// example, 11.5 gives yellow.
			Color c = Color.green;
			if ( voltage < 12 ) c = Color.yellow;
			if ( voltage < 11 ) c = Color.red;
			listComponent.voltageLabel.setText( volts );
			listComponent.voltageLabel.setForeground( c );
		}


		/**
		 * Handle projected runtime messages.
		 */
		@Override
		public void projectedRuntime( double runtime ) {
			// Stored on the outer field so MapComponent.setVoltageLabel() can later combine it
			// with the battery voltage.
			projectedRuntime = runtime;
			// For example, 95 shows the infinity sign, 42.6 shows "43", and 0 or a negative value
			// shows "N/A".
			if ( runtime > 90 ) {
				listComponent.projectedRuntimeLabel.setText( "\u221E" );
				mapComponentSupport.setVoltageLabel( String.format( "Estimated Runtime: Infinity"), Color.white, true);
			} else if ( runtime > 0 ) {
				listComponent.projectedRuntimeLabel.setText( String.format( "%1.0f", runtime ) );
				mapComponentSupport.setVoltageLabel( String.format( "Estimated Runtime: %1.0f days", runtime), Color.white, true);
			} else {
				listComponent.projectedRuntimeLabel.setText( "N/A" );
				mapComponentSupport.setVoltageLabel( String.format( "Estimated Runtime: N/A"), Color.white, true);
			}
		}

		/**
		 * Handle updates to the battery reading history
		 */
		@Override
		public void batteryHistory( double[] history ) {
			// The sparkline gets the full history. The icon colour below uses at most the 30 most
			// recent samples.
			listComponent.batterySparkline.setData( history );

			int color = 0;
			// Takes the tail of the history: 90 samples copy indices 60 to 89, while 10 samples
			// copy all 10. An empty history gives an empty array.
			double[] history_for_color_coding = new double[Math.min(history.length, 30) ];
			System.arraycopy( history, history.length - history_for_color_coding.length, history_for_color_coding, 0, history_for_color_coding.length );
			// The fraction this returns is compared against 0.94 and 0.7 below to pick the icon
			// colour.
			double above = Utilities.calculateFractionAboveThreshold( history_for_color_coding, 12.35, 8 );

			// Green (2) needs more than two samples, the last two above 8, and a fraction above
			// 0.94. Amber (1) needs a fraction of at least 0.7. Anything else is red (0), so a
			// history of two or fewer samples can never be green.
			if ( history.length > 2 && history[history.length-1] > 8 && history[history.length-2] > 8 && history[history.length-2] > 8 && above > .94 ) color = 2;
			else if ( above >= 0.7 ) color = 1;

			// The tint always starts from batteryIcon, which createGui never replaces, so the icon
			// shows only the colour of the latest history.
			if ( color == 2 ) listComponent.batterySparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.batteryIcon, 0, 192, 0 ) ) );
			else if ( color == 1 ) listComponent.batterySparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.batteryIcon, 251, 210, 1 ) ) );
			else listComponent.batterySparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.batteryIcon, 192, 0, 0 ) ) );
		}


		/**
		 * Handle operation status messages.
		 */
		@Override
		public void operationStatus( int which, int status ) {
			// Only stored here. The value takes effect when the list row next paints.
			statusCode = status;
			repaint();
		}


		/**
		 * Handle operation status description messages.
		 */
		@Override
		public void statusDescription( String status, int severity, Color highlightColor) {
		    // Stored before the hop to the EDT, so a later unitConnectedToServer call restores the
		    // newest text.
		    statusText = status;
			if ( status != null ) {
				// This method only ever sets the flag, never clears it. While the flag is true,
				// unitConnectedToServer shows "Not Connected" even when connected.
				if ( status.contains( "Lost Power" ) ) lostPowerState = true;
			}
			// The colour choice and the label writes touch Swing components, so they are queued
			// onto the EDT.
			SwingUtilities.invokeLater( () -> {
				final Color statusColor = setStatusColor( severity );
				listComponent.statusLabel.setText( status );
				mapComponentSupport.setStatusLabel( status, statusColor, true);
				repaint();
			} );

		}

		/**
		 * Handle Pattern messages.
		 */
		@Override
		public void pattern( int patternIndex ) {
			// The field is assigned on the EDT together with the previews, so the pattern index
			// and the label text change in the same step.
			SwingUtilities.invokeLater( () -> {
					pattern = patternIndex;
				mapComponentSupport.previewSetPattern( patternIndex);
					listComponent.patternPreview.setPattern( patternIndex );
					// -1 means no pattern is known yet. Any other value is looked up by name in
					// PATTERN_NAMES.
					if ( pattern != -1 ) listComponent.patternLabel.setText( PATTERN_NAMES[pattern]);
					else listComponent.patternLabel.setText( "Unkown" );
					listComponent.patternLabel.repaint();
					listComponent.repaint();
			} );
		}

		/**
		 * Handle intensity control level messages.
		 */
		@Override
		public void arrowBoardIntensityControl( int intensity ) {
			// 0 means automatic. 1 to 10 means manual and shows the level, so 7 gives "Manual
			// Intensity (7)". Negative values and values above 10 fall to the unknown text in
			// orange.
			if ( intensity == 0 ) {
				listComponent.intensityControlLabel.setText( TR.get( "Automatic Intensity" ) );
				listComponent.intensityControlLabel.setForeground( Color.WHITE );
			} else if ( intensity > 0 && intensity <= 10 ) {
				listComponent.intensityControlLabel.setText( TR.get( "Manual Intensity" ) + " (" + intensity + ")"  );
				listComponent.intensityControlLabel.setForeground( Color.YELLOW );
			} else {
				listComponent.intensityControlLabel.setText( TR.get( "[Unknown]" ) );
				listComponent.intensityControlLabel.setForeground( Color.ORANGE );
			}
		}


		/**
		 * Only the battery voltage is used. The consumption and solar readings are ignored.
		 */
		@Override
		public void energyData( double batteryVoltage, double ampsConsumed, double solarVoltage, double solarAmperage ) {
			PowerUnitArrowBoard.this.batteryVoltage = batteryVoltage;
			setBatteryVoltageLabel();
			PowerUnitArrowBoard.this.repaint();
		}

		@Override
		public void batteryInfo( MsgBatteryInfo msg ) {
			// The voltage is applied at once. The min–max range is shown only when the message has
			// a positive maximum, for example "(11.8 - 13.9)", and that update is queued onto the
			// EDT.
			PowerUnitArrowBoard.this.batteryVoltage = msg.currentVoltage;
			setBatteryVoltageLabel();

			if ( msg.maxVoltage > 0 ) {
				SwingUtilities.invokeLater( () -> listComponent.voltageRangeLabel.setText( String.format( "(%.1f - %.1f)", msg.minVoltage, msg.maxVoltage )) );
			}
		}

		/**
		 * Bands apply only above zero: 11.2 gives red, 12.3 amber, 13.0 green, and 14.8 or 10.0
		 * white. For zero or negative voltages the colour is left as it was, but the text is still
		 * written, for example "0.0V".
		 */
		private void setBatteryVoltageLabel() {
			if (PowerUnitArrowBoard.this.batteryVoltage > 0.0 ) {
				if ( 10.0 < PowerUnitArrowBoard.this.batteryVoltage && PowerUnitArrowBoard.this.batteryVoltage < 12.0 ) {
					listComponent.voltageLabel.setForeground( RED );
				} else if ( 12.0 <= PowerUnitArrowBoard.this.batteryVoltage && PowerUnitArrowBoard.this.batteryVoltage < 12.6 ) {
					listComponent.voltageLabel.setForeground( AMBER);
				} else if ( 12.6 <= PowerUnitArrowBoard.this.batteryVoltage && PowerUnitArrowBoard.this.batteryVoltage < 14.6 ) {
					listComponent.voltageLabel.setForeground( GREEN );
				} else {
					listComponent.voltageLabel.setForeground( Color.WHITE );
				}
			}

			listComponent.voltageLabel.setText( String.format( "%.1fV", PowerUnitArrowBoard.this.batteryVoltage ) );
			PowerUnitArrowBoard.this.repaint();
		}


		@Override
		public void antennaHistory( MsgAntennaHistory msg ) {
			// Without cell data nothing is updated, and the GPS part is skipped as well.
			if ( msg.cell_strength == null ) return;
			listComponent.cellSparkline.setData( msg.cell_strength );

			int color = 0;
			// Classified the same way as the battery history, but over all samples and with a 0.95
			// green cut-off and a 0.60 amber cut-off.
			double above = Utilities.calculateFractionAboveThreshold( msg.cell_strength, 8 );
			if ( msg.cell_strength.length > 2 && msg.cell_strength[msg.cell_strength.length-1] > 8 && msg.cell_strength[msg.cell_strength.length-2] > 8 && msg.cell_strength[msg.cell_strength.length-2] > 8 && above > .95 ) color = 2;
			else if ( above > .60 ) color = 1;

			if ( color == 2 ) listComponent.cellSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.cellIcon, 0, 192, 0 ) ) );
			else if ( color == 1 ) listComponent.cellSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.cellIcon, 251, 210, 1 ) ) );
			else listComponent.cellSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.cellIcon, 192, 0, 0 ) ) );

			// GPS needs both arrays. The cell results above have already been applied by the time
			// this returns.
			if ( msg.gps_satellite_count == null || msg.gps_strength == null ) return;

			// Each point is the satellite count plus the strength's offset from 30 in steps of 10,
			// using integer division. For example, 7 satellites at strength 45 give 8, and at
			// strength 25 give 7, because -5/10 is 0. gps_strength must be at least as long as
			// gps_satellite_count.
			int[] gps = new int[msg.gps_satellite_count.length];
			for ( int i= 0; i < msg.gps_satellite_count.length; i++) {
				gps[i] = msg.gps_satellite_count[i] + (msg.gps_strength[i] - 30) / 10;
			}
			listComponent.gpsSparkline.setData( gps );

			color = 0;
			above = Utilities.calculateFractionAboveThreshold( gps, 6 );

			// Green needs more than two points, the last two above 6, and a fraction above 0.90.
			// Amber needs a fraction above 0.50, and otherwise the icon is red.
			if ( gps.length > 2 && gps[gps.length-1] > 6 && gps[gps.length-2] > 6 && gps[gps.length-2] > 6 && above > .90 ) color = 2;
			else if ( above > .50 ) color = 1;

			if ( color == 2 ) listComponent.gpsSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.gpsIcon, 0, 192, 0 ) ) );
			else if ( color == 1 ) listComponent.gpsSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.gpsIcon, 251, 210, 1 ) ) );
			else listComponent.gpsSparklineIcon.setIcon( new ImageIcon( EasyIcon.filterImage( listComponent.gpsIcon, 192, 0, 0 ) ) );
		}

		@Override
		public void compassReading( double reading ) {
		   	// Logged before the validity check, so rejected readings still appear in the debug
		   	// log.
		   	Log.debug( LOG_ID, "%s Compass reading: %f", unitData.solarcommID, reading );

			// Written as a negated comparison so that NaN is rejected along with negative
			// readings.
			if ( !(reading >= 0) ) return;

			// Check for an organization flip setting
			try {
				// Any failure while reading the organization setting is only logged, and the
				// reading is then used without the flip.
				if ( listPage.controlCenter.organizationSettings != null &&
						listPage.controlCenter.organizationSettings.compassOrientationFlip ) {
					// For example, 270 becomes 450 and then 90, while 180 becomes 360, which is
					// not reduced and later falls into the N sector.
					reading += 180;
					if ( reading > 360 ) reading %= 360;
				}
			} catch ( Error | Exception e ) {
				Log.warn( LOG_ID, "Failed to re-orient compass reading per organization setting", e );
			}

			StringBuilder b = new StringBuilder();
			// add direction
			if ( reading > 337.5 || reading < 22.5 ) b.append( "N" );
			else if ( reading < 67.5 ) b.append( "NE" );
			else if ( reading < 112.5 ) b.append( "E" );
			else if ( reading < 157.5 ) b.append( "SE" );
			else if ( reading < 202.5 ) b.append( "S" );
			else if ( reading < 247.5 ) b.append( "SW" );
			else if ( reading < 292.5 ) b.append( "W" );
			else b.append( "NW" );
			// The degree value is rounded to a whole number, so 100.4 becomes "E (100°)".
			b.append( String.format( " (%.0f\u00B0)", reading ) );
			listComponent.compassLabel.setText( b.toString() );
		}
	}


	/**
	 * Mode 0 is the compact row: the pattern name as text, with the preview and second row hidden.
	 * Every other mode shows the drawn preview and the second row, then re-applies the sparkline
	 * toggles.
	 */
	@Override
	public void setDisplayMode( int mode ) {
		super.setDisplayMode( mode );

		if ( mode == 0 ) {
			listComponent.patternLabel.setVisible( true );
			listComponent.patternPreview.setVisible( false );
			listComponent.patternPreview.setDraw( false );
			// Hiding the whole second row also hides the sparklines, whatever their toggles say.
			for ( JComponent c : listComponent.row2 ) c.setVisible( false );
		} else {
			listComponent.patternLabel.setVisible( false );
			listComponent.patternPreview.setVisible( true );
			listComponent.patternPreview.setDraw( true );
			for ( JComponent c : listComponent.row2 ) c.setVisible( true );
			// These come after the loop because the loop shows every row2 member, sparklines
			// included. The click toggles then decide which sparklines actually stay visible.
			listComponent.gpsSparkline.setVisible( listComponent.showGpsSparkline );
			listComponent.batterySparkline.setVisible( listComponent.showBatterySparkline );
			listComponent.cellSparkline.setVisible( listComponent.showCellSparkline );

		}
	}

	@Override
	public boolean update( MsgCreateUnit msg ) {
		// The MEID suffix is added only when the MEID is present and non-empty, so "Main St" with
		// MEID "A1" becomes "Main St MEID A1".
		listComponent.nameLabel.setText( msg.name );
		listComponent.descriptionLabel.setText( msg.description + (msg.meid != null && !msg.meid.isEmpty() ? " MEID " + msg.meid : "") );
		mapComponentSupport.setIdLabel( msg.name );
		// The labels are refreshed first, then the result of the base update is passed back.
		return super.update( msg );
	}

	@Override
	public void positionInformationChanged() {
		repaint();
	}

	/**
	 * This component can be dropped into a list of units, and when updated
	 * it will automatically format itself appropriately.
	 */
	private class ListComponent extends JComponent implements ComponentListener, MouseListener {

		private static final long serialVersionUID = 1L;
		private JLabel nameLabel;
		private JLabel patternLabel;
		private JLabel statusLabel;
		private ArrowBoardPanel patternPreview;
		private JLabel descriptionLabel;
		public JLabel projectedRuntimeLabel;
		public JLabel voltageLabel;
		public JLabel voltageRangeLabel;

		/**
		 * Filled by createGui with the compass and intensity labels, plus the signal widgets only
		 * for SolarComm devices and the cell-generation label when one exists.
		 */
		ArrayList<JComponent> row2  = new ArrayList<JComponent>();
		private JLabel batterySparklineIcon;
		private Sparkline batterySparkline;
		private ImageIcon batteryIcon;

		private Sparkline cellSparkline;
		private Sparkline gpsSparkline;
		private ImageIcon gpsIcon;
		private JLabel gpsSparklineIcon;
		private JLabel compassLabel;
		private ImageIcon cellIcon;
		private JLabel cellSparklineIcon;
		/**
		 * Flipped by clicks on the matching icon, and kept so that setDisplayMode can restore each
		 * sparkline's state after showing the second row.
		 */
		private boolean showCellSparkline = false;
		private boolean showGpsSparkline = false;
		private boolean showBatterySparkline = false;


		/**
		 * Ensures createGui runs only once, whichever reaches it first: the queued call or a
		 * layout pass.
		 */
		private boolean createdGui = false;
		public JLabel intensityControlLabel;
		private ImageIcon cellGenerationIcon = null;
		private JLabel cellGenerationLabel = null;

		public ListComponent() {
			addComponentListener( this );
			addMouseListener( this );
			// Building the children is deferred to the EDT. If a layout pass happens before that,
			// layoutComponents builds them itself.
			SwingUtilities.invokeLater( this::ensureGuiExists );
		}

		private void ensureGuiExists() {
			if( createdGui ) return;
			createdGui = true;
			createGui();
		}


		private void createGui() {
			// With no layout manager, children keep only the bounds that layoutComponents gives
			// them.
			setLayout( null );

			setOpaque( true );
			setForeground( Color.white );
			setBackground( new Color( 16, 16, 16 ) );

			setBorder( BorderFactory.createLineBorder( Color.white ) );

			ATTHelperFuncs.setATTViewIfNeeded( unitData, this );


			nameLabel = new JLabel( unitData.id );
			add( nameLabel );
			nameLabel.setForeground( Color.WHITE );

			// Uses the same MEID suffix rule as update, but from the unit data available at build
			// time.
			descriptionLabel = new JLabel( unitData.description + (unitData.meid != null && !unitData.meid.isEmpty() ? " MEID " + unitData.meid : "") );
			add( descriptionLabel );
			descriptionLabel.setForeground( Color.WHITE );
			descriptionLabel.setVisible( false );

			statusLabel = new JLabel( "" );
			add( statusLabel );
			statusLabel.setForeground( Color.WHITE );

			patternLabel = new JLabel( "" );
			add( patternLabel );
			patternLabel.setForeground( Color.white );

			patternPreview = new ArrowBoardPanel( true );
			add( patternPreview );
			patternPreview.setVisible( false );

			projectedRuntimeLabel = new JLabel(  );
			add( projectedRuntimeLabel );
			projectedRuntimeLabel.setForeground( Color.white );

			voltageLabel = new JLabel( "" );
			add( voltageLabel );
			voltageLabel.setForeground( Color.white );

			voltageRangeLabel = new JLabel( "" );

			add( voltageRangeLabel );
			voltageRangeLabel.setForeground( Color.white );
			voltageRangeLabel.setToolTipText( TR.get( "The minimum and maximum battery voltage readings over the last 24 hours." ) );


		   	compassLabel = new JLabel(  );
	        add( compassLabel );
		   	compassLabel.setForeground( Color.WHITE );
		   	compassLabel.setVisible( false );
		   	// Compass and intensity belong to the second line, so they appear only in the
		   	// non-compact display modes.
		   	row2.add( compassLabel );

		    intensityControlLabel = new JLabel(  );
	        add( intensityControlLabel );
		   	intensityControlLabel.setForeground( Color.WHITE );
		   	intensityControlLabel.setVisible( false );
		   	row2.add( intensityControlLabel );

			cellSparkline = new Sparkline( 0.0, 20.0, 8.0 );
			add( cellSparkline );
			cellSparkline.setPreferredSize( new Dimension( 8, 32 ) );

			// Non-SolarComm devices leave the signal widgets out of row2. Their icons stay hidden
			// and cannot be clicked, so the toggles stay false and setDisplayMode keeps the
			// sparklines hidden too.
			if ( isSolarCommDevice() ) row2.add( cellSparkline );
			else cellSparkline.setVisible( false );

			cellIcon = EasyIcon.getIcon( "images/icon_cell_signal.png" );
			cellSparklineIcon = new JLabel( cellIcon );
			add( cellSparklineIcon );
			if ( isSolarCommDevice() ) row2.add( cellSparklineIcon );
			else cellSparklineIcon.setVisible( false );

			// The click flips the flag and applies it to the sparkline in one expression.
			// layoutComponents reserves space only for sparklines that are visible.
			cellSparklineIcon.addMouseListener( new MouseActionButtonAdapter(event -> cellSparkline.setVisible( showCellSparkline = !showCellSparkline ) ) );
			cellSparklineIcon.setToolTipText( TR.get( "The cell modem signal quality history, once per hour for the last 7 days. Click to view." ) );

			// Only generations 3, 4 and 5 have an icon. Any other positive value leaves
			// cellGenerationIcon null, so no label is added and layoutComponents skips it.
			if ( unitData.cellGeneration > 0 ) {
				if ( unitData.cellGeneration == 3 ) cellGenerationIcon = EasyIcon.getIcon( "images/icon_3g.png" );
				if ( unitData.cellGeneration == 4 ) cellGenerationIcon = EasyIcon.getIcon( "images/icon_4g.png" );
				if ( unitData.cellGeneration == 5 ) cellGenerationIcon = EasyIcon.getIcon( "images/icon_5g.png" );
				if ( cellGenerationIcon != null ) {
					cellGenerationLabel = new JLabel( cellGenerationIcon );
					add( cellGenerationLabel );
					row2.add( cellGenerationLabel );

					if ( unitData.cellGeneration == 3 ) cellGenerationLabel.setToolTipText( TR.get( "The device has a 3G Cell Modem." ) );
					if ( unitData.cellGeneration == 4 ) cellGenerationLabel.setToolTipText( TR.get( "The device has a 4G Cell Modem." ) );
					if ( unitData.cellGeneration == 5 ) cellGenerationLabel.setToolTipText( TR.get( "The device has a 5G Cell Modem." ) );
				}
			}

			gpsSparkline = new Sparkline( 0.0, 14.0, 6.0 );
			add( gpsSparkline );
			gpsSparkline.setPreferredSize( new Dimension( 8, 32 ) );
			if ( isSolarCommDevice() ) row2.add( gpsSparkline );
			else gpsSparkline.setVisible( false );

			gpsIcon = EasyIcon.getIcon( "images/icon_gps3.png" );
			gpsSparklineIcon = new JLabel( gpsIcon );
			add( gpsSparklineIcon );
			if ( isSolarCommDevice() ) row2.add( gpsSparklineIcon );
			else gpsSparklineIcon.setVisible( false );

			gpsSparklineIcon.setToolTipText( TR.get( "The GPS signal quality history, once per hour for the last 7 days. Click to view." ) );
			gpsSparklineIcon.addMouseListener( new MouseActionButtonAdapter(event -> gpsSparkline.setVisible( showGpsSparkline = !showGpsSparkline ) ) );

			batteryIcon = EasyIcon.getIcon( "images/icon_battery.png" );
			batterySparklineIcon = new JLabel( batteryIcon );
			add( batterySparklineIcon );
			if ( isSolarCommDevice() ) row2.add( batterySparklineIcon );
			else batterySparklineIcon.setVisible( false );

			batterySparkline = new Sparkline( 10.7, 13.4, 12.5 );
			add( batterySparkline );
			batterySparkline.setPreferredSize( new Dimension( 8, 32 ) );
			if ( isSolarCommDevice() ) row2.add( batterySparkline );
			else batterySparkline.setVisible( false );

			batterySparklineIcon.addMouseListener( new MouseActionButtonAdapter(event -> batterySparkline.setVisible( showBatterySparkline = !showBatterySparkline ) ) );
			batterySparklineIcon.setToolTipText( TR.get( "The daily average battery voltage history, for the last 90 days. Click to view." ) );

			// Everything in the second row starts hidden. setDisplayMode shows it when a
			// non-compact mode is chosen.
			for ( JComponent c : row2 ) c.setVisible( false );

		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension( 100, 48 );
		}

		@Override
		public Dimension getPreferredSize() {
			// listDisplayMode comes from the parent class. Mode 0 gives a 48-pixel row, mode 2
			// gives 400, and any other mode gives 72.
			switch ( listDisplayMode ) {
				case 0: return new Dimension( 100, 48 );
				case 2: return new Dimension( 100, 400 );
				default: return new Dimension( 100, 72 );
			}
		}

		@Override
		public Dimension getMaximumSize() {
			switch ( listDisplayMode ) {
			case 0: return new Dimension( 5000, 48 );
			case 2: return new Dimension( 5000, 640 );
			default: return new Dimension( 5000, 72 );
		}
		}


		@Override
		public void componentHidden( ComponentEvent event ) {
		}


		@Override
		public void componentMoved( ComponentEvent event ) {
		}


		@Override
		public void componentResized( ComponentEvent event ) {
			layoutComponents();
		}


		@Override
		public void componentShown( ComponentEvent event ) {
		}


		@Override
		public void doLayout() {
			layoutComponents();
		}


		/**
		 * Fixed column offsets of 350, 600 and 800 are used when the row is at least 1200 pixels
		 * wide, and are scaled in proportion below that. For example, at width 900 the factor is
		 * 0.75, so the status, pattern and compass columns start 262, 450 and 600 pixels in.
		 */
		private void layoutComponents() {
			// Layout can run before the queued createGui. Calling this first means the fields
			// below are never null.
			ensureGuiExists();
			int width = getWidth();
			int height = getHeight();

			Insets insets = getInsets();
			int h_padding = 10;
			int v_padding = 16;
			int second_line = v_padding + 30;

			boolean needAdjustment = width < 1200;
			double widthAdjustment = (double)width / 1200;

			Dimension d = nameLabel.getPreferredSize();
			nameLabel.setBounds( insets.left + h_padding, insets.top + v_padding, d.width, d.height );

			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds( insets.left + h_padding, insets.top + second_line, d.width, d.height );

			d = statusLabel.getPreferredSize();
			int offset = needAdjustment ? (int)(widthAdjustment * 350) : 350;
			statusLabel.setBounds( insets.left + h_padding + offset, insets.top + v_padding , d.width, d.height );

			d = intensityControlLabel.getPreferredSize();
			intensityControlLabel.setBounds( insets.left + h_padding + offset, insets.top + second_line, d.width, d.height );

			d = patternLabel.getPreferredSize();
			offset = needAdjustment ? (int)(widthAdjustment * 600) : 600;
			patternLabel.setBounds( insets.left + h_padding + offset, insets.top + v_padding, d.width, d.height );

			d = patternPreview.getPreferredSize();
			// The preview is centred vertically within the inner height. For example, an inner
			// height of 70 with a preview 30 pixels tall gives insets.top + 21.
			patternPreview.setBounds( insets.left + h_padding + offset, insets.top + (height - insets.top - insets.bottom - d.height) / 2 + 1, d.width, d.height );

			offset = needAdjustment ? (int)(widthAdjustment * 800) : 800;
			d = compassLabel.getPreferredSize();
			compassLabel.setBounds( insets.left + h_padding + offset, insets.top + second_line, d.width, d.height );

			d = projectedRuntimeLabel.getPreferredSize();
			// This offset shrinks with the square of the width factor, but never below 120. Width
			// 1100 gives 168, and width 900 would give 112, which is raised to 120.
			offset = Math.max( 120, needAdjustment ? (int)(widthAdjustment * widthAdjustment * 200) : 200 );
			projectedRuntimeLabel.setBounds( width - insets.right - h_padding - d.width - offset, insets.top + v_padding , d.width, d.height );

			d = voltageRangeLabel.getPreferredSize();
			voltageRangeLabel.setBounds( width - insets.right - h_padding - d.width, insets.top + v_padding, d.width, d.height );

			d = voltageLabel.getPreferredSize();
			// Scaled linearly with a floor of 82, so width 900 gives 75, which is raised to 82.
			offset = Math.max( 82, needAdjustment ? (int)(widthAdjustment * 100) : 100 );
			voltageLabel.setBounds( width - insets.right - h_padding - d.width - offset, insets.top + v_padding , d.width, d.height );

			// Signal widgets are placed from right to left, starting 8 pixels inside the right
			// edge. Each sparkline takes space only when visible, while each icon always takes
			// space.
			int x_pos = width - 8;
			if ( batterySparkline.isVisible() ) {
				d = batterySparkline.getPreferredSize();
				x_pos -= d.width;
				batterySparkline.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );
			}

			d = batterySparklineIcon.getPreferredSize();
			// The step uses the icon image's own width plus 2, while the label keeps its preferred
			// size as bounds.
			x_pos -= batteryIcon.getIconWidth() +2;
			batterySparklineIcon.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );


			if ( gpsSparkline.isVisible() ) {
			d = gpsSparkline.getPreferredSize();
			// Leaves a 16-pixel gap between this sparkline and the widgets placed to its right.
			x_pos -= d.width + 16;
			gpsSparkline.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );
			}

			d = gpsSparklineIcon.getPreferredSize();
			x_pos -= gpsIcon.getIconWidth() +2;
			gpsSparklineIcon.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );



			if ( cellSparkline.isVisible() ) {
				d = cellSparkline.getPreferredSize();
				x_pos -= d.width + 16;
				cellSparkline.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );
			}

			d = cellSparklineIcon.getPreferredSize();
			x_pos -= cellIcon.getIconWidth() + 2;
			cellSparklineIcon.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );

			// Checking the icon is enough, because createGui creates the label whenever the icon
			// is non-null.
			if ( cellGenerationIcon != null ) {
				d = cellGenerationLabel.getPreferredSize();
				x_pos -= d.width + 2;
				cellGenerationLabel.setBounds( x_pos, insets.top + second_line - 2, d.width, d.height );
			}


			repaint();
		}


		/**
		 * Background priority: status code -2 first, then connected, then not connected. A
		 * selected row also gets a translucent overlay and solid stripes 8 pixels wide on both
		 * edges.
		 */
		@Override
		public void paintComponent( Graphics g ) {
			final int width = getWidth();
			final int height = getHeight();

			// paint a background color
			if ( statusCode == -2 ) {
				g.setColor( new Color( 0x701585 ) );
			} else if ( unitConnectedToServer ) {
				g.setColor( new Color( 32, 32, 32 ) );
			} else {
				g.setColor( new Color( 64, 32, 32 ) );
			}
			g.fillRect( 0, 0, width, height );

			if ( isSelected() ) {
				g.setColor( new Color( 80, 80, 255, 80 ) );
				g.fillRect( 0, 0, width-1, height-1 );

				//paint stripes on the sides
				g.setColor( new Color( 48, 48, 255 ) );
				g.fillRect( 0,  0, 8, height );
				g.fillRect( width - 8,  0, 8, height );
			}
		}


		@Override
		public void mouseClicked( MouseEvent ev ) {
			// don't do anything
		}


		@Override
		public void mouseEntered( MouseEvent ev ) {
			// don't do anything
		}


		@Override
		public void mouseExited( MouseEvent ev ) {
			// don't do anything
		}


		@Override
		public void mousePressed( MouseEvent ev ) {
			// don't do anything
		}


		/**
		 * Any release over the row toggles selection. Releases over children with their own mouse
		 * listeners, such as the signal icons, go to those children instead.
		 */
		@Override
		public void mouseReleased( MouseEvent event ) {
			// This resolves to the outer unit's setSelected, which also updates the list page and
			// repaints.
			setSelected( !isSelected() );
			repaint();
		}
	}


	/**
	 * Maps a severity to a colour: 0 green, 1 amber, 2 red, 3 and 4 the inherited panel colours,
	 * and 254 or any unlisted value red. A disconnected unit is always red. The result is stored
	 * for the map painters and applied to the list label, so this must run on the EDT.
	 */
	private Color setStatusColor( int severity ) {
		Color c;
		switch ( severity ) {
			case 0: c = Color.green;
			break;
			case 1: c = AMBER;
			break;
			case 2: c = Color.RED;
			break;
			case 3: c = BLANK_PANEL_COLOR;
				break;
			case 4: c = ORANGE;
				break;
			case 0xfe: Color RED = Color.RED;
			default: c = Color.red;
			break;
		}
		if ( !isConnected() ) c = Color.red;
		statusColor = c;
		listComponent.statusLabel.setForeground( c );
		return c;
	}


	/**
	 * This is the unit's SmartZone map component. It deviates from the
	 * normal map component somewhat, but is very similar.
	 */
	public class SmartZoneMapComponent extends MapComponent {
		private static final long serialVersionUID = 1L;
		/**
		 * A second pattern preview, shown in pin mode. The inherited preview serves detail mode.
		 */
		protected ArrowBoardPanel pinPreview;
		
		/**
		 * The arrow position is set from outside and saved as a location hint. The offsets are
		 * recomputed on every paint.
		 */
		private int xArrow;
		private int yArrow;
		private int xOffset;
		private int yOffset;

		public SmartZoneMapComponent() {
			super();
		}

		@Override
		protected void registerComponentInstance() {
			// Registers in the SmartZone slot of mapComponentSupport, in place of the ordinary map
			// slot used by the superclass.
			mapComponentSupport.setSmartZoneMapComponent(this);
		}

		@Override
		public boolean isMouseCapturing() {
			return smartZoneMapPage.isMouseCapturing();
		}

		@Override
		protected void createChildren() {
			// Unlike the superclass, no layout is set here and the mouse handler is attached to
			// the two panels, not to the component itself.
			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler( this );

			pinContentPanel = new JPanel();
			pinContentPanel.setLayout( new BoxLayout( pinContentPanel, BoxLayout.PAGE_AXIS ) );
			pinContentPanel.setOpaque( false );
			pinContentPanel.setBorder( BorderFactory.createEmptyBorder( 10, 10, 10, 10 ) );
			pinContentPanel.setCursor( MAP_COMPONENT_CURSOR );
			pinContentPanel.addMouseListener( mouseHandler );
			pinContentPanel.addMouseMotionListener( mouseHandler );
			addPinView( pinContentPanel );
			add( pinContentPanel );

			detailContentPanel = new JPanel();
			detailContentPanel.setLayout( new BoxLayout( detailContentPanel, BoxLayout.PAGE_AXIS ) );
			detailContentPanel.setOpaque( false );
			detailContentPanel.setCursor( MAP_COMPONENT_CURSOR );
			detailContentPanel.addMouseListener( mouseHandler );
			detailContentPanel.addMouseMotionListener( mouseHandler );
			addDetailView( detailContentPanel );
			add( detailContentPanel );
		}

		@Override
		protected void addPinView( Container container ) {
			pinComponent = Box.createVerticalBox();

			container.add( pinComponent );

			JLabel label = pinIconLabel = new JLabel( unitData.id );
			label.setForeground( Color.white );
			label.setAlignmentX( 0.5f );
			label.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
			pinComponent.add( label );

			// Built the same way as the detail preview, with the lamp count deciding the first
			// constructor argument.
			pinPreview = new ArrowBoardPanel( unitData.lampCount > 20, 0 );
			pinPreview.setDraw( true );
			pinPreview.setAlignmentX( 0.5f );
			pinComponent.add( pinPreview );
		}

		@Override
		protected void managePreview() {
			// While active, exactly one preview draws: the detail one in detail mode and the pin
			// one in pin mode. Neither draws while inactive.
			preview.setDraw( active && !pinMode );
			pinPreview.setDraw( active && pinMode );
		}

		@Override
		public void previewSetPattern( int p) {
			// Both previews get the pattern, so switching modes always shows the current pattern.
			preview.setPattern( p);
			pinPreview.setPattern( p);
		}


		@Override
		public Dimension getPreferredSize() {
			// The detail panel wins if both panels report visible. Until the children exist, the
			// component reports TINY.
			if ( isActive() && getComponentCount() > 0 ) {
				JComponent content = null;
				if ( pinContentPanel.isVisible() ) content = pinContentPanel;
				if ( detailContentPanel.isVisible() ) content = detailContentPanel;
				return SmartZoneMapDrawUtil.calculatePreferredSize( content, xArrow, yArrow );
			} else {
				return TINY;
			}
		}

		@Override
		public void paintComponent( Graphics graphics ) {
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			JComponent childComponent = null;
			if ( pinContentPanel.isVisible() ) childComponent = pinContentPanel;
			if ( detailContentPanel.isVisible() ) childComponent = detailContentPanel;

			// The point returned by the draw utility is stored, so getPositionOffset reports where
			// the content was last painted.
			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(
					g, this, childComponent, pinMode, isSelected(), xArrow, yArrow, statusColor);
			xOffset = (int)effectiveZeroPoint.getX();
			yOffset = (int)effectiveZeroPoint.getY();
		}

		@Override
		public Point getPositionOffset() {
			return new Point( xOffset, yOffset );
		}

		@Override
		public void setPositionOffset( int x, int y ) {
			xOffset = x;
			yOffset = y;
		}

		@Override
		public Point getArrowPosition() {
			return new Point( xArrow, yArrow );
		}

		@Override
		public void setArrowPosition( int x, int y ) {
			xArrow = x;
			yArrow = y;
		}

		@Override
		public void savePositionHint() {
			// Saves the arrow position, not the painted offset, under this unit's solarnetID.
			smartZoneMapPage.addPowerUnitLocationHint( solarnetID, new Point( xArrow, yArrow ) );
		}

	}



	/**
	 * This is a unit's map component.
	 */
	private class MapComponent extends AbstractMapComponent {
		/**
		 * The ordinary map marker. It shows a pin icon or a detail panel, propagates pin mode to
		 * attached units, and receives label updates through mapComponentSupport once registered.
		 */
		private static final long serialVersionUID = 1L;
		// Basic UI stuff
		protected boolean active;
		protected JLabel pinIconLabel;
		private Box minimizeBar;
		private JLabel idLabel;
		private JLabel statusLabel;
		private JLabel voltageLabel;
		protected ArrowBoardPanel preview;


		/**
		 * Create a Map Component.
		 *
		 * The child components are built on the Swing EDT.
		 */
		public MapComponent() {
			// The order matters: the children must exist before setPinMode and registration refer
			// to the panels and labels.
			Runnable r = () -> {
					createChildren();
					setPinMode( true );
					registerComponentInstance();
				};

			// Runs at once on the EDT. Otherwise it is queued, so the children do not exist yet
			// when the constructor returns.
			if ( SwingUtilities.isEventDispatchThread() ) r.run();
			else SwingUtilities.invokeLater( r );
		}

		/**
		 * The SmartZone subclass overrides this to register in its own slot.
		 */
		protected void registerComponentInstance() {
			mapComponentSupport.setMapComponent(this);
		}

		@Override
		public void setSelected( boolean isSelected ) {
			PowerUnitArrowBoard.this.setSelected( isSelected );
		}

		@Override
		public boolean isSelected() {
			return PowerUnitArrowBoard.this.isSelected();
		}

		@Override
		public boolean isActive() {
			return PowerUnitArrowBoard.this.isActive();
		}

		@Override
		public boolean isMouseCapturing() {
			return false;
		}


		// The object is either in pin display mode or detailed display mode
		@Override
		public void setPinMode( boolean isPinMode ) {
			// Queued even when already on the EDT, so the switch happens after the current event
			// has finished.
			SwingUtilities.invokeLater( () -> {
					pinMode = isPinMode;
					pinContentPanel.setVisible( pinMode );
					detailContentPanel.setVisible( !pinMode );
					managePreview();

					// Reset all attached units
					for ( PowerUnit u : getAttachedUnits() ) {
						// Attached units are reset in the same kind of map as this component.
						// Units without such a component are skipped.
						AbstractMapComponent mc = (this instanceof SmartZoneMapComponent) ? u.getSmartZoneMapComponent() : u.getMapComponent();
					
						if ( mc != null ) {
							// Each attached component runs the same method, so pin mode spreads
							// through chains of attached units.
							mc.setPinMode( isPinMode );
						}
					}

					repaint();
				});
		}


		protected void managePreview() {
			preview.setDraw( active && !pinMode );
		}


		@Override
		public void activate() {
			// The change is queued onto the EDT, unlike inactivate, which applies at once on the
			// calling thread.
			SwingUtilities.invokeLater( () -> {
					active = true;
					managePreview();
				});
		}


		@Override
		public void inactivate() {
			active = false;
			managePreview();
		}


		protected void createChildren() {
			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler( this );

			// Make sure any sub-components use a Box layout, or some other layout which
			// respects minimum, maximum and preferred sizes.
			setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );

			addMouseListener( mouseHandler );
			addMouseMotionListener( mouseHandler );

			pinContentPanel = new JPanel();
			pinContentPanel.setBorder( BorderFactory.createEmptyBorder( 6, 8, 6, 8 ) );
			pinContentPanel.setLayout( new BoxLayout( pinContentPanel, BoxLayout.PAGE_AXIS ) );
			pinContentPanel.setOpaque( false );
			pinContentPanel.setCursor( MAP_COMPONENT_CURSOR );
			addPinView( pinContentPanel );
			add( pinContentPanel );

			detailContentPanel = new JPanel();
			detailContentPanel.setBorder( BorderFactory.createEmptyBorder( 6, 8, 6, 8 ) );
			detailContentPanel.setLayout( new BoxLayout( detailContentPanel, BoxLayout.PAGE_AXIS ) );
			detailContentPanel.setOpaque( false );
			detailContentPanel.setCursor( MAP_COMPONENT_CURSOR );
			addDetailView( detailContentPanel );
			add( detailContentPanel );
		}


		/**
		 * The pin view is a single icon label, recorded both as pinIconLabel and as pinComponent.
		 */
		protected void addPinView( Container container ) {
			final JLabel label = pinIconLabel = new JLabel( EasyIcon.getIcon( "images/map_icon_arrow_board.png" ) );
			label.setAlignmentX( 0.5f );
			container.add( label);
			pinComponent = label;
		}


		protected void addDetailView( Container container ) {
			// The detail view is a panel top shows an icon we can minimize by clicking on, followed
			// by a panel with detailed information.

			// Minimize the object
			minimizeBar = Box.createHorizontalBox();
			container.add( minimizeBar );
			minimizeBar.setAlignmentX( 0.5f );
			minimizeBar.add( Box.createHorizontalGlue() );
			JButton button = new JButton( EasyIcon.getIcon( "images/minimize_icon.png" ) );
			button.setCursor( Cursor.getDefaultCursor() );
			minimizeBar.add( button );

			button.setBackground( new Color( 0, 0, 0, 0 ) );
			button.setBorder( null );
			button.setMargin( new Insets( 0, 0, 0, 0 ) );
			button.addActionListener( new ActionListener() {
				@Override
				public void actionPerformed( ActionEvent ev ) {
					// Minimising returns to pin mode, which also puts any attached units into pin
					// mode.
					MapComponent.this.setPinMode( true );
				}
			} );

			detailComponent = Box.createHorizontalBox();
			container.add( detailComponent );

			JPanel panel = new JPanel();
			panel.setOpaque( false );
			panel.setAlignmentY( 0 );
			panel.setBackground( new Color( 0, 0, 0, 0 ) );
			panel.setLayout( new BoxLayout( panel, BoxLayout.PAGE_AXIS ) );
			detailComponent.add( panel );

			// Here are the detail components
			JLabel label = idLabel = new JLabel( unitData.id );
			label.setForeground( Color.white );
			label.setAlignmentX( 0.5f );
			panel.add( idLabel );

			// The lamp count decides the preview variant. The preview stays undrawn until
			// managePreview enables it.
			preview = new ArrowBoardPanel( unitData.lampCount > 20, 0 );
			preview.setDraw( false );
			preview.setAlignmentX( 0.5f );
			panel.add( preview );

			// Starts as "-" with no colour set. setStatusLabel fills it in later.
			label = statusLabel = new JLabel( "-" );
			label.setAlignmentX( 0.5f );
			panel.add( label );

			label = voltageLabel = new JLabel( "-" );
			label.setForeground( Color.white );
			label.setAlignmentX( 0.5f );
			panel.add( label );

			panel.add( Box.createVerticalGlue() );
		}


		@Override
		public Dimension getMinimumSize() {
			// When we're in detail mode, don't allow the unit to be
			// resized to be smaller than the preferred size
			if ( isActive() ) return getPreferredSize();
			else return TINY;
		}


		@Override
		public Dimension getPreferredSize() {
			if ( isActive() && getComponentCount() > 0 ) {
				Dimension basic = super.getPreferredSize();
				// The extra height leaves room for the pointer below the body: 11 pixels in pin
				// mode and 20 in detail mode. paintComponent subtracts the same amounts, so the
				// two must change together.
				return new Dimension( basic.width, basic.height + (pinMode ? 11 : 20) );
			} else {
				return TINY;
			}
		}

		@Override
		public void paint( Graphics graphics ) {
			// An inactive marker paints nothing, not even its children.
			if ( !isActive() ) return;
			super.paint( graphics );
		}

		@Override
		public void paintComponent( Graphics graphics ) {
			Graphics2D g = (Graphics2D) graphics;
			g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

			int width = getWidth();
			// The body height excludes the pointer. For example, a component 60 pixels tall in pin
			// mode has a 49-pixel body, and the pointer tip sits at 60.
			int height = getHeight() - (pinMode ? 11 : 20);

	        Area area;		// the complete panel shape we're going to paint
	        if ( pinMode ) {
				// Start with a dummy shape...
				Ellipse2D.Double circle = new Ellipse2D.Double( 0, 0, width-3, height );
				Polygon arrow = new Polygon();
				arrow.addPoint( (width-2) / 2  - 4 - 1, height-2 );
				arrow.addPoint( (width-2) / 2  + 4, height-2 );
				arrow.addPoint( (width-2) / 2 - 1, height + 11 );
				Area circ_area = new Area( circle );
				Area arrow_area = new Area( arrow );
				arrow_area.subtract( circ_area );
				area = circ_area;
				area.add( arrow_area );
	        } else {
				// The detail shape is a rounded rectangle with a pointer 16 pixels wide reaching
				// 20 pixels below it. At width 120 the pointer's points are (52, h), (68, h) and
				// (60, h+20).
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double( 0d, 0d, width-1, height, 10d, 10d );

				Polygon arrow = new Polygon();
				arrow.addPoint( width/2 - 8,  height );
				arrow.addPoint( width/2 + 8,  height );
				arrow.addPoint( width/2,  height + 20 );

				area = new Area( rect );
				area.add( new Area( arrow ) );
	        }

	        /*
			 *  Now paint the object
			 */
			// Draw fill
			if ( pinMode ) {
				// In pin mode an unselected marker is filled with the status colour, falling back
				// to UNSELECTED_BACKGROUND before any status arrives. Detail mode never uses the
				// status colour.
				g.setColor(
					isSelected() ? SELECTED_BACKGROUND : (PowerUnitArrowBoard.this.statusColor != null ? PowerUnitArrowBoard.this.statusColor : UNSELECTED_BACKGROUND ));
			}
			else {
				g.setColor(
					isSelected() ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND );
			}

			g.fill( area );

			// Draw a border
			g.setColor(
				isSelected() ? SELECTED_COLOR : UNSELECTED_COLOR );
			g.draw( area );
		}

		@Override
		public void previewSetPattern( int p) {
			preview.setPattern( p);
		}


		@Override
		public void setIdLabel( String label ) {
			idLabel.setText( label );
		}


		@Override
		public void setStatusLabel( String string, Color color, boolean visible ) {
			// The label is null until the children are built, so earlier calls are simply dropped.
			if ( statusLabel != null ) {
				statusLabel.setText( string);
				statusLabel.setForeground( color );
				statusLabel.setVisible( visible);
				repaint();
			}
		}
        @Override
		public void setStatusLabel( String string ) {
			if ( statusLabel != null ) {
				statusLabel.setText( string);
				repaint();
			}
		}

		@Override
		public void setStatusLabelForegroundColor( Color color) {
			if ( statusLabel != null ) {
				statusLabel.setForeground( color );
				repaint();
			}
		}



		@Override
		public void setVoltageLabel( String string, Color color, boolean visible ) {
			if ( voltageLabel != null ) {
				voltageLabel.setText( string);
				voltageLabel.setForeground( color );
				voltageLabel.setVisible( visible);
				repaint();
			}
		}

        @Override
		public void setVoltageLabel() {
			// Builds HTML that joins the coloured voltage and the runtime. For example, 12.4 V and
			// 30 days give "<html><font color="#00FF00">12.4V</font>, Estimated Runtime: 30
			// days</html>". Either part is omitted when its value is not positive.
			String volts = "";
			String projection = "";
			if ( batteryVoltage > 0 ) {
				String c = "#00FF00";
				if ( batteryVoltage < 12 ) c = "#CC9900";
				if ( batteryVoltage < 11 ) c = "CC0000";
				volts = String.format( "<font color=\"%s\">%1.1fV</font>", c, batteryVoltage );
			}

			if ( projectedRuntime > 0) {
				if ( projectedRuntime > 90 ) projection = "Estimated Runtime: Infinity";
				else projection = String.format( "Estimated Runtime: %1.0f days", projectedRuntime );

				// The comma is added only when there is a voltage part in front of it.
				if ( !"".equals( volts ) ) projection = ", " + projection;
			}

			voltageLabel.setText( "<html>" + volts + projection + "</html>" );
			repaint();
		}


	}


	// Let's give the unit an appropriate description for debugging
	@Override
	public String toString() {
		return unitData.id;
	}


	@Override
	public Set<String> getSupportedNotifications() {
		// Every call returns the same shared set.
		return SUPPORTED_NOTIFICATIONS;
	}

	@Override
	public void unitConnectedToServer( boolean connected ) {
		// A connected unit without a lost-power state gets its last status text back. Otherwise
		// the labels show "Not Connected", the row background turns red, and the pattern label
		// shows the time since the last contact.
		SwingUtilities.invokeLater( () -> {
			if ( connected && !lostPowerState ) {
				listComponent.statusLabel.setText( statusText );
				listComponent.setBackground( null );
				mapComponentSupport.setStatusLabel( statusText );
			} else {
				String displayMessage = "Not Connected";
				if (lostPowerState) {
					// The result is, for example, "Not Connected(Lost Power)".
					displayMessage += "(Lost Power)";
				}
				listComponent.statusLabel.setText( displayMessage );
				listComponent.setBackground( new Color(255, 0, 0) );
				mapComponentSupport.setStatusLabel( displayMessage );
				putLastConnectionTimeInMessageField();
			}
			listComponent.repaint();
		} );
	}

	@Override
	public void unitLostPower( double voltage, boolean lostPower) {
		SwingUtilities.invokeLater( () -> {
			// The voltage text is cut when it is longer than 6 characters. For example, 11.234567
			// becomes "Lost Power: 11.23V", while 12.0 stays "Lost Power: 12.0V". The lostPower
			// argument is not read.
			String voltageDisplay = Double.toString(voltage);
			if (voltageDisplay.length() > 6){
				voltageDisplay = voltageDisplay.substring(0,5);
			}
			voltageDisplay = "Lost Power: " + voltageDisplay + "V";
			listComponent.statusLabel.setText( voltageDisplay );
			listComponent.setBackground( new Color(255, 0, 0) );
			mapComponentSupport.setStatusLabel( voltageDisplay );
			putLastConnectionTimeInMessageField();
			listComponent.repaint();
		} );
	}

	/**
	 * Put the time since we were last connected in the message field.
	 * Call on EDT.
	 */
	private void putLastConnectionTimeInMessageField() {
		// Without connection status nothing is written, and the pattern label keeps whatever it
		// showed before.
		if ( connectionStatus == null ) return;

		// All three times being zero means no contact at all has been recorded.
		if ( connectionStatus.lastConnectionAttemptTime == 0 && connectionStatus.lostConnectionTime == 0 && connectionStatus.lastTrafficTime == 0 ) {
			listComponent.patternLabel.setText( "(never connected to unit)" );
			return;
		}

		// The unit is offline, so display how long it has been when we last checked
		String plus = connectionStatus.lastSuccessfulConnectionTime > 0 ? "" : "+";

		// The last traffic time is preferred, with the lost-connection time as a fallback.
		long d = connectionStatus.lastTrafficTime;
		if ( d == 0 ) d = connectionStatus.lostConnectionTime;
		if ( d <= 0 ) {
			listComponent.patternLabel.setText( "(Never connected to unit)");
			return;
		}

		// Thresholds are in milliseconds: one hour, one day, two days, one week, two weeks and 180
		// days, with months counted as 31 days. For example, 3 days gives "3 days", or "3+ days"
		// without a past success. 10 days gives "1 week" after a success, and otherwise "1+
		// weeks".
		long duration = System.currentTimeMillis() - d;
		String text;
		if ( duration < 3600000 ) text = "less than an hour"; // 1 hour
		else if ( duration < 86400000 ) text = String.format( "%d hours", duration / 3600000 ); // 1 day
		else if ( duration < 172800000 ) text = "1 day"; // 2 days
		else if ( duration < 604800000 ) text = String.format( "%d%s days", duration / 86400000, plus ); // 1 week
		else if ( duration < 1209600000 && connectionStatus.lastSuccessfulConnectionTime > 0 ) text = "1 week"; // 2 weeks
		else if ( duration < 15552000000L ) text = String.format( "%d%s weeks", duration / 604800000, plus ); // 6 months
		else text = String.format( "%d%s months", duration / 2678400000L, plus );

		// This overwrites the pattern label. The pattern name comes back on the next pattern
		// message.
		listComponent.patternLabel.setText( "(Last connected " + text + " ago)" );
		listComponent.patternLabel.setForeground( Color.WHITE );
		listComponent.patternLabel.repaint();
		listComponent.repaint();
	}

}
