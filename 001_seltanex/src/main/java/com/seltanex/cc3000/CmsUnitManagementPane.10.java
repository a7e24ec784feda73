package com.seltanex.cc3000;

import com.seltanex.commandcenter.CmsUnitManager;
import com.seltanex.display.SolartechVsAgile;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Message;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.PixelTestPattern;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.SfmString;
import com.seltanex.formats.StaticString;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.CapabilitiesPacket;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.DisplayIntensityPacket;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.protocols.displaydriver.SequencePacket;
import com.seltanex.protocols.displaydriver.SignStatusPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.render.LocalDisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Color;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;

public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher, OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
    private DisplayDriverProtocol displayDriver;
    public LibrarianProtocol librarian;
    private SchedulerProtocol scheduler;
    private InfoProtocol infoDaemon;
    
    private LocalDisplayFontManager fontManager;
    
    private String currentSequence = "";
    private Sequence currentMessage = null;
    
    private BufferJPanel boardDisplayPanel = null;
    private BufferJPanel previewPanel = null;
    
    private SequenceRenderer sequenceRenderer = null;
    private SequenceRenderer previewRenderer = null;
    
    private MonthCalendar scheduleCalendar;
    
    private JLabel statusLabel;
    private JLabel sizeLabel;
    private JLabel nowPlayingLabel;
    private JButton clearOverrideButton;
    
    private String signStatusFlashingBeaconText = "";
    private String signStatusPixelFailureText = "";
    private volatile int signStatusCode = 0; // code == 0 => normal mode
    
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    public final String unitName;
    public int boardWidth;
    public int boardHeight;
    private int hardwareFrameDelay;
    
    private String overrideMessage = "";
    
    public boolean ntcipActive = false;
    public int rowCount = 3;
    public int modulesPerRow = 8;
    
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();
     
    public final SpecialEffects specialEffects = new SpecialEffects();
    
    private int resetProgress = 0;
    private volatile boolean resetSchedules = false;
    
    public ControlCenter controlCenter;
    
    /** 
     * Clears the override sequence and requests the schedule list so that the
     * schedules can be reset once the list arrives.
     */
    private void clearSchedules()
    {
        resetSchedules = true;

        try
        {
            scheduler.setOverrideSequence("");
            displayProgress(++resetProgress);
            
            scheduler.requestScheduleList();
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to find schedules to reset them."));
            resetSchedules = false;
            clearProgress();
        }
    }
    
    
    /**
     * Erases any saved configuration variables and then sets a few selected
     * ones, the photocell limits, the font list and the communications secret
     * back to default values through the sign's info daemon.
     */
    private void clearSettings()
    {
        try
        {
            infoDaemon.sendCommand("Reset Configuration Variables",1,"");
            configurationVariables.clear();
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            displayProgress(++resetProgress);
            alert(TR.get("Unable to reset the configuration variables: ")+ex);
        }
        
        try
        {
            infoDaemon.sendConfiguration("Battery Voltage Offset", "0.3");
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set the battery voltage offset:")+" "+ex);
        }
        displayProgress(++resetProgress);

        try
        {
            infoDaemon.sendConfiguration("Temperature Offset", "0");
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set the temperature offset:")+" "+ex);
        }
        displayProgress(++resetProgress);

        try
        {
            infoDaemon.setPhotocellLimits(1500, 3750);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set photocell limits: ")+ex);
        }
        displayProgress(++resetProgress);

        if ( SolartechVsAgile.solartech )
        {
            sendFontList("english");
        }
        else
        {
            sendFontList("agile");
        }
        
        try
        {
            infoDaemon.setSecret(new byte[0]);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to set communications secret: ")+ex);
        }
        displayProgress(++resetProgress);
    }
    
    
    /**
     * Default schedules used when the sign is reset: on solartech signs a
     * battery voltage event schedule that shows the low battery warning.
     */
    public void insertDefaultSchedules()
    {
        try 
        {
            if ( SolartechVsAgile.solartech )
            {
                Schedule s = new EventSchedule(1, "BatteryVoltage", 0,
                    109, 2000, "Low Battery Warning");
            
                scheduler.send(s);
            }
            displayProgress(++resetProgress);
        }
        catch (IOException ex)
        {
            alert(TR.get("Unable to insert the default schedules: ")+ex);
        }
    }
    
    /**
     * Set the default sequence to blank, then build the low-battery warning
     * sequence (solartech only) and upload it ( {@link #librarian librarian}
     * .sendItem(seq) ), followed by the pixel test pattern.
     */
    private void insertDefaultMessages()
    {
        try 
        {
            scheduler.setDefaultSequence("_blank");
        }
        catch (IOException ex) 
        {
            alert(TR.get("Unable to reinitialize default message: ")+ex);
        }
        displayProgress(++resetProgress);
        
        if ( SolartechVsAgile.solartech )
        {
            SequenceBuffer buf = new SequenceBuffer("Low Battery Warning");
            buf.addStage(new Message(new SfmString(3, "\u0003\nCAUTION\n\n"), "", 2000), 2000, 0);
            buf.addStage(new Message(new StaticString(""), "", 2000), 2000, 0);
            try 
            {
                librarian.sendItem(buf);
            }
            catch (IOException ex) 
            {
                alert(TR.get("Unable to load loaw battery warning message: ")+ex);
            }
        }
        displayProgress(++resetProgress);
        
        try 
        {
            librarian.sendItem(PixelTestPattern.get(boardWidth, boardHeight));
        }
        catch (IOException ex) 
        {
            alert(TR.get("Unable to load pixel test pattern: ")+ex);
        }
        displayProgress(++resetProgress);
    }

    
    /**
     * Used for pausing this program while an unknown config variable is
     * requested from the sign.
     */
    public String waitForConfigVariable( String id )
    {
        int tries = 0;
        
        synchronized ( configWaitLock )
        {
            while ( tries < 30 && configurationVariables.containsKey(id) == false )
            {
                try 
                {
                    configWaitLock.wait(1000);
                } 
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                }
                
                tries++;
            }
            
            if ( configurationVariables.containsKey(id) )
            {
                return configurationVariables.get(id);
            }
            else
            {
                return "";
            }
        }
    }
    
    private final Object configWaitLock = new Object();
    

    /**
     * Catch a few packets through this packet handler object so we can:
     * <ol>
     * <li>Work out the current sequence playing on the sign via the sequence packet
     * <li>Work out what the sign's display capabilities are (resolution, frame delay) via the capabilities packet
     * <li>Put together the sign status information from: A) the sign's error code and B) the pixel failure report
     * </ol>
     */
    class MyPacketHandler extends PacketHandler
    {
        @Override
        public void sequencePacket(SequencePacket packet)
        {
            try
            {
                Sequence oldMessage = currentMessage;
                Sequence sequence = currentMessage = new NestedSequence(packet.getSequence());
                String seq = sequence.getTitle();

                Log.info("CMS","board is displaying: %s",seq);

                nowPlayingLabel.setText(TR.get("Now Displaying: ") + seq);

                if ((signStatusCode != 0 && signStatusCode != 254) || sequenceRenderer == null)
                {
                    Log.warn("CMS","CmsUnitManagementPane.sequencePacket: " +
                        "got the sequence but we don't have a sequenceRenderer. " +
                        "sign status code == " + signStatusCode);
                }
                else if ( sequence.equals(oldMessage) == false )
                {
                    currentSequence = seq;

                    Sequence s = sequenceRenderer.getSequence();

                    if ( sequence.equals(s) == false )
                    {
                        sequenceRenderer.setRender(false);
                        
                        if ( s != null )
                        {
                            s.dispose();
                        }
                        
                        Log.info("CMS",("should now be displaying: " + sequence));

                        sequenceRenderer.setSequence(new NestedSequence(sequence));
                        sequenceRenderer.reloadSequence(new NestedSequence(sequence));
                    }
                    else
                    {
                        Log.info("CMS",("not doing anything to the renderer since we're already displaying it."));
                        sequenceRenderer.setRender(true);
                    }
                }
                else
                {
                    Log.info("CMS",("Turning render on."));
                    sequenceRenderer.setRender(true);
                }

                if ( displayDriver.getProtocolVersion() < 1)
                {
                    displayDriver.everythingWorkingPerfectly();
                }
                else
                {
                    refreshCmsInformation();
                }

                setSignStatusLabel();
            }
            catch (IOException e)
            {
                alert(TR.get("Unable to retrieve message ")+packet.getSequenceName()+": "+e.toString());
            }
        }

        @Override
        public void capabilitiesPacket(CapabilitiesPacket packet)
        {
            int drawTime = hardwareFrameDelay = packet.frameDelay;
            int[] sizes = new int[3];
            getPixelDisplaySizes(packet.boardWidth, packet.boardHeight, sizes, false);
            boardDisplayPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);

            if (sequenceRenderer == null)
            {
                sequenceRenderer = new SequenceRenderer("BoarDisplayPanelRenderer", boardDisplayPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                sequenceRenderer.setSequence(new BlankSequence( packet.boardWidth,packet.boardHeight));
                sequenceRenderer.start();
            }
            
            sequenceRenderer.setMinimumDrawDelay(drawTime);
            Log.info("CMS","Processed the capabilities packet and set up the sequence renderer.");
            
            previewPanel.resizeBoard(packet.boardWidth, packet.boardHeight, sizes[0], sizes[1], sizes[2]);
            if (previewRenderer == null)
            {
                previewRenderer = new SequenceRenderer("BoardPreviewRenderer", previewPanel, fontManager, drawTime, CmsUnitManagementPane.this, specialEffects, false);
                previewRenderer.setSequence(new BlankSequence(packet.boardWidth, packet.boardHeight));
                previewRenderer.start();
            }

            previewRenderer.setMinimumDrawDelay(drawTime);
            
            SwingUtilities.invokeLater(new CapabilitiesPacketRunnable(packet));
        }
        
        final class CapabilitiesPacketRunnable implements Runnable
        {
            final CapabilitiesPacket packet;
            
            public CapabilitiesPacketRunnable(CapabilitiesPacket packet)
            {
                this.packet = packet;
            }
            
            @Override
            public void run()
            {
                if (progressLabel == PROGRESS_INITIATING)
                {
                    displayProgress(++progressValue);
                }

                boardWidth = packet.boardWidth;
                boardHeight = packet.boardHeight;
                int drawTime = hardwareFrameDelay = packet.frameDelay;
                
                sizeLabel.setText(TR.get("Resolution: "+packet.boardWidth+"x"+packet.boardHeight));

                SequenceChooser.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null)
                {
                    controlCenter.libraryManager.setDimensions(unitName, "panel 1", boardWidth, boardHeight);
                }
                
                scheduleCalendar.setBoardSize(boardWidth, boardHeight);
                
                if (controlCenter.libraryManager != null)
                {
                    controlCenter.libraryManager.setUnitDrawTime(unitName, drawTime);
                }

                try
                {
                    displayDriver.querySequence();
                }
                catch (IOException e)
                {
                    alert(TR.get("Unable to get currently displaying sequence: ")+e.toString());
                }
            }
        }

        @Override
        public void displayIntensityPacket(DisplayIntensityPacket packet)
        {
            Log.warn("CMS","we got a display intensity packet.");
        }
        
       @Override
       public void signStatusPacket(SignStatusPacket packet)
       {
           if (progressLabel == PROGRESS_INITIATING)
           {
               displayProgress(++progressValue);
           }

           signStatusCode = packet.code();
           SwingUtilities.invokeLater(new Runnable()
           {
               @Override
               public void run()
               {
                   setSignStatusLabel();
               }
           });
       }

        @Override
        public void pixelFailureReportPacket(PixelFailureReportPacket packet)
        {
            PixelFailureReportPacket.Report[] reports = packet.reports;

            int module_height = boardHeight / rowCount;
            int module_width = boardWidth / modulesPerRow;
            
            boardDisplayPanel.setModuleDimensions(module_width, module_height);
            boardDisplayPanel.setFailedPixels(reports);

            int bad_pixel_count = reports.length;
            
            if (bad_pixel_count > 0)
            {
                int[] modules = new int[rowCount * modulesPerRow];
                Arrays.fill(modules, 0);
                for(PixelFailureReportPacket.Report r : reports)
                {
                    int row = r.y / module_height;
                    int column = r.x / module_width;
                    
                    modules[row*modulesPerRow+column]++;
                }
                int bad_module_count = 0;
                for(int m:modules)
                {
                    if (m > 0)
                    {
                        bad_module_count++;
                    }
                }

                signStatusPixelFailureText = " (" + bad_pixel_count + " " + TR.get("Failed Pixels on") + " " + bad_module_count + " " + TR.get("Modules") + ")";
            }
            else
            {
                signStatusPixelFailureText = "";
            }
            setSignStatusLabel();
        }
    } // End of class MyPacketHandler
    
    private void setSignStatusLabel()
    {
        String abl = configurationVariables.get("Adaptive Blanking Level");
        
        if (signStatusCode == 0)
        {
            if ( ntcipActive )
            {
                statusLabel.setText(TR.get("Sign Status: NTCIP Control Active")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else if ( "".equals(overrideMessage) == false)
            {
                statusLabel.setText(TR.get("Sign Status: Override Message in Use")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(true);
            }
            else if ( "_blank".equals(currentSequence) )
            {
                statusLabel.setText(TR.get("Sign Status: Sign Panel Blanked")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else if ( abl != null
                    && !"".equals(abl)
                    && !"-1".equals(abl) )
            {
                statusLabel.setText(TR.get("Sign Status: Adaptive Blanking Active")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(AMBER);
                clearOverrideButton.setVisible(false);
            }
            else
            {
                statusLabel.setText(TR.get("Sign Status: Normal")+signStatusFlashingBeaconText+signStatusPixelFailureText);
                statusLabel.setForeground(GREEN);
                clearOverrideButton.setVisible(false);
            }
        }
        else if (signStatusCode == 0x01)
        {
            statusLabel.setText(TR.get("Sign Status: non-operational: LED Module Failure")+signStatusFlashingBeaconText+signStatusPixelFailureText);
            statusLabel.setForeground(RED);
            sequenceRenderer.setRender(false);
            boardDisplayPanel.clearBoard();
            currentSequence = "";
        }
        else
        {
            statusLabel.setText(TR.get("Sign Status: Unknown Error")+signStatusFlashingBeaconText+signStatusPixelFailureText);
            statusLabel.setForeground(RED);
            sequenceRenderer.setRender(false);
            boardDisplayPanel.clearBoard();
            currentSequence = "";
        }
    }
    
    private static final Color AMBER = new Color(191, 169, 0);
    private static final Color GREEN = new Color( 0, 160, 0);
    private static final Color RED   = new Color(160,   0, 0);
    
    ActionQueue<SchedulerInformationPacket> schedulerInformationPacketQueue = new ActionQueue<SchedulerInformationPacket>();
   
    public boolean haveNewGpsData = false;
}
