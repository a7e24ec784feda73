/*
 * Sets a unit's speed limit trailer mode. The constructor turns the mode string into one of four
 * flags and builds the message. processUnit sends that mode's speed and beacon-flash variables;
 * when activate is set, it also switches the unit's mode and default message. It returns null on
 * success or the error message on failure.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.Annotation;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.FlashingBeaconsAnnotation;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.info.Log;

public class ConfigureSltAction extends MessageBoardAction
{
	private static final String LOG_ID = null;
	private final boolean activate;
	private       Sequence  message;
	private final String    mode;
	private final int       speed;
	private final boolean   flashBeacons;
	private boolean    blankMode     = false;
	private boolean    normalMode    = false;
	private boolean    workzoneMode  = false;
	private boolean    activeMode    = false;

	public ConfigureSltAction(PowerUnit[] comms, boolean activate, String mode, int speed, boolean flashBeacons)
	{
		super(comms);
		this.activate = activate;
		this.mode = mode;
		this.speed = speed;
		this.flashBeacons = flashBeacons;

		// A mode other than the four known strings leaves every flag false and the message
		// untitled.
		if ( "blank".equals(mode) )
		{
			message = new BlankSequence();
			blankMode = true;
		}
		else
		{
			SequenceBuffer b = new SequenceBuffer();
			// Speeds under 10 get a leading space so the text is two characters wide: 5 becomes "
			// 5", while 25 stays "25".
			b.addStage(new Message(new StaticString( speed < 10 ? " "+speed : Integer.toString(speed))), 2000, 0);
			
			if ( "normal".equals(mode) )
			{
				b.setTitle("SLT Normal");
				normalMode = true;
			}
			if ( "workzone".equals(mode) )
			{
				b.setTitle("SLT Workzone");
				workzoneMode = true;
			}
			if ( "active".equals(mode) )
			{
				b.setTitle("SLT Active Workzone");
				activeMode = true;
			}
			// The beacon annotation goes only on non-blank messages; blank mode passes the choice
			// through the "SLT Flash Blank" variable instead.
			if (flashBeacons)
				b.addAnnotations(new Annotation[] {new FlashingBeaconsAnnotation()});
			message = b;
		}
	}

	@Override
	protected String processUnit(PowerUnit unit)
	{
		try
		{
			Log.info(LOG_ID, "processUnit(%s): %b / %b / %b / %b", unit, blankMode, normalMode, workzoneMode, activeMode);
			if( blankMode )
			{
				// Blank mode has no speed to send. The beacon setting also goes to "Flashing
				// Beacons", but only when activating.
				unit.communicator.sendConfigurationVariable("SLT Flash Blank", flashBeacons ? "on" : "off");
				if( activate )
				{
					unit.communicator.sendConfigurationVariable("Flashing Beacons", flashBeacons ? "on" : "off");
				}
			}
			else if( normalMode )
			{
				unit.communicator.sendConfigurationVariable("SLT Normal Speed", Integer.toString( speed ));
				unit.communicator.sendConfigurationVariable("SLT Flash Normal", flashBeacons ? "on" : "off");
			}
			else if( workzoneMode )
			{
				unit.communicator.sendConfigurationVariable("SLT Workzone Speed", Integer.toString( speed ));
				unit.communicator.sendConfigurationVariable("SLT Flash Inactive", flashBeacons ? "on" : "off");
			}
			else if( activeMode )
			{
				unit.communicator.sendConfigurationVariable("SLT Active Workzone Speed", Integer.toString( speed ));
				unit.communicator.sendConfigurationVariable("SLT Flash Active", flashBeacons ? "on" : "off");
			}
			else
				Log.error(LOG_ID, "Huh? No modes were active!");	
			
			// Runs after the mode branch even when no flag was set, so the mode and message are
			// sent together or not at all.
			if(activate)
			{
				unit.communicator.sendConfigurationVariable("SLT Mode", this.mode);
				unit.communicator.setDefaultMessage(0, message);
			}
		}
		catch (Exception | Error ex)
		{
			Log.error(LOG_ID, ex);
			return ex.getMessage();
		}

		return null;
	}
}
