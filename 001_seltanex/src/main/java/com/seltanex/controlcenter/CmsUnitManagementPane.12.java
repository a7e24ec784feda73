package com.seltanex.controlcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.events.SourceProtocol;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoSetPhotocellLimitsPacket;
import com.seltanex.protocols.info.InfoSetTimePacket;
import com.seltanex.protocols.librarian.LibrarianActiveLibraryPacket;
import com.seltanex.protocols.librarian.LibrarianDeletionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianInsertionAcknowledgementPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerDefaultSequenceQueryPacket;
import com.seltanex.protocols.scheduler.SchedulerOverrideSequenceQueryPacket;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.ObjectNotifiable;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.Vector;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JList;
import javax.swing.SwingUtilities;

/**
 * Swing pane for one CMS unit; receives librarian, events and info packets and mirrors them into
 * the library list, quick picks and status labels.
 */
public class CmsUnitManagementPane extends JLayeredPane implements ActionListener, EventsPacketHandler, MediaFetcher,
        OperatingEnvironment, MouseListener, MouseMotionListener, NetworkConnectClient, CmsUnitManager
{
    // Components
    public LibrarianProtocol librarian;
    private SourceProtocol sourceDaemon;
    private JList<String> activeLibraryList;
    private DefaultListModel<String> activeLibraryListModel;
    private final ArrayList<String> quickPicks = new ArrayList<String>();
    private JLabel voltageLabel;
    private JLabel photoLabel;
    private JLabel photoLimitLabel;
    private JLabel timeLabel;
    private volatile String progressLabel = null;
    private volatile int progressValue = -1;
    private final String PROGRESS_INITIATING = TR.get("Receiving initial information...");

    private final MappedActionQueue<String> insertionActions = new MappedActionQueue<String>();
    private final Vector<ObjectNotifiable> timeListeners = new Vector<ObjectNotifiable>();
    private int photocellMin = -1;
    private int photocellMax  = -1;
    
    private volatile String activeLibraryName = null;
    public HashMap<String, String> configurationVariables = new HashMap<String, String>();
    
    private boolean resetInProgress = false;
    private int resetProgress = 0;
    private volatile boolean resetQuickPicks = false;
    
    private final HashMap<String, Integer> dataSourceSubscriptionIDs = new HashMap<String, Integer>();

    private final String[] MONTHS = {
    	TR.get("January"),
    	TR.get("February"),
    	TR.get("March"),
    	TR.get("April"),
    	TR.get("May"),
    	TR.get("June"),
    	TR.get("July"),
    	TR.get("August"),
    	TR.get("September"),
    	TR.get("October"),
    	TR.get("November"),
    	TR.get("December")
    };
    
    
    // Implementation

    private class MyLibrarianPacketHandler extends LibrarianPacketHandler
    {
        @Override
        public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
        {
            String libraryName = p.getLibraryName();
            String[] items = p.getItems();
            
            // Quick picks are kept in a separate in-memory list whatever library is shown, so they
            // are handled before any active-library check.
            if ("QuickPicks".equals(libraryName))
            {
                // The contains check keeps quickPicks free of duplicates when the same list
                // arrives more than once.
                for (String item : items)
                    if (!quickPicks.contains(item))
                        quickPicks.add(item);
                
                // When resetting, every quick pick just received is deleted from the unit; each
                // delete request adds one progress step, and each acknowledgement adds another in
                // deletionAcknowledgementPacket.
                if (resetQuickPicks)
                {
                    displayProgress(++resetProgress);
                    
                    for (String item : items)
                    {
                        try
                        {
                            librarian.deleteLibraryItem("QuickPicks", item);
                            displayProgress(++resetProgress);
                        }
                        catch (IOException ex)
                        {
                            // A failed delete is reported and the loop goes on with the remaining
                            // items, so one failure does not stop the reset.
                            alert(TR.get("Unable to delete message")+" \""+item+"\": "+ex);
                        }
                    }
                }
            }
        }
        
        /**
         * Runs on the Swing event thread because it changes activeLibraryListModel and
         * activeLibraryList.
         */
        final class InsertionAcknowledgementRunnable implements Runnable
        {
            String title;
            boolean selectAfterInsert;
            
            public InsertionAcknowledgementRunnable(String title)
            {
                this.title = title;
                this.selectAfterInsert = true;
            }

            public InsertionAcknowledgementRunnable(String title, boolean selectAfterInsert)
            {
                this.title = title;
                this.selectAfterInsert = selectAfterInsert;
            }

            @Override
            public void run()
            {
                // "_blank" is never shown in the list.
                if ("_blank".equals(title))
                    return;

                int index;
                // Finds the first entry that sorts after the title, ignoring case, so inserting
                // there keeps the list in case-insensitive order.
                for (index = 0; index < activeLibraryListModel.size(); index++)
                {
                    if (title.compareToIgnoreCase((activeLibraryListModel.getElementAt(index)).toString()) < 0)
                    {
                        break;
                    }
                }
    
                // Only the entry just before the insertion point can equal the title, so checking
                // it alone stops a duplicate being added when the item is acknowledged twice.
                if (index > 0)
                {
                    if (title.compareToIgnoreCase((activeLibraryListModel.getElementAt(index-1)).toString()) != 0)
                    {
                        activeLibraryListModel.add(index, title);
                    }
                }
                else
                {
                    activeLibraryListModel.add(index, title);
                }

                // setSelectedValue with true also scrolls the list so the new item is visible.
                if (selectAfterInsert)
                    activeLibraryList.setSelectedValue(title, true);
            }
        }

        @Override
        public void insertionAcknowledgementPacket(LibrarianInsertionAcknowledgementPacket p)
        {
            String libraryName = p.getLibraryName();
            String title = p.getTitle();

            // During a reset every acknowledgement counts toward resetProgress, whichever library
            // it belongs to.
            if (resetInProgress)
                displayProgress(++resetProgress);
            
            // add to the current library list if it is the same that was displayed and inserted to
            if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
            {
                // Outside a reset the ordinary progress counter is used, so the two counters never
                // both advance for one packet.
                if (!resetInProgress)
                    displayProgress(++progressValue);
                
                SwingUtilities.invokeLater(new InsertionAcknowledgementRunnable(title));

                // Queued actions for this title replace the default item request; the item is only
                // fetched when nothing is waiting on it.
                if (insertionActions.hasActions())
                    insertionActions.runQueue(title);
                else
                    try { librarian.requestItem(title); } catch (IOException ex) { warn(ex); }
            }
            
            // always add it to the quickpick if it is one
            if ("QuickPicks".equals(libraryName) && !quickPicks.contains(title))
                quickPicks.add(title);
        }
        
        @Override
        public void errorPacket(LibrarianErrorPacket p)
        {
            alert(TR.get("Error accessing the unit's library: ")+p.getError());
            Log.info("CMS", "Librarian Protocol Error: " + p.getError());
        }
        
        @Override
        public void deletionAcknowledgementPacket(LibrarianDeletionAcknowledgementPacket p)
        {
            final String libraryName = p.getLibrary();
            final String title = p.getTitle();
            
            if (resetInProgress)
                displayProgress(++resetProgress);
            
            if ("QuickPicks".equals(libraryName))
                quickPicks.remove(title);

            // Like insertions, a null or empty library name counts as the active library.
            if (libraryName == null || "".equals(libraryName) || libraryName.equals(activeLibraryName))
            {
                SwingUtilities.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activeLibraryListModel.removeElement(title);
                        // Progress advances only after the element is removed on the event thread.
                        if (!resetInProgress)
                            displayProgress(++progressValue);
                    }
                });
            }
        }
        
        @Override
        public void itemDeletionPacket(LibrarianItemDeletionPacket p)
        {
            final String item = p.getItemName();

            // The item is removed from the shown list without checking which library it came from.
            SwingUtilities.invokeLater(new Runnable()
            {
                @Override
                public void run()
                {
                    activeLibraryListModel.removeElement(item);
                }
            });
        }
        
        @Override
        public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
        {
            String libraryName = p.getLibraryName();
            String title = p.getItemName();

            if ("QuickPicks".equals(libraryName))
                quickPicks.remove(title);
        }
        
        @Override
        public void activeLibraryPacket(LibrarianActiveLibraryPacket p)
        {
        	String al = p.getLibraryName();

        	// The item list is reloaded only when a known active library changes; the first
        	// packet, while activeLibraryName is still null, just records the name.
        	if (activeLibraryName != null && !activeLibraryName.equals(al))
        	{
        		try { librarian.requestItemList(); }
        		catch (IOException ex) { alert(TR.get("Unable to fetch library list:")+" "+ex); }
            }
            
            activeLibraryName = al;
       }

        @Override
        public void noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
        {
        	Log.info("CMS", "Darn! No such sequence: "+p.getLibraryName()+": "+p.getSequenceName());
        }
    }
    
    @Override
    public void eventPacket(EventsEventPacket p)
    {
        // All label updates happen on the Swing event thread.
        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                String source = p.getSourceID();
                int value = p.getEventValue();
                
                // Voltage arrives in tenths of a volt, so 124 is shown as 12.4V.
                if ("BatteryVoltage".equals(source))
                {
                   // If the configuration already supplies "Battery Voltage", live readings are
                   // not shown and the subscription is cancelled instead.
                   if (!configurationVariables.containsKey("Battery Voltage"))
                   {
                	   if(SolartechVsAgile.solartech) 
                               voltageLabel.setText(TR.get("Battery Voltage: ")+value/10.0+"V");
                	   else voltageLabel.setText(TR.get("Power Supply Voltage:")+" "+value/10.0+"V");
                               // Identity comparison is intended: progress advances only while the
                               // label is the exact PROGRESS_INITIATING string.
                               if(progressLabel == PROGRESS_INITIATING)
                                   displayProgress(++progressValue);
                   }
                   else
                   {
                        // unsubscribe
                        try { sourceDaemon.cancelSubscription(p.getSubscriptionID()); } catch(IOException ex) { alert(TR.get("Unable to cancel battery voltage subscription:")+" "+ex); }
                   }
                }
                else if ("PhotoCell".equals(source))
                {
                    String rfr = configurationVariables.get("Raw Photocell Reading");

                    // A non-empty "Raw Photocell Reading" configuration value suppresses the live
                    // reading.
                    if (rfr == null || "".equals(rfr))
                    {
                        photoLabel.setText(TR.get("Photocell Reading: ")+value);
                        if(progressLabel == PROGRESS_INITIATING)
                            displayProgress(++progressValue);
                    }
                                    
                }
            }
        });
    }

    @Override
    public void sourceUnavailablePacket(EventsSourceUnavailablePacket p)
    {
        Log.info("CMS", "Oh No!!!! Source \""+p.getSourceID()+"\" is unavailable!");
        
        // Subscriptions are keyed as sourceID + "::::" + argument; this removes only the entry
        // whose argument was empty.
        String key = p.getSourceID()+"::::";

        dataSourceSubscriptionIDs.remove(key);
    }
        
    @Override
    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p)
    {
        // For example source "PhotoCell" with argument "x" is stored under "PhotoCell::::x".
        String key = p.getSourceID()+"::::"+p.getArgument();
        
        dataSourceSubscriptionIDs.put(key, p.getSubscriptionID());
    }
    
    @Override
    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p)
    {
        Log.info("CMS", "Cancellation for "+p.getSubscriptionID());
    }

    @Override public void textSourceInformationPacket(EventsTextSourceInformationPacket p) { }
    @Override public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) { }
    public void filterPacket(EventsFilterPacket p) { }
    @Override public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) { }
    @Override public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) { }
    @Override public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) { }
    public void filterCancellationPacket(EventsFilterCancellationPacket p) { Log.info("CMS", "Bah!"); }
    @Override public void argumentPacket(EventsArgumentPacket p) { }
    @Override public void dataRequestPacket(EventsDataRequestPacket p) { }
    @Override public void textDataPacket(EventsTextDataPacket p) { }
    @Override public void graphicsDataPacket(EventsGraphicsDataPacket p) { }
    @Override public void notificationPacket(EventsEventSourceNotificationRequestPacket p) { }
    @Override public void notificationPacket(EventsDataSourceNotificationRequestPacket p) { }
    @Override public void invalidArgumentPacket(EventsInvalidArgumentPacket p) { }
    @Override public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}
    @Override public void subscriptionPacket(EventsFilterPacket p) {}
    @Override public void descriptionPacket(EventsEventDescriptionPacket p) {}
    @Override public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) { Log.info("CMS", "boo!"); }


    public void overrideSequenceQueryPacket(SchedulerOverrideSequenceQueryPacket p) {}
    public void defaultSequenceQueryPacket(SchedulerDefaultSequenceQueryPacket p) {}

    @Override public void connectionClosed() {}
    @Override public void connectionOpened() {}
    
    private class MyInfoPacketHandler extends InfoPacketHandler
    {
        @Override
        public void setTimePacket(InfoSetTimePacket p)
        {
            String timezone = p.getTimeZone();
            // The packet carries seconds; Calendar needs milliseconds.
            long time = p.getTime() * 1000L;
            
            // Listeners are notified before the label is updated and receive the raw packet.
            Iterator<ObjectNotifiable> i = timeListeners.iterator();
            
            while (i.hasNext())
            {
                i.next().notify(p);
            }

            // TimeZone.getTimeZone falls back to GMT for an unknown ID, so a bad zone name still
            // produces a time.
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(timezone));
            
            c.setTimeInMillis(time);

            // HOUR is 0 to 11, so 0 is shown as 12; for example 00:05 shows as "12:05 AM (00:05)".
            int hr = c.get(Calendar.HOUR);
            int hr24 = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            // Minutes below 10 get a leading zero, so 7 becomes "07".
            String mins = (minute > 9 ? "" : "0")+minute;
            boolean am = c.get(Calendar.AM_PM) == Calendar.AM;
            int day = c.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based, which matches the MONTHS array index.
            String month = MONTHS[c.get(Calendar.MONTH)];
            int year = c.get(Calendar.YEAR);

            timeLabel.setText(TR.get("Unit Time: ")+(hr > 0 ? hr : 12)+":"+mins+" "+(am ? "AM" : "PM")+" ("+(hr24 < 10 ? "0" : "")+hr24+":"+mins+") "+month+" "+day+", "+year+"("+timezone+")");
        }
        
        @Override
        public void setPhotocellLimitsPacket(InfoSetPhotocellLimitsPacket p)
        {
            Log.info("CMS", "Got photocell limits packet (%d - %d)", p.getMin(), p.getMax());

            String cpl = configurationVariables.get("Current Photocell Limits");

            // A non-empty "Current Photocell Limits" configuration value takes precedence, and the
            // reported limits are then ignored.
            if (cpl == null || "".equals(cpl))
            {
                photocellMin = p.getMin();
                photocellMax = p.getMax();
                photoLimitLabel.setText(TR.get("Photocell Limits: ") + photocellMin + " - " + photocellMax);
            }

            // The reset counter advances even when the limits themselves are not applied.
            if (resetInProgress)
                displayProgress(++resetProgress);            
        }
    }
}
