package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.control.ControlPacketHandler;
import com.seltanex.protocols.control.ControlProtocol;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.EmbededDisplayDriverProtocol;
import com.seltanex.protocols.events.EmbededSourceProtocol;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.EmbededInfoProtocol;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.EmbededSchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URI;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

@SuppressWarnings("serial")
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
	private JPanel rootPane; // Root of the components that receive redispatched mouse events.
	private JPanel mousePane;
	private TransparentLabel glassPane; // Source of the mouse events that get redispatched.

	private ControlProtocol controlProtocol;
	private DisplayDriverProtocol displayDriver;
	private SecureProtocol secureProtocol;
	public LibrarianProtocol librarian;
	private SchedulerProtocol scheduler;
	private SourceProtocol sourceDaemon;
	private InfoProtocol infoDaemon;
	
	private final ControlPacketHandler controlPacketHandler = new ControlHandler();

	private JLabel runtimeLabel;
	private JLabel gpsLabel;
	private TransparentLabel reconnectLabel;
	private HistoricalPowerGraphDialog historicalPowerGraphDialog;

	private Timer displayRefreshTimer;

	private volatile boolean allowMouseClicks = false;
	private boolean gpsLabelCanClick = false;
	private boolean runtimeLabelCanClick = false;

	private final Runner runner = new Runner();

	public final UnitData unitData;
	private DirectConnectionManager connectionManager;
	private final ConnectionClass connectionToServer;
	
	private final Object inactivityLock = new Object();

	private volatile boolean currentlyConnected = false;

	public boolean haveNtcip = false;
	public boolean ntcipEnabled = false;
	public boolean ntcipOn = false;
	public boolean radarIsConfigurable = false;
	public String radarUnits = "";

	public String moduleType;

	public HashMap<String, String> configurationVariables = new HashMap<String, String>();
	
	public volatile boolean emsDataAvailable = false;
	
	public ControlCenter controlCenter;

	private class ConnectionClass extends Thread
	{
		private void setupSecureProtocols()
		{
			// Protocols are built once per pane; later calls reuse the existing SecureProtocol and
			// its listeners.
			if (secureProtocol == null)
			{
				secureProtocol = new SecureProtocol(connectionManager, false, true);

				// ControlProtocol.
				ControlProtocol cp = new ControlProtocol(secureProtocol, 0);
				secureProtocol.setControlProtocol(cp);
				controlProtocol = cp;
				cp.addListener(controlPacketHandler);

				// InfoProtocol.
				EmbededInfoProtocol eip = new EmbededInfoProtocol(secureProtocol, 1);
				secureProtocol.setInfoProtocol(eip);
				infoDaemon = eip;
				infoDaemon.addListener(new MyInfoPacketHandler());

				// LibrarianProtocol.
				EmbededLibrarianProtocol elp = new EmbededLibrarianProtocol(secureProtocol, 2);
				secureProtocol.setLibrarianProtocol(elp);
				librarian = elp;
				librarian.addListener(new MyLibrarianPacketHandler());

				// SourceProtocol.
				EmbededSourceProtocol esp = new EmbededSourceProtocol(secureProtocol, 3);
				secureProtocol.setSourceProtocol(esp);
				sourceDaemon = esp;
				sourceDaemon.addListener(CmsUnitManagementPane.this);

				// DisplayDriverProtocol.
				EmbededDisplayDriverProtocol eddp = new EmbededDisplayDriverProtocol(secureProtocol, 0x10);
				secureProtocol.setDisplayDriverProtocol(eddp, 0);
				displayDriver = eddp;
				displayDriver.addListener(new MyPacketHandler());
				
				// SchedulerProtocol
				EmbededSchedulerProtocol esdlrp = new EmbededSchedulerProtocol(secureProtocol, 0x20, new MySchedulerPacketHandler());
				secureProtocol.setSchedulerProtocol(esdlrp, 0);
				scheduler = esdlrp;

				// secureProtocol.run() is given its own thread so that the calling thread returns
				// after setup.
				new Thread()
				{
					public void run()
					{
						secureProtocol.run();
					}
				}.start();
			}
		}
	}
	
	@Override
	public void close()
	{
		controlCenter.removeUnit(this);
	}

	/**
	 * Cursor and click gating change on the event thread; busy shows a wait cursor and blocks all
	 * forwarded input.
	 */
	public void setGuiBusy(final boolean busy)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				if (busy)
				{
					mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					allowMouseClicks = false;
				}
				else
				{
					mousePane.setCursor(Cursor.getDefaultCursor());
					allowMouseClicks = true;
				}
			}
		});
	}
	
	public boolean isConnected()
	{
		return currentlyConnected;
	}
	
	@Override
	public void activeTab()
	{
		setCmsMenuState();
	}
	
	private void setCmsMenuState()
	{
		// Menus are shared by all tabs, so only the pane currently shown updates them.
		if ( controlCenter.getCurrentPane() == this )
		{
			controlCenter.enableCmsUnitMenu(currentlyConnected);

			// When disconnected the CMS menu is disabled and the per-unit items below are left as
			// they were.
			if (!currentlyConnected)
				return;
			
			// No battery offset for units that report EMS data.
			controlCenter.menuItemBatteryOffset.setEnabled(!emsDataAvailable);
			
			// Units with software older than 1.9.3 can't change the intensity curve.
			if (softwareVersionEarlierThan("1.9.3"))
			{
				controlCenter.disableIntensityCurveMenuItem();
			}
			
			// Module testing needs display driver protocol v2 or later.
			if ( displayDriver.getProtocolVersion() < 2 )
			{
				controlCenter.menuItemModuleTest.setEnabled(false);
			}
			else
			{
				controlCenter.menuItemModuleTest.setEnabled(true);
			}
			setAdaptiveBlankingMenu();
			
			setModuleTypeMenu();

			setNtcipMenu();

			setRadarMenu();

			setFontSetMenuFromFontList();
			
			setFlashingBeaconsMenu();

			// Only disabled for modem connections; nothing here re-enables it for other connection
			// types.
			if ("modem".equals(unitData.connectionType))
				controlCenter.menuItemDialASign.setEnabled(false);
			
			controlCenter.menuItemPhotocellOverride.setEnabled(softwareVersionLaterThan("2.2.1"));
			
			// Scrolling needs software after 2.2.2 and a known module type other than V3, V4 and
			// V5.
			controlCenter.menuItemScrollingEnabled.setEnabled(softwareVersionLaterThan("2.2.2") && (!"".equals(this.moduleType) && !"V3".equals(this.moduleType) && !"V4".equals(this.moduleType) && !"V5".equals(this.moduleType)));
			
			setIncrementalPixelFailureDetectionMenu();
		}
	}

	@Override
	public void inactiveTab()
	{
	}

	private void setIncrementalPixelFailureDetectionMenu()
	{
		// The IPFD mode is read only when the modules report support; an unset or unknown mode
		// selects Optimal.
		if ( "true".equals(configurationVariables.get("Modules Can Do Pixel Failure Detection")) )
		{
			controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(true);
			String mode = configurationVariables.get("Incremental Pixel Failure Detection Mode");
			if ( "always".equals(mode) )
				controlCenter.menuItemIPFDAlways.setSelected(true);
			else if ( "off".equals(mode) )
				controlCenter.menuItemIPFDOff.setSelected(true);
			else
				controlCenter.menuItemIPFDOptimal.setSelected(true);
		}
		else
		{
			controlCenter.menuItemIncrementalPixelFailureDetection.setEnabled(false);
		}
	}
	
	private void setAdaptiveBlankingMenu()
	{
		String psm = configurationVariables.get("Power Saving Mode");
		// "true" maps to On and "on" maps to Force; anything else, including a missing value,
		// selects Off.
		if ( "true".equals(psm)  )
			controlCenter.menuItemAdaptiveBlankingOn.setSelected(true);
		else if ( "on".equals(psm) )
			controlCenter.menuItemAdaptiveBlankingForce.setSelected(true);
		else
			controlCenter.menuItemAdaptiveBlankingOff.setSelected(true);
	}

	private void setModuleTypeMenu()
	{
		// An empty type disables the menu; a null or unmatched type leaves every radio item
		// unchanged.
		if ( "".equals(moduleType) )
			controlCenter.menuItemModuleType.setEnabled(false);

		if ( "V3".equals(moduleType) )
			controlCenter.menuItemV3.setSelected(true);
		if ( "V4".equals(moduleType) )
			controlCenter.menuItemV4.setSelected(true);
		if ( "V5".equals(moduleType) )
			controlCenter.menuItemV5.setSelected(true);
		if ( "V3 HD".equals(moduleType) )
			controlCenter.menuItemV3HD.setSelected(true);
		if ( "V4 HD".equals(moduleType) )
			controlCenter.menuItemV4HD.setSelected(true);
		if ( "V6 19mm".equals(moduleType) )
			controlCenter.menuItemV6_19.setSelected(true);
		if ( "V6 38mm".equals(moduleType) )
			controlCenter.menuItemV6_38.setSelected(true);
	}

	private void setNtcipMenu()
	{
		controlCenter.enableNtcipMenu(haveNtcip);

		if ( ntcipEnabled )
		{
			if ( ntcipOn )
				controlCenter.menuItemNtcipOn.setSelected(true);
			else
				controlCenter.menuItemNtcipOff.setSelected(true);
		}
		else
		{
			controlCenter.menuItemNtcipDisabled.setSelected(true);
		}
	}

	private void setRadarMenu()
	{
		controlCenter.enableRadarMenu(radarIsConfigurable);

		// Any value other than "KPH", including empty, selects miles per hour.
		if ( "KPH".equals(radarUnits) )
			controlCenter.menuItemRadarKph.setSelected(true);
		else
			controlCenter.menuItemRadarMph.setSelected(true);
	}
	
	private void setFlashingBeaconsMenu()
	{
		final String fb = configurationVariables.get("Flashing Beacons Control");
		
		// A missing or unrecognised value selects Off.
		if ( "on".equals(fb) )
			controlCenter.menuItemFlashingBeaconsOn.setSelected(true);
		else if ( "auto".equals(fb) )
			controlCenter.menuItemFlashingBeaconsAuto.setSelected(true);
		else
			controlCenter.menuItemFlashingBeaconsOff.setSelected(true);
	}
	
	@Override
	public void showConnectingStatus(String info)
	{
		reconnectLabel.setText(info);
	}

	@Override
	public void disconnect()
	{
		// Setting the idle flag first makes the next click take the reconnect path rather than
		// forward to the unit display.
		noRecentMouseActivity = true;
		if (displayRefreshTimer != null)
			displayRefreshTimer.stop();
		connectionToServer.connectionTimer.stopTimer();
		reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));
		if ( connectionManager != null )
			connectionManager.disconnect();
	}

	@Override
	public void finish()
	{
		runner.stopRunning();
	}

	public void temporarilyDisconnect()
	{
		noRecentMouseActivity = true;
		if (displayRefreshTimer != null)
			displayRefreshTimer.stop();
		connectionToServer.connectionTimer.stopTimer();
		reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));
		// Unlike disconnect, this calls connectionManager without a null check, so it expects a
		// connection to have been made.
		connectionManager.disconnect();
	}

	private long lastMouseAction = 0;
	private volatile boolean noRecentMouseActivity = false;

	public void notifyOfMouseMovement()
	{
		lastMouseAction = System.currentTimeMillis();
	}

	@Override
	public void mouseMoved(MouseEvent ev)
	{
		// Events are forwarded only while the GUI is not busy and the pane has not been marked
		// idle; otherwise they stop at the glass pane.
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseDragged(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseReleased(MouseEvent ev)
	{
		if (allowMouseClicks && !noRecentMouseActivity)
			redispatchEvent(ev);
	}

	@Override
	public void mouseEntered(MouseEvent ev)
	{
		Object source = ev.getSource();

		// The GPS and runtime labels get a hand cursor instead of redispatch, and only when clicks
		// are allowed and the label is marked clickable.
		if (source == gpsLabel)
		{
			if (allowMouseClicks && gpsLabelCanClick)
			{
				mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		else if (source == runtimeLabel)
		{
			if (allowMouseClicks && runtimeLabelCanClick)
			{
				mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
		}
		else
		{
			if (allowMouseClicks && !noRecentMouseActivity)
				redispatchEvent(ev);
		}
	}

	@Override
	public void mouseExited(MouseEvent ev)
	{
		Object source = ev.getSource();

		if (source == gpsLabel)
		{
			if (allowMouseClicks && gpsLabelCanClick)
			{
				mousePane.setCursor(null);
			}
		}
		else if (source == runtimeLabel)
		{
			if (allowMouseClicks && runtimeLabelCanClick)
			{
				mousePane.setCursor(null);
			}
		}
		else
		{
			if (allowMouseClicks && !noRecentMouseActivity)
				redispatchEvent(ev);
		}
	}

	@Override
	public void mouseClicked(MouseEvent ev)
	{
		Object source = ev.getSource();
		if (source == gpsLabel)
		{
			if (gpsLabelCanClick)
			{
				try
				{
					String gpsData = configurationVariables.get("GPS Data");

					// Readings with no comma are rejected here; after splitting on ", " fewer than
					// two parts means the separator lacked a space, which is reported as bad data.
					if (gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1)
						return;

					String[] data = gpsData.split(", ");

					if (data.length >= 2)
					{
						StringBuffer url = new StringBuffer();
						url.append("http://maps.google.com/maps?q=");
						// The first field is formatted as latitude (flag true) and the second as
						// longitude, joined with '+' in the query.
						url.append(formatGpsReadingForGoogle(data[0], true));
						url.append('+');
						url.append(formatGpsReadingForGoogle(data[1], false));
						Desktop.getDesktop().browse(new URI(url.toString()));
					}
					else
					{
						showText(TR.get("Unable to map location: bad data.") + " (\"" + gpsData + "\")");
					}
				}
				catch (Exception ex)
				{
					// Any failure building the URI or launching the desktop browser is shown as
					// text rather than propagated to the event thread.
					showText(TR.get("Unable to launch web browser:") + " " + ex);
				}
			}
			return;
		}
		if (source == runtimeLabel)
		{
			// The dialog is created once on first click and reused; the log fetch runs on every
			// click.
			if (historicalPowerGraphDialog == null)
				historicalPowerGraphDialog = new HistoricalPowerGraphDialog(ControlCenter.frame);
			fetchEmsLog();
			return;
		}

		// A click while the pane is marked inactive only wakes the reconnect: it is not forwarded.
		// The flags are cleared on the event thread under inactivityLock and notifyAll releases
		// any thread waiting on that lock.
		if (noRecentMouseActivity)
		{
			// Refreshing the timestamp here keeps the idle time from counting the period spent
			// disconnected.
			lastMouseAction = System.currentTimeMillis();
			reconnectLabel.setText(TR.get("     Reconnecting...     "));
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					synchronized (inactivityLock)
					{
						// Clicks stay blocked after waking until setGuiBusy(false) runs, so
						// nothing reaches the unit display before the connection is back.
						allowMouseClicks = false;
						noRecentMouseActivity = false;
						inactivityLock.notifyAll();
					}
				}
			});
		}
		else if (allowMouseClicks)
			redispatchEvent(ev);
	}
	
	
	private Component lastRedispatchedComponent = null;

	private void redispatchEvent(MouseEvent ev)
	{
		lastMouseAction = System.currentTimeMillis();

		Point glassPanePoint = ev.getPoint();
		Point containerPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, rootPane);

		if (containerPoint.y < 0 || containerPoint.x < 0)
			return; // Ignore events above or left of the root pane.
		Component component = SwingUtilities.getDeepestComponentAt(rootPane, containerPoint.x, containerPoint.y);

		Point componentPoint = null;

		if (component != null)
		{
			componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, component);
			// A fresh event is built with the target as source and the point translated into its
			// coordinates; forwarding the original would give the target glass pane coordinates.
			component.dispatchEvent(new MouseEvent(component, ev.getID(), ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev
					.isPopupTrigger()));
		}

		// When the component under the mouse changes, send exit and enter events.
		if (lastRedispatchedComponent != component)
		{

			if (lastRedispatchedComponent != null)
			{
				componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, lastRedispatchedComponent);
				// The previous component gets an exit converted to its own coordinates, then the
				// new one gets an enter, so hover state follows the pointer across components even
				// though real events only reach the glass pane.
				lastRedispatchedComponent.dispatchEvent(new MouseEvent(lastRedispatchedComponent, MouseEvent.MOUSE_EXITED, ev.getWhen(), ev.getModifiers(), componentPoint.x,
						componentPoint.y, ev.getClickCount(), ev.isPopupTrigger()));
			}

			if (component != null)
			{
				componentPoint = SwingUtilities.convertPoint(glassPane, glassPanePoint, component);
				component.dispatchEvent(new MouseEvent(component, MouseEvent.MOUSE_ENTERED, ev.getWhen(), ev.getModifiers(), componentPoint.x, componentPoint.y, ev.getClickCount(), ev
						.isPopupTrigger()));
			}
		}

		// Updated even when no component was found, so leaving the root pane area produces one
		// exit and re-entering later produces a fresh enter.
		lastRedispatchedComponent = component;
	}

}
