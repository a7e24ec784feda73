package com.seltanex.net.ntcip;

import com.seltanex.commandcenter.UnitData;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.net.FontInfoPackage;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.net.OidObject;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.render.DisplayFont;
import com.seltanex.render.FontDescriptionBlock;
import com.seltanex.solarnet.NtcipBoardDefaultInfo;
import com.seltanex.util.ListConverter;
import com.seltanex.util.UnsupportedObjectException;
import com.seltanex.util.Utilities;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;

/**
 * Talks to a sign over NTCIP and answers the request types that requestIn dispatches. Every reply
 * goes out through the invoke* callbacks; no request returns a value to its caller.
 */
public class NtcipCommunicator extends MessageBoardCommunicator
{
	boolean            connected        = false;
	protected UnitData unitData;

	// Manufacturer, model and version of the sign.
	protected NtcipQuirks quirks = new NtcipQuirks();

	protected NtcipBoardDefaultInfo defaultInfo;

	protected String signType;

	NtcipObjectDefinitions ntcipObjs;
	FontRequestThread      fontReqThread = new FontRequestThread();

	/*
	 * Used to signal ready states
	 */
	CompletableFuture<Boolean> basicDefInfo = new CompletableFuture<Boolean>();
	CompletableFuture<Boolean> fontDefInfo  = new CompletableFuture<Boolean>();

	/*
	 * Whether the make, model and version of the unit have already been
	 * verified. Until then, they are queried from the sign on request.
	 */
	boolean alreadyVerifiedBaseUnitData = false;

	private volatile HashMap<String, String> messages = new HashMap<>(150);
	
	protected long ntcip_library_last_updated_time;
	protected long ntcip_graphics_library_last_updated_time;

	public ArrayList<String> fontList = new ArrayList<>();

	/**
	 * Each call runs its work on a new single-thread executor, so the caller never blocks on the
	 * sign. A reply with status 254 goes out when not connected, but the request is still
	 * submitted after it.
	 */
	public void requestIn(int request_type, Object... args)
	{
		if (!connected)
		{
			// It's okay to do this directly (not on a thread) because
			// it just quickly sends out a String response - it does
			// not make a query to the board and therefore does not
			// block waiting in a synchronous manner for a response.
			invokeOperationStatus(0, 254);
		}
		Executors.newSingleThreadExecutor().submit(() -> {
			String value = "";
			try
			{
				// Request types 1, 10 and 21 need basic definition info before they can run. Types
				// 5, 11, 12, 15, 16 and 17 also need font info. Until those futures complete, the
				// request answers with status 4 and does nothing else.
				switch (request_type)
				{
					// These are request in for which we need basic definition
					// information before proceeding
					case 1:
					case 10:
					case 21:
						if (!basicDefInfo.isDone())
						{
							invokeOperationStatus(0, 4);
							return;
						}
						break;
					
					// These are request in for which we need both basic
					// definition and font information before proceeding
					case 5:
					case 11:
					case 12:
					case 15:
					case 16:
					case 17:
						// There is no break after this group, but it is the last case, so control
						// falls out of the switch normally.
						if (!basicDefInfo.isDone() || !fontDefInfo.isDone()) {
							invokeOperationStatus(0, 4);
							return;
						}
				}
				
				// Any IOException thrown below is caught at the end and reported as operation
				// status 2.
				switch (request_type)
				{
					case 0:
					{
						int sign_volts = getSignVolts();
						// -12345 is the value that means no reading. It is passed on unchanged
						// rather than being scaled.
						if (sign_volts == -12345)
						{
							invokeBatteryVoltage(sign_volts);
							return;
						}
						// The raw value is in hundredths of a volt, so 1250 becomes 12.5 V.
						double volts = (double) (sign_volts / 100.0);
						invokeBatteryVoltage(volts);
						value = getPowerSource();
						invokeConfigurationVariable("Power Source", value);
						break;
					}
					case 1:
					{

						// The id picks which configuration value to report. An id that matches
						// nothing is answered with an empty string.
						String id = args[0].toString();

						if (id.equals("MULTI Page On Time")
								|| id.equals("Default Page On Time"))
						{
							value = defaultInfo.defaultPageOnTime + "";
						}
						else if (id.equals("MULTI Page Off Time")
								|| id.equals("Default Page Off Time"))
						{
							value = defaultInfo.defaultPageOffTime + "";
						}
						else if (id.equals("MULTI Font")
								|| id.equals("Default Font"))
						{
							value = defaultInfo.defaultFont + "";
						}
						else if (id.equals("MULTI Justification Line")
								|| id.equals("Default Line Justification"))
						{
							value = defaultInfo.defaultLineJustification + "";
						}
						else if (id.equals("MULTI Justification Page")
								|| id.equals("Default Page Justification"))
						{
							value = defaultInfo.defaultPageJustification + "";
						}
						else if (id.equals("Module Row Count"))
						{
							value = "1";
						}
						else if (id.equals("Modules Per Row"))
						{
							value = "1";
						}
						else if (id.equals("Compass Reading"))
						{
							value = "N/A";
						}
						else if (id.equals("Can Upgrade FPGA"))
						{
							value = "false";
						}
						else if (id.equals("EMS Data Available"))
						{
							value = "false";
						}
						else if (id.equals("Display Intensity Override"))
						{
							value = "-1";
						}
						else if (id.equals("Scrolling Enabled"))
						{
							value = "true";
						}
						else if (id.equals("Power Source"))
						{
							value = getPowerSource() + "";
						}
						else if (id.equals("Request Pixel Failure Data Available"))
						{
							value = "false";
							// Pixel failure data counts as available only when the failure table
							// has at least one row.
							if (getNumRowsPixFailTable() > 0)
								value = "true";
						}
						else if (id.equals("Modules Can Do Pixel Failure Detection"))
						{
							value = "false";
							if (getPixTestActiv() != -1)
								value = "true";
						}
						else if (id.equals("Incremental Pixel Failure Detection Mode"))
						{
							value = "off";
						}
						else if (id.equals("Manufacturer"))
						{
							value = ((NtcipQuirks) quirks).manufacturer;
						}
						else if (id.equals("Model"))
						{
							value = ((NtcipQuirks) quirks).model;
						}
						else if (id.equals("Version"))
						{
							value = ((NtcipQuirks) quirks).version;
						}
						else if (id.equals("Sign Type"))
						{
							value = getSignTypePrettyPrinted();
						}
						else if (id.equals("Sign Access"))
						{
							value = getSignAccess();
						}
						else if (id.equals("Default Background Color"))
						{
							value = get(ntcipObjs.defaultBackgroundColor).toString();
						}
						else if (id.equals("Default Foreground Color"))
						{
							value = get(ntcipObjs.defaultForegroundColor).toString();
						}
						else if (id.equals("Default Flash On Time"))
						{
							value = get(ntcipObjs.defaultFlashOnTime).toString();
						}
						else if (id.equals("Default Flash Off Time"))
						{
							value = get(ntcipObjs.defaultFlashOffTime).toString();
						}
						else if (id.equals("Font Info"))
						{
							try
							{
								// This id is inside case 1, which only checks basic info, so the
								// font readiness check has to be repeated here.
								if (!fontDefInfo.isDone())
								{
									invokeOperationStatus(0, 4);
									return;
								}
								StringBuilder sb = new StringBuilder();
								// Each entry has the form "number::::name~". This relies on
								// validFontNums and fontList having the same length and order.
								for (int i = 0; i < defaultInfo.validFontNums.length; i++)
									sb.append(defaultInfo.validFontNums[i] + "::::" + defaultInfo.fontList[i] + "~");
								value = sb.toString();
							}
							catch (Exception e)
							{
								throw new IOException("Problem compiling font information. " + e);
							}
						}
						else if (id.equals("NTCIP Library Cache Update Time"))
						{
							value = ntcip_library_last_updated_time + "";
						}
						else if (id.equals("NTCIP Graphics Library Cache Update Time"))
						{
							value = ntcip_graphics_library_last_updated_time + "";
						}
						else if (id.startsWith("NTCIP-default-change"))
						{
							// Split the id string into its subparts using the
							// delimiter "::::"
							boolean result = false;
							try
							{
								// The expected form is "NTCIP-default-change::::<name>::::<int>".
								// A missing part or a non-integer value throws, gets logged, and
								// the reply is "failure".
								String[] parts = id.split("::::");
								if (parts[1].startsWith("Default Background Color"))
									result = set(ntcipObjs.defaultBackgroundColor, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Foreground Color"))
									result = set(ntcipObjs.defaultForegroundColor, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Flash On Time"))
									result = set(ntcipObjs.defaultFlashOnTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Flash Off Time"))
									result = set(ntcipObjs.defaultFlashOffTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Font"))
									result = set(ntcipObjs.defaultFont, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Line Justification"))
									result = set(ntcipObjs.defaultLineJustification, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page Justification"))
									result = set(ntcipObjs.defaultPageJustification, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page On Time"))
									result = set(ntcipObjs.defaultPageOnTime, Integer.parseInt(parts[2]));
								else if (parts[1].startsWith("Default Page Off Time"))
									result = set(ntcipObjs.defaultPageOffTime, Integer.parseInt(parts[2]));
							}
							catch (Exception e)
							{
								logError(e.getMessage());
							}
							if (result)
							{
								value = "success";
							}
							else
							{
								value = "failure";
							}
						}
						else
						{
							value = "";
						}

						invokeConfigurationVariable(id, value);
						logInfo("Responded to a request for " + id + " by invoking with: " + value);
						break;

					}
					case 2:
					{
						MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
						MultiString     ms  = new MultiString(get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString());
						invokeNowPlaying(0, new Message(ms, ms.getTitle(), 255));
						break;
					}
					case 3:
					{
						
						String libraryName = args[0].toString();
						String[] messageList = getLibraryList(libraryName);

						// libraryName has already been dereferenced above, so the null test here
						// can never be what matches.
						if (libraryName.equals("NTCIP Cached") || libraryName.equals("") || libraryName == null)
						{
							// The full list is invoked under the "Working" library.
							invokeMessageList("Working", messageList);
						}
						else
						{
							invokeMessageList(libraryName, messageList);
						}
						break;
					}
					case 4:
					{
						String libraryName = args[0].toString();
						String messageName = args[1].toString();
						Message message = null;
						String msg = "";

						// For graphics, the message name carries the graphic number after "::::",
						// for example "x::::3" gives graphic 3.
						if (libraryName.equals("NTCIP-Graphic-"))
						{
							// The graphic number follows the "::::" delimiter
							// in the message name.
							int graphicNum = Integer.parseInt(messageName.split("::::")[1]);
							Image img = constructBitmapImage(graphicNum);
							if (img != null)
							{
								message = new Message(new Image(img), messageName, 255);
							}
						}
						
						// Lookup order is "_blank", then the cached messages map, then a name of
						// the form "NTCIP Library-<memType>-<slot>". For example, "NTCIP
						// Library-3-12" reads slot 12 of memory type 3.
						if (messageName.equals("_blank"))
						{
							// "_blank" is a special message name for the blank
							// message.
							msg = getMsgString(7, 255);
						}
						else if (messages.containsKey(messageName))
						{
							msg = messages.get(messageName);
						}
						else if (messageName.startsWith("NTCIP Library-"))
						{
							String s = messageName;
							int memType = Integer.parseInt(s.substring(s.indexOf('-') + 1, s.lastIndexOf('-')));
							int slot = Integer.parseInt(s.substring(s.lastIndexOf('-') + 1, s.length()));
							msg = getMsgString(memType, slot);
						}

						// matches("") is true only for an empty string, so any non-empty text
						// found above builds a MULTI message. That message replaces a graphic
						// built earlier.
						if (!msg.matches(""))
						{    // i.e.if it was found
							MultiString ms = new MultiString(msg);
							message = new Message(ms, messageName, 255);
						}
						boolean found = false;
						if (message != null)
						{
							// Found
							found = true;
							// The found message is sent twice, once under "Working" and once with
							// an empty library name.
							invokeMessage("Working", message);
							invokeMessage("", message);
							return;
						}
						
						invokeNoSuchMessage(libraryName, messageName);
						break;
					}
					case 5:
					{
						int s = 0; // 0 = connected
						if (basicDefInfo.isDone() && fontDefInfo.isDone())
						{
							if (!isConnected())
								s = 1;  // 1 = disconnected
						}
						else
						{
							s = 4; // 4 = busy
						}
						invokeOperationStatus(0, s);
						break;
					}
					case 6:
					{
						invokePosition(getPosition());
						break;
					}
					case 7:
					{
						// The illumination reading is shifted right 4 bits, so for example 4095
						// becomes 255.
						invokePhotocellReading(getStatIllumLightOut() >> 4);
						break;
					}
					case 8:
					{
						int temp = getTemperature();
						if (temp == -12345)
						{
							invokeTemperature(-12345.0);
							return;
						}
						Double degreesC = (double) temp;
						// Celsius is converted to Fahrenheit, for example 20 °C becomes 68 °F.
						Double degreesF = degreesC * 1.8 + 32;
						invokeTemperature(degreesF);
						break;
					}
					case 9:
					{
						long up = getSysUptime();
						if (up == -12345)
						{
							invokeUptime(-12345L);
							return;
						}
						// Request time is in centiseconds, we have to convert
						invokeUptime(up / 100);
						break;
					}
					case 10:
					{
						int boardIndex = 0;
						int boardWidth = defaultInfo.signWidthPx;
						int boardHeight = defaultInfo.signHeightPx;
						// The frame delay and colour depth are fixed values, not values read from
						// the sign.
						int frameDelay = 100;
						int bitsPerPixel = 1;
						int bitsPerColor = 1;
						invokeSignDescription(boardIndex, boardWidth, boardHeight, frameDelay, bitsPerPixel, bitsPerColor);
						break;
					}
					case 11:
					{
						invokeFontList(defaultInfo.fontList);
						break;
					}
					case 12:
					{
						invokeDefaultMULTIFontNumber(defaultInfo.defaultFont);
						break;
					}
					case 13:
					{
						// Request time is in seconds, we have to convert
						invokeCurrentTime(getGlobalTime() * 1000, TimeZone.getTimeZone(TimeZone.getAvailableIDs(getStdTimeZone() * 1000)[25]));
						break;
					}
					case 14:
					{
						String msgTableSource = getMessageTableSource();
						MessageLocation msgLoc = parseMsgTblSrcForMsgLoc(msgTableSource);
						int beaconStatus = getBeaconStatus(msgLoc.memType, msgLoc.msgNum);

						if (beaconStatus == 1)
							invokeFlashingBeaconsOn(true);
						else
							invokeFlashingBeaconsOn(false);
						break;
					}
					case 15:
					{
						// The work is queued on the font request thread instead of running here,
						// so font queries are serialized with other font work.
						fontReqThread.pendFontInfoRequest(new Runnable() {
							@Override
							public void run()
							{
								int[] fontNums = defaultInfo.validFontNums;
								try
								{

									MessageDigest md = MessageDigest.getInstance("MD5");
									OidObject[] fontVersionOids = new OidObject[fontNums.length];
									OidObject[] fontNameOids = new OidObject[fontNums.length];

									for (int i = 0; i < fontNums.length; i++)
									{
										// Column 6 of the font table holds the version and column
										// 2 holds the name. Both lists are fetched in one get
										// each.
										fontVersionOids[i] = ntcipObjs.fontTable(fontNums[i])[6];
										fontNameOids[i] = ntcipObjs.fontTable(fontNums[i])[2];
									}

									Object[] fontVersionIds = ListConverter.ConvertObject
											.listToFixed(get(fontVersionOids));
									Object[] fontNames = ListConverter.ConvertObject.listToFixed(get(fontNameOids));

									for (int j = 0; j < fontNums.length; j++)
									{
										// The digest is built from per-font hashes in
										// validFontNums order. The same fonts in a different order
										// produce a different digest.
										md.update(Utilities.calculateMd5((int) fontVersionIds[j],
												fontNames[j].toString().replaceAll(" ", ""), quirks.manufacturer,
												defaultInfo.signType));
									}

									invokeFontsDigest(md.digest());
									
									return;
								}
								catch (NoSuchAlgorithmException | IOException e)
								{
									logError(e.getMessage());
									// The valid font numbers are re-read only while connected. A
									// failure on a disconnected board only gets logged.
									if (connected)
									{
										logInfo("Font digest information failed. We are retrieving correct font numbers now.");
										try
										{
											correctValidFontNums();
										}
										catch (IOException e1)
										{
											logInfo("Couldn't retrieve valid font numbers:");
										}
									}
								}
							}
						}, "Font Digest");
						break;
					}
					case 16:
					{
						fontReqThread.pendFontInfoRequest(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									int[] fontNumbers = defaultInfo.validFontNums;
									FontDescriptionBlock[] fonts = new FontDescriptionBlock[fontNumbers.length];

									for (int i = 0; i < fontNumbers.length; i++)
									{
										FontInfoPackage f = getFontInfo(fontNumbers[i]);

										if (f != null)
										{
											byte[] md5 = Utilities.calculateMd5(f.versionId, f.name, quirks.manufacturer,
													defaultInfo.signType);
											fonts[i] = new FontDescriptionBlock(f, md5);
										}
										else if (connected) // Results from a disconnected board are ignored.
										{
											logInfo("We expected to receive valid font info for font " + fontNumbers[i]
													+ " but did not. We need to retrieve valid font numbers.");
											// One missing font ends the description request after
											// the valid font list is refreshed, so no partial
											// description is sent.
											correctValidFontNums();
											// We have a new list of font numbers.
											return;
										}
									}

									if (fonts != null)
									{
										InfoFontsDescriptionPacket desc = new InfoFontsDescriptionPacket(fonts);
										invokeFontsDescription(desc);
									}
								}
								catch (IOException e)
								{
									logError(e.getMessage());
									return;
								}
							}
						}, "Fonts Description");
						break;
					}
					case 17:
					{
						FontDescriptionBlock description = (FontDescriptionBlock) args[0];

						// The request is keyed by font name. The finally block removes the name
						// from pendingFontDownloadRequests, under that set's lock, so the same
						// font can be requested again even after a failure.
						fontReqThread.pendFontDownloadRequest(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									logInfo("Now requesting font " + description.ntcipNumber);
									long start = System.nanoTime();
									DisplayFont displayFont = assembleDisplayFont(description.ntcipNumber, true);
									long time = System.nanoTime() - start;
									// Whole seconds only, so a download shorter than one second
									// logs as 0.
									logInfo("It took " + time / 1000000000 + " seconds to download font " + description.fontName + " on " + unitData.id);
									if (displayFont != null)
									{
										invokeFont(displayFont);
									}
								}
								catch (Exception e)
								{
									String err = "Couldn't assemble the display font. Exception: " + e;
									logError(err);
								}
								finally
								{
									// Allow future requests
									synchronized (fontReqThread.pendingFontDownloadRequests)
									{
										fontReqThread.pendingFontDownloadRequests.remove(description.fontName);
									}
								}
							}
						}, description.fontName);

						break;
					}
					case 18:
					{
						int boardIndex = Integer.parseInt(args[0].toString());
						String s = "";

						try
						{
							MessageLocation loc = parseMsgTblSrcForMsgLoc(get(ntcipObjs.msgTableSource).toString());
							s = new MultiString(
									get(ntcipObjs.messageTable(loc.memType, loc.msgNum)[2]).toString()).getPrettyText();
							invokeDefaultMessage(boardIndex, s);
						}
						catch (Exception e)
						{
							// If reading the current message fails, "_blank" is reported as the
							// default message.
							invokeDefaultMessage(boardIndex, "_blank");
							logError("Request failed. " + e.getMessage());
						}
						break;
					}
					case 19:
					{
						resetController();
						break;
					}
					case 20: // Make, model, version
					{
						// The make, model and version are re-read from the sign and compared with
						// quirks. If they differ, the connection is dropped so that defaults and
						// quirks are rebuilt for the real unit.
						if (!alreadyVerifiedBaseUnitData)
						{
							try
							{
								ArrayList<Object> o = get(new OidObject[] {
										ntcipObjs.moduleMake,
										ntcipObjs.moduleModel,
										ntcipObjs.moduleVersion
								});
								invokeBaseNtcipUnitData(o.get(0).toString(), o.get(1).toString(), o.get(2).toString());
								// This compares quirks against an Object array, so the result
								// depends on how NtcipQuirks defines equals.
								if (!quirks.equals(new Object[] { o.get(0).toString(), o.get(1).toString(), o.get(2).toString() }))
								{
									logInfo("The base unit info data is incorrect and we" +
											" need to be completely remade to reset" +
											" default and quirks information that" +
											" has propogated.");
									handleDisconnection();
								}
								else
								{
									logInfo("Base unit info data matches.");
								}
							}
							catch (UnsupportedObjectException e)
							{
								logError("Request failed. " + e.getMessage());
							}
						}
						else
						{
							logInfo("We just requested the make, model and version from the sign for quirks.");
							invokeBaseNtcipUnitData(quirks.manufacturer, quirks.model, quirks.version);
						}
						break;
					}
					case 21:
					{
						invokeMessageBoardType(getSignTypeConstant(false), defaultInfo.charCellHeightPx, defaultInfo.charCellWidthPx);
						break;
					}
				}
			}
			catch (IOException e)
			{
				// Every IOException from any request type ends up here and is reported as status
				// 2, "failed".
				e.printStackTrace();
				logError("request type " + request_type + " failed. " + e);
				invokeOperationStatus(0, 2);
			}
		});
	}
}
