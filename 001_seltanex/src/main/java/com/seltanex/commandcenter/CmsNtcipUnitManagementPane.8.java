package com.seltanex.commandcenter;
import com.seltanex.formats.BlankSequence;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MultiString;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.LargeOptionDialog;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.info.InfoProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.ActionFailedException;
import com.seltanex.util.ImageRequester;
import com.seltanex.util.ListConverter;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import com.seltanex.util.SequenceRequester;
import com.seltanex.util.Utilities;
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements
		ControlCenterTab, MediaFetcher, NetworkConnectClient,
		OperatingEnvironment, EventsPacketHandler, CmsUnitManager {

	private String LOG_ID;
	private SolartechCommunicator communicator;
	private SequenceRenderer previewRenderer = null;
	private InfoProtocol infoDaemon;
	private volatile int progressValue = -1;
	JTable messagesTable;
	private JTable graphicsTable;

	HashMap<NtcipDefaultObject, String> map_defaults = new HashMap<>();
	final static ArrayList<NtcipDefaultObject> default_object_info = new ArrayList<>();

	public static final class NtcipDefaultObject {
		String parameter;
		String description;
		String default_value;
		String[] accepted_values;

		public NtcipDefaultObject(String parameter, String description,
				String default_value, String[] accepted_values) {
			this.parameter = parameter;
			this.description = description;
			this.default_value = default_value;
			this.accepted_values = accepted_values;
		}
	}

	protected void addGraphic() {
		if (graphicsTable.getSelectedRow() != -1) {
			ImageRequester r = new ImageRequester() {

				@Override
				public void handleImage(Image image) {
					if (image != null) {
						final int row = graphicsTable.getSelectedRow();
						String slot = graphicsTable.getValueAt(row, 0)
								.toString();
						String number = "";
						String name = "";
						final String resolution = image.getHeight() + "x"
								+ image.getWidth();
						LargeOptionDialog dialog = new LargeOptionDialog(
								CommandCenter.frame,
								"Enter the graphic number", "",
								TR.get("Save"), TR.get("Cancel"), true, true);
						try {
							if (dialog.queryUser()) {
								number = dialog.getText().trim();
							} else {
								return;
							}
						} catch (Exception e) {
							Log.error(LOG_ID, e);
							alert("There was an error with the graphic number you entered. Please try again.");
							return;
						}
						dialog = new LargeOptionDialog(CommandCenter.frame,
								"Enter the graphic name", "", TR.get("Save"),
								TR.get("Cancel"), true, true);
						try {
							if (dialog.queryUser()) {
								name = dialog.getText().trim();
							} else {
								return;
							}
						}

						catch (Exception e) {
							Log.error(LOG_ID, e);
							alert("There was an error with the graphic name you entered. Please try again.");
							return;
						}
						// The slot, number, name and resolution travel together in the message
						// title, separated by "::::". The resolution is written height first, then
						// width.
						final String title = slot + "::::" + number + "::::"
								+ name + "::::" + resolution;
						final String numberValue = number + "";
						final String nameValue = name;
						final String resValue = resolution;
						initializeProgressDisplay(
								"Sending \""
										+ name + "\"", 1);
						// The image is wrapped as a single-frame message so putMessage can carry
						// it; 1000 is passed as the display time.
						final Sequence seq = new Message(image, title, 1000);
						// The send runs later on the event thread so the progress display set up
						// above can appear first; row is captured now, so a later change of
						// selection does not move the table update.
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									communicator.putMessage("NTCIP-Graphic-",
											seq);
									// The progress is advanced only after a successful send; on
									// failure the finally block still clears it.
									displayProgress(++progressValue);
									CmsNtcipUnitManagementPane.this
											.info("The message has been updated in the sign's library.");
									graphicsTable.getModel().setValueAt(
											numberValue, row, 1);
									graphicsTable.getModel().setValueAt(
											nameValue, row, 2);
									graphicsTable.getModel().setValueAt(
											resValue, row, 3);
									previewRenderer.setSequence(new NestedSequence(seq));
									
								} catch (IOException | ActionFailedException e) {
									CmsNtcipUnitManagementPane.this.warn(e);
									CmsNtcipUnitManagementPane.this
											.alert(TR.get("Unable to insert message into ")
													+ CommandCenter.CMS_NAME
													+ TR.get(" library: ")
													+ e.toString());
									return;
								} finally {
									CmsNtcipUnitManagementPane.this
											.clearProgress();
								}
							}
						});
					}
				}
			};

			getImage(TR.get("Create Graphic"), r, null);
			displayProgress(++progressValue);
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number"
					+ " where you'd like to store this new graphic."));
			clearProgress();
		}
	}

	protected void addMessage() {

		if (messagesTable.getSelectedRow() != -1) {
			getNewSequence(TR.get("Create Message"), new SequenceRequesterHandler());

			displayProgress(++progressValue);
			revalidate();
		} else {
			alert(TR.get("Please select the row in the library that contains the slot number where you'd like to store this new message."));
			clearProgress();
		}

	}

	class SequenceRequesterHandler implements SequenceRequester {

		String seqTitle;

		public SequenceRequesterHandler(String title) {
			seqTitle = title;
		}

		public SequenceRequesterHandler() {
		}

		@Override
		public boolean handleRequestedSequence(final Sequence sequence) {
			if (sequence != null) {
				CmsNtcipUnitManagementPane.this
						.initializeProgressDisplay(
								"Sending \"" + sequence.getTitle()
										+ "\"", 1);
				// the title is the library slot of the selected row
				final String title = "NTCIP Library-3-"
						+ messagesTable
								.getValueAt(messagesTable.getSelectedRow(),
										0)
								.toString();
				if(sequence instanceof SequenceBuffer) ((SequenceBuffer)sequence).setTitle(title);
	
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							communicator.putMessage("Working", sequence);
							displayProgress(++progressValue);
							info("The message has been updated in the sign's library.");
						} catch (IOException | ActionFailedException e) {
							warn(e);
							alert(TR.get("Unable to insert message into ")
									+ CommandCenter.CMS_NAME
									+ TR.get(" library: ") + e.toString());
							return;
						} finally {
							clearProgress();

						}
					}
				});
			}
			return true;
		}
	}

	protected void editMessage() {
		if (messagesTable.getSelectedRow() != -1) {
			Object selectedValue = messagesTable.getValueAt(
					messagesTable.getSelectedRow(), 1);

			// Column 1 holds the message text, or "(empty)" for an unused slot. Editing an empty
			// slot becomes creating a new message there.
			if (selectedValue.equals("(empty)")) {
				addMessage();
				return;
			}

			// The slot is parsed as an integer, so a non-numeric slot cell throws
			// NumberFormatException before any request is made.
			final String title = "NTCIP Library-3-"
					+ Integer.parseInt(messagesTable
							.getValueAt(messagesTable.getSelectedRow(), 0)
							.toString());

			initializeProgressDisplay("Fetching \"" + title
					+ "\"", 1);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {

						// A null reply means nothing is opened; the finally block still clears the
						// progress.
						Sequence m = communicator.getMessage("Working", title);

						if (m != null) {
							displayProgress(++progressValue);

							getSequence(TR.get("Edit Message"), new SequenceRequesterHandler(title), m);
						}
					} catch (Exception ex) {
						alert(TR.get("Cannot edit message: ") + ex);
						return;
					} finally {
						clearProgress();
					}
				}
			});
		} else {
			alert(TR.get("You must select a message before you can edit it."));
		}

	}

	protected void deleteMessage() {
		if (messagesTable.getSelectedRow() != -1) {
			Object selectedValue = messagesTable.getValueAt(
					messagesTable.getSelectedRow(), 1);
			String title = selectedValue.toString();
			if (title.equals("(empty)")) {
				alert("No message exists in this slot.");
				return;
			}

			final String slot = messagesTable
					.getValueAt(messagesTable.getSelectedRow(), 0).toString();

			int selected = JOptionPane
					.showOptionDialog(
							this,
							TR.get("Are you sure that you want to delete the selected message from the sign?"),
							TR.get("Choose"), JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE, null, new String[] {
									TR.get("Cancel"), TR.get("Delete") }, null);

			// option 0 is "Cancel"
			if (selected == 0)
				return;

			initializeProgressDisplay(
					TR.get("Deleting") + " \""
							+ title + "\"", 2);
			displayProgress(++progressValue);
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					try {
						// Progress is cleared only when the delete fails; after a successful
						// delete the display is left as is.
						communicator.deleteMessage("Working",
								"NTCIP Library-3-" + slot);

					} catch (IOException ex) {
						warn(ex);
						alert("The sign would not allow the message to be removed. "
								+ ex);
						clearProgress();
					}
				}
			});

		} else {
			alert(TR.get("You must select a message in order to delete it."));
		}
	}

	protected void activateMessage() {
		try {
			if (messagesTable.getSelectedRow() != -1) {
				final Object selectedValue = messagesTable.getValueAt(
						messagesTable.getSelectedRow(), 1);

				final String slot = "NTCIP Library-3-"
						+ messagesTable
								.getValueAt(messagesTable.getSelectedRow(), 0)
								.toString();

				if (selectedValue.toString().equals("(empty)")) {
					int selected = JOptionPane
							.showOptionDialog(
									this,
									TR.get("No message stored in this slot. Activate blank message?"),
									TR.get("Choose"),
									JOptionPane.YES_NO_OPTION,
									JOptionPane.QUESTION_MESSAGE,
									null,
									new String[] { TR.get("Cancel"),
											TR.get("Yes") }, null);

					// option 0 is "Cancel"
					if (selected == 0)
						return;
					initializeProgressDisplay(
							TR.get("Blanking the sign panel"), 2);
					displayProgress(++progressValue);
					// Blanking runs directly on the calling thread, unlike the non-empty branch,
					// which defers its request.
					communicator.setDefaultMessage(0, new BlankSequence());
				} else {
					initializeProgressDisplay(TR.get("Activating the message ")
							+ " \"" + selectedValue.toString() + "\"", 2);
					displayProgress(++progressValue);
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							// The activated message is rebuilt from the column 1 text and titled
							// with the library slot name.
							Message message = new Message(new MultiString(
									selectedValue.toString()), slot, 1);
							try {
								communicator.setDefaultMessage(0, message);
							} catch (Exception e) {
								alert(TR.get("Unable to set the message as default on the unit: ")
										+ e.toString());
							}
						}
					});
				}

				// The finally block below clears the progress right after this step, before the
				// deferred activation has run.
				displayProgress(++progressValue);
			} else {
				alert(TR.get("Please select a message to activate first."));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			alert(TR.get("Message activation not successful: ")
					+ ex.toString());
		} finally {
			clearProgress();
		}
	}

	protected void disconnectAndClose() {
		close();
	}

	protected void resetController() {
		if (infoDaemon == null) {
			JOptionPane
					.showMessageDialog(this,
							TR.get("Unable to reboot the machine because we are not connected to it."));
			return;
		}

		try {
			infoDaemon.rebootMachine();
			// A short pause after sending the reboot command; the GUI is then marked busy because
			// the unit is going down.
			Utilities.sleep(100);

			clearProgress();
			info(TR.get("Sent Reboot command to unit."));
			setGuiBusy(true);

		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this,
					TR.get("Unable to reboot unit: ") + ex);

		}

	}

	protected void viewConnectionLog() {

	}

	protected void editNtcipDefaults() {
		try {

			// Only parameters the unit reports a value for enter map_defaults. Entries from
			// earlier calls stay in the map even if the unit no longer reports them.
			for (NtcipDefaultObject ndo : default_object_info) {
				String value = communicator.getConfigurationVariable(ndo.parameter);
				if (value != null) {
					map_defaults.put(ndo, value);
					displayProgress(++progressValue);
				}
			}
			clearProgress();

			ArrayList<String> list = new ArrayList<>();
			for (Map.Entry<NtcipDefaultObject, String> entry : map_defaults.entrySet()) {
				list.add(entry.getKey().parameter + ": " + entry.getValue());
			}
			// HashMap order is arbitrary, so the list is sorted to give a stable order in the
			// dialog.
			Collections.sort(list);

			RadioSelectionDialog dialog = new RadioSelectionDialog();
			String choice = dialog.getSelection("Select a default value to edit.", "Select", ListConverter.ConvertString.listToFixed(list));
			if (choice != null) {
				for (Map.Entry<NtcipDefaultObject, String> entry : map_defaults.entrySet()) {
					// The chosen entry has the form "parameter: value", so the text before the
					// first ':' must equal the parameter name; a parameter containing ':' would
					// never match.
					if (entry.getKey().parameter.equals(choice.substring(0, choice.indexOf(":")))) {
						String[] list2 = entry.getKey().accepted_values;

						if (list2 != null && !list2.equals("null")) {
							String new_value = "";
							if (list2[0].startsWith("INPUT")) {
								// The range is encoded in the first accepted value as
								// "INPUT...::::begin-end". The bounds are read between "::::" and
								// the first '-', so a negative lower bound cannot be expressed.
								// Example: "INPUT::::1-10" gives 1 and 10 and an array of 10
								// values.
								int begin_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("::::") + 4, list2[0].indexOf("-")));
								int end_index = Integer.parseInt(list2[0].substring(list2[0].indexOf("-") + 1, list2[0].length()));

								// If end is below begin the array length is zero or negative; a
								// negative length throws NegativeArraySizeException.
								int[] acceptable_values = new int[end_index - begin_index + 1]; //fills in all the values of the range
								for (int i = begin_index; i <= end_index; i++) {
									acceptable_values[i - begin_index] = i;
								}
								RangeEntryDialog re_dialog = new RangeEntryDialog();
								String user_entry = re_dialog.getEntry("Enter a numerical value between " + begin_index + " and " + end_index, "Save", acceptable_values);
								if (!(user_entry == null)) {
									new_value = user_entry;
								}

							} else {
								if (list2[0].startsWith("RETRIEVE")) {
									String font_info = communicator.getConfigurationVariable("Font Info");
									if (font_info.contains("~")) {
										// Font info from the unit is a '~'-separated list; each
										// item is expected as "value::::friendly name", the same
										// layout as the static accepted values.
										list2 = font_info.split("~");
									} else {
										// With a single entry only slot 0 is replaced, so any
										// further static entries stay in the list and are still
										// offered below.
										list2[0] = font_info; // only one value returned, store in string[] appropriately without tilde delimiters
									}
								}

								// parse the strings now in list2 to split out friendly names
								final String[] friendly_names = new String[list2.length];
								for (int i = 0; i < friendly_names.length; i++) {
									// Items without "::::" have indexOf return -1, so the whole
									// string (from index 3) minus its first three characters
									// becomes the friendly name.
									friendly_names[i] = list2[i].substring(list2[i].indexOf("::::") + 4, list2[i].length());
								}
								DropDownSelectionDialog dd_dialog = new DropDownSelectionDialog();
								String match = dd_dialog.getSelection("Select the new default value.", "Save", friendly_names);
								for (String s : list2) {
									// Reverse lookup from the friendly name back to the stored
									// value; if several items share a name the last one wins. A
									// null match leaves new_value empty and nothing is sent.
									if (s.substring(s.indexOf("::::") + 4, s.length()).equals(match)) {
										new_value = s.substring(0, s.indexOf("::::"));
									}

								}
							}
							if (!new_value.isEmpty()) {
								String result;
								String friendly_choice_name = choice.substring(0, choice.indexOf(":"));
								initializeProgressDisplay("Updating the default value for " + friendly_choice_name, 1);
								try {
									// The change request travels as a configuration-variable read
									// whose name packs the command, the full "parameter: value"
									// choice and the new value, separated by "::::". The unit
									// answers "success", "failure" or other text.
									result = communicator.getConfigurationVariable("NTCIP-default-change::::" + choice + "::::" + new_value);
									displayProgress(++progressValue);
								} catch (Exception e) {
									result = e.getMessage();
									clearProgress();
								}
								// If the exception carried no message, result is null and this
								// comparison throws.
								if (result.equals("success")) {
									info("Successfully updated " + friendly_choice_name + " to " + new_value);
								} else {
									if (result.equals("failure")) {
										alert("The sign was not able to update the default value.");
									} else {
										alert("The sign was not able to update the default value. " + result);
									}
								}
							}
						} else {
							alert("Error populating the available default values.");
						}
					}
				}
			}
		} catch (IOException e) {
			alert(TR.get("Unable to retrieve NTCIP default values: ") + e);
			clearProgress();
		}
	}

	protected void mapIt() {
		try {
			String gpsData = "";

			// gpsData is always empty here, so this method returns at once and never opens a map.
			if (gpsData == null || "".equals(gpsData) || "No Fix".equals(gpsData) || "N/A".equals(gpsData) || gpsData.indexOf(',') == -1)
				return;

			// A reading is expected as "latitude, longitude" separated by a comma and a space.
			String[] data = gpsData.split(", ");

			if (data.length < 2) {
				showText(TR.get("Unable to map location: bad data.") + " (\""
						+ gpsData + "\")");
				return;
			}

			StringBuffer url = new StringBuffer();

			url.append("http://maps.google.com/maps?q=");
			url.append(formatGpsReadingForGoogle(data[0], true)); // LAT
			url.append('+');
			url.append(formatGpsReadingForGoogle(data[1], false)); // LON

			Desktop.getDesktop().browse(new URI(url.toString()));
		} catch (Exception ex) {
			showText(TR.get("Unable to launch web browser:") + " " + ex);
		}

	}

	/**
	 * Turns a signed GPS reading into a hemisphere-suffixed value and inserts
	 * a decimal point before the last six digits.
	 * 
	 * @param r the reading.
	 * @param lat true for a latitude, false for a longitude.
	 */
	private String formatGpsReadingForGoogle(String r, boolean lat) {
		// An empty reading throws here, since substring(0, 1) needs at least one character.
		String first = r.substring(0, 1);
		// Latitude maps '-' to "s" and anything else to "n"; longitude maps '-' to "w" and
		// anything else to "e". A leading '+' or '-' is stripped, an unsigned reading keeps all
		// its digits.
		r = (lat) ? (first.equals("-")) ? r.substring(1) + "s" : (first
				.equals("+")) ? r.substring(1) + "n" : r + "n" : (first
				.equals("-")) ? r.substring(1) + "w" : (first.equals("+")) ? r
				.substring(1) + "e" : r + "e";

		// The hemisphere letter is already appended, so the decimal point goes before the last six
		// digits plus that letter. Example: "-3012345678" becomes "3012345678s", dp is 4, giving
		// "3012.345678s". Readings of six or fewer digits make dp negative and substring throws.
		int dp = r.length() - 7;

		return r.substring(0, dp) + "." + r.substring(dp);

	}

}
