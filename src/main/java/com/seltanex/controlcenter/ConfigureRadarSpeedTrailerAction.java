/*
 * Reconfigures a radar speed trailer unit so that its display follows the measured speed.
 * processUnit registers a Manager as a listener and asks for the schedule list; the Manager's
 * scheduleList callback removes schedules whose source is Radar and then releases deletedLock.
 * Meanwhile processUnit uploads a blank default sequence and four speed sequences, then waits on
 * deletedLock. Only after that does it set the default message and insert new Radar event
 * schedules, one per speed band. All settings come from the constructor and are fixed for the
 * action.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.info.Log;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.WaitLock;

public class ConfigureRadarSpeedTrailerAction extends MessageBoardAction
{
    public static final String LOG_ID = "CONFIG_RST";
    
    private final double refreshRate;
    private final double flashRate;
    
    private final boolean extremeAlternate;
    private final boolean extremeBlank;
    private final boolean extremeFlash;
    
    private final int underSpeed;
    private final int speedLimit;
    private final int extremeSpeed;
    
    private final String radarSpeedUnit;
    
    /**
     * processUnit multiplies refreshRate and flashRate by 1000 for stage times; a null
     * newRadarUnits means no radar unit setting is sent.
     */
    public ConfigureRadarSpeedTrailerAction(PowerUnit[] comms, double refreshRate, double flashRate, boolean extremeBlank, boolean extremeAlternate, boolean extremeFlash, int underSpeed, int speedLimit, int extremeSpeed, String newRadarUnits)
    {
        super(comms);
        
        this.refreshRate = refreshRate;
        this.flashRate = flashRate;
        
        this.extremeAlternate = extremeAlternate;
        this.extremeBlank = extremeBlank;
        this.extremeFlash = extremeFlash;
        
        this.underSpeed = underSpeed;
        this.speedLimit = speedLimit;
        this.extremeSpeed = extremeSpeed;
        
        this.radarSpeedUnit = newRadarUnits;
    }

    @Override
    protected String processUnit(PowerUnit unit)
    {
        Manager m = new Manager(unit);
        unit.communicator.addListener(m);

        // The listener is added before the schedule list request, so the reply cannot be missed,
        // and it is removed in finally whatever happens.
        try
        {
            //  Make sure we deleted the old "Radar" schedules before fixing things up
            unit.communicator.requestScheduleList(0);

            SequenceBuffer buf;
            
            //  Blank message that becomes the default message
            Sequence default_message;
            buf = new SequenceBuffer("RST Default");
            buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
            default_message = buf;
            // Uploaded now, but made the default only after the old schedules have been deleted.
            unit.communicator.putMessage(null, buf);

            //  This one is the Refresh Rate Message for when
            //  There is no extreme speed
            buf = new SequenceBuffer("RST_normal");
            // refreshRate times 1000, truncated to int; 1.5 gives 1500.
            buf.addStage(new Message(new DynamicString("<Radar>"), "", (int)(refreshRate*1000)), (int)(refreshRate*1000), 0);
            unit.communicator.putMessage(null, buf);

            //  This one is the flashing message that will be used
            //  for extreme speeds
            buf = new SequenceBuffer("RST_flashing");
            // Shared by all flashing sequences: flashRate 0.5 gives 500 for each on and off stage.
            int flashTime = (int)(1000 * flashRate);
            buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
            buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
            unit.communicator.putMessage(null, buf);

            //  This one flashes the extreme speed value for the very highest speeds;
            //  it is only scheduled if extremeFlash is set
            buf = new SequenceBuffer("RST_max_flashing");
            // Shows the extremeSpeed setting as fixed text, alternating with a blank stage.
            buf.addStage( new Message(new StaticString(Integer.toString(extremeSpeed)), "", flashTime), flashTime, 0);
            buf.addStage( new Message(new StaticString(""), "", flashTime), flashTime, 0);
            unit.communicator.putMessage(null, buf);
            
            // Must run before the alternating sequence below, which reads panel1 and panel2.
            m.initAlternatingRectangles(unit.unitData.boardWidth, unit.unitData.boardHeight);

            //  This one alternates half white / half black images for extreme speeds
            buf = new SequenceBuffer("RST_alternating");
            buf.addStage(new Message(new Image(m.panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
            // A blank stage of 100 separates the two half-lit images.
            buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
            buf.addStage(new Message(new Image(m.panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
            buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
            unit.communicator.putMessage(null, buf);
            
            // Waits for scheduleList to finish deleting; because the lock is released there even
            // after an error, the full timeout passes only when no schedule list arrives.
            m.deletedLock.waitUntilFinished(30000);

            //  Now that all schedules have been removed, send the new ones
            Log.info(LOG_ID, "sending the new schedules");
            
            unit.communicator.setDefaultMessage(0, default_message);
            
            Schedule s;
            // With speedLimit 30, underSpeed 5 and extremeSpeed 10, RST_normal gets 25 and 30,
            // RST_flashing 31 and 40, and the optional extreme sequences 41 and 999, so the bounds
            // follow on without overlap. The Radar source ID lets the next run find and delete
            // these schedules.
            s = new EventSchedule(30, "Radar", speedLimit - underSpeed, speedLimit , 0, "RST_normal");
            unit.communicator.insertSchedule(0, s); 
            
            s = new EventSchedule(30, "Radar", speedLimit + 1, speedLimit + extremeSpeed, 0, "RST_flashing");
            unit.communicator.insertSchedule(0, s);

            // Each extreme sequence is scheduled only when its flag is set; both may be.
            if(extremeFlash)
            {            
                s = new EventSchedule(30, "Radar", speedLimit + extremeSpeed + 1, 999, 0, "RST_max_flashing");
                unit.communicator.insertSchedule(0, s);
            }
            
            if(extremeAlternate)
            {            
                s = new EventSchedule(30, "Radar", speedLimit + extremeSpeed + 1, 999, 0, "RST_alternating");
                unit.communicator.insertSchedule(0, s);
            }

            if(radarSpeedUnit != null)
            {
                unit.communicator.sendConfigurationVariable("Radar Gun Units",radarSpeedUnit);
            }
        }
        catch(Exception|Error ex)
        {
            // Any exception or error ends this unit and returns its message; the null return below
            // means every step finished.
            ex.printStackTrace();
            return ex.getMessage();
        }
        finally
        {
            unit.communicator.removeListener(m);
        }

        return null;
    }
    
    class Manager extends MessageBoardManager
    {
        /**
         * Only the first schedule list reply triggers deletions; later replies are ignored.
         */
        boolean deleteSchedules = true;
        final WaitLock deletedLock = new WaitLock();        

        PictureElement[][] panel1;
        PictureElement[][] panel2;
        
        Manager(PowerUnit u)
        {
            super(u.communicator, false);
        }
        
        /**
         *  The purpose of this is to find all schedules with
         *  'Radar' as the source and delete them.
         */
        public void scheduleList(int which, SchedulerPacket[] schedules)
        {
            if(deleteSchedules)
            {
                deleteSchedules = false;
try
{
                for(SchedulerPacket p: schedules)
                {
                    // Only SchedulerTerminatedEventPacket entries whose schedule has source ID
                    // Radar are removed; all others are left.
                    if(p instanceof SchedulerTerminatedEventPacket)
                    {
                        Schedule s = p.getSchedule();
                        if("Radar".equals(s.getSourceID()))
                        {
                            communicator.removeSchedule(0, s);
                        }
                    }                
                }
}
catch(Exception ex)
{
    Log.warn(LOG_ID, ex);
}
finally
{
                // Released in finally, so processUnit stops waiting even when a removal throws.
                deletedLock.finish(true);
}
            }
        }
        

        /**************************************/
        /*                                    */
        /*    Methods to Create Images        */
        /*     for Alternating Light Bars     */
        /*                                    */
        /**************************************/
        
        /**
         *  Create the rectangles used for the alternating white and black bars
         */
        private void initAlternatingRectangles(int width, int height)         
        {
            // Columns left of breakIndex are white in panel1 and black in panel2, and the rest the
            // opposite; width 5 gives breakIndex 2, so columns 0 to 1 form one half and 2 to 4 the
            // other.
            int breakIndex = width/2;
            
            // Arrays are indexed by row, then column.
            panel1 = new PictureElement[height][width];
            for(int i = 0; i < height; i++)
            {
                for(int j = 0; j < breakIndex; j++)
                {
                    panel1[i][j] = GrayscalePictureElement.WHITE;
                }
                
                for(int j = breakIndex; j < width; j++)
                {
                    panel1[i][j] = GrayscalePictureElement.BLACK;
                }            
            }
            
            panel2 = new PictureElement[height][width];
            for(int i = 0; i < height; i++)
            {
                for(int j = 0; j < breakIndex; j++)
                {
                    panel2[i][j] = GrayscalePictureElement.BLACK;
                }
                for(int j = breakIndex; j < width; j++)
                {
                    panel2[i][j] = GrayscalePictureElement.WHITE;
                }            
            }        
        } 
    } 
    
    public String toString()
    {
        return "Configuring RST";
    }    
}
