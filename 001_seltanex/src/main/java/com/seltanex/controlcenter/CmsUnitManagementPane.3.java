package com.seltanex.controlcenter;
import com.seltanex.gui.TR;
import com.seltanex.gui.TransparentLabel;
import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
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

public class CmsUnitManagementPane extends JLayeredPane
implements ActionListener,
EventsPacketHandler,
MediaFetcher,
OperatingEnvironment,
MouseListener,
MouseMotionListener,
NetworkConnectClient,
CmsUnitManager
{
    private JPanel rootPane;
    private JPanel mousePane;
    private TransparentLabel glassPane;
    private JLabel runtimeLabel;
    private JLabel gpsLabel;
    private TransparentLabel reconnectLabel;
    private HistoricalPowerGraphDialog historicalPowerGraphDialog;

    private Timer displayRefreshTimer;
    
    private volatile boolean allowMouseClicks=false;
    private boolean gpsLabelCanClick=false;
    private boolean runtimeLabelCanClick=false;
    
private final ConnectionClass connectionToServer;
private final Runner runner=new Runner();

private DirectConnectionManager connectionManager;


// Guards changes to allowMouseClicks and noRecentMouseActivity; waiters are woken when the state changes.
private final Object inactivityLock=new Object();


public boolean haveNtcip=false;
public boolean ntcipEnabled=false;
public boolean ntcipOn=false;

public boolean radarIsConfigurable=false;
public String radarUnits="";

public String moduleType;

public HashMap<String,String> configurationVariables=new HashMap<String,String>();


public ControlCenter controlCenter;

private long lastMouseAction=0L;
private volatile boolean noRecentMouseActivity=false;


private void setModuleTypeMenu()
{
    // An empty module type only disables the menu. Any value that matches none of the cases leaves
    // the previous radio selection in place.
    if("".equals(moduleType))
    {
        // disable module type menu
        controlCenter.menuItemModuleType.setEnabled(false);
    }

    if("V3".equals(moduleType))
    {
        controlCenter.menuItemV3.setSelected(true);
    }
    if("V4".equals(moduleType))
    {
        controlCenter.menuItemV4.setSelected(true);
    }
    if("V5".equals(moduleType))
    {
        controlCenter.menuItemV5.setSelected(true);
    }
    if("V3 HD".equals(moduleType))
    {
        controlCenter.menuItemV3HD.setSelected(true);
    }
    if("V4 HD".equals(moduleType))
    {
        controlCenter.menuItemV4HD.setSelected(true);
    }
    if("V6 19mm".equals(moduleType))
    {
        controlCenter.menuItemV6_19.setSelected(true);
    }
    if("V6 38mm".equals(moduleType))
    {
        controlCenter.menuItemV6_38.setSelected(true);
    }
}

private void setNtcipMenu()
{
    controlCenter.enableNtcipMenu(haveNtcip);
    // The Disabled selection wins over ntcipOn whenever NTCIP is not enabled.
    if(ntcipEnabled)
    {
        if(ntcipOn)
        {
            controlCenter.menuItemNtcipOn.setSelected(true);
        }
        else
        {
            controlCenter.menuItemNtcipOff.setSelected(true);
        }
    }
    else
    {
        controlCenter.menuItemNtcipDisabled.setSelected(true);
    }
}

private void setRadarMenu()
{
    controlCenter.enableRadarMenu(radarIsConfigurable);
    // Any value other than exactly "KPH", including null or empty, selects MPH.
    if("KPH".equals(radarUnits))
    {
        controlCenter.menuItemRadarKph.setSelected(true);
    }
    else
    {
        controlCenter.menuItemRadarMph.setSelected(true);
    }
}

private void setFlashingBeaconsMenu()
{
    String fb=configurationVariables.get("Flashing Beacons Control");

    // A missing variable or any unknown value selects Off.
    if("on".equals(fb))
    {
        controlCenter.menuItemFlashingBeaconsOn.setSelected(true);
    }
    else if("auto".equals(fb))
    {
        controlCenter.menuItemFlashingBeaconsAuto.setSelected(true);
    }
    else
    {
        controlCenter.menuItemFlashingBeaconsOff.setSelected(true);
    }
}

@Override
public void showConnectingStatus(String info)
{
    reconnectLabel.setText(info);
}

@Override
public void disconnect()
{
    // Setting this makes every forwarding handler drop events, and the next click on the pane
    // starts a reconnect.
    noRecentMouseActivity=true;

    if(displayRefreshTimer!=null)
    {
        displayRefreshTimer.stop();
    }

    connectionToServer.connectionTimer.stopTimer();

    // The text tells the user to click. That click arrives in mouseClicked, which reconnects
    // because noRecentMouseActivity is now true.
    reconnectLabel.setText(TR.get("Disconnected. Click here to reconnect."));//$NON-NLS-1$
    if(connectionManager!=null)
    {
        connectionManager.disconnect();
    }
}


@Override
public void finish()
{
    runner.stopRunning();
}


public void temporarilyDisconnect()
{
    noRecentMouseActivity=true;

    if(displayRefreshTimer!=null)
    {
        displayRefreshTimer.stop();
    }

    connectionToServer.connectionTimer.stopTimer();

    reconnectLabel.setText(TR.get("Disconnected due to inactivity. Click here to reconnect."));//$NON-NLS-1$
    // Unlike disconnect(), this assumes connectionManager has already been set.
    connectionManager.disconnect();
}


private int serverReconnectionCount=0;


public void notifyOfMouseMovement()
{
    // This only stamps the time. The idle check that reads it is outside this class.
    lastMouseAction=System.currentTimeMillis();
}


@Override
public void mouseMoved(MouseEvent ev)
{
    // Events are forwarded only while clicks are allowed and the pane has not gone idle. The same
    // two checks guard every forwarding handler.
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}

    
@Override
public void mouseDragged(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}


@Override
public void mousePressed(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}

    
@Override
public void mouseReleased(MouseEvent ev)
{
    if(allowMouseClicks)
    {
        if(!noRecentMouseActivity)
        {
            redispatchEvent(ev);
        }
    }
}


@Override
public void mouseEntered(MouseEvent ev)
{
    Object source=ev.getSource();
    
    // The GPS and runtime labels only switch the hand cursor. Their enter and exit events are not
    // forwarded, so the target tracking in redispatchEvent does not see them.
    if(source==gpsLabel)
    {
        if(allowMouseClicks)
        {
            if(gpsLabelCanClick)
            {
                mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        if(allowMouseClicks)
        {
            if(runtimeLabelCanClick)
            {
                mousePane.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
    }
    
    else
    {
        if(allowMouseClicks)
        {
            if(!noRecentMouseActivity)
            {
                redispatchEvent(ev);
            }
        }
    }
}


@Override
public void mouseExited(MouseEvent ev)
{
    Object source=ev.getSource();
    
    if(source==gpsLabel)
    {
        if(allowMouseClicks)
        {
            if(gpsLabelCanClick)
            {
                // A null cursor makes mousePane inherit its parent's cursor again.
                mousePane.setCursor(null);
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        if(allowMouseClicks)
        {
            if(runtimeLabelCanClick)
            {
                mousePane.setCursor(null);
            }
        }
    }
    
    else
    {
        if(allowMouseClicks)
        {
            if(!noRecentMouseActivity)
            {
                redispatchEvent(ev);
            }
        }
    }
}


@Override
public void mouseClicked(MouseEvent ev)
{
    Object source=ev.getSource();
    
    if(source==gpsLabel)
    {
        if(gpsLabelCanClick)
        {
            try
            {
                String gpsData=configurationVariables.get("GPS Data");
                
                // GPS Data must be a pair separated by a comma, such as "lat, lon". Null, empty,
                // "No Fix" and "N/A" are skipped without any message.
                if(gpsData!=null && !"".equals(gpsData) && !"No Fix".equals(gpsData) && !"N/A".equals(gpsData) && gpsData.indexOf(',')!=-1)
                {
                    // The split is on comma plus space. A value like "40.1,-111.6" passes the
                    // indexOf check but gives a single element and shows the bad-data message.
                    String[] data=gpsData.split(", ");
                    
                    if(data.length>=2)
                    {
                        StringBuffer url=new StringBuffer();
                        
                        url.append("http://maps.google.com/maps?q=");
                        url.append(formatGpsReadingForGoogle(data[0],true));
                        url.append('+');
                        url.append(formatGpsReadingForGoogle(data[1],false));

                        Desktop.getDesktop().browse(new URI(url.toString()));
                    }
                    else
                    {
                        showText(TR.get("Unable to map location: bad data.")+" (\""+gpsData+"\")");
                    }
                }
            }
            catch (Exception ex)
            {
                showText(TR.get("Unable to launch web browser:")+" "+ex);
            }
        }
    }
    
    else if(source==runtimeLabel)
    {
        // The dialog is created on first use and reused after that. Data arrives through
        // fetchEmsLog, which does not depend on gpsLabelCanClick.
        if(historicalPowerGraphDialog==null)
        {
            historicalPowerGraphDialog=new HistoricalPowerGraphDialog(ControlCenter.frame);
        }
        fetchEmsLog();
    }
    
    else
    {
        // While the pane is idle, any click outside the two labels only starts reconnection and is
        // not forwarded. Both flags are reset on the event thread under inactivityLock, and
        // notifyAll wakes whatever is waiting for the state to change.
        if(noRecentMouseActivity)
        {
            // Resetting lastMouseAction first means the inactivity check does not disconnect again
            // right away.
            lastMouseAction=System.currentTimeMillis();
            
            serverReconnectionCount=0;
            
            reconnectLabel.setText(TR.get("     Reconnecting...     "));//$NON-NLS-1$
            SwingUtilities.invokeLater
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        synchronized(inactivityLock)
                        {
                            // allowMouseClicks goes back to false here, so clicks stay blocked
                            // until the waiting side turns them on again once it is connected.
                            allowMouseClicks=false;
                            noRecentMouseActivity=false;
                            inactivityLock.notifyAll();
                        }
                    }
                }
            );
        }
        else if(allowMouseClicks)
        {
            redispatchEvent(ev);
        }
    }
}


private Component lastRedispatchedComponent=null;


// Forwards a glass pane mouse event to the deepest component beneath it, and sends
// exit/enter events when the target component changes.
private void redispatchEvent(MouseEvent ev)
{
    // Every forwarded event counts as activity and pushes back the idle disconnect.
    lastMouseAction=System.currentTimeMillis();    

    Point glassPanePoint=ev.getPoint();
    Point containerPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,rootPane);   

    // A point above or left of rootPane finds no component, and lastRedispatchedComponent stays as
    // it was, so no exit event is sent for it.
    if(containerPoint.y>=0 && containerPoint.x>=0)
    {
        Component component=SwingUtilities.getDeepestComponentAt(rootPane,containerPoint.x,containerPoint.y);

        Point componentPoint=null;

        if(component!=null)
        {
            componentPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,component);
            // The event is rebuilt with the target as its source and its coordinates in the
            // target's frame. Dispatching the original glass pane event would hit the wrong
            // component at the wrong point.
            component.dispatchEvent(new MouseEvent(component,ev.getID(),ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
        }

        // On a target change the exit goes to the old component and the enter to the new one. The
        // enter event reuses componentPoint, which is relative to the old component when there was
        // one, so the new component sees the old coordinates.
        if(lastRedispatchedComponent!=component)
        {
            if(lastRedispatchedComponent!=null)
            {
                componentPoint=SwingUtilities.convertPoint(glassPane,glassPanePoint,lastRedispatchedComponent);
                lastRedispatchedComponent.dispatchEvent(new MouseEvent(lastRedispatchedComponent,MouseEvent.MOUSE_EXITED,ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
            }

            if(component!=null)
            {
                component.dispatchEvent(new MouseEvent(component,MouseEvent.MOUSE_ENTERED,ev.getWhen(),ev.getModifiers(),componentPoint.x,componentPoint.y,ev.getClickCount(),ev.isPopupTrigger()));
            }
        }
        lastRedispatchedComponent=component;
    }
}

}
