/*
 * Holds the SNMP object identifiers used to address a sign controller. Each identifier is paired
 * with a readable label and an integer that is handed to OidObject unchanged. Single objects are
 * instance fields whose OID usually ends in .0, and they are built once for each new instance of
 * this class. Table rows are produced on demand by methods that append one or two row indexes to
 * each column prefix and return a fresh array on every call. Static int constants give positions
 * into the message-table array and message status codes. No field or method here reads another, so
 * members can be used in any order.
 */
package com.seltanex.net.ntcip;

import com.seltanex.net.OidObject;

/**
 * OID definitions for the NTCIP objects. Since these OIDs are referenced all
 * over the place, we put them in a shared class to avoid misspellings.
 */
public class NtcipObjectDefinitions
{
	// fake, non-existent OIDs
		public OidObject fake1            = new OidObject( "1.3.9001", "Fake OID 1", 0);
		public OidObject fake2            = new OidObject( "1.3.9002", "Fake OID 2", 0);
		/**
		 * debugExpanFlag sits under its own prefix, apart from both the fake entries and the tree
		 * shared by the fields below, and it is passed 2 where the fake entries are passed 0.
		 */
		public OidObject debugExpanFlag   = new OidObject("1.3.6.1.4.1.31824.1.0", "Debug expanded flag", 2);

		/**
		 * These three sit under a different prefix from every later field. Like the other scalars,
		 * their trailing .0 selects the single instance of the object, not a table row.
		 */
		public OidObject systemDescription = new OidObject( "1.3.6.1.2.1.1.1.0", "System description", 0);
		public OidObject sysObjectId       = new OidObject( "1.3.6.1.2.1.1.2.0", "System object ID", 0);
		/**
		 * sysUptime, globalTime and localTime are the only members in the class passed 1 as the
		 * third argument; every other field and table column is passed 0 or 2.
		 */
		public OidObject sysUptime         = new OidObject( "1.3.6.1.2.1.1.3.0", "System uptime", 1);
		/**
		 * maxModules is a scalar ending in .0, while the four module fields that follow are not
		 * scalars.
		 */
		public OidObject maxModules        = new OidObject( "1.3.6.1.4.1.1206.4.2.6.1.2.0", "Maximum modules", 0);
		/**
		 * The four module fields end in .1, a fixed row index rather than the scalar .0. They
		 * therefore always address the first module row. Reaching another row means building the
		 * OID with a different last arc, as the table methods further down do for their tables.
		 */
		public OidObject moduleNum         = new OidObject( "1.3.6.1.4.1.1206.4.2.6.1.3.1.1.1", "Module Number", 0);
		public OidObject moduleMake        = new OidObject( "1.3.6.1.4.1.1206.4.2.6.1.3.1.3.1", "Module Manufacturer", 0);
		public OidObject moduleModel       = new OidObject( "1.3.6.1.4.1.1206.4.2.6.1.3.1.4.1", "Module Model", 0);
		public OidObject moduleVersion     = new OidObject( "1.3.6.1.4.1.1206.4.2.6.1.3.1.5.1", "Module Version", 0);
		public OidObject globalTime        = new OidObject( "1.3.6.1.4.1.1206.4.2.6.3.1.0", "Global time", 1);
		public OidObject stdTimeZone       = new OidObject( "1.3.6.1.4.1.1206.4.2.6.3.5.0", "Standard time zone", 2);
		public OidObject localTime         = new OidObject( "1.3.6.1.4.1.1206.4.2.6.3.6.0", "Local time", 1);
		
		public OidObject gpsPositionLatitude = new OidObject("1.3.6.1.4.1.1206.4.2.5.2.2.1.0", "Latitiude", 2);
		public OidObject gpsPositionLongitude = new OidObject("1.3.6.1.4.1.1206.4.2.5.2.2.2.0", "Longitude", 2);
		
		/**
		 * communityName is an ordinary scalar under the same branch as the time fields, passed 0
		 * like the other text-labelled system entries above.
		 */
		public OidObject communityName = new OidObject( "1.3.6.1.4.1.1206.4.2.6.5.1.0", "Community Name", 0);
		
		// Sign configuration OIDs
		public OidObject signAccess           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.1.0", "Sign access", 2);
		public OidObject signType             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.2.0", "Sign type", 2);
		public OidObject signHeightMm         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.3.0", "Sign height", 2);
		public OidObject signWidthMm          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.4.0", "Sign width", 2);
		public OidObject horizontalBorder     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.5.0", "Horizontal border", 2);
		public OidObject signVertical         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.6.0", "Sign vertical", 2);
		public OidObject legend               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.7.0", "Legend", 2);
		public OidObject beaconType           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.8.0", "Beacon type", 2);
		public OidObject signTechnology       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.1.9.0", "Sign technology", 2);
		/**
		 * The numbering moves from the 3.1 branch to the 3.2 branch here and restarts at 1. Within
		 * each branch the fields are declared in arc order.
		 */
		public OidObject characterHeight      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.1.0", "Character height", 2);
		public OidObject characterWidth       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.2.0", "Character width", 2);
		/**
		 * signHeightPx and signWidthPx are distinct objects from signHeightMm and signWidthMm. The
		 * millimetre pair sits under 3.1 and the pixel pair under 3.2, so pick the field by its
		 * unit suffix.
		 */
		public OidObject signHeightPx         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.3.0", "Sign height (px)", 2);
		public OidObject signWidthPx          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.4.0", "Sign width (px)", 2);
		public OidObject horizontalPitchMm    = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.5.0", "Horizontal pitch (mm)", 2);
		public OidObject verticalPitchMm      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.6.0", "Vertical pitch (mm)", 2);
		public OidObject monochromeColor      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.2.7.0", "Monochrome color", 0);
		public OidObject maxNumFonts          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.1.0", "Maximum number of fonts", 2);
		/**
		 * Arcs 3.3.1, 3.3.3 and 3.3.5 are scalars. Arcs 3.3.2 and 3.3.4 are the font and character
		 * tables built by fontTable and charTable, so scalar and table OIDs interleave in this
		 * branch.
		 */
		public OidObject maxCharactersPerFont = new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.3.0", "Maximum characters per font", 2);
		public OidObject maxCharSize = new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.5.0", "Maximum character size", 2);

		/* Font table columns for one font */
		public OidObject[] fontTable(int fontIndex) 
		{
			// Builds eight column OIDs by appending fontIndex as the row index to column prefixes
			// 1 through 8, so array position i holds column i+1. For fontIndex 3, position 0 is
			// 1.3.6.1.4.1.1206.4.2.3.3.2.1.1.3, labelled Font index (3). A new array of new
			// objects comes back on every call. No range check is made, so 0 or a negative index
			// is concatenated as written; for example, -1 yields a trailing .-1.
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.1." + fontIndex, "Font index ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.2." + fontIndex, "Font number ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.3." + fontIndex, "Font name ("+ fontIndex +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.4." + fontIndex, "Font height ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.5." + fontIndex, "Font character spacing ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.6." + fontIndex, "Font line spacing ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.7." + fontIndex, "Font version ID ("+ fontIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.2.1.8." + fontIndex, "Font status ("+ fontIndex +")", 2)
			};
		}
		
		/** Font Character Table Column Indexes */
		public OidObject[] charTable(int fontIndex, int charIndex) 
		{
			// Appends two row indexes, font first and then character. For example, charTable(2,
			// 65) gives position 0 as 1.3.6.1.4.1.1206.4.2.3.3.4.1.1.2.65. Swapping the arguments
			// silently addresses a different row. Positions 0 to 2 hold the character number,
			// width and bitmap columns.
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.4.1.1." + fontIndex + "." + charIndex, "Character number ("+ fontIndex +", "+ charIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.4.1.2." + fontIndex + "." + charIndex, "Character width ("+ fontIndex +", "+ charIndex +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.3.4.1.3." + fontIndex + "." + charIndex, "Character bitmap ("+ fontIndex +", "+ charIndex +")", 0)
			};
		}
		
		/**
		 * Most plain defaults below have an "at activation" twin. The plain ones use arcs 1 to 9,
		 * 12 and 13 under 3.4, and the twins use 17 to 25. The list is therefore grouped by
		 * meaning rather than by OID order, and the arc of any new entry has to be checked by
		 * hand.
		 */
		public OidObject defaultBackgroundColor   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.1.0",  "Default background color", 2);
		public OidObject defaultForegroundColor   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.2.0",  "Default foreground color", 2);
		public OidObject defaultFlashOnTime       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.3.0",  "Default flash on time", 2);
		/**
		 * defaultFlashOnTimeActiv uses arc 17, though it is declared between arcs 3 and 4; each
		 * twin follows its plain partner the same way.
		 */
		public OidObject defaultFlashOnTimeActiv  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.17.0", "Default flash on time at activation", 2);
		public OidObject defaultFlashOffTime      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.4.0",  "Default flash off time", 2);
		public OidObject defaultFlashOffTimeActiv = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.18.0", "Default flash off time at activation", 2);
		public OidObject defaultFont              = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.5.0",  "Default font", 2);
		public OidObject defaultFontActiv         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.19.0", "Default font at activation", 2);
		public OidObject defaultLineJustification = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.6.0",  "Default line justification", 2);
		public OidObject defaultLineJustificationActiv= new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.20.0",  "Default line justification at activation", 2);
		public OidObject defaultPageJustification = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.7.0",  "Default page justification", 2);
		public OidObject defaultPageJustificationActiv = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.21.0",  "Default page justification at activation", 2);
		public OidObject defaultPageOnTime        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.8.0",  "Default page on time", 2);
		public OidObject defaultPageOnTimeActiv   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.22.0", "Default page on time at activation", 2);
		public OidObject defaultPageOffTime       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.9.0",  "Default page off time", 2);
		public OidObject defaultPageOffTimeActiv  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.23.0", "Default page off time at activation", 2);
		/**
		 * The RGB defaults and their activation twins are passed 0, while the single-value
		 * defaultBackgroundColor and defaultForegroundColor are passed 2. Keep each form's value
		 * when adding colours of either kind.
		 */
		public OidObject defaultBackColorRgb	  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.12.0", "Default background color RGB", 0);
		public OidObject defaultBackColorRgbActiv = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.24.0", "Default background color RGB at activation", 0);
		public OidObject defaultForeColorRgb	  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.13.0", "Default foreground color RGB", 0);
		public OidObject defaultForeColorRgbActiv = new OidObject( "1.3.6.1.4.1.1206.4.2.3.4.25.0", "Default foreground color RGB at activation", 0);
		
		/**
		 * These fill arcs 10, 11 and 14 to 16 of the 3.4 branch, which are the numbers the default
		 * fields skip. Together the two groups cover arcs 1 to 25 with each arc used exactly once.
		 */
		public OidObject defaultCharacterSet                = new OidObject("1.3.6.1.4.1.1206.4.2.3.4.10.0", "Default character set", 2);
		public OidObject colorScheme                        = new OidObject("1.3.6.1.4.1.1206.4.2.3.4.11.0", "Color scheme", 2);
		public OidObject supportedMultiTags                 = new OidObject("1.3.6.1.4.1.1206.4.2.3.4.14.0", "Supported multi tags", 0);
		public OidObject maxNumPages                        = new OidObject("1.3.6.1.4.1.1206.4.2.3.4.15.0", "Maximum number of pages", 2);
		public OidObject maxMultiStringLength               = new OidObject("1.3.6.1.4.1.1206.4.2.3.4.16.0", "Maximum MULTI string length", 2);
		/**
		 * Message counts, maxima and free bytes occupy scalars 5.1 to 5.7. The table built by
		 * messageTable sits at 5.8, and validateMsgError sits at 5.9, so all three groups share
		 * one branch.
		 */
		public OidObject numPermMsg                         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.1.0", "Number of permanent messages", 2);
		public OidObject numChangeMsg                       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.2.0", "Number of changeable messages", 2);
		public OidObject maxNumChangeMsg                    = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.3.0", "Maximum number of changeable messages", 2);
		public OidObject freeBytesChangeMem                 = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.4.0", "Free bytes in changeable memory", 2);
		public OidObject numVolatileMsg                     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.5.0", "Number of volatile messages", 2);  
		public OidObject maxNumVolatileMsg                  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.6.0", "Maximum number of volatile messages", 2);
		public OidObject freeBytesVolatileMem               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.7.0", "Free bytes in volatile memory", 2);
		
		/*
		 * Column indexes into messageTable()
		 */
		
		public final static int MESSAGE_MEMORY_TYPE = 0;
		/**
		 * Each column constant equals an array position in messageTable's result, which is one
		 * less than the column arc. MESSAGE_STRING, which is 2, selects the entry ending
		 * 5.8.1.3.memType.msgNum. Reordering the array in messageTable would shift the meaning of
		 * every lookup made through these constants without any error.
		 */
		public final static int MESSAGE_NUMBER = 1;
		public final static int MESSAGE_STRING = 2;
		public final static int MESSAGE_OWNER = 3;
		public final static int MESSAGE_CRC = 4;
		public final static int MESSAGE_BEACON = 5;
		public final static int MESSAGE_PIXEL_SERVICE = 6;
		public final static int MESSAGE_RUN_TIME_PRIORITY = 7;
		public final static int MESSAGE_STATUS = 8;
		/**
		 * MESSAGE_DISCRIPTION is the last position. The array holds ten entries, so any position
		 * above 9 throws ArrayIndexOutOfBoundsException when used to index it.
		 */
		public final static int MESSAGE_DISCRIPTION = 9;

		/**
		 * These are status values numbered from 1, not positions in messageTable's array.
		 * MESSAGE_STATUS (8) picks the status column, while MESSAGE_STATUS_NOT_USED_REQUEST is
		 * also 8 but names a status value, so the two sets must not be mixed.
		 */
		public final static int MESSAGE_STATUS_NOT_USED  = 1;
		public final static int MESSAGE_STATUS_MODIFYIG  = 2;
		public final static int MESSAGE_STATUS_VALIDATING  = 3;
		public final static int MESSAGE_STATUS_VALID  = 4;
		public final static int MESSAGE_STATUS_ERROR  = 5;
		public final static int MESSAGE_STATUS_MODIFY_REQUEST  = 6;
		public final static int MESSAGE_STATUS_VALIDATE_REQUEST =7;
		public final static int MESSAGE_STATUS_NOT_USED_REQUEST = 8;
		
		/**
		 * These are plain static constants: a count of 3 and a duration of 1000 milliseconds. The
		 * duration is typed long, so it can go straight to methods taking a long, such as
		 * Thread.sleep, without a cast. Being static, both can be read without an instance, unlike
		 * the OID fields.
		 */
		public final static int MESSAGE_VALIDATING_COUNT = 3;
		public final static long MESSAGE_VALIDATING_SLEEP_MS = 1000;
		
		
		/* Message table columns for one message, addressed by memory type and message number */
		public OidObject[] messageTable(int memType, int msgNum) 
		{
			// Both indexes are appended after the column arc, memory type first. For
			// messageTable(3, 1), the entry at MESSAGE_STATUS is
			// 1.3.6.1.4.1.1206.4.2.3.5.8.1.9.3.1. Column 10 has a two-digit arc, which stays
			// unambiguous because arcs are dot-separated. A new ten-element array comes back on
			// each call, and neither index is range-checked.
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.1." + memType + "." + msgNum, "Message memory type ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.2." + memType + "." + msgNum, "Message number ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.3." + memType + "." + msgNum, "Message string ("+ memType +", "+ msgNum +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.4." + memType + "." + msgNum, "Message owner ("+ memType +", "+ msgNum +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.5." + memType + "." + msgNum, "Message CRC ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.6." + memType + "." + msgNum, "Message beacon ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.7." + memType + "." + msgNum, "Message pixel service ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.8." + memType + "." + msgNum, "Message run time priority ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.9." + memType + "." + msgNum, "Message status ("+ memType +", "+ msgNum +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.8.1.10." + memType + "." + msgNum, "Description ("+ memType +", "+ msgNum +")", 0)
			};
		}
		
		/**
		 * validateMsgError is a scalar at 5.9.0, right after the message table's 5.8 branch.
		 */
		public OidObject validateMsgError     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.5.9.0", "Validate message error", 2);
		
		/*
		 * this section is controller configuration
		 */
		public OidObject controlMode             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.1.0",  "Control mode", 2);
		/**
		 * The control block runs from 6.1 to 6.25 in declaration order, one scalar per arc. A
		 * skipped or repeated arc shows up by reading down the list.
		 */
		public OidObject softwareReset           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.2.0",  "Software reset", 2);
		public OidObject activateMsg             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.3.0",  "Activate message", 0);
		public OidObject msgDisplayTimeRemaining = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.4.0",  "Message display time remaining", 2);
		public OidObject msgTableSource          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.5.0",  "Message table source", 0);
		public OidObject msgRequesterID          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.6.0",  "Message requester ID", 0);
		public OidObject msgSourceMode           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.7.0",  "Message source mode", 2);
		public OidObject shortPwrLossRecMsg      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.8.0",  "Short power loss recovery message", 0);
		public OidObject longPwrLossRecMsg       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.9.0",  "Long power loss recovery message", 0);
		public OidObject shortPwrLossTimeDef     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.10.0", "Short power loss time definition", 2);
		public OidObject resetMsg                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.11.0", "Reset message parameter", 0);
		public OidObject commLossMsg             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.12.0", "Communications loss message", 0);
		public OidObject commLossTimeDef         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.13.0", "Communication loss time definition", 2);
		public OidObject pwrLossMsg              = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.14.0", "Power loss message", 0);
		public OidObject endDurationMsg          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.15.0", "End duration message", 0);
		public OidObject memoryMgmt              = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.16.0", "Memory management", 2);
		public OidObject activateMsgErr          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.17.0", "Activate message error", 2);
		public OidObject multiSyntaxErr          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.18.0", "MULTI syntax error", 2);
		public OidObject posMultiSyntaxErr       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.19.0", "Position of MULTI syntax error", 2);
		public OidObject otherMultiErr           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.20.0", "Other MULTI error", 0);
		public OidObject pixelSvcDuration        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.21.0", "Pixel service duration", 2);
		public OidObject pixelSvcFrequency       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.22.0", "Pixel service frequency", 2);
		public OidObject pixelSvcTime            = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.23.0", "Pixel service time", 2);
		public OidObject msgCodeActivationErr    = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.24.0", "Message code of the activation error", 0);
		/**
		 * activateMsgState closes the control block at arc 25.
		 */
		public OidObject activateMsgState        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.6.25.0", "Activate message state", 2);
		
		/**
		 * The illumination block covers 7.1 to 7.9 in order. illumBrightValues is the only entry
		 * in it passed 0.
		 */
		public OidObject illumCtrl                        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.1.0", "Illumination control", 2);
		public OidObject maxIllumPhotocellLvl             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.2.0", "Maximum illumination photocell level", 2);
		public OidObject statusIllumPhotocellLvl          = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.3.0", "Status of illumination photocell level", 2);
		public OidObject numIllumBrightLvl                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.4.0", "Number of illumination brightness levels", 2);
		public OidObject statIllumBrightLevel             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.5.0", "Status of illumination brightness level", 2);
		public OidObject illumManualLvl                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.6.0", "Illumination manual level", 2);
		public OidObject illumBrightValues                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.7.0", "Illumination brightness values", 0);
		public OidObject brightValuesErr                  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.8.0", "Brightness values error", 2);
		public OidObject illumLightOutput                 = new OidObject( "1.3.6.1.4.1.1206.4.2.3.7.9.0", "Illumination light output", 2);
		
		// Action table
		public OidObject actionTableEntries               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.8.1.0", "Action table entries", 2);
		/**
		 * Returns the two columns of one action-table row: position 0 is the index column and
		 * position 1 is the message code. This method does not read actionTableEntries, so any
		 * bound on index comes from the caller. The trailing comma after the last element is legal
		 * Java and adds no entry; the same holds for the other tables written this way.
		 */
		public OidObject[] actionTable(int index) 
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.8.2.1.1." + index, "Action index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.8.2.1.2." + index, "Action message code ("+ index +")", 0),
			};
		}
		
		public OidObject numRowsMultiFieldTable           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.1.0", "Number of rows in the MULTI field table",     2);
		/**
		 * Returns three columns per row under the 9.2 branch. numRowsMultiFieldTable at 9.1 is the
		 * matching count, but nothing here checks index against it. For example,
		 * multiFieldTable(4)[2] is 1.3.6.1.4.1.1206.4.2.3.9.2.1.3.4.
		 */
		public OidObject[] multiFieldTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.2.1.1." + index, "MULTI field index ("+ index +")",     2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.2.1.2." + index, "Code of MULTI field ("+ index +")",   2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.2.1.3." + index, "Current value of MULTI field ("+ index +")",     0)
			};
		}
		
		/**
		 * These scalars continue the 9 branch at arcs 3 to 6, after the multi-field count and
		 * table at 9.1 and 9.2.
		 */
		public OidObject currentSpeed                     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.3.0", "Current speed", 2);
		public OidObject currentSpeedLimit                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.4.0", "Current speed limit", 2);
		public OidObject watchdogFailureCount             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.5.0", "Watchdog failure count",         2);
		public OidObject openDoorStatus                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.6.0", "Open door status", 2);
		/**
		 * In the 9.7 status branch, declarations do not follow arc order. The sequence starts 1,
		 * 10, 11, 12, 13, 14, 16, 17, 2, 3, 4, 18, 19, 20, 5, 6, 7, then runs from 23 upward.
		 * Check the arc itself rather than the neighbouring lines before adding an entry.
		 */
		public OidObject shortErrStat                     = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.1.0", "Short error status", 2);
		public OidObject controllerErrStat                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.10.0", "Controller error status", 2);
		/**
		 * Only these two fields are final. Every other OidObject field in the class is public and
		 * non-final, so any holder of an instance can reassign it.
		 */
		public final OidObject powerFailStatMap           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.11.0", "Power failure status map", 0);

		public final OidObject numRowsPowerTable          = new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.12.0", "Number of rows in power table", 2);
		public OidObject[] powerTable(int index) 
		{
			return new OidObject[] {
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.1." + index, "Power index ("+ index +")", 2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.2." + index, "Power description ("+ index +")", 0),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.3." + index, "Power manufacturer-defined status ("+ index +")", 0),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.4." + index, "Power status ("+ index +")", 2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.5." + index, "Power voltage status ("+ index +")", 2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.13.1.6." + index, "Power status type ("+ index +")", 2)
			};
		}
		
		/**
		 * ccSystemFailure at arc 14 and the row count at arc 16 precede the climate-control table
		 * at arc 17.
		 */
		public OidObject ccSystemFailure = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.14.0", "Climate-control system failure status map", 0);
		
		public OidObject numRowsCcStatusTable             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.16.0", "Number of rows in climate-control status table", 2);
		/**
		 * Returns eight columns per climate-control row under 9.7.17.1. Only the description,
		 * manufacturer-defined status and test activation abortion columns are passed 0.
		 */
		public OidObject[] ccTable(int index) 
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.1." + index, "Climate-control index ("+ index +")",     2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.2." + index, "Climate-control description ("+ index +")",   0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.3." + index, "Climate-control manufacturer-defined status ("+ index +")",   0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.4." + index, "Climate-control system error status ("+ index +")",   2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.5." + index, "Climate-control on status ("+ index +")",   2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.6." + index, "Climate-control test activation ("+ index +")",   2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.7." + index, "Climate-control test activation abortion ("+ index +")",   0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.17.1.8." + index, "Climate-control device type ("+ index +")",   2)
			};
		}

		
		/**
		 * numRowsPixFailTable and pixFailTable use arcs 2 and 3 of the 9.7 branch, although they
		 * are declared after entries numbered up to 17.
		 */
		public OidObject numRowsPixFailTable              = new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.2.0",  "Number of rows in pixel failure table", 2);
		public OidObject[] pixFailTable(int index) 
		{
			return new OidObject[] {
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.3.1.1." + index,   "Pixel failure detection type ("+ index +")",         2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.3.1.2." + index,   "Pixel failure index ("+ index +")",                 2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.3.1.3." + index,   "Pixel failure X location ("+ index +")",             2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.3.1.4." + index,   "Pixel failure Y location ("+ index +")",             2),
				new OidObject("1.3.6.1.4.1.1206.4.2.3.9.7.3.1.5." + index,   "Pixel failure status ("+ index +")",                2),
			};
		}
		
		/**
		 * pixTestActivation is a scalar at 9.7.4, and sits between the pixel failure table at arc
		 * 3 and the pixel status table at arc 18.
		 */
		public OidObject pixTestActivation                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.4.0", "Pixel test activation", 2);
		
		/**
		 * Returns two columns under 9.7.18.1. No row-count field is declared beside it in this
		 * class, so the range of index is up to the caller.
		 */
		public OidObject[] pixStatusTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.18.1.1." + index, "Pixel status table index ("+ index +")",     2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.18.1.2." + index, "Pixel status ("+ index +")",   0)
			};
		}
		
		/**
		 * The two pixel failure counts take arcs 19 and 20, directly after the pixel status table
		 * at 18.
		 */
		public OidObject numPixFailPixTest                = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.19.0", "Number of pixel failures from pixel test", 2);
		public OidObject numPixFailMsgDisplay             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.20.0", "Number of pixel failures from message display", 2);
		/**
		 * The stuck-lamp maps and lampTestActivation return to arcs 5 to 7 of the 9.7 branch.
		 */
		public OidObject stuckOnLampFail                  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.5.0", "Stuck on lamp failure", 0);
		public OidObject stuckOffLampFail                 = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.6.0", "Stuck off lamp failure", 0);
		public OidObject lampTestActivation               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.7.0", "Lamp test activation", 2);

		// Lamp status table
		public OidObject numRowsLampStatTable             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.23.0", "Number of rows in lamp status table", 2);
		/**
		 * Returns eight columns per lamp row under 9.7.24.1. Positions 4 to 7 hold the pixel
		 * mapping in the order top, left, bottom, right, so index them by that order.
		 */
		public OidObject[] lampTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.1." + index, "Lamp table index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.2." + index, "Lamp description ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.3." + index, "Lamp manufacturer-defined status ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.4." + index, "Lamp status ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.5." + index, "Lamp pixel mapping top ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.6." + index, "Lamp pixel mapping left ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.7." + index, "Lamp pixel mapping bottom ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.24.1.8." + index, "Lamp pixel mapping right ("+ index +")", 2)
			};
		}

		// Drum status table
		public OidObject drumDisplayFailStatMap           = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.25.0", "Drum display failure status map", 0);
		/**
		 * The drum, light, humidity and temperature groups each use three consecutive arcs: a
		 * status map, a row count, and then the table.
		 */
		public OidObject numRowsDrumStatTable             = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.26.0", "Number of rows in the drum status table", 2);
		/**
		 * Returns four columns under 9.7.27.1. Status is at position 3, and the trailing comma
		 * leaves the length at 4.
		 */
		public OidObject[] drumTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.27.1.1." + index, "Index of the drum status table ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.27.1.2." + index, "Drum description ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.27.1.3." + index, "Drum manufacturer status ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.27.1.4." + index, "Drum status ("+ index +")", 2),
			};
		}

		// Light sensor status table
		public OidObject lightSensorStatMap               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.28.0", "Light sensor status map", 0);
		public OidObject numRowsLightSensorStatTable      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.29.0", "Number of rows in light sensor status table", 2);
		/**
		 * Returns four columns under 9.7.30.1. The current reading is at position 2 and the status
		 * is at position 3.
		 */
		public OidObject[] lightTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.30.1.1." + index, "Light sensor index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.30.1.2." + index, "Light sensor description ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.30.1.3." + index, "Light sensor current reading ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.30.1.4." + index, "Light sensor status ("+ index +")", 2),
			};
		}

		// Humidity sensor status table
		public OidObject humidSensorStatMap               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.31.0", "Humidity sensor status map", 0);
		public OidObject numRowsHumidSensorStatTable      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.32.0", "Number of rows in humidity sensor status table", 2);
		public OidObject[] humidityTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.33.1.1." + index, "Humidity sensor Table Index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.33.1.2." + index, "Humidity sensor description ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.33.1.3." + index, "Humidity sensor current reading ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.33.1.4." + index, "Humidity sensor status ("+ index +")", 2),
			};
		}

		// Temperature sensor status table
		public OidObject tempSensorStatMap = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.34.0", "Temperature sensor status map", 0);
		public OidObject numRowsTempSensorStatTable       = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.35.0", "Number of rows in the temperature sensor status table", 2);
		/**
		 * Returns eight columns under 9.7.36.1. Positions 3 to 6 hold the thresholds in the order
		 * high warning, low warning, high critical, low critical, and status is at position 7. For
		 * example, tempTable(1)[5] is 1.3.6.1.4.1.1206.4.2.3.9.7.36.1.6.1.
		 */
		public OidObject[] tempTable(int index)
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.1." + index, "Temperature sensor table index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.2." + index, "Temperature sensor description ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.3." + index, "Temperature sensor current reading ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.4." + index, "Temperature sensor high warning temperature ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.5." + index, "Temperature sensor low warning temperature ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.6." + index, "Temperature sensor high critical temperature ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.7." + index, "Temperature sensor low critical temperature ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.36.1.8." + index, "Temperature sensor status ("+ index +")", 2)
			};
		}

		/**
		 * These two scalars at arcs 37 and 38 close the 9.7 branch after the temperature table.
		 */
		public OidObject tempSensorHighestCritTemp        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.37.0", "Temperature sensor highest critical temperature.", 2);
		public OidObject tempSensorLowestCritTemp         = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.7.38.0", "Temperature sensor lowest critical temperature.", 2);
		/**
		 * The power-source scalars move to the 9.8 branch, arcs 1 to 6.
		 */
		public OidObject signVolts                        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.1.0", "Sign volts", 2);
		public OidObject lowFuelThresh                    = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.2.0", "Low fuel threshold", 2);
		public OidObject fuelLevel                        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.3.0", "Fuel level", 2);
		public OidObject engineRpm                        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.4.0", "Engine RPM", 2);
		public OidObject lineVolts                        = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.5.0", "Line volts", 2);
		public OidObject powerSource                      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.8.6.0", "Power source", 2);
		/**
		 * The cabinet, ambient and housing temperature scalars sit under 9.9, arcs 1 to 8. The
		 * warning and critical maps at arcs 7 and 8 are passed 0.
		 */
		public OidObject minTempCtrlCabinet               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.1.0", "Minimum temperature of control cabinet", 2);
		public OidObject maxTempCtrlCabinet               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.2.0", "Maximum temperature of control cabinet", 2);
		public OidObject minAmbientTemp                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.3.0", "Minimum ambient temperature", 2);
		public OidObject maxAmbientTemp                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.4.0", "Maximum ambient temperature", 2);
		public OidObject minTempSignHousing               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.5.0", "Minimum temperature of sign housing", 2);
		public OidObject maxTempSignHousing               = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.6.0", "Maximum temperature of sign housing", 2);
		public OidObject tempSensorWarn                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.7.0", "Temperature sensor warning", 0);
		public OidObject critTempMap                      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.9.9.8.0", "Critical temperature map", 0);
		/**
		 * Graphics scalars use arcs 10.1 to 10.5, ahead of the two graphic tables at 10.6 and
		 * 10.7.
		 */
		public OidObject maxNumGraphics                   = new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.1.0", "Maximum number of graphics", 2);
		public OidObject numGraphics                      = new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.2.0", "Number of graphics currently stored", 2);
		public OidObject maxGraphicsSize                  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.3.0", "Maximum graphic size", 2);
		public OidObject availGraphicMem                  = new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.4.0", "Available graphic memory", 2);
		public OidObject graphicBlockSize                 = new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.5.0", "Graphic block size", 2);
		
		/**
		 * Returns ten columns under 10.6.1, with positions 0 to 9 matching columns 1 to 10. For
		 * example, graphicTable(5)[9] is 1.3.6.1.4.1.1206.4.2.3.10.6.1.10.5. Only the name and
		 * transparent colour columns are passed 0.
		 */
		public OidObject[] graphicTable(int index) 
		{
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.1." + index, "Graphic index ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.2." + index, "Graphic number ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.3." + index, "Graphic name ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.4." + index, "Graphic height ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.5." + index, "Graphic width ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.6." + index, "Graphic type ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.7." + index, "Graphic ID ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.8." + index, "Graphic transparent enabled ("+ index +")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.9." + index, "Graphic transparent color ("+ index +")", 0),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.6.1.10." + index, "Graphic status ("+ index +")", 2)
			};
		}
		
		/** Graphic Bitmap Table Column Indexes */
		public OidObject[] graphicsBitmapTable(int index, int index2) 
		{
			// Appends two indexes, index first and then index2. For example,
			// graphicsBitmapTable(1, 4)[2] is 1.3.6.1.4.1.1206.4.2.3.10.7.1.3.1.4. Swapping the
			// arguments addresses another row without error. A new three-element array comes back
			// on each call.
			return new OidObject[] {
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.7.1.1." + index + "." + index2, "Graphic bitmap table index ("+ index +", "+ index2+")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.7.1.2." + index + "." + index2, "Graphic bitmap block number ("+ index +", "+ index2+")", 2),
				new OidObject( "1.3.6.1.4.1.1206.4.2.3.10.7.1.3." + index + "." + index2, "Graphic block bitmap ("+ index +", "+ index2 +")", 0)
			};
		}
}
