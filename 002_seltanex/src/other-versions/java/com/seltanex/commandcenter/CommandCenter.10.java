package com.seltanex.commandcenter;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.gui.TextDialog;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierControlPacketHandler;
import com.seltanex.protocols.carrier.CarrierControlProtocol;
import com.seltanex.protocols.carrier.MsgDebug;
import com.seltanex.protocols.carrier.MsgDebugLog;
import com.seltanex.protocols.carrier.MsgGetBadBatteryReport;
import com.seltanex.protocols.carrier.MsgGetReleasedTRAFIXVersions;
import com.seltanex.protocols.carrier.MsgRevisionNotes;
import com.seltanex.protocols.carrier.MsgSetStatusMessage;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.carrier.MsgSoftwareVersionReport;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.secure.DisconnectListener;
import com.seltanex.protocols.secure.SecureProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgConnectionlessProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgDebugUnit;
import com.seltanex.protocols.solarnetcontrol.MsgLibraryDescription;
import com.seltanex.protocols.solarnetcontrol.MsgResponse;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.solarnet.SolarNetStatusMessageCenter;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Utilities;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

public class CommandCenter implements CmsManager, Comparator<UnitData>, OperatingEnvironment, ChangeListener, DisconnectListener
{
    /** If true, use SMARTZONE mode. */
    public static boolean            SMARTZONE                   = false;

    static JFrame                    frame;
    private static CommandCenter     controlCenter;

    final LibrarianProtocol          localLibraries;

    public static volatile CarrierControlProtocol carrierControlProtocol;

    HashMap<String,PowerUnit> assets = new HashMap<>();

    
    private final ArrayDeque<AugmentedRunnable<MsgResponse>> messageResponseQueue = new ArrayDeque<>();

    public volatile SolarNetControlProtocol solarnetControlProtocol;

    public  SolarNetDebugLogViewer debugLogViewer;
    
    public SolarNetStatusMessageCenter.StatusMessage statusMessage;
    
    public static String currentSolarNetOrganizationName;


    class MyCarrierControlPacketHandler extends CarrierControlPacketHandler
    {
        @Override
        public void debugLog(MsgDebugLog msg)
        {
            if (debugLogViewer == null)
                debugLogViewer = new SolarNetDebugLogViewer(CommandCenter.this);
            debugLogViewer.handleLogs(msg);
        }

        @Override
        public void statusMessage(MsgSetStatusMessage msg) {
            statusMessage = msg.message;
            if (statusMessage != null) {
                long expirationDate = statusMessage.expirationDate;
                String message_text = statusMessage.message;
                // The message is shown only if it has text and either has no expiry (zero or
                // negative) or expires in the future. The status message is stored even when it is
                // not shown.
                if ((expirationDate <= 0 || expirationDate > System.currentTimeMillis()) && (message_text != null && !"".equals(message_text)))
                    info(message_text);
            }
        }

        @Override
        public void debug(MsgDebug msg)
        {
            if (msg.result != null && !"".equals(msg.result))
            {
                if (msg.checkForDuplicateSolarcomms)
                {
                    TextDialog td = new TextDialog("Duplicate Unit Reports", msg.result);
                }
                else if (msg.fetchDuplicateSolarcommsInSolarTechOrganization)
                {
                    // The result is read as tab-separated unit IDs. The trim stops leading or
                    // trailing whitespace from adding empty entries at the ends.
                    String[] ids = msg.result.trim().split("\t");
                    if (JOptionPane.showConfirmDialog(frame, "Eliminate "+ids.length+" duplicates from SolarTech?") == JOptionPane.OK_OPTION)
                    {
                        for (String id : ids)
                        {
                            PowerUnit a = assets.get(id);
                            // IDs with no matching local unit are logged and skipped, so one
                            // unknown ID does not stop the rest.
                            if (a != null)
                            {
                                // Edits a copy of the unit data rather than the live object, then
                                // marks it deleted and clears its organization, connection and
                                // password. The ID is rewritten so the deleted record stays
                                // distinct from the unit it duplicated.
                                UnitData ud = new UnitData(a.unitData);
                                ud.active = false;
                                ud.deleted = true;
                                ud.solarnetOrganization = null;
                                ud.connectionAddress = null;
                                ud.connectionType = null;
                                ud.useConnectionlessProtocol = false;
                                ud.password = null;
                                ud.solarcommID = "[deleted duplicate of "+ud.solarcommID+"]";
                                controlCenter.updateUnit(ud);
                                Log.info("CC3000", "Deleted %s", id);
                            }
                            else
                                Log.error("CC3000", "Don't have a unit with ID %s", id);
                        }
                    }
                }
                else if (msg.deleteFontFromDatabase)
                {
                    // This test cannot pass, because the outer check already requires a non-empty
                    // result; in practice only the success message is reached.
                    if (msg.result == null || msg.result.isEmpty())
                    {
                        alert("Font with md5 "+msg.targetDeleteFontMd5+" couldn't be removed.");
                    }
                    else
                    {
                        info("Removed font "+msg.result+", with md5 "+msg.targetDeleteFontMd5+", from the database.");
                    }
                }
                else if (msg.getUnitTimes)
                {
                    TextDialog td = new TextDialog("Organization Unit Time Report", msg.result);
                }
                else
                {
                    TextDialog td = new TextDialog("Failed Upgrade Report", msg.result);
                }
            }
        }

        @Override
        public void termsAndConditions(MsgSetTermsAndConditions msg)
        {
            LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Terms and Conditions"), msg.terms, TR.get("I Agree"), TR.get("I Refuse"), false, false);
            if (d.queryUser())
            {
                // Reuses the received message as the reply: it is marked as agreed and no longer a
                // query, and the terms text is cleared before sending it back.
                msg.agree = true;
                msg.query = false;
                msg.terms = null;
                msg.smartzone = CommandCenter.SMARTZONE;
                
                try
                {
                    carrierControlProtocol.send(msg);
                }
                catch (Exception | Error ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to record agreement on the server: "+ex);
                }
            }
            else
            {
                alert("We are sorry that you cannot agree to the terms and conditions of using Command Center.");
                // Refusing the terms ends the whole application.
                System.exit(0);
            }
        }

        @Override
        public void revisionNotes(MsgRevisionNotes msg)
        {
            LargeOptionDialog d = new LargeOptionDialog(frame, TR.get("Release Notes"), msg.notes, TR.get("Acknowledge"), TR.get("Review Later"), false, true);
            if (d.queryUser())
            {
                // Same reply pattern as the terms: the notes are cleared so the long text is not
                // sent back. Choosing "Review Later" sends nothing.
                msg.query = false;
                msg.acknowledgeNotes = true;
                msg.notes = null;
                try
                {
                    carrierControlProtocol.send(msg);
                }
                catch (Exception | Error ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to record review on the server: "+ex);
                }
            }
        }
        
        @Override
        public void badBatteryReport(MsgGetBadBatteryReport msg)
        {
            // One message type is used both ways: a request built locally is forwarded to the
            // server, and a response from the server is shown. A response with no report only
            // produces an alert.
            if(msg.isRequest())
            {
                try
                {
                    carrierControlProtocol.send(msg);                    
                }
                catch (IOException ex)
                {
                    Log.warn("CC3000", ex);
                    alert("Unable to request Bad Battery Report");
                }
            }
            else if (msg.isResponse() && msg.hasReport())
            {
                List<BadBatteryReportData> report = msg.getReport();
                if(report != null)
                {
                    new BadBatteryReportDialog(frame, currentSolarNetOrganizationName, report).setVisible(true);
                }
            }
            else if (msg.isResponse())
            {
                Log.info("CC3000", "Received an empty BadBatteryRecord Report Response");
                alert("Received an empty Bad Battery Report");
            }
        }
        
        @Override
        public void getReleasedTRAFIXSoftwareVersions(MsgGetReleasedTRAFIXVersions msg)
        {
            Log.info("CC3000", "Received list of software versions");
            
            if(msg.isResponse() && msg.hasVersions())
            {
                JPanel panel = new JPanel(new FlowLayout());
                
                JComboBox<String> comboBox = new JComboBox<>(msg.getVersions().toArray(new String[0]));
                // Preselects the last version in the list. This assumes the list is not empty,
                // which hasVersions() is expected to guarantee.
                comboBox.setSelectedIndex(msg.getVersions().size()-1);
                panel.add(new JLabel("Find units whose software version is before:"));
                panel.add(comboBox);
                
                int retVal = JOptionPane.showConfirmDialog(null, panel, SoftwareVersionReportDialog.REPORT_TITLE, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

                if(retVal == JOptionPane.OK_OPTION)
                {
                    String selectedTargetSoftwareVersion = (String) comboBox.getSelectedItem();
                    
                    // A blank selection is treated as a cancel, and no request is sent.
                    if (selectedTargetSoftwareVersion != null && !selectedTargetSoftwareVersion.isEmpty())
                    {
                        MsgSoftwareVersionReport req = new MsgSoftwareVersionReport();
                        req.setTargetSoftwareVersion(selectedTargetSoftwareVersion);
                        
                        try
                        {
                            carrierControlProtocol.send(req);                    
                        }
                        catch (IOException ex)
                        {
                            Log.warn("CC3000", ex);
                            alert("Unable to request Software Version Report");
                        }
                    }
                }
            }
        }
        
        @Override
        public void getSoftwareVersionReport(MsgSoftwareVersionReport msg)
        {
            if (msg.isResponse() && msg.hasReport())
            {
                new SoftwareVersionReportDialog(frame, msg.getReport()).setVisible(true);
            }
            else if (msg.isResponse())
            {
                Log.info("CC3000", "Received an empty Software Version Report Response");
                alert("Received an empty Software Version Report");
            }
        }
    }           

    @Override
	public void connectionClosed(SecureProtocol p)
	{
		// Only a null protocol triggers the cleanup and reconnect; a non-null argument is ignored.
		if (p == null)
		{
			Log.info("CC3000", "Connection closed!!!!!");
			
			// Every known unit is told about the closed link before the reconnect starts.
			for(PowerUnit u: assets.values())
			{
				u.connectionClosed();
			}
			
			// Reconnects on a separate thread after a one second pause, so the caller returns at
			// once and the reconnect attempt does not run inside the close notification. Any
			// failure is only logged, and no further retry is scheduled from here.
			new Thread(new Runnable() {
				@Override
				public void run()
				{
					Utilities.sleep(1000);
					try
					{
						connectToSolarNet();
					}
					catch(Exception | Error e)
					{
						Log.error("CC3000", e);
					}
				}
			}).start();
		}
	}


    /**
     * These static helpers all go through the single controlCenter instance, so they must only be
     * called after it has been set.
     */
    public static void unitTransientDataChanged()
	{
		if (controlCenter.mapPage != null) controlCenter.mapPage.unitTransientDataChanged();
		if (controlCenter.powerManagementPage != null) controlCenter.powerManagementPage.unitTransientDataChanged();
	}

    public void setLibraryFontFamily(String fontFamily)
    {
        try
        {
            System.out.println("Setting the font family to "+fontFamily);
            MsgLibraryDescription msg = new MsgLibraryDescription();
            msg.query = false;
            // Width -1 together with query=false sends this as an update of the font family only.
            msg.width = -1;
            msg.fontFamily = fontFamily;
            solarnetControlProtocol.sendMessage(msg);
        }
        catch (Exception ex)
        {
            Log.error("CC3000", ex);
        }
    }

	public static OperatingEnvironment getOperatingEnvironment()
	{
		return controlCenter;
	}



	public static MessageManagementPage getLibraryManager()
    {
        return controlCenter.libraryManager;
    }


    /**
     * Fills sizes[0..2] with small integers chosen by board dimensions, so the array must hold at
     * least three elements. The thresholds are checked from the largest (200x130) down to the
     * smallest (64x32), and smaller boards get larger values. When not editing, the height limits
     * scale with the window; when editing they are fixed and the values are mostly one step
     * larger.
     */
    public static void getPixelDisplaySizes(int boardWidth, int boardHeight, int[] sizes, boolean editing)
    {
        Dimension d = controlCenter.mainFrame.getSize();
        // Maps the main window height into a scale factor: 400 px is treated as fixed chrome and
        // the rest is measured against 600 px. For example, a 1000 px tall frame gives
        // (1000-400)/600 = 1.0, so the height limits below apply unscaled, while a 700 px frame
        // gives 0.5 and halves them. A frame shorter than 400 px makes the factor negative, and no
        // board height then passes any test, so every board falls through to the smallest sizes.
        double heightFactor = ((double)d.height-400) / 600.0;
        
        if(!editing)
        {
            // Width limits stay fixed here; only the height limits scale with the window.
            if (boardWidth<=200 && boardHeight<=130*heightFactor)
            {
                if (boardWidth<=120 && boardHeight<=90*heightFactor)
                {
                    if (boardWidth<=90 && boardHeight<=70*heightFactor)
                    {
                        if (boardWidth<=80 && boardHeight<=40*heightFactor)
                        {
                            if (boardWidth<=64 && boardHeight<=32*heightFactor)
                            {
                                sizes[0] = 4;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            }
                            else
                            {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        }
                        else
                        {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    }
                    else 
                    {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 0;
                    }
                }
                else
                {
                    sizes[0] = 1;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            }
            else // major size
            {
                sizes[0] = 1;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
        else
        {
            // The editing branch uses the same width and height thresholds with no window scaling.
            if (boardWidth<=200 && boardHeight<=130)
            {
                if (boardWidth<=120 && boardHeight<=90)
                {
                    if (boardWidth<=90 && boardHeight<=70)
                    {
                        if (boardWidth<=80 && boardHeight<=40)
                        {
                            if (boardWidth<=64 && boardHeight<=32)
                            {
                                sizes[0] = 5;
                                sizes[1] = 2;
                                sizes[2] = 2;
                            }
                            else
                            {
                                sizes[0] = 3;
                                sizes[1] = 2;
                                sizes[2] = 1;
                            }
                        }
                        else
                        {
                            sizes[0] = 3;
                            sizes[1] = 1;
                            sizes[2] = 1;
                        }
                    }
                    else 
                    {
                            sizes[0] = 2;
                            sizes[1] = 1;
                            sizes[2] = 1;
                    }
                }
                else
                {
                    sizes[0] = 2;
                    sizes[1] = 1;
                    sizes[2] = 0;
                }
            }
            else // major size
            {
                sizes[0] = 2;
                sizes[1] = 0;
                sizes[2] = 0;
            }
        }
    }

	public static void debugUnit(PowerUnit entry)
	{
		try
		{
			MsgDebugUnit msg = new MsgDebugUnit();
			msg.unitID = entry.solarnetID;
			controlCenter.solarnetControlProtocol.sendMessage(msg);
		}
		catch(Exception | Error o)
		{
			Log.error("CC3000", o);
		}

	}

    public static void handleConnectionlessProtocol(PowerUnit entry)
    {
        try
        {
            MsgConnectionlessProtocol msg = new MsgConnectionlessProtocol();
            msg.unitID = entry.solarnetID;
            // Fixed network ID used for every connectionless-protocol request.
            msg.networkID = "solarnet";
            controlCenter.solarnetControlProtocol.sendMessage(msg);
        }
        catch(Exception | Error o)
        {
            Log.error("CC3000", o);
        }
    }

    public static void showUnitPositionHistoryDialog()
    {
        controlCenter.unitPositionHistoryDialog.show();
    }

    public static String getCurrentServer()
    {
        return controlCenter.currentServer;
    }
    public static void addPowerComponent(Component c)
    {
        controlCenter.powerComponents.add(c);
    }

    public static void addPowerAlternativeComponent(Component c)
    {
        controlCenter.powerAlternativeComponents.add(c);
    }

	public static MsgUserAccount getSolarNetAccount()
	{
		return controlCenter.solarnetAccount;
	}

	@Override
	public LibrarianProtocol getLibrarian()
	{
		return localLibraries;
	}

	@Override
	public void doneWithLibrarian(LibrarianProtocol lp)
	{
		// Do nothing.
	}

	public void enqueueResponseHandler(AugmentedRunnable<MsgResponse> r)
	{
		// Handlers are kept in arrival order. Nothing here synchronizes access to the queue.
		messageResponseQueue.add(r);
	}

    public static void setCurrentTab(int i)
    {
        controlCenter.mainTabs.setSelectedIndex(i);
    }

    public static void setMessageBoardQuickFilterText(String text)
    {
    	controlCenter.powerManagementPage.searchField.setText(text);
    }


    public static void setRSTQuickFilterText(String text)
    {
        controlCenter.rstManagementPage.searchField.setText(text);
    }

    public static void setSLTQuickFilterText(String text)
    {
        controlCenter.sltManagementPage.searchField.setText(text);
    }

	public static void sendControlMessage(SolarNetControlMessage message) throws IOException
	{
		controlCenter.solarnetControlProtocol.sendMessage(message);
	}

	public static InputStream getResourceAsStream(String resourceName)
	{
		// Loads the resource through the class loader, so the name is resolved from the classpath
		// root rather than relative to this package.
		return controlCenter.getClass().getClassLoader().getResourceAsStream(resourceName);
	}

    public static Rectangle getMaximumWindowBounds()
    {
        try
        {
            // Falls back to a 1920x1080 rectangle at the origin when the graphics environment
            // cannot be queried, for example when no display is available.
            return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        catch(Exception | Error e)
        {
            Log.error("CC3000", e);
            // Return something as a fallback.
            return new Rectangle(0, 0, 1920, 1080);
        }
    }


}
