package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A batch task run against several power units; each unit moves from units to processing to either
 * succeeded or failed, and the lists are guarded by this object's monitor.
 */
public abstract class MessageBoardAction
{
    public boolean canceled = false;

    /**
     * @param comms All the power units that this task will interact
     * with. */
    public MessageBoardAction(PowerUnit[] comms)
    {
        // The field initializer has already run, so the list is empty here; duplicates in comms
        // are kept and processed twice.
        units.clear();
        for(PowerUnit comm: comms)
            units.add(comm);
    }
    
    // Task status...
    public ArrayList<PowerUnit> units = new ArrayList<PowerUnit>();
    public ArrayList<PowerUnit> processing = new ArrayList<PowerUnit>();
    public ArrayList<PowerUnit> succeeded = new ArrayList<PowerUnit>();
    public ArrayList<PowerUnit> failed = new ArrayList<PowerUnit>();
    public HashMap<PowerUnit,String> errors = new HashMap<PowerUnit,String>();
    
    /** How far along we are for the GUI to render in color. Starts at zero and
     * counts up. Once all jobs have succeeded, guiProgressColorIndex is -1 and
     * counts downward from then on. This is used to fade the colors and
     * triggers the message being removed from the list when it drops below -256. */
    public int guiProgressColorIndex = 0;
    
    /**
     * Takes one pending unit and runs it; the work itself runs outside the lock so several threads
     * can process units at once. Returns whether any units were still pending afterwards.
     */
    public final boolean processUnit()
    {
        PowerUnit unit;
        synchronized(this){
            if(units.isEmpty())
                return false;
            // Units are taken in the order given, oldest first.
            unit = units.remove(0);
            processing.add(unit);
        }
        
        String error;
        try{
            if(!unit.isConnected())
                unit.communicator.connect(null, null);
            // A null result means success; any other string is recorded as the failure reason.
            error = processUnit(unit);
        }catch(IOException ex){
            error = TR.get("unable to connect.");
        }catch(GeneralSecurityException ex){
            error = TR.get("unable to connect.");
        }catch(Exception ex){
            // An exception with no message yields null here, which is then counted as a success.
            error = ex.getMessage();
        }
        
        boolean hasMore;
        synchronized(this){
            processing.remove(unit);
            if(error == null)
                succeeded.add(unit);
            else{
                failed.add(unit);
                errors.put(unit, error);
            }
            
            // Units still in processing on other threads are not counted, so false does not mean
            // the whole task is finished.
            hasMore = units.size() > 0;
        }
        return hasMore;
    }
    
    /** Performs the action on a single power unit. Returns null on success,
     * otherwise an error description. */
    protected abstract String processUnit(PowerUnit comm);
    
    public final synchronized boolean processingIsDone()
    {
        return units.isEmpty() && processing.isEmpty();
    }
    
    public final synchronized boolean success()
    {
        return units.isEmpty() && processing.isEmpty() && failed.isEmpty();
    }
    
    public final synchronized boolean failure()
    {
        // True as well when the task started with no units, since nothing succeeded.
        return units.isEmpty() && processing.isEmpty() && succeeded.isEmpty();
    }
    
    public synchronized int totalUnitCount()
    {
        return units.size() + processing.size() + succeeded.size() + failed.size();
    }

    /**
     * Moves every failed unit back to pending, including any canceled by cancel(), so a retry
     * after cancel runs them again.
     */
    public synchronized void readyForRetry()
    {
        units.addAll(failed);
        failed.clear();
        errors.clear();
    }

    /**
     * Only pending units are marked canceled; units already in processing finish normally.
     */
    public synchronized void cancel()
    {
        for(PowerUnit c: units){
            failed.add(c);
            errors.put(c, "CANCELED");
        }
        units.clear();
        canceled = true;
    }
}
