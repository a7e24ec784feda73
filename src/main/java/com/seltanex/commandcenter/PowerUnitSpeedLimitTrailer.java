/*
 * Represents one speed limit trailer unit in the command center and shows its state in a list row
 * and on two kinds of map marker. The state it keeps covers the unit's reported mode, configured
 * speeds, flash settings, status and battery readings. Reports from the unit reach the inner
 * Manager, which writes the shared fields of the outer object. The Manager then refreshes the list
 * row directly and the map markers through mapComponentSupport. The list row is built at
 * construction, while each map marker is created lazily under mapComponentLock the first time a
 * page asks for it. Status colour is recomputed in one place, setStatusColor, from the status
 * code, GPS lock, power-down and connection state.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.gui.Sparkline;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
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
import javax.swing.SwingUtilities;

/**
 * Speed limit trailer unit; getSpeedLimit answers from the Manager's view of what the sign
 * currently displays.
 */
public class PowerUnitSpeedLimitTrailer extends PowerUnit implements PowerUnit.SpeedLimitReferenceProvider
{
	/**
	 * Notification kinds offered for this unit type; getSupportedNotifications hands this same set
	 * instance to every caller.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<>(Arrays.asList(
			new String[]{
					"Short Projected Runtime",
					"Low Battery Voltage",
					"Unit Moves",
					"Lost Communication with Unit",
					}));

	/**
	 * Shared zero-length array of this type.
	 */
	public static PowerUnitSpeedLimitTrailer[] NULL_ARRAY = new PowerUnitSpeedLimitTrailer[0];

	/**
	 * Last status description from the unit, kept so it can be put back after a disconnect banner
	 * or a power-down message is replaced.
	 */
	String statusText = "";
	/**
	 * Colour chosen by setStatusColor; unselected pin-mode map markers fill with it.
	 */
	Color  statusColor = Color.BLACK;

	/**
	 * Negative marker meaning no runtime has been reported; every runtime check tests for a value
	 * above zero, so the map label omits the runtime while this is held.
	 */
	private static final double NO_PROJECTED_RUNTIME = -2290;

	/**
	 * Status or severity code from the unit; setStatusColor maps 0 to green and 1 to yellow
	 * (orange for both without a GPS lock) and other codes to red.
	 */
	private int statusCode;
	private double projectedRuntime = NO_PROJECTED_RUNTIME;
	private final String id;
	/**
	 * True while the sequence playing on the board is titled "_blank"; it forces a grey status
	 * colour and an "off" status text.
	 */
	private boolean poweredDown;

	PowerUnitSpeedLimitTrailerPage page;
	PowerUnitSpeedLimitTrailer.Manager manager;
	ListComponent listComponent;
	MapComponent mapComponent;
	SmartZoneMapComponent smartZoneMapComponent;
	/**
	 * Guards the lazy creation of both mapComponent and smartZoneMapComponent so that two callers
	 * cannot each build one.
	 */
	Object mapComponentLock = new Object();
	/**
	 * Mode string reported through the "SLT Mode" variable; the speed logic recognises "blank",
	 * "normal", "workzone" and "active" and treats anything else, including null, as unknown.
	 */
	public String currentMode;
	public int normalSpeed;
	public int workzoneSpeed;
	public int activeWorkzoneSpeed;

	/**
	 * Flash settings, each true only when the matching configuration variable reads exactly "on".
	 */
	public boolean flashNormal;
	public boolean flashBlank;
	public boolean flashWorkzone;
	public boolean flashActive;

	/**
	 * Tag used for every log entry written by this unit.
	 */
	public String LOG_ID = "SpeedLimitTrailer";
	
	/****************************************************************************/
	public PowerUnitSpeedLimitTrailer(
			MapPage mapPage,
			SmartZoneMapPage smartZoneMapPage,
			PowerUnitSpeedLimitTrailerPage page,
			UnitData unitData,
			MessageBoardCommunicator comm)
	{
		// The superclass receives the pages and communicator first; the fields below are set from
		// unitData and page afterwards.
		super(mapPage,smartZoneMapPage, unitData, comm);
		
		this.id = unitData.id;
		this.page = page;
		// The Manager registers itself as a listener on the communicator, so reports from the unit
		// are routed to it from here on.
		this.manager = new PowerUnitSpeedLimitTrailer.Manager(comm, true);
		// The row's child labels are built later on the Swing thread (see ListComponent), so they
		// are not yet present when the constructor returns.
		listComponent = new ListComponent();
		
	}
	/****************************************************************************/


	@Override
	public int getSpeedLimit() {
		// Delegates to the Manager, which prefers a speed parsed from the playing sequence over
		// the speed of the configured mode and gives -1 when neither applies.
		return manager.getSpeedLimit();
	}


	/****************************************************************************/
	@Override
	public AbstractMapComponent getMapComponent()
	{
		// Created only when a map page exists and the unit is active and not deleted; once built,
		// the same component is returned even if those conditions later change, and null is
		// returned while they have never held.
		synchronized (mapComponentLock) {
			if (mapPage != null && isActive() && !isDeleted() && mapComponent == null) {
				// Construction off the Swing thread is logged with a stack trace but still goes
				// ahead; the MapComponent constructor defers building its children to the Swing
				// thread in that case.
				if (!SwingUtilities.isEventDispatchThread()) {
					Exception e = new Exception("map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				mapComponent = new MapComponent();
			}
		}
		
		return mapComponent;
	}
	/****************************************************************************/


	/****************************************************************************/
	public boolean hasSmartZoneMapComponent()
	{
		// True only when a SmartZone page exists and the unit is active and not deleted;
		// getSmartZoneMapComponent uses this as its creation condition.
		if (smartZoneMapPage != null && isActive() && !isDeleted()) {
			return true;
		} else {
			return false;
		}
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public AbstractMapComponent getSmartZoneMapComponent()
	{
		synchronized (mapComponentLock) {
			// Same lazy creation as getMapComponent, under the same lock, for the SmartZone
			// marker.
			if (hasSmartZoneMapComponent() && smartZoneMapComponent == null) {
				if (!SwingUtilities.isEventDispatchThread()) {
					Exception e = new Exception("SmartZone map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				smartZoneMapComponent = new SmartZoneMapComponent();
			}
		}
		
		return smartZoneMapComponent;
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public JComponent getListComponent()
	{
		return listComponent;
	}
	/****************************************************************************/
	
	
	/****************************************************************************/
	@Override
	public void unitConnectedToServer(boolean connected) {
		// All label updates are posted to the Swing thread, so the changes happen there whichever
		// thread reports the connection change.
		SwingUtilities.invokeLater(() ->{
			// The normal view is restored only when connected and no lost-power report has been
			// seen; a connected unit with lostPowerState set still takes the branch below.
			if(connected && (lostPowerState == false))
			{
				// Restores the status description saved by statusDescription, replacing any
				// earlier "Not Connected" text.
				listComponent.statusLabel.setText(statusText);
				listComponent.setBackground(null);
				listComponent.setCursor(Cursor.getDefaultCursor());
				listComponent.speedLimitLabel.setVisible(true);
				mapComponentSupport.setStatusLabel(statusText);
			}
			else
			{
				// For example, a disconnected unit that has lost power shows "Not Connected(Lost
				// Power)" in red underlined text. The hand cursor marks it as the link that
				// mouseClicked turns into the not-connected dialog.
				String displayMessage = "Not Connected";
				if (unitLostPower()) {
					displayMessage += "(Lost Power)";
				}
				listComponent.statusLabel.setText("<html><font color=\"#ff0000\"><u>" + displayMessage + "</u></font></html>");
				listComponent.statusLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				setStatusColor();
				listComponent.setBackground(Color.RED);
				// The speed badge is hidden in this branch and shown again by the connected
				// branch.
				listComponent.speedLimitLabel.setVisible(false);
				mapComponentSupport.setStatusLabel(displayMessage);
			}	
			setStatusColor();
		});
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public void unitLostPower(double voltage, boolean lostPower) {
		SwingUtilities.invokeLater(()->{
			// The voltage text is cut to five characters only when it is longer than six. For
			// example, 12.3456 (seven characters) becomes "12.34", giving "Lost Power: 12.34V",
			// while "12.345" is kept whole.
			String voltageDisplay = Double.toString(voltage);
			if(voltageDisplay.length() > 6) voltageDisplay = voltageDisplay.substring(0, 5);
			voltageDisplay = "Lost Power: " + voltageDisplay + "V";
			listComponent.statusLabel.setText("<html><font color=\"#ff0000\">" + voltageDisplay + "</font></html>");
			listComponent.setBackground(Color.RED);
			mapComponentSupport.setStatusLabel(voltageDisplay);
			setStatusColor();
		});
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public void setDisplayMode(int mode)
	{
		super.setDisplayMode(mode);
		
		// Mode 0 is the compact row. Any other mode shows the description, intensity text and
		// battery sparkline, matching the taller sizes in ListComponent.getPreferredSize.
		if (mode == 0) {
			listComponent.descriptionLabel.setVisible(false);
			listComponent.intensityControlLabel.setVisible(false);
			listComponent.sparkline.setVisible(false);
		} else {
			listComponent.descriptionLabel.setVisible(true);
			listComponent.intensityControlLabel.setVisible(true);
			listComponent.sparkline.setVisible(true);
		}
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public void setSelected(boolean selected)
	{
		// The superclass records the selection and the page is then told of the change.
		// MapComponent.setSelected routes here, so list row and markers share one selection state.
		super.setSelected(selected);
	
		if (isSelected()) {
			page.selectUnit(this);
		} else {
			page.unselectUnit(this);
		}
		
		listComponent.repaint();
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public Set<String> getSupportedNotifications()
	{
		return SUPPORTED_NOTIFICATIONS;
	}
	/****************************************************************************/


	/****************************************************************************/
	@Override
	public void makeInitialRequests() throws IOException
	{
		// After the superclass requests, asks the unit for the eight speed limit trailer settings;
		// Manager.configurationVariable handles replies under these same names.
		super.makeInitialRequests();
		manager.communicator.requestConfigurationVariable("SLT Mode");
		manager.communicator.requestConfigurationVariable("SLT Normal Speed");
		manager.communicator.requestConfigurationVariable("SLT Workzone Speed");
		manager.communicator.requestConfigurationVariable("SLT Active Workzone Speed");
		manager.communicator.requestConfigurationVariable("SLT Flash Blank");
		manager.communicator.requestConfigurationVariable("SLT Flash Normal");
		manager.communicator.requestConfigurationVariable("SLT Flash Inactive");
		manager.communicator.requestConfigurationVariable("SLT Flash Active");
	}
	/****************************************************************************/


	public String getSltMode() {
		// Returns the raw mode string, which is null until the first "SLT Mode" reply arrives.
		return currentMode;
	}

	/****************************************************************************/
	@SuppressWarnings("serial")
	private class ListComponent extends JComponent implements ComponentListener, MouseListener
	{
		private JLabel nameLabel;
		public JLabel projectedRuntimeLabel;
		public JLabel voltageLabel;
		private JLabel statusLabel;
		private JLabel descriptionLabel;
		public JLabel intensityControlLabel;
		private Sparkline sparkline;
		private JLabel speedLimitLabel;
		
		/****************************************************************************/
		public ListComponent() {
			// Listeners are attached at once, but the children are created later on the Swing
			// thread, and layoutComponents and the Manager dereference those labels.
			addComponentListener(this);
			addMouseListener(this);
			
			SwingUtilities.invokeLater(this::createGui);
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		private void createGui() {
			// A null layout is used because layoutComponents places every child itself from the
			// current size.
			setLayout(null);
			
			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
				
			setBorder(BorderFactory.createLineBorder(Color.white));

			// Called before any child is added.
			ATTHelperFuncs.setATTViewIfNeeded(unitData, this);			
			
			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);
			
			// "??" stays until refreshSpeedLabel has a mode or a displayed speed to show.
			speedLimitLabel = new JLabel("<html><b>??</b></html>");
			add(speedLimitLabel);
			speedLimitLabel.setOpaque(true);
			speedLimitLabel.setForeground(Color.BLACK);
			speedLimitLabel.setBackground(Color.white);
			speedLimitLabel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createCompoundBorder(
							BorderFactory.createLineBorder(Color.WHITE,1), 
							BorderFactory.createLineBorder(Color.BLACK,2)
							),
					BorderFactory.createLineBorder(Color.white,2)
				));

			
			// The MEID suffix is appended only when the MEID is present and non-empty.
			descriptionLabel = new JLabel(unitData.description + (unitData.meid != null && !unitData.meid.isEmpty() ? " MEID " + unitData.meid : ""));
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
			statusLabel.addMouseListener(this);
			
			projectedRuntimeLabel = new JLabel();
			add(projectedRuntimeLabel);
			projectedRuntimeLabel.setForeground(Color.white);
			
			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);

			// Fixed plotting range for the history passed in by Manager.batteryHistory; the
			// sparkline stays hidden until a display mode other than 0 shows it.
			sparkline = new Sparkline(10.7, 13.4);
			add(sparkline);
			sparkline.setPreferredSize(new Dimension(92,32));
			sparkline.setVisible(false);
			
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public Dimension getMinimumSize() {
			// Minimum height matches compact mode 0 whatever the current mode.
			return new Dimension(800, 48);
		}
		/****************************************************************************/
		
		/****************************************************************************/
		public Dimension getPreferredSize() {
			// Height follows listDisplayMode: 48 for mode 0, 400 for mode 2 and 72 for any other
			// mode, with 800 as the preferred width.
			switch (listDisplayMode) {
			case 0:
				return new Dimension(800, 48);
			case 2: 
				return new Dimension(800, 400);
			default:
				return new Dimension(800, 72);
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public Dimension getMaximumSize() {
			// A large maximum width lets the row stretch across the list; mode 2 may grow to 640
			// high.
			switch (listDisplayMode) {
			case 0:
				return new Dimension(5000, 48);
			case 2:
				return new Dimension(5000, 640);
			default:
				return new Dimension(5000, 72);
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void componentResized(ComponentEvent event) {
			// Re-lays out on resize so the right-aligned runtime, voltage and sparkline follow the
			// new width.
			layoutComponents();
		}
		/***************************************************************************/
		
		
		/****************************************************************************/
		public void componentMoved(ComponentEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void componentShown(ComponentEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void componentHidden(ComponentEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void doLayout() {
			layoutComponents();
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		private void layoutComponents() {
			// Fixed columns from the left inset: name and description at 10, status and intensity
			// at 360, speed badge at 610. Runtime, voltage and sparkline are measured from the
			// right edge.
			int width = getWidth();
			int height = getHeight();

			Insets insets = getInsets();

			int h_padding = 10;
			int v_padding = 16;
			// The second text line sits 30 pixels below the first.
			int second_line = v_padding + 30;
			
			Dimension size = nameLabel.getPreferredSize();
			nameLabel.setBounds(insets.left + h_padding, insets.top + v_padding, size.width, size.height);

			size = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(insets.left + h_padding, insets.top + second_line, size.width, size.height);
			
			size = statusLabel.getPreferredSize();
			statusLabel.setBounds(insets.left + h_padding + 350, insets.top + v_padding, size.width, size.height);

			size = intensityControlLabel.getPreferredSize();
			intensityControlLabel.setBounds(insets.left + h_padding + 350, insets.top + second_line, size.width, size.height);

			
			size = speedLimitLabel.getPreferredSize();
			// Centres the badge vertically inside the insets. For example, a 72-high row with
			// 1-pixel insets and a 30-high badge gives y = 1 + (72 - 2 - 30) / 2 + 1 = 22.
			speedLimitLabel.setBounds(insets.left + h_padding + 600, insets.top + (height - insets.top - insets.bottom - size.height)/2+1, size.width, size.height);
						
			size = projectedRuntimeLabel.getPreferredSize();
			// Runtime ends 100 pixels left of the padded right edge, leaving that space for the
			// voltage label at the far right.
			projectedRuntimeLabel.setBounds(width - 100 - insets.right - h_padding - size.width, insets.top + v_padding, size.width, size.height);

			size = voltageLabel.getPreferredSize();
			voltageLabel.setBounds(width - insets.right - h_padding - size.width, insets.top + v_padding, size.width, size.height);

			size = sparkline.getPreferredSize();
			// The sparkline sits 8 pixels in from the right padding and 8 pixels above the second
			// line.
			sparkline.setBounds(width - insets.right - h_padding - 8 - size.width, insets.top + second_line - 8, size.width, size.height);

			repaint();
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void paintComponent(Graphics g) {
			int width = getWidth();
			int height = getHeight();

			// Background is dark grey when connected and dark red when not; the children are drawn
			// over it.
			if (unitConnectedToServer) {
				g.setColor(new Color(32,32,32));
			} else {
				g.setColor(new Color(64,32,32));
			}
			g.fillRect(0,0,width,height);
			
			// Selection adds 4-pixel blue bars at both edges and a translucent blue wash over the
			// rest.
			if (isSelected()) {
				g.setColor(new Color(48,48,255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);
				g.setColor(new Color(64,64,255,32));
				g.fillRect(3,0,width - 8,height - 1);
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void mouseClicked(MouseEvent ev) {
			Object source = ev.getSource();
			
			int button = ev.getButton();
			int click_count = ev.getClickCount();
			
			// statusLabel also reports to this listener. A left click on it while disconnected
			// opens the not-connected dialog; any other click on it is ignored here.
			if (source == statusLabel) {
				if (!unitConnectedToServer && button == MouseEvent.BUTTON1) {
					UnitNotConnectedDialog dialog = new UnitNotConnectedDialog(
						null, page);
					dialog.handle(CommandCenter.getSolarNetAccount(),PowerUnitSpeedLimitTrailer.this);
				}
			} else {
				// A double left click elsewhere on the row opens unit management, but only when
				// the server has a link to the unit; otherwise the user gets an alert.
				if (button == MouseEvent.BUTTON1 && click_count == 2) {
					if (isServerConnectedToUnit()) {
						page.controlCenter.manageCmsUnit(unitData,true);
					} else {
						CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
					}
				}
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void mouseEntered(MouseEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void mouseExited(MouseEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void mousePressed(MouseEvent event) {
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void mouseReleased(MouseEvent ev) {
			Object source = ev.getSource();
			
			// Releasing on the status label toggles selection only while connected, so clicking
			// the red "Not Connected" link opens the dialog without also changing selection.
			if (unitConnectedToServer || source != statusLabel) {
				setSelected(!isSelected());
				repaint();
			}
		}
		/****************************************************************************/
	}	
	/****************************************************************************/


	/****************************************************************************/
	public class MapComponent extends AbstractMapComponent
	{
		private static final long serialVersionUID = 1L;
		
		private JLabel  idLabel; // id / name
		private JLabel  statusLabel; // current status text
		protected JLabel  messageLabel; // current speed shown on the sign
		private JLabel  voltageLabel; // voltage/projected runtime
		protected JLabel pinIconLabel;
		private Box     minimizeBar;
		
		/**
		 * A double left click without Shift or Ctrl opens unit management. Other clicks, including
		 * modified ones, go to the default handler, and inactive markers ignore clicks entirely.
		 */
		MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this) {
			public void mouseClicked(MouseEvent ev) {
				boolean wasHandled = false;
				
				if (!MapComponent.this.isActive()) {
					return;
				}
				
				if (!ev.isShiftDown() && !ev.isControlDown()) {
					int button = ev.getButton();
					int click_count = ev.getClickCount();
					if (button == MouseEvent.BUTTON1 && click_count == 2) {
						wasHandled = true;
						if (isServerConnectedToUnit()) {
							page.controlCenter.manageCmsUnit(unitData,true);
						} else {
							CommandCenter.alert(TR.get("The server is not currently connected to the unit."));
						}
					}
				}
				
				if (!wasHandled) {
					super.mouseClicked(ev);
				}
			}
		};
		

		/****************************************************************************/
		public MapComponent()
		{
			// Children are built on the Swing thread: now if already on it, otherwise later. Until
			// then the label fields stay null, which is why each setter below checks for null. The
			// overridable methods called here run in their SmartZoneMapComponent versions for that
			// subclass.
			if (SwingUtilities.isEventDispatchThread()) {
				createChildren();
				setPinMode(true);
				registerComponentInstance();
			} else {
				SwingUtilities.invokeLater(() -> {
					createChildren();
					setPinMode(true);
					registerComponentInstance();
				});
			}
		}
		/****************************************************************************/


		protected void registerComponentInstance() {
			// Registers this marker with mapComponentSupport, which the Manager's label and colour
			// updates go through; the SmartZone subclass registers in its own slot.
			mapComponentSupport.setMapComponent(this);
		}
		
		@Override
		public void setSelected(boolean isSelected) {
			// Selection is held by the outer unit, so the list row and every marker agree.
			PowerUnitSpeedLimitTrailer.this.setSelected(isSelected);
		}
		
		
		@Override
		public boolean isSelected() {
			return PowerUnitSpeedLimitTrailer.this.isSelected();
		}
		
		
		@Override
		public boolean isActive() {
			return PowerUnitSpeedLimitTrailer.this.isActive();
		}
		
		
		@Override
		public boolean isMouseCapturing() {
			return false;
		}

		
		/****************************************************************************/
		@Override
		public void setPinMode(boolean isPinMode) {
			// Switches which of the two panels is visible. It then pushes the same mode to the
			// markers of attached units, picking their SmartZone or plain marker to match this
			// one's kind.
			pinMode = isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);

			for (PowerUnit pu : getAttachedUnits()) {
				AbstractMapComponent mc = (this instanceof SmartZoneMapComponent) ?
						pu.getSmartZoneMapComponent() : pu.getMapComponent();
				if (mc != null) {
					mc.setPinMode(isPinMode);
				}
			}
			
			repaint();
		}
		/****************************************************************************/


		protected void createChildren() {
			// The mouse handler goes on this component itself, unlike the SmartZone version, which
			// puts it on the two panels.
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));		
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);
				
			pinContentPanel = new JPanel();
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
			addPinView(pinContentPanel);
			add(pinContentPanel);
	
			detailContentPanel = new JPanel();
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}
	
		
		protected void addPinView(Container container) {
			// The pin shows only an icon; pinIconLabel is kept so that attaching a camera can swap
			// it.
			JLabel label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));
			label.setAlignmentX(CENTER_ALIGNMENT);
			container.add(label);
			pinComponent = label;
		}
		

		protected void addDetailView(Container container) {
			JLabel label;
			
			// The detail view begins with a bar whose right-aligned minimise button switches back
			// to pin mode.
			minimizeBar = Box.createHorizontalBox();
			container.add(minimizeBar);
			minimizeBar.setAlignmentX(CENTER_ALIGNMENT);
			minimizeBar.add(Box.createHorizontalGlue());
			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			button.setBackground(new Color(0,0,0,0));
			button.setBorder(null);
			button.setMargin(new Insets(0,0,0,0));
			button.setCursor(Cursor.getDefaultCursor());
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					setPinMode(true);
				}
			});
				
			detailComponent = Box.createHorizontalBox();
			container.add(detailComponent);
				
			JPanel panel = new JPanel();
			panel.setOpaque(false);
			panel.setAlignmentY(JPanel.TOP_ALIGNMENT);
			panel.setBackground(new Color(0,0,0,0));
			panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
			detailComponent.add(panel);
			
			label = idLabel = new JLabel(PowerUnitSpeedLimitTrailer.this.id);
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(CENTER_ALIGNMENT);
			
			label = statusLabel = new JLabel("-");
			panel.add(label);
			label.setAlignmentX(CENTER_ALIGNMENT);
		
			// Speed badge framed like the list row's badge; refreshSpeedLabel sets its text
			// through setMessageLabel.
			label = messageLabel = new JLabel("???", JLabel.CENTER);
			panel.add(label);
			label.setForeground(Color.BLACK);
			label.setBackground(Color.white);
			label.setOpaque(true);
			label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.WHITE, 1),
					BorderFactory.createLineBorder(Color.BLACK, 2)
				),
				BorderFactory.createLineBorder(Color.white, 2)
			));
			// Caps the badge at the size of its placeholder text so BoxLayout does not stretch it
			// to the panel width.
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(CENTER_ALIGNMENT);
				
			label = voltageLabel = new JLabel("-");
			panel.add(label);
			label.setForeground(Color.white);
			label.setAlignmentX(CENTER_ALIGNMENT);
		}
		
		
		/****************************************************************************/
		public Dimension getMinimumSize() {
			// Minimum equals preferred, so layouts cannot shrink the marker below its drawn shape.
			return getPreferredSize();
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public Dimension getPreferredSize() {
			// Inactive or not-yet-built markers report TINY. Otherwise extra height is added for
			// the pointer below the body: 11 in pin mode and 20 in detail mode. paintComponent
			// subtracts the same amount.
			if (!isActive() || getComponentCount() <= 0) {
				return TINY;
			}
			Dimension basic = super.getPreferredSize();
			return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void paint(Graphics graphics) {
			// Inactive markers paint nothing, children included.
			if (!isActive()) {
				return;
			}
			super.paint(graphics);
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void paintComponent(Graphics graphics) {
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			int width = getWidth();
			// Body height excludes the pointer strip reserved by getPreferredSize.
			int height = getHeight() - (pinMode ? 11 : 20);
			
			Area area;
			
			if (pinMode) {
				// The pin shape is a circle plus a small downward pointer. For example, a 40-wide,
				// 51-high pin has a body height of 40 and a circle of 37 by 40. Its pointer runs
				// from x 14 and x 23 at y 38 to a tip at x 18, y 51.
				Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
				
				Polygon arrow = new Polygon();
				arrow.addPoint((width - 2)/2 - 4 - 1,						height - 2);
				arrow.addPoint((width - 2)/2 + 4,						height - 2);
				arrow.addPoint((width - 2)/2 - 1,							height + 11);
				
				Area circ_area = new Area(circle);
				Area arrow_area = new Area(arrow);
				
				arrow_area.subtract(circ_area);
				
				area = circ_area;
				area.add(arrow_area);
			} else {
				// The detail shape is a rounded rectangle with a 16-pixel-wide pointer centred
				// under it, reaching 20 pixels below the body.
				RoundRectangle2D.Double rect = new RoundRectangle2D.Double(0, 0, width - 1, height, 10, 10);
				
				Polygon arrow = new Polygon();
				arrow.addPoint(width/2 - 8,	height);
				arrow.addPoint(width/2 + 8,	height);
				arrow.addPoint(width/2,	height + 20);
	
				area = new Area(rect);
				area.add(new Area(arrow));
			}
			
			if (pinMode) {
				// Unselected pins fill with the unit's status colour, falling back to the plain
				// background when none is set; detail bubbles use the plain background.
				g.setColor(isSelected() ? SELECTED_BACKGROUND 
						: (PowerUnitSpeedLimitTrailer.this.statusColor != null ?
								PowerUnitSpeedLimitTrailer.this.statusColor : UNSELECTED_BACKGROUND));
			} else {
				g.setColor(isSelected() ? SELECTED_BACKGROUND : UNSELECTED_BACKGROUND);
			}
			g.fill(area);

			// The outline is drawn over the fill in the selection colour.
			g.setColor(isSelected() ? SELECTED_COLOR : UNSELECTED_COLOR);
			g.draw(area);
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void addAttachedUnit(PowerUnit unit) {
			// Groups the plain marker of the attached unit under this one; a camera attachment
			// switches the pin icon.
			addAttachedComponents(unit, unit.getMapComponent(), false);
			if (unit instanceof PowerUnitCamera) {
				pinIconLabel.setIcon(EasyIcon.getIcon("images/map_icon_pcms_with_camera.png"));
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void removeAttachedUnit(PowerUnit unit) {
			removeAttachedComponents(unit);
			// Removal resets the pin to the default icon.
			pinIconLabel.setIcon(EasyIcon.getIcon("images/map_icon_rst.png"));
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setStatusLabel(String text, Color color, boolean visible) {
			// The null checks here and in the setters below cover calls made before createChildren
			// has run on the Swing thread.
			if (statusLabel != null) {
				statusLabel.setText(text);
				statusLabel.setForeground(color);
				statusLabel.setVisible(visible);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setStatusLabel(String text) {
			if (statusLabel != null) {
				statusLabel.setText(text);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setStatusLabelForegroundColor(Color color) {
			if (statusLabel != null) {
				statusLabel.setForeground(color);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setMessageLabel(String text, Color color, boolean visible) {
			if (messageLabel != null) {
				messageLabel.setText(text);
				messageLabel.setForeground(color);
				messageLabel.setVisible(visible);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setMessageLabel(String text) {
			if (messageLabel != null) {
				messageLabel.setText(text);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setVoltageLabel(String text, Color color, boolean visible) {
			if (voltageLabel != null) {
				voltageLabel.setText(text);
				voltageLabel.setForeground(color);
				voltageLabel.setVisible(visible);
				repaint();
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		@Override
		public void setVoltageLabel() {
			// Builds an HTML line of coloured voltage and runtime from batteryVoltage and the
			// outer projectedRuntime. For example, 11.5 V and 30 days give "11.5V" in #CC9900,
			// then ", Estimated Runtime: 30 days". Voltage is green at 12 or more and #CC0000
			// below 11. Runtimes above 90 show Infinity, and zero or negative values drop that
			// part.
			String volts = ""; 
			String projection = "";
			if ( batteryVoltage > 0.0 ) {
				String c = "#00FF00";
				if( batteryVoltage < 12.0 ) 
					c = "#CC9900";
				if( batteryVoltage < 11.0 ) 
					c = "#CC0000";
				volts = String.format( "<font color=\"%s\">%1.1fV</font>", c, batteryVoltage );
			}
			
			if ( projectedRuntime > 0.0 ) {
				if ( projectedRuntime > 90.0 ) {
					projection = 
								  "Estimated Runtime: Infinity";
				} else {
					projection =  
								  String.format( "Estimated Runtime: %1.0f days", projectedRuntime );
				}
				// The comma separator is added only when a voltage part is present.
				if ( ! "".equals(volts) ) projection = ", " + projection;
			}
	
			voltageLabel.setText("<html>" + volts + projection + "</html>");
		}
		/****************************************************************************/
		
		/****************************************************************************/
		public void setIdLabel(String label) {
			idLabel.setText(label);
		}
		/****************************************************************************/
	}
	/****************************************************************************/


	@SuppressWarnings("serial")
	public class SmartZoneMapComponent extends MapComponent
	{
		/**
		 * Pointer tip position, used for sizing and drawing.
		 */
		protected int xArrow, yArrow;
		/**
		 * Offset of the drawn body as reported by the last paint or set through setPositionOffset.
		 */
		protected int xOffset, yOffset;

		public boolean isMouseCapturing() {
			// Defers to the SmartZone page.
			return smartZoneMapPage.isMouseCapturing();
		}
		
		protected void registerComponentInstance() {
			mapComponentSupport.setSmartZoneMapComponent(this);
		}
		

		protected void createChildren() {
			// Replaces the inherited handler with a plain one and attaches it to both panels
			// rather than to this component.
			mouseHandler = new MapComponentMouseHandler(this);
				
			pinContentPanel = new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pinContentPanel.setCursor(MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);
			addPinView(pinContentPanel);
			add(pinContentPanel);
	
			detailContentPanel = new JPanel();
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setCursor(MAP_COMPONENT_CURSOR);
			detailContentPanel.addMouseListener(mouseHandler);
			detailContentPanel.addMouseMotionListener(mouseHandler);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}
		

		protected void addPinView(Container container) {
			JLabel label;
			
			pinComponent = Box.createVerticalBox();
			container.add(pinComponent);

			// In SmartZone pins, pinIconLabel holds the id text; attaching a camera adds an icon
			// to this label.
			label = pinIconLabel = new JLabel(PowerUnitSpeedLimitTrailer.this.id);
			label.setForeground(Color.white);
			label.setAlignmentX(CENTER_ALIGNMENT);
			label.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
			
			pinComponent.add(label);

			label = messageLabel = new JLabel("???", JLabel.CENTER);
			pinComponent.add(label);
			label.setForeground(Color.BLACK);
			label.setBackground(Color.white);
			label.setOpaque(true);
			label.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
					BorderFactory.createLineBorder(Color.WHITE, 1),
					BorderFactory.createLineBorder(Color.BLACK, 2)
				),
				BorderFactory.createLineBorder(Color.white, 2)
			));
			label.setMaximumSize(label.getPreferredSize());
			label.setAlignmentX(CENTER_ALIGNMENT);
		}
		
		
		/****************************************************************************/
		@Override
		public void setPinMode(boolean isPinMode) {
			// Re-posts itself to the Swing thread when called elsewhere. Attached markers are
			// switched before this one, the reverse of the base class order.
			if (!SwingUtilities.isEventDispatchThread()) {
				SwingUtilities.invokeLater(() -> setPinMode(isPinMode));
				return;
			}
			
			for (PowerUnit pu : getAttachedUnits()) {
				AbstractMapComponent mc = pu.getSmartZoneMapComponent();
				if (mc != null) {
					mc.setPinMode(isPinMode);
				}
			}
			
			pinMode = isPinMode;
			pinContentPanel.setVisible(pinMode);
			detailContentPanel.setVisible(!pinMode);
			repaint();
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public Dimension getPreferredSize() {
			if (!isActive() || getComponentCount() <= 0) {
				return TINY;
			}

			// The detail panel wins when both are visible; the size comes from the visible content
			// and the pointer position.
			JComponent content = null;
			if (pinContentPanel.isVisible()) {
				content = pinContentPanel;
			}
			if (detailContentPanel.isVisible()) {
				content = detailContentPanel;
			}
			
			return SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow);
		}
		/****************************************************************************/


		/****************************************************************************/
		public void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D)gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			JComponent childComponent = null;
			if (pinContentPanel.isVisible()) {
				childComponent = pinContentPanel;
			}
			if (detailContentPanel.isVisible()) {
				childComponent = detailContentPanel;
			}

			// Nothing is drawn while neither panel is visible.
			if (childComponent == null) {
				return;
			}

			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g,this,
					childComponent,
					pinMode,
					isSelected(),
					xArrow, yArrow,
					PowerUnitSpeedLimitTrailer.this.statusColor);
			// The drawing utility reports where it placed the body, and getPositionOffset returns
			// that point until the next paint or setPositionOffset.
			xOffset = effectiveZeroPoint.x;
			yOffset = effectiveZeroPoint.y;
		}
		/****************************************************************************/
		

		/****************************************************************************/
		public void addAttachedUnit(PowerUnit unit) {
			// Groups the SmartZone markers of attached units under this one.
			addAttachedComponents(unit, unit.getSmartZoneMapComponent(), false);
			if (unit instanceof PowerUnitCamera) {
				pinIconLabel.setIcon(EasyIcon.getIcon("images/map_icon_pcms_with_camera.png"));
			}
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void removeAttachedUnit(PowerUnit unit) {
			removeAttachedComponents(unit);
			pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_rst.png"));
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public Point getPositionOffset() {
			// Returns the offsets as last set by paintComponent or setPositionOffset.
			return new Point(xOffset, yOffset);
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void setPositionOffset(int x, int y) {
			xOffset = x;
			yOffset = y;
		}
		/****************************************************************************/


		/****************************************************************************/
		public Point getArrowPosition() {
			return new Point(xArrow, yArrow);
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void setArrowPosition(int x, int y) {
			// Moves the pointer tip; getPreferredSize and the next paint use it, and
			// savePositionHint stores it.
			xArrow = x;
			yArrow = y;
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void savePositionHint() {
			// Stores the pointer position as this unit's location hint, keyed by solarnetID.
			smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow, yArrow));
		}		
		/****************************************************************************/
	}


	/****************************************************************************/
	private class Manager extends MessageBoardManager
	{
		
		private volatile int displayingSpeed = -1; // -1 when the playing sequence carries no explicit speed
		
		/**
		 * Registers as a communicator listener so the unit's reports arrive at the methods below,
		 * which update the outer unit's fields and views.
		 */
		public Manager(MessageBoardCommunicator comm, boolean invokeInSwing) {
			super(comm,true);
			comm.addListener(this);
		}
		
		/****************************************************************************/
		public void batteryVoltage( double voltage ) {
			// Stores the voltage before recolouring the status. The label is green at 12 V or
			// more, yellow from 11 up to 12 and red below 11. For example, 11.96 shows "12.0V" in
			// yellow, because the check uses the unrounded value.
			PowerUnitSpeedLimitTrailer.this.batteryVoltage = voltage;
			setStatusColor();
			String volts = String.format( "%1.1fV", voltage );
			Color c = Color.green;
			if ( voltage < 12.0 ) c = Color.yellow;
			if ( voltage < 11.0 ) c = Color.red;
			
			listComponent.voltageLabel.setText(volts);
			listComponent.voltageLabel.setForeground(c);
			
			// Lets the map marker rebuild its combined voltage and runtime line.
			mapComponentSupport.setVoltageLabel();
		}
		/****************************************************************************/

		
		/****************************************************************************/
		public void projectedRuntime( double runtime ) {
			PowerUnitSpeedLimitTrailer.this.projectedRuntime = runtime;
			// The list label shows the infinity sign above 90, the rounded day count above 0 (2.6
			// gives "3"), and "N/A" for zero or negative values.
			if ( runtime > 90.0 ) {
				listComponent.projectedRuntimeLabel.setText("\u221E");
			} else if ( runtime > 0.0 ) {
				listComponent.projectedRuntimeLabel.setText(String.format( "%1.0f", runtime ));
			} else {
				listComponent.projectedRuntimeLabel.setText("N/A");
			}
			
			mapComponentSupport.setVoltageLabel();
		}
		/****************************************************************************/
		
		
		/****************************************************************************/
		public void batteryHistory( double [] history ) {
			// The history array goes straight to the row's sparkline, which plots it within the
			// range fixed in createGui.
			listComponent.sparkline.setData(history);
		}
		/****************************************************************************/
		
				
		/****************************************************************************/
		public void operationStatus( int which, int status ) {
			// Stores the status as statusCode and recolours before repainting.
			statusCode = status;
			setStatusColor();
			PowerUnitSpeedLimitTrailer.this.repaint();
		}
		/****************************************************************************/

		
		/****************************************************************************/
		public void statusDescription( String status , int severity, Color highlightColor ) {
			// The severity replaces statusCode. The stored statusText becomes "No GPS Fix" for
			// severity 0 or 1 without a GPS lock, and it is what later restores show; the labels
			// set below use the raw status.
			statusCode = severity;
			statusText = status;
			if(severity <= 1 && position != null && position.lockQuality == 0) {
				statusText = "No GPS Fix";
			}
			// Take notice if the speed limit trailer has lost power.
			if(status != null && status.contains("Lost Power"))
			{
				// While set, this flag sends unitConnectedToServer to its not-connected branch.
				lostPowerState = true;
			}
			
			setStatusColor();
			
			// While the board plays the blank sequence, the status reads "Display Off" instead of
			// the reported text.
			if( poweredDown ) {
				listComponent.statusLabel.setText("Display Off");
				mapComponentSupport.setStatusLabel("Display Off");
			} else {
				listComponent.statusLabel.setText(status);
				mapComponentSupport.setStatusLabel(status);
			}
			
			PowerUnitSpeedLimitTrailer.this.repaint();
		}
		/****************************************************************************/


		/****************************************************************************/
		private void refreshSpeedLabel() {
			// Posted to the Swing thread because configurationVariable and nowPlaying call it from
			// whatever thread delivers the report.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					
					// A speed parsed from the playing sequence takes precedence over the speed for
					// the current mode. "blank" shows non-breaking spaces so the badge keeps some
					// width, and an unknown or null mode leaves "??". For example, mode "workzone"
					// with workzoneSpeed 45 and no parsed speed shows 45.
					String limit = "??";
					if(displayingSpeed != -1) { //If we're in custom sequence you can get numbers that aren't set values
						limit = Integer.toString(displayingSpeed); 
					}
					else if ( "blank".equals(currentMode)) {
						limit = "&nbsp; &nbsp;";
					} else if ( "normal".equals(currentMode) ) {
						limit = Integer.toString(normalSpeed);
					} else if ( "workzone".equals(currentMode) ) {
						limit = Integer.toString(workzoneSpeed);
					} else if ( "active".equals(currentMode) ) {
						limit = Integer.toString(activeWorkzoneSpeed);
					}
					
					listComponent.speedLimitLabel.setText("<html><b>"+limit+"</b></html>");

					mapComponentSupport.setMessageLabel("<html><b>"+limit+"</b></html>");
					
					PowerUnitSpeedLimitTrailer.this.repaint();
				}
			});
		}
		/****************************************************************************/
		
		public int getSpeedLimit()
		{
			// Default to unspeeded (-1)
			int limit = -1;
			// Same precedence as refreshSpeedLabel but numeric: blank, unknown and null modes give
			// -1.
			if(displayingSpeed != -1) { //If we're in custom sequence you can get numbers that aren't set values
					limit = displayingSpeed; 
				}
				else if ( "blank".equals(currentMode)) {
					limit = -1;
				} else if ( "normal".equals(currentMode) ) {
					limit = normalSpeed;
				} else if ( "workzone".equals(currentMode) ) {
					limit = workzoneSpeed;
				} else if ( "active".equals(currentMode) ) {
					limit = activeWorkzoneSpeed;
				}
			
			return limit;
		}
		
		/****************************************************************************/
		public void configurationVariable( String id, String value ) {
			// Each reply updates at most one field, and speeds are read through Utilities.readInt.
			// Flash flags are true only for exactly "on", and "SLT Flash Inactive" feeds
			// flashWorkzone.
			if ( "SLT Normal Speed".equals( id)) {
				normalSpeed = Utilities.readInt(value);
			} else if ( "SLT Workzone Speed".equals(id)) {
				workzoneSpeed = Utilities.readInt(value);
			} else if ( "SLT Active Workzone Speed".equals(id)) {
				activeWorkzoneSpeed = Utilities.readInt(value);
			} else if ( "SLT Mode".equals(id)) {
				currentMode = value;
			}
			if( "SLT Flash Blank".equals(id))
			{
				flashBlank = "on".equals(value);
			}
			if( "SLT Flash Normal".equals(id))
			{
				flashNormal = "on".equals(value);
			}
			if( "SLT Flash Inactive".equals(id))
			{
				flashWorkzone = "on".equals(value);
			}
			if( "SLT Flash Active".equals(id))
			{
				flashActive = "on".equals(value);
			}
			// Every reply refreshes the speed badge, including flash settings, which do not change
			// it.
			refreshSpeedLabel();	
		}
		/****************************************************************************/

		
		/****************************************************************************/
		public void nowPlaying( int boardNumber, Sequence message ) {
			// A sequence titled "_blank" marks the board as powered down; the flag is set before
			// recolouring so setStatusColor sees it.
			poweredDown = "_blank".equals( message.getTitle() );
			setStatusColor();
			// Labels change only while the unit is connected, so a not-connected banner is left in
			// place.
			if (PowerUnitSpeedLimitTrailer.this.isConnected()) {
				if ( poweredDown ) {
					listComponent.statusLabel.setText("Radar & Display Off");
					mapComponentSupport.setStatusLabel("Radar & Display Off");
				} else {
					// Reset first, so a non-numeric or non-message sequence falls back to the
					// configured speed for the mode.
					displayingSpeed = -1; //If this is custom sequence we'll get a speed below.
					try {
						// Only a Message as the first data block is parsed. For example, text "35"
						// sets displayingSpeed to 35, while text like "SLOW" or an empty block
						// list throws and leaves -1.
						Sequence block = message.getDataBlocks()[0];
						if(block instanceof Message) {
							displayingSpeed = Integer.parseInt(((Message)block).getMessageText());
						} 
					} catch (Exception|Error ex) { // parse failures are logged and otherwise ignored
						Log.error(LOG_ID,ex);
					}
					
					// Restores the saved status description, replacing any earlier power-down
					// text.
					listComponent.statusLabel.setText(statusText);
					mapComponentSupport.setStatusLabel(statusText);
					refreshSpeedLabel();
				}
			} 

			PowerUnitSpeedLimitTrailer.this.repaint();
		}
		/****************************************************************************/
	}
	

	/**
	 * Derives the status colour and pushes it to the list row and map marker, with later rules
	 * overriding earlier ones. Code 0 is green and code 1 yellow when position has a GPS lock, and
	 * both are orange without one; other codes end red. Power-down then forces grey, and a lost
	 * connection forces red over everything. The colour is also stored in statusColor and
	 * returned.
	 */
	private Color setStatusColor() {
		Color c;
		switch(statusCode) {
			case 0:
				c = ORANGE;
				if(position != null && position.lockQuality > 0) {
					c = Color.green;
				}
				break;
			case 1:
				c = ORANGE;
				if(position != null && position.lockQuality > 0) {
					c = Color.yellow;
				}
				break;
			case 254: 
				c = Color.GRAY;
			default: 
				c = Color.red; 
				break;
		}
		
		if(poweredDown) {
			c = Color.GRAY;
		}	
		// If the unit hasn't reconnected, make it look a bit bloody
		if(!isConnected())
		{
			c = new Color(255,0,0);
		}
		
		statusColor = c;
		listComponent.statusLabel.setForeground(c);
		mapComponentSupport.setStatusLabelForegroundColor(c);
		return c;
	}

	/**
	 * Accessors for the flash flags and speeds last reported by the unit; each reads false or 0
	 * until its variable arrives.
	 */
	public boolean getFlashOnBlank() {
		
		return flashBlank;
	}
	public boolean getFlashOnNormal() {

		return flashNormal;
	}
	public boolean getFlashOnWorkzone() {

		return flashWorkzone;
	}
	public boolean getFlashOnActive() {

		return flashActive;
	}
	public int getNormalRoadSpeed() {
		return normalSpeed;
	}
	/**
	 * Returns workzoneSpeed, which is set from "SLT Workzone Speed".
	 */
	public int getInactiveWorkzoneSpeed() {
		return workzoneSpeed;
	}
	public int getActiveWorkzoneSpeed(){
		return activeWorkzoneSpeed;
	}
}
