package com.seltanex.solarnet;

import com.seltanex.formats.Sequence;
import com.seltanex.info.Log;
import com.seltanex.protocols.info.InfoCommandPacket;
import com.seltanex.protocols.info.InfoConfigurationNotificationPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataPacket;
import com.seltanex.protocols.info.InfoEmsCurrentDataRequestPacket;
import com.seltanex.protocols.info.InfoEmsDataLogPacket;
import com.seltanex.protocols.info.InfoEmsDataLogRequestPacket;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoFontListPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionPacket;
import com.seltanex.protocols.info.InfoFontsDescriptionRequestPacket;
import com.seltanex.protocols.info.InfoFontsDigestRequestPacket;
import com.seltanex.protocols.info.InfoGetFontPacket;
import com.seltanex.protocols.info.InfoHistoricalBatteryVoltageRequestPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.protocols.info.InfoRadarBinaryPacket;
import com.seltanex.protocols.info.InfoRebootPacket;
import com.seltanex.protocols.info.InfoSensorLogRequestPacket;
import com.seltanex.protocols.info.InfoSetSecretPacket;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryCreationPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemRequestPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryListRequestPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.render.DisplayFont;
import com.seltanex.util.Utilities;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class ClientConnection extends RemoteConnection {

	Organization organization;
	UserAccount account;

	private boolean wantsDebuggingLogsFromUnit = false;
	public volatile boolean debug = false;

	public volatile long wantSensorLogs = -1;


	DataOutputStream out;



	class MyInfoDaemon extends InfoPacketHandler {

		
		@Override public void fontListPacket(InfoFontListPacket p) {
			if(!account.canConfigureUnit) {
				sendNoPermissionResponse();
				return;
			}

			try {
				final String font_set = p.getText();
				SolarNetServer.ioThreadPool.execute( () -> {
					SolarNetLog.log(organization, account, unit, "config", "Changing Font Set");
					messageBoard.setCurrentFontSet(font_set);
				});
			} catch(Exception ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override public void setSecretPacket(InfoSetSecretPacket p) {
			if( !account.canConfigureUnit ) {
				return;
			}
			
			SolarNetLog.log(organization, account, unit, "config", "Changed the communications passphrase.");
			Log.info("CLIENT_CONNECTION", "%s: changed comm passphrase", unit.getName());

			try {
				messageBoard.setCommunicationsPassphrase(new String(p.getSecret(), "UTF-8"));
			} catch(UnsupportedEncodingException ex) {
				Log.error("CLIENT_CONNECTION", ex);
			}
		}
		
		@Override public void fontsDigestRequestPacket(InfoFontsDigestRequestPacket p) {
			messageBoard.requestFontsDigest();
		}
		
		@Override public void fontsDescriptionRequestPacket(InfoFontsDescriptionRequestPacket p) {
			if(!unit.isConnected() && messageBoard != null) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				InfoFontsDescriptionPacket description = new InfoFontsDescriptionPacket(
						messageBoard.getFontsDescription(p.requestIsForNtcipFonts()));

				try {
					client.infoProtocol.send(description);
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}

		@Override public void getFontPacket(InfoGetFontPacket p) {
			SolarNetServer.ioThreadPool.execute(() -> {
				DisplayFont font = messageBoard.getFont(p.fontName);
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
					font.write(out);
					client.infoProtocol.sendFont(p.fontName, out.size(), out.toByteArray());
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override public void rebootPacket(InfoRebootPacket p) {
			if( !account.canConfigureUnit ) {
				return;
			}

			if(!messageBoard.isConnected()) {
				return;
			}

			try {
				SolarNetLog.log(organization, account, messageBoard, "config", "Rebooted the unit.");
				Log.info("CLIENT_CONNECTION", "Rebooted %s : %s", organization.name, messageBoard.unitName);
				messageBoard.rebootUnit();
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		@Override public void configurationNotificationPacket(InfoConfigurationNotificationPacket p) {
			p.wantsNotification();
		}
		
		@Override public void fileManagementPacket(InfoFileManagementPacket p) {
			if(!account.canConfigureUnit || !messageBoard.isConnected()) {
				return;
			}
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
						InfoFileManagementPacket r = messageBoard.fileManagement(p);
						if(messageBoard.debug) {
							Log.info("CLIENT_CONNECTION", "%s.fileManagementPacket(%s): got back %s", unit.getLoggingID(), p, r);
						}

						if(r != null) {
							client.infoProtocol.send(r);
						} else {
							// No answer from the unit: send the request back marked as an error
							p.setAction(11);
							p.setData(new byte[0]);
							client.infoProtocol.send(p);
						}
				} catch( Exception ex ) {
					warn(ex);
				}
			});
		}
		
		@Override public void commandPacket(InfoCommandPacket p) {
			if( !account.canConfigureUnit ) {
				Log.warn("CLIENT_CONNECTION", "commandPacket(%s) but %s can't configure the unit!", p, account.username);
				return;
			}
			
			if(!messageBoard.isConnected()) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					String command = p.getCommand();
					if("Send Logs".equals(command) || "Send Forensic Logs".equals(command)) {
						wantsDebuggingLogsFromUnit = true;
					}

					InfoCommandPacket result = messageBoard.command(p);
					if(result != null) {
						client.infoProtocol.send(result);
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override public void radarBinaryPacket(InfoRadarBinaryPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}

			try {
				messageBoard.requestRadarBinaryData(p.deleteAfterDownload);
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		@Override public void emsDataLogRequestPacket(InfoEmsDataLogRequestPacket p) {
			if(!messageBoard.isConnected()) {
				return;
			}

			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					InfoEmsDataLogPacket report = messageBoard.getEnergyReport(p.batteryVolts, p.batteryWatts, p.solarVolts, p.solarWatts, p.limit, p.coalesceCount);
					if(report != null) {
						client.infoProtocol.send(report);
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}
		
		@Override public void emsCurrentDataRequestPacket(InfoEmsCurrentDataRequestPacket p) {
			try {
				InfoEmsCurrentDataPacket data = unit.getEnergyData(false);
				if(data != null) {
					client.infoProtocol.send(data);
				}
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		@Override public void sensorLogRequestPacket(InfoSensorLogRequestPacket p) {
			wantSensorLogs = p.requestDate;
			try {
				messageBoard.requestSensorLogs(p.requestDate);
			} catch(Exception ex) {
				warn(ex);
			}
		}
		
		@Override public void historicalBatteryVoltageRequestPacket(InfoHistoricalBatteryVoltageRequestPacket p) {
			try {
				double[] history = unit.getBatteryHistory();
				sendConfig("Battery History", Utilities.join(",", history));			
			} catch(Exception ex) {
				warn(ex);
			}
		}
	}

	class MyLibrarian extends LibrarianPacketHandler {

		private boolean abortIfNotConnected() {
			if(!messageBoard.isConnected()) {
				try {
					client.librarianProtocol.sendError(2, "Not connected to the unit.");
				} catch(IOException ex) {
					warn(ex);
				}
				return true;
			}
			return false;
		}

		@Override public void itemInsertionPacket(LibrarianItemInsertionPacket p) {

			if(abortIfNotConnected()) return;

			SolarNetServer.ioThreadPool.execute( () -> {

				try {
					Sequence message = p.getItem();
					Sequence library_item = null;

					if(!account.canCreateMessages) {
						// It's OK if it's already in the library.
						library_item = account.library.findMessage(message.getTitle());
					}

					// account may not create messages, and this is not the same as an item in their library
					if(!account.canCreateMessages && !message.equals(library_item)) {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", message.getTitle());
						
					} else {
						try {
							messageBoard.putMessage("", message);

							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\"", p.getItem().getTitle());
							client.librarianProtocol.acknowledgeInsertion("", p.getItem().getTitle());
						} catch(Exception ex) {
							String error = ex.getMessage();
							Log.warn("CLIENT_CONNECTION", messageBoard.getLoggingID(), ex);
							try {
								if(error == null) {
									error = "[Internal Error]";
								}
								client.librarianProtocol.sendError(201, error);
							} catch(Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					}
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}

		@Override public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			if(abortIfNotConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						try {
							messageBoard.putMessage(p.getLibraryName(), p.getItem());
							
							SolarNetLog.log(organization, account, messageBoard, "library", "Defined message \"%s\" in \"%s\"", p.getItem().getTitle(), p.getLibraryName());
							client.librarianProtocol.acknowledgeInsertion(p.getLibraryName(), p.getItem().getTitle());
						} catch(Exception ex) {
							try {
								client.librarianProtocol.sendError(201, ex.toString());
							} catch(Exception ex1) {
								Log.warn("CLIENT_CONNECTION", ex1);
							}
						}
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to define a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to define message (\"%s\") without permission", p.getItem().getTitle());
					}
				} catch(IOException ex) {
					warn(ex);
				}
			});
		}

		@Override public void itemRequestPacket(LibrarianItemRequestPacket p) {
			if(abortIfNotConnected()) return;
			
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					Sequence item = messageBoard.getMessage("", p.getItemName());
					if(item != null) {
						client.librarianProtocol.sendItem(item);
					} else {
						client.librarianProtocol.sendError(17, "Unable to get message from unit.");
					}
					
				} catch(Exception ex) {
					warn(ex);
				}
			});
		}


		@Override public void libraryItemRequestPacket(LibrarianLibraryItemRequestPacket p) {
			if(abortIfNotConnected()) return;

			SolarNetServer.ioThreadPool.execute(() -> {
					try {
						client.librarianProtocol.sendLibraryItem(p.getLibraryName(),
								messageBoard.getMessage(p.getLibraryName(), p.getItemName()));
					} catch(Exception | Error ex) {
						warn(ex);
					}
			});
		}

		@Override public void itemListRequestPacket(LibrarianItemListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				messageBoard.requestLibraryList("Working");
			} catch(Exception ex) {
				warn(ex);
			}
		}

		@Override public void libraryItemListRequestPacket(LibrarianLibraryItemListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				String libraryName = p.getLibraryName();
				messageBoard.requestLibraryList(libraryName);
			} catch(Exception ex) {
				warn(ex);
			}
		}

		@Override public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			if(abortIfNotConnected()) return;
			
			String item = p.getItemName();
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						messageBoard.deleteMessage("", item);
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\"", item);
						client.librarianProtocol.acknowledgeDeletion("", item);
						client.librarianProtocol.deleteItem(item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch(Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch(IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}

		@Override public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			if(abortIfNotConnected()) return;

			String item = p.getItemName();
			String library = p.getLibraryName();
			SolarNetServer.ioThreadPool.execute(() -> {
				try {
					if(account.canCreateMessages) {
						messageBoard.deleteMessage(library, item);
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Deleted \"%s\" in \"%s\"", item, library);
						client.librarianProtocol.acknowledgeDeletion(library, item);
						client.librarianProtocol.deleteLibraryItem(library, item);
					} else {
						client.librarianProtocol.sendError(200, "You do not have permission to delete a message.");
						
						SolarNetLog.log(organization, account, messageBoard, "library", "Tried to delete message (\"%s\") without permission", item);
					}
				} catch(Exception ex) {
					Log.error("CLIENT_CONNECTION", ex);
					try {
						client.librarianProtocol.sendError(201, "Error deleting message: " + ex);
					} catch(IOException ex1) {
						Log.error("CLIENT_CONNECTION", ex1);
					}
				}
			});
		}

		@Override public void libraryCreationPacket(LibrarianLibraryCreationPacket p) {
			if(abortIfNotConnected()) return;
		}

		@Override public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) {
			if(abortIfNotConnected()) return;
		}

		@Override public void libraryListRequestPacket(LibrarianLibraryListRequestPacket p) {
			if(abortIfNotConnected()) return;

			try {
				if(messageBoard != null) {
					messageBoard.requestListOfLibraries();
				}
			} catch(Exception | Error ex) {
				warn(ex);
			}
		}
	}
}
