/*
 * Represents one networked camera unit across three views: a list row, a standard map marker and a
 * SmartZone map marker, with the two map markers created lazily under a shared lock. Message-board
 * callbacks from the inner Manager update the status code, status colour and battery history that
 * the views paint from. Camera data is fetched over HTTPS on short-lived worker threads, and the
 * results always return to Swing through invokeLater. getImage and getBandwidth each keep a
 * next-load timestamp that throttles repeated fetches, and a unit attached to a host gives up its
 * own map markers to that host.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.Sparkline;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.smartzone.SmartZoneMapDrawUtil;
import com.seltanex.smartzone.SmartZoneMapPage;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.GpsPosition;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public class PowerUnitCamera extends PowerUnit {
	/**
	 * Returned unchanged by getSupportedNotifications, so every caller shares this one set
	 * instance.
	 */
	private static final Set<String> SUPPORTED_NOTIFICATIONS = new HashSet<String>(Arrays.asList("Short Projected Runtime", "Low Battery Voltage", "Unit Moves", "Lost Communication with Unit"));
	private static final String LOG_ID = "CAM_UNIT";
	/**
	 * Both timeouts are in milliseconds and are applied to every camera HTTPS connection; a
	 * timeout surfaces as an IOException in the fetch threads.
	 */
	private static int CAMERA_READ_TIMEOUT = 7000;
	private static int CAMERA_CONNECT_TIMEOUT = 3000;

	public static final PowerUnitCamera[] NULL_ARRAY = {};

	ListComponent listComponent;
	private MapComponent mapComponent;
	private SmartZoneMapComponent smartZoneMapComponent;
	/**
	 * Guards the lazy creation of mapComponent and smartZoneMapComponent, so two threads asking at
	 * once cannot build two instances.
	 */
	private Object mapComponentLock = new Object();
	Manager manager;

	UnitData unitData;
	/**
	 * Written both by operationStatus and by statusDescription, which stores its severity here;
	 * setStatusColor reads it to choose the marker colour.
	 */
	int statusCode;
	Color statusColor = Color.GREEN;
	/**
	 * Stays null for a standalone camera; once acquireHostRuntime resolves hostID, the camera is
	 * drawn as attached to that unit rather than as its own marker.
	 */
	PowerUnit host = null;

	public double projectedRuntime;
	public String statusText;

	private final PowerUnitCameraPage listPage;

	public PowerUnitCamera(MapPage mapPage, SmartZoneMapPage smartZoneMapPage, PowerUnitCameraPage powerCameraPage, UnitData d, MessageBoardCommunicator comm) {
		super(mapPage, smartZoneMapPage, d, comm);
		unitData = d;
		listPage = powerCameraPage;
		manager = new Manager(comm, true);
		listComponent = new ListComponent();
	}

	@Override
	public AbstractMapComponent getMapComponent() {
		synchronized( mapComponentLock ) {
			if( mapPage != null && isActive() && ! isDeleted() && mapComponent == null ) {
				if( ! SwingUtilities.isEventDispatchThread() ) {
					Exception e = new Exception("map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				mapComponent = new MapComponent();
			}
		}
		return mapComponent;
	}

	@Override
	public boolean hasSmartZoneMapComponent() {
		// Decides whether the SmartZone marker may exist at all; getSmartZoneMapComponent checks
		// it before building one.
		if( smartZoneMapPage != null && isActive() && ! isDeleted() ) {
			return true;
		}
		return false;
	}
	
	@Override
	public AbstractMapComponent getSmartZoneMapComponent() {
		synchronized( mapComponentLock ) {
			if( hasSmartZoneMapComponent() && smartZoneMapComponent == null ) {
				if( ! SwingUtilities.isEventDispatchThread() ) {
					Exception e = new Exception("SmartZone map component constructor not in EDT");
					Log.error(LOG_ID, e);
				}
				smartZoneMapComponent = new SmartZoneMapComponent();
			}
		}
		return smartZoneMapComponent;
	}
	
	@Override
	public void acquireHostRuntime() {
		PowerUnit old_host = host;
		if(unitData.hostID != null ) {
			host = CommandCenter.getAssets().get(unitData.hostID);
		}

		if( host != null && host != old_host ) {
			SwingUtilities.invokeLater(() -> {
				if(mapComponent != null) {
					mapComponent.setPinMode(false);
					mapPage.mapKit.getMainMap().remove(mapComponent);
				}
				
				if( smartZoneMapComponent != null ) {
					smartZoneMapComponent.setPinMode(false);
					smartZoneMapPage.mapKit.getMainMap().remove(smartZoneMapComponent);
				}
				if( old_host != null ) old_host.removeAttachedUnit(PowerUnitCamera.this);
				host.addAttachedUnit(PowerUnitCamera.this);
			});
		}
	}

	@Override
	public JComponent getListComponent() {
		return listComponent;
	}

	@Override
	public void unitConnectedToServer(boolean connected) {
	}

	@Override
	public void unitLostPower(double voltage, boolean lostPower) {

	}

	@Override
	public void setSelected(boolean s) {
		super.setSelected(s);
		if( isSelected() ) {
			listPage.selectUnit(this);
		} else {
			listPage.unselectUnit(this);
		}
		listComponent.repaint();
	}

	@Override
	public Set<String> getSupportedNotifications() {
		return SUPPORTED_NOTIFICATIONS;
	}

	/**
	 * Receives message-board callbacks for this unit. Only operationStatus and position recompute
	 * statusColor; statusDescription changes statusCode and text without recomputing the colour.
	 */
	private class Manager extends MessageBoardManager {
		public Manager(MessageBoardCommunicator comm, boolean invokeInSwing) {
			super(comm, true);
			comm.addListener(this);
		}

		@Override
		public void batteryHistory(double[] history) {
			// Pushes the battery history straight into the list row's sparkline; the sparkline
			// stays hidden unless something else makes it visible.
			listComponent.sparkline.setData(history);
		}

		@Override
		public void operationStatus(int which, int status) {
			statusCode = status;
			setStatusColor();
			repaint();
		}

		@Override
		public void statusDescription(String status, int severity, Color highlightColor) {
			statusCode = severity;
			statusText = status;
			repaint();
		}

		@Override
		public void position(GpsPosition position) {
			// The colour is recomputed on each position update because status code 0 depends on
			// how old the position lock is.
			setStatusColor();
			repaint();
		}
	}

	@Override
	public void setDisplayMode(int mode) {
		super.setDisplayMode(mode);
		if(mode == 0) {
			listComponent.descriptionLabel.setVisible(false);
			listComponent.sparkline.setVisible(false);
			listComponent.cameraThumbnail.setVisible(false);
		} else {
			listComponent.descriptionLabel.setVisible(true);
			listComponent.cameraThumbnail.setVisible(true);
		}
	}

	@SuppressWarnings("serial")
	private class ListComponent extends JComponent implements ComponentListener, MouseListener {
		private static final long serialVersionUID = 1L;
		public JLabel projectedRuntimeLabel;
		public JLabel voltageLabel;
		private JLabel nameLabel;
		private JLabel bandwidthLabel;
		private JLabel descriptionLabel;
		private Sparkline sparkline;
		public JLabel cameraThumbnail;

		public ListComponent() {
			addComponentListener(this);
			addMouseListener(this);
			// The listeners must be registered before or alongside createGui so that resizes and
			// clicks reach this row from the start.
			createGui();
		}

		private void createGui() {
			setLayout(null);
			setOpaque(true);
			setForeground(Color.white);
			setBackground(new Color(32, 32, 32));
			setBorder(BorderFactory.createLineBorder(Color.white));

			nameLabel = new JLabel(unitData.id);
			add(nameLabel);
			nameLabel.setForeground(Color.WHITE);

			descriptionLabel = new JLabel(unitData.description);
			add(descriptionLabel);
			descriptionLabel.setForeground(Color.WHITE);
			descriptionLabel.setVisible(false);

			bandwidthLabel = new JLabel();
			add(bandwidthLabel);
			bandwidthLabel.setForeground(Color.white);
			
			projectedRuntimeLabel = new JLabel();
			add(projectedRuntimeLabel);
			projectedRuntimeLabel.setForeground(Color.white);
			
			voltageLabel = new JLabel("");
			add(voltageLabel);
			voltageLabel.setForeground(Color.white);
			
			sparkline = new Sparkline(10.7, 13.4);
			add(sparkline);
			sparkline.setPreferredSize(new Dimension(92, 32));
			sparkline.setVisible(false);
			
			cameraThumbnail = new JLabel("");
			add(cameraThumbnail);
			cameraThumbnail.setForeground(Color.WHITE);
			// The row also listens on the thumbnail label, so mouseClicked can tell a thumbnail
			// click apart by its event source.
			cameraThumbnail.addMouseListener(this);
			add(cameraThumbnail);
			cameraThumbnail.setVisible(false);
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(100, 30);
		}

		@Override
		public Dimension getPreferredSize() {
			// Row height follows listDisplayMode: 48 for mode 0, 400 for mode 2 and 72 otherwise,
			// with width left to the container.
			switch(listDisplayMode) {
			case 0:
				return new Dimension(100, 48);
			case 2:
				return new Dimension(100, 400);
			default:
				return new Dimension(100, 72);
			}
		}

		@Override
		public Dimension getMaximumSize() {
			switch(listDisplayMode) {
			case 0:
				return new Dimension(5000, 40);
			case 2:
				return new Dimension(5000, 640);
			default:
				return new Dimension(5000, 72);
			}
		}

		@Override
		public void componentResized(ComponentEvent event) {
			layoutComponents();
		}

		@Override
		public void doLayout() {
			layoutComponents();
		}

		@Override
		public void componentHidden(ComponentEvent event) {
		}

		@Override
		public void componentMoved(ComponentEvent event) {
		}

		@Override
		public void componentShown(ComponentEvent event) {
		}

		private void layoutComponents() {
			// Positions children in absolute pixels and shrinks the two horizontal offsets in
			// proportion below a width of 1200. For example, at width 600 the factor is 0.5, so
			// the bandwidth label sits 175 px in and the thumbnail at left + 10 + 225 + 450. At
			// 1200 or wider the offsets stay at 350 and 450.
			int width = getWidth();
			int height = getHeight();
			Insets i = getInsets();
			int h_padding = 10;
			int v_padding = 12;
			int second_line = 42;
			
			boolean needAdjustment = width < 1200;
			double widthAdjustment = (double)width / 1200;
			
			Dimension d = nameLabel.getPreferredSize();
			nameLabel.setBounds(i.left + h_padding, i.top + v_padding, d.width, d.height);

			d = descriptionLabel.getPreferredSize();
			descriptionLabel.setBounds(i.left + h_padding, i.top + second_line, d.width, d.height);

			d = bandwidthLabel.getPreferredSize();
			int offset = needAdjustment ? (int) (widthAdjustment * 350) : 350;
			bandwidthLabel.setBounds(i.left + h_padding + offset, i.top + v_padding, d.width, d.height);

			d = projectedRuntimeLabel.getPreferredSize();
			// Right-aligns the runtime label 100 px to the left of the slot used by the voltage
			// label, so the two never overlap whatever their text widths.
			projectedRuntimeLabel.setBounds(width - 100 - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

			d = voltageLabel.getPreferredSize();
			voltageLabel.setBounds(width - i.right - h_padding - d.width, i.top + v_padding, d.width, d.height);

			d = sparkline.getPreferredSize();
			sparkline.setBounds(width - i.right - h_padding - 8 - d.width, i.top + second_line - 8, d.width, d.height);
			
			d = cameraThumbnail.getPreferredSize();
			offset = needAdjustment ? (int) (widthAdjustment * 450): 450;
			// Centres the thumbnail vertically within the insets; the +1 nudges it one pixel down.
			cameraThumbnail.setBounds(i.left + h_padding + offset + 450, i.top + (((height - i.top - i.bottom - d.height) / 2) + 1), d.width, d.height);
			
			repaint();
		}

		@Override
		public void paintComponent(Graphics g) {
			int width = getWidth();
			int height = getHeight();
			g.setColor(new Color(32, 32, 32));
			g.fillRect(0, 0, width, height);
			if(isSelected()) {
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);
				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width - 8, height - 1);
			}
		}

		@Override
		public void mouseClicked(MouseEvent ev) {
			Object source = ev.getSource();
			int button = ev.getButton();
			if(source == cameraThumbnail && button == 1) {
				new CameraPreviewDialog(CommandCenter.frame, "Test",  PowerUnitCamera.this);
	    	}
			if(ev.getClickCount() == 2) {
				manageCamera();
			}
		}

		@Override
		public void mouseEntered(MouseEvent ev) {
		}

		@Override
		public void mouseExited(MouseEvent ev) {
		}

		@Override
		public void mousePressed(MouseEvent ev) {

		}

		@Override
		public void mouseReleased(MouseEvent ev) {
			setSelected(!isSelected());
			repaint();
		}
	}

	/**
	 * Picks the marker colour and caches it in statusColor, which both map painters read. A
	 * standalone camera (no host) is always light green. Otherwise code 1 gives yellow and any
	 * code other than 0 or 1 gives red. Losing the connection overrides everything to red.
	 */
	private Color setStatusColor() {

		if(host == null) {
			Color c = statusColor = new Color(128, 255, 128);
			return c;
		}
		
		Color c;
		switch(statusCode) {
		case 0:
			// Green only while the position lock is less than a day old.
			if(position != null && position.lockTime + 86400000L > System.currentTimeMillis())
				c = Color.green;
			else
				c = ORANGE;
			break;
		case 1:
			c = Color.yellow; break;
		case 254:
			Color c1 = Color.GRAY;
		default:
			c = Color.red; break;
		}
		if(!isConnected())
			c = Color.red;
		statusColor = c;
		return c;
	}

	@SuppressWarnings("serial")
	public class MapComponent extends AbstractMapComponent {
		private static final long serialVersionUID = 1L;
		protected JLabel pinIconLabel;
		protected Box minimizeBar;
		protected JLabel idLabel;
		protected JLabel bandwidthRead;
		protected JLabel largeIcon;
		protected JLabel cameraThumbnail;
		/**
		 * Handles clicks on the thumbnail. A plain double click opens the browser and a plain
		 * single left click opens the preview dialog. Clicks with Shift or Ctrl held, or while the
		 * map captures the mouse, fall through to the base handler.
		 */
		protected MapComponentMouseHandler cameraPreviewMouseHandler = new MapComponentMouseHandler(this) {
			@Override
			public void mouseClicked(MouseEvent ev) {
				boolean wasHandled = false;
				if( ! ev.isShiftDown() && ! ev.isControlDown() && ! isMouseCapturing() ) {
					int clickCount = ev.getClickCount();
					int button = ev.getButton();
					if(clickCount == 2) {
						wasHandled = true;
						manageCamera();
					}
					else if( button == MouseEvent.BUTTON1 ) {
						wasHandled = true;
						new CameraPreviewDialog(CommandCenter.frame, PowerUnitCamera.this.getUnitName(), PowerUnitCamera.this);
					}
				}
				if( ! wasHandled ) {
					super.mouseClicked(ev);
				}
			}

			@Override
			public void mouseReleased(MouseEvent ev) {
				// Plain releases are swallowed, so a thumbnail click is not also processed as a
				// release by the base handler's logic.
				if( ev.isShiftDown() || ev.isControlDown() || isMouseCapturing() ) {
					super.mouseReleased(ev);
				}
			}

			@Override
			public void mouseMoved(MouseEvent ev) {
				super.mouseMoved(ev);
			}
		};
		/**
		 * The arrow position and effective origin are used only by the SmartZone subclass, which
		 * sizes and paints around them and reports them through the position accessors.
		 */
		public int xArrow;
		public int yArrow;
		public int effectivex0;
		public int effectivey0;

		/**
		 * Overridden by the SmartZone subclass so each kind of marker registers itself in its own
		 * slot on mapComponentSupport.
		 */
		protected void registerComponentInstance() {
			mapComponentSupport.setMapComponent(this);
		}

		public MapComponent() {
			// Children must be built before setPinMode and registration, because setPinMode
			// touches both content panels. Running everything as one Runnable keeps that order
			// whether or not the constructor runs on the EDT.
			Runnable r = ( () -> {
				createChildren();
				setPinMode(true);
				registerComponentInstance();
			} );

			if( SwingUtilities.isEventDispatchThread() ) {
				r.run();
			} else {
				SwingUtilities.invokeLater(r);
			}
		}

		@Override
		public boolean isActive() {
			return PowerUnitCamera.this.isActive();
		}

		@Override
		public void setSelected(boolean isSelected) {
			PowerUnitCamera.this.setSelected(isSelected);
		}

		@Override
		public boolean isSelected() {
			return PowerUnitCamera.this.isSelected();
		}
		
		@Override
		public PowerUnit getHost() {
			return PowerUnitCamera.this.host;
		}

		@Override
		public boolean isMouseCapturing() {
			return false;
		}

		@Override
		public void setPinMode(boolean isPinMode) {
			pinMode = isPinMode;
			if( getHost() == null ) {
				pinContentPanel.setVisible(pinMode);
				detailContentPanel.setVisible(! pinMode);
			} else {
				pinContentPanel.setVisible(true);
				detailContentPanel.setVisible(true);
			}

			if( ! isPinMode ) {
				refreshCameraData(true);
			}

			revalidate();
		}

		protected void createChildren() {
			// Both content panels are built up front and only their visibility changes later, so
			// switching modes never rebuilds children.
			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			addMouseListener(mouseHandler);
			addMouseMotionListener(mouseHandler);

			this.pinContentPanel = new JPanel();
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.setOpaque(false);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			this.detailContentPanel = new JPanel();
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			detailContentPanel.setOpaque(false);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}

		protected void addPinView(Container container) {
			// The pin view is a single camera icon; pinComponent keeps a reference to it for the
			// base class.
			JLabel label = pinIconLabel = new JLabel(EasyIcon.getIcon("images/map_icon_camera.png"));
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			container.add(label);
			pinComponent = label;
		}

		protected void addDetailView(Container container) {
			minimizeBar = Box.createHorizontalBox();
			container.add(minimizeBar);
			minimizeBar.setAlignmentX(Component.CENTER_ALIGNMENT);
			minimizeBar.add(Box.createHorizontalGlue());
			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			button.setBackground(new Color(0, 0, 0, 0));
			button.setBorder(null);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setCursor(java.awt.Cursor.getDefaultCursor());
			// The minimize button only returns to pin mode; the detail children stay in place and
			// are merely hidden.
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setPinMode(true);
				}
			});

			detailComponent = new JPanel();
			detailComponent.setLayout(new BoxLayout(detailComponent, BoxLayout.PAGE_AXIS));
			detailComponent.setOpaque(false);
			container.add(detailComponent);

			JLabel label = largeIcon = new JLabel(EasyIcon.getIcon("images/map_icon_camera_large.png"));
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			label = idLabel = new JLabel(unitData.id);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			label = bandwidthRead = new JLabel("-");
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			detailComponent.add(Box.createVerticalGlue());
			
			label = cameraThumbnail = new JLabel();
			cameraThumbnail.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			cameraThumbnail.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			// Shows a loading placeholder until getImage delivers a real preview through
			// setThumbnailImage.
			label.setIcon(new ImageIcon("images/camera_preview_loading.png"));
			detailComponent.add(label);
			cameraThumbnail.addMouseListener(cameraPreviewMouseHandler);
			cameraThumbnail.addMouseMotionListener(cameraPreviewMouseHandler);
			
			detailComponent.add(Box.createVerticalGlue());
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize() {
			// A standalone marker adds 11 px in pin mode or 20 px in detail mode below its content
			// for the pointer drawn by paintComponent. An inactive marker, or one with no children
			// yet, collapses to TINY.
			if( isActive() && getComponentCount() > 0 ) {
				if( getHost() == null ) {
					Dimension basic = super.getPreferredSize();
					return new Dimension(basic.width, basic.height + (pinMode ? 11 : 20));
				} else {
					return super.getPreferredSize();
				}
			} else {
				return TINY;
			}
		}

		@Override
		public void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D)gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int width = getWidth();
			// Subtracts the same 11 or 20 px that getPreferredSize added, so the shape body fills
			// the content area and the arrow uses the extra strip.
			int height = getHeight() - (pinMode ? 11 : 20);

			Area area;
			// Pinned and standalone: an ellipse with a small triangle reaching 13 px below it,
			// running from height - 2 to height + 11. Unpinned and standalone: a rounded card with
			// a 16 px wide triangle underneath. Attached: a plain rounded card with no pointer.
			if( pinMode && getHost() == null ) {
				Ellipse2D.Double circle = new Ellipse2D.Double(0, 0, width - 3, height);
				java.awt.Polygon arrow = new java.awt.Polygon();
				arrow.addPoint((width - 2) / 2 - 4 - 1, height - 2);
				arrow.addPoint((width - 2) / 2 + 4, height - 2);
				arrow.addPoint((width - 2) / 2 - 1, height + 11);

				Area circ_area = new Area(circle);
				Area arrow_area = new Area(arrow);
				arrow_area.subtract(circ_area);
				area = circ_area;
				area.add(arrow_area);
			}
			else if( getHost() == null ) {
				Shape circle = new RoundRectangle2D.Double(0, 0, width - 1, height + 20, 10, 10);
				area = new Area(circle);
				java.awt.Polygon arrow = new java.awt.Polygon();
				arrow.addPoint(width / 2 - 8, height);
				arrow.addPoint(width / 2 + 8, height);
				arrow.addPoint(width / 2, height + 20);
				area.add(new Area(arrow));
			}
			else {
				Shape circle = new RoundRectangle2D.Double(1, 1, width - 3, height + 20, 10, 10);
				area = new Area(circle);
			}
			if(pinMode) {

				// In pin mode the status colour is darkened to two thirds and made partly
				// transparent; pure green (0, 255, 0), for example, becomes (0, 170, 0) at alpha
				// 192. Selection takes precedence over the status colour.
				g.setColor(isSelected() ? PowerUnitCamera.SELECTED_BACKGROUND : statusColor != null ? new Color(2 * statusColor.getRed() / 3, 2 * statusColor.getGreen() / 3, 2 * statusColor.getBlue() / 3, 192) : PowerUnitCamera.UNSELECTED_BACKGROUND );
			} else {
				g.setColor(isSelected() ? PowerUnitCamera.SELECTED_BACKGROUND : PowerUnitCamera.UNSELECTED_BACKGROUND);
			}
			g.fill(area);

			g.setColor(Color.BLUE);
			g.draw(area);
		}

		@Override
		public void setThumbnailImage(Image image) {
			// Map previews are always scaled to 160 x 90, whatever size the camera returned.
			Image newimg = image.getScaledInstance(160, 90,  java.awt.Image.SCALE_SMOOTH);
			cameraThumbnail.setIcon(new ImageIcon(newimg));
			cameraThumbnail.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
			cameraThumbnail.getParent().repaint();
		}

		@Override
		public void setBandwidthLabel(String string) {
			bandwidthRead.setText(string);
		}

		public void refreshCameraData(boolean isInteractive) {
			// A pinned standard marker shows no thumbnail, so nothing is fetched until the card is
			// expanded.
			if( ! pinMode ) {
				getImage(null, true, isInteractive, cameraThumbnail);
				getBandwidth();
			}
		}
	}

	/**
	 * SmartZone variant of the marker. It draws through SmartZoneMapDrawUtil around a movable
	 * arrow point, and its pin view shows a live thumbnail instead of a static icon.
	 */
	public class SmartZoneMapComponent extends MapComponent {
		private static final long serialVersionUID = 1L;

		public SmartZoneMapComponent() {
			super();
		}

		@Override
		protected void registerComponentInstance() {
			mapComponentSupport.setSmartZoneMapComponent(this);
		}

		@Override
		public JComponent getPinContentPanel() {
			return pinContentPanel;
		}

		@Override
		public void setPinMode(boolean isPinMode) {
			// Runs the base logic first, including the refresh, and then overrides visibility: an
			// attached SmartZone marker hides both panels instead of showing them.
			super.setPinMode(isPinMode);

			if( getHost() == null ) {
				pinContentPanel.setVisible(pinMode);
				detailContentPanel.setVisible(! pinMode);
			} else {
				pinContentPanel.setVisible(false);
				detailContentPanel.setVisible(false);
			}
		}

		@Override
		public boolean isMouseCapturing() {
			return smartZoneMapPage.isMouseCapturing();
		}

		protected void createChildren() {
			// The mouse handler is attached to each panel rather than to the component itself,
			// unlike the base createChildren.
			MapComponentMouseHandler mouseHandler = new MapComponentMouseHandler(this);
			
			this.pinContentPanel = new JPanel();
			pinContentPanel.setLayout(new BoxLayout(pinContentPanel, BoxLayout.PAGE_AXIS));
			pinContentPanel.setOpaque(false);
			pinContentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			pinContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			pinContentPanel.addMouseListener(mouseHandler);
			pinContentPanel.addMouseMotionListener(mouseHandler);
			addPinView(pinContentPanel);
			add(pinContentPanel);

			this.detailContentPanel = new JPanel();
			detailContentPanel.setLayout(new BoxLayout(detailContentPanel, BoxLayout.PAGE_AXIS));
			detailContentPanel.setOpaque(false);
			detailContentPanel.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
			detailContentPanel.setCursor(PowerUnit.MAP_COMPONENT_CURSOR);
			detailContentPanel.addMouseListener(mouseHandler);
			detailContentPanel.addMouseMotionListener(mouseHandler);
			addDetailView(detailContentPanel);
			add(detailContentPanel);
		}

		@Override
		protected void addPinView(Container container) {
			pinComponent = Box.createVerticalBox();
			container.add(pinComponent);
			JLabel label = new JLabel(unitData.id);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			pinComponent.add(label);
			label = pinIconLabel = new JLabel();
			// The pin view starts with the loading placeholder and is replaced by a scaled preview
			// in setThumbnailImage, so clicks on it open the preview like the detail thumbnail
			// does.
			ImageIcon icon = new ImageIcon("images/camera_preview_loading.png");
			pinIconLabel.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
			pinIconLabel.addMouseListener(cameraPreviewMouseHandler);
			pinIconLabel.addMouseMotionListener(cameraPreviewMouseHandler);

			pinIconLabel.setIcon(icon);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			pinComponent.add(label);
		}
		@Override
		protected void addDetailView(Container container) {
			minimizeBar = Box.createHorizontalBox();
			container.add(minimizeBar);
			minimizeBar.setAlignmentX(Component.CENTER_ALIGNMENT);
			minimizeBar.add(Box.createHorizontalGlue());
			JButton button = new JButton(EasyIcon.getIcon("images/minimize_icon.png"));
			minimizeBar.add(button);
			button.setBackground(new Color(0, 0, 0, 0));
			button.setBorder(null);
			button.setMargin(new Insets(0, 0, 0, 0));
			button.setCursor(java.awt.Cursor.getDefaultCursor());
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					setPinMode(true);
				}
			});

			detailComponent = new JPanel();
			detailComponent.setLayout(new BoxLayout(detailComponent, BoxLayout.PAGE_AXIS));
			detailComponent.setOpaque(false);
			container.add(detailComponent);

			JLabel label = largeIcon = new JLabel(EasyIcon.getIcon("images/map_icon_camera_large.png"));
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			label = idLabel = new JLabel(unitData.id);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			label = bandwidthRead = new JLabel("-");
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			detailComponent.add(label);

			detailComponent.add(Box.createVerticalGlue());
			
			label = cameraThumbnail = new JLabel();
			cameraThumbnail.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			cameraThumbnail.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
			label.setForeground(Color.white);
			label.setAlignmentX(Component.CENTER_ALIGNMENT);
			
			label.setIcon(new ImageIcon("images/camera_preview_loading.png"));
			detailComponent.add(label);
			cameraThumbnail.addMouseListener(cameraPreviewMouseHandler);
			cameraThumbnail.addMouseMotionListener(cameraPreviewMouseHandler);
			
			detailComponent.add(Box.createVerticalGlue());
		}

		@Override
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}

		@Override
		public Dimension getPreferredSize() {
			// If both panels were visible, the detail panel would win because it is checked
			// second. The size comes from the draw utility, which accounts for the arrow offset.
			if( isActive() && getComponentCount() > 0 ) {
				JComponent content = null;
				if( pinContentPanel.isVisible() ) {
					content = pinContentPanel;
				}
				if( detailContentPanel.isVisible() ) {
					content = detailContentPanel;
				}

				return content != null ? SmartZoneMapDrawUtil.calculatePreferredSize(content, xArrow, yArrow) : TINY;
			}
			return TINY;
		}

		@Override
		public void paintComponent(Graphics gr) {
			Graphics2D g = (Graphics2D) gr;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			JComponent childComponent = null;
			
			if( pinContentPanel.isVisible() ) {
				childComponent = pinContentPanel;
			}
			if( detailContentPanel.isVisible() ) {
				childComponent = detailContentPanel;
			}
			
			if( childComponent == null ) {
				// When both panels are hidden, as for an attached marker, painting stops here and
				// nothing is drawn.
				System.out.println("\n\n\nno child\n\n");
				return;
			}
			
			// The draw utility returns where the content origin ended up after placing the arrow;
			// it is stored so getPositionOffset can report it.
			Point effectiveZeroPoint = SmartZoneMapDrawUtil.paintComponent(g, this, childComponent, pinMode, isSelected(), xArrow, yArrow, PowerUnitCamera.this.statusColor);
			effectivex0 = effectiveZeroPoint.x;
			effectivey0 = effectiveZeroPoint.y;
		}

		@Override
		public void setThumbnailImage(Image image) {
			// Updates the detail thumbnail through the base method and also puts a 160 x 90 copy
			// into the pin icon, so both views show the same preview.
			super.setThumbnailImage(image);
			Image newimg = image.getScaledInstance(160, 90,  java.awt.Image.SCALE_SMOOTH);
			pinIconLabel.setIcon(new ImageIcon(newimg));
			pinIconLabel.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
			pinIconLabel.getParent().repaint();
		}

		@Override
		public Point getPositionOffset() {
			return new Point(effectivex0, effectivey0);
		}

		@Override
		public void setPositionOffset(int x, int y) {
			effectivex0 = x;
			effectivey0 = y;
		}

		@Override
		public Point getArrowPosition() {
			return new Point(xArrow, yArrow);
		}

		@Override
		public void setArrowPosition(int x, int y) {
			xArrow = x;
			yArrow = y;
		}
		public void refreshCameraData(boolean isInteractive) {
			// Unlike the base version, this fetches the image even in pin mode, because the pin
			// shows the thumbnail. Bandwidth is fetched only when the detail card is open, and the
			// spinner goes on whichever label is showing.
			JLabel progressIcon;
			if( pinMode ) {
				progressIcon = pinIconLabel;
			}
			else {
				progressIcon = cameraThumbnail;
				getBandwidth();
			}
			getImage(null, true, isInteractive, progressIcon);
		}

		@Override
		public void savePositionHint() {
			// Saves the current arrow position under this unit's id so the SmartZone page can
			// reuse it for placement.
			smartZoneMapPage.addPowerUnitLocationHint(solarnetID, new Point(xArrow, yArrow));
		}
	}
	
	/**
	 * Expects a MapComponent or its SmartZone subclass; the cast fails for any other
	 * AbstractMapComponent. Refreshes are non-interactive, so the still-image throttle applies.
	 */
	public void refreshCameraData(AbstractMapComponent mapComponent) {
		if( isActive() ) {
			MapComponent mc = (MapComponent)mapComponent;
			mc.refreshCameraData(false);
		}
    }
    
	public void manageCamera() {
		StringBuilder url = new StringBuilder();
		if (unitData.connectionAddress.contains("video-player.html?")) {
			url.append("https://");
			url.append(unitData.connectionAddress);
		} else {
			url.append("https://");
			url.append(unitData.connectionAddress);
			url.append("/video-player.html?");
			StringBuilder authToken = new StringBuilder();
			authToken.append(unitData.password);
			String encodedString = Base64.getEncoder().encodeToString(authToken.toString().getBytes());
			url.append(encodedString);
		}
		
		try {
			Desktop.getDesktop().browse(new URI(url.toString()));
		} catch (UnsupportedOperationException ex) {
			Log.error(LOG_ID, ex);
		} catch (IOException ex) {
			Log.error(LOG_ID, ex);
		} catch (URISyntaxException ex) {
			Log.error(LOG_ID, ex);
		} catch (Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}

	public void setBandwidthLabel(String bandwidthLabel)
	{
		SwingUtilities.invokeLater(
				() -> {
					// Expects text containing "MB: " followed later by "GB: ". For "MB: 1234 GB:
					// 1", mbCount is "1234" and gbCount is "1"; 1234 / 1000 formats as "1.23", the
					// fraction ".23" is kept, and the output reads "1.23 GBs". If gbCount is "0",
					// the megabyte count is shown as it is.
					int mbIndex = bandwidthLabel.indexOf("MB: ");
					int gbIndex = bandwidthLabel.indexOf("GB: ");
					String mbCount = bandwidthLabel.substring(mbIndex + 4, gbIndex).replaceAll("\\s","");
					String gbCount = bandwidthLabel.substring(gbIndex + 4, bandwidthLabel.length()).replaceAll("\\s","");
					String formattedOutput;
					if (gbCount.equals("0")) {
						formattedOutput = new StringBuilder("Current Monthly Billing Cycle Use: ").append(mbCount).append(" MBs").toString();
					}
					else {
						double mbDecimal = Double.parseDouble(mbCount) / 1000;
						String formattedMB = String.format(Locale.ROOT, "%.2f", mbDecimal);
						formattedMB = formattedMB.substring(formattedMB.indexOf("."));
						formattedOutput = new StringBuilder("Current Monthly Billing Cycle Use: ").append(gbCount).append(formattedMB).append(" GBs").toString();
					}
					// The formatted text goes to both the map marker and the list row so they
					// agree.
					mapComponentSupport.setBandwidthLabel(formattedOutput);
					mapComponentSupport.repaint();
					listComponent.bandwidthLabel.setText(formattedOutput);
					listComponent.repaint();
				}
				);
	}
	
	public void setCameraConnectionFailure(String bandwidthLabel)
	{
		SwingUtilities.invokeLater(
				() -> {
					mapComponentSupport.setBandwidthLabel("-");
					mapComponentSupport.repaint();
					listComponent.bandwidthLabel.setText(bandwidthLabel);
					listComponent.repaint();
				}
				);
	}
	
	public void setCameraThumbnail(JLabel iconToSet, Image imageToSet)
	{
		SwingUtilities.invokeLater(() -> {
			if (iconToSet == null) {
				java.awt.Image newimg = imageToSet.getScaledInstance(121, 68,  java.awt.Image.SCALE_SMOOTH);
				listComponent.cameraThumbnail.setIcon(new ImageIcon(newimg));
				listComponent.cameraThumbnail.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
				listComponent.cameraThumbnail.getParent().repaint();
				mapComponentSupport.setThumbnailImage(imageToSet);
			}
			else {
				iconToSet.setIcon(new ImageIcon(imageToSet));
				iconToSet.setCursor(PowerUnit.CAMERA_THUMBNAIL_CURSOR);
				iconToSet.getParent().repaint();
			}
		});
	}
	
	/**
	 * In milliseconds; 300000 allows at most one bandwidth request per five minutes per unit.
	 */
	static long CAMERA_BANDWIDTH_LOAD_INTERVAL = 300000L;
	private long cameraBandwidthNextLoad;
	
	public void getBandwidth() {
		// The next slot is reserved under the lock before the request starts, so concurrent
		// callers inside the interval return at once. A failed request still uses up the slot.
		synchronized( this ) {
			if( cameraBandwidthNextLoad > System.currentTimeMillis() ) {
				return;
			}
			cameraBandwidthNextLoad = System.currentTimeMillis() + CAMERA_BANDWIDTH_LOAD_INTERVAL;
		}

		new Thread() {
			@Override
			public void run() {
				StringBuilder getUrl = new StringBuilder();
				StringBuilder authToken = new StringBuilder();
				String encodedString = "";
				
				// A full player address carries its token after the first '?', and it is sent as
				// it stands; a plain address sends the Base64 of the password instead. Either way
				// the token goes in a Basic Authorization header.
				if (unitData.connectionAddress.contains("video-player.html?")) {
					getUrl.append("https://");
					String nonAddressURL = unitData.connectionAddress;
					String fixedURL = nonAddressURL.substring(0, nonAddressURL.indexOf("/video-player"));
					getUrl.append(fixedURL);
					getUrl.append(":9998/Get?BANDWIDTH");
					authToken.append(nonAddressURL.substring(nonAddressURL.indexOf("?") + 1));
					encodedString = authToken.toString();
				} else {
					getUrl.append("https://");
					getUrl.append(unitData.connectionAddress);
					getUrl.append(":9998/Get?BANDWIDTH");
					authToken.append(unitData.password);
					encodedString = Base64.getEncoder().encodeToString(authToken.toString().getBytes());
				}	

				String input = "Not set";
				try {
					URL url = new URL(getUrl.toString());
					HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
					con.setReadTimeout(CAMERA_READ_TIMEOUT);
					con.setConnectTimeout(CAMERA_CONNECT_TIMEOUT);
					con.setRequestProperty("Authorization", new StringBuilder("Basic ").append(encodedString).toString());
					
					BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					// Each response line is handled separately: the literal "Unauthorized" reports
					// bad credentials, and any other line is parsed as bandwidth text.
					while ((input = br.readLine()) != null) {
						if (input.equals("Unauthorized")) {
							setCameraConnectionFailure("Incorrect Credentials");
						}
						else {
							setBandwidthLabel(input);
						}
					}
					br.close();
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// Connection refusals and the connect or read timeouts all end up here and are
					// reported the same way.
					setCameraConnectionFailure("Unable to connect to camera");
				}
			}
		}.start();
	}

	/**
	 * In milliseconds; it throttles only non-interactive preview requests that have no explicit
	 * target.
	 */
	static long CAMERA_PREVIEW_LOAD_INTERVAL = 300000L;
	private long cameraPreviewNextLoad;
	public void getImage(JLabel iconToSet, Boolean isThumbnail, Boolean isInteractive, JLabel progressIndicatorIcon) {
		if( ! isActive() ) {
			return; // no camera preview for an inactive PowerUnit
		}
		
		if( iconToSet != null || isInteractive ) {
			// explicit targets and interactive requests are not throttled
		} else {
			// otherwise enforce normal still-image throttling
			synchronized( this ) {
				if( cameraPreviewNextLoad > System.currentTimeMillis() ) {
					return;
				}
				cameraPreviewNextLoad = System.currentTimeMillis() + CAMERA_PREVIEW_LOAD_INTERVAL;
			}
		}

		new Thread() {
			@Override
			public void run() {
				StringBuilder getUrl = new StringBuilder();
				StringBuilder authToken = new StringBuilder();
				String encodedString = "";
				if (unitData.connectionAddress.contains("video-player.html?")) {
					getUrl.append("https://");
					String nonAddressURL = unitData.connectionAddress;
					String fixedURL = nonAddressURL.substring(0, nonAddressURL.indexOf("/video-player"));
					getUrl.append(fixedURL);
					authToken.append(nonAddressURL.substring(nonAddressURL.indexOf("?") + 1));
					encodedString = authToken.toString();
				}
				else {
					getUrl.append("https://");
					getUrl.append(unitData.connectionAddress);
					authToken.append(unitData.password);
					encodedString = Base64.getEncoder().encodeToString(authToken.toString().getBytes());
				}
				// Thumbnails and full-size images request different capture parameters from the
				// same endpoint on port 9998.
				if (isThumbnail) {
					getUrl.append(":9998/Get?CAPTURE?320x180?85");
				}
				else {
					getUrl.append(":9998/Get?CAPTURE?1280x720?25");
				}
				
				URL url = null;
				try {
					// The placeholder is set from the worker thread before connecting, so the
					// label shows loading while the request runs.
					if( progressIndicatorIcon != null ) {
						ImageIcon icon = new ImageIcon("images/camera_preview_loading.png");
						progressIndicatorIcon.setIcon(icon);
					}
					
					url = new URL(getUrl.toString());
					HttpsURLConnection con = (HttpsURLConnection)url.openConnection();
					
					con.setReadTimeout(CAMERA_READ_TIMEOUT);
					con.setConnectTimeout(CAMERA_CONNECT_TIMEOUT);
					con.setRequestProperty("Authorization", new StringBuilder("Basic ").append(encodedString).toString());
					
					InputStream is = new BufferedInputStream(con.getInputStream());
					Image image = ImageIO.read(is);
					is.close();
					// ImageIO.read returns null for data it cannot decode; in that case the
					// previous image stays in place.
					if (image != null) {
						setCameraThumbnail(iconToSet, image);
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					// Clearing the timestamp lets the next routine refresh try again at once
					// instead of waiting out the interval.
					cameraPreviewNextLoad = 0; // allow final failed try to be repeated as soon as possible
					System.out.println("Unable to reach camera");
					Log.error(LOG_ID, "error fetching camera preview " + unitData.id + " " + url , e);
					if( e.getCause() != null ) {
						Log.error(LOG_ID, "cause " , e.getCause() );
					}
					// Only routine previews fall back to the no-preview image; an explicit target
					// keeps whatever it showed before.
					if (iconToSet == null)
					{
						ImageIcon icon = new ImageIcon("images/camera_no_preview.png");
						setCameraThumbnail(null, icon.getImage());
					}	
				}
			}
		}.start();
	}

	@Override
	public PowerUnit getHost() {
		return host;
	}
}
