package com.seltanex.commandcenter;
import com.seltanex.formats.BlankSequence;
import com.seltanex.gui.TR;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.EmbededLibrarianProtocol;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserMessageSlotPrefs;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlProtocol;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.NetworkConnectClient;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

public class CmsNtcipUnitManagementPane extends JLayeredPane implements ControlCenterTab, MediaFetcher, NetworkConnectClient, OperatingEnvironment, EventsPacketHandler, CmsUnitManager {

	JTable               messagesTable;
	private JTable       graphicsTable;

	private JPanel       messageButtonsBox;
	private JPanel       graphicsButtonsBox;

	JLabel               timeMessagesUpdated;
	JLabel               timeGraphicsUpdated;

	/**
	 * A value of -1 in these two fields means no progress display is active. They are volatile
	 * because they are read and updated from listeners and tasks on more than one thread.
	 */
	private volatile int progressMax   = -1;
	private volatile int progressValue = -1;

	private SequenceRenderer previewRenderer = null;

	/** The protocol used to talk to the NTCIP unit */
	private SolarNetControlProtocol solarnetControlProtocol;
	private SolartechCommunicator communicator;

	int[] prefs;

	public LibrarianProtocol librarian;

	EmbededLibrarianProtocol lp2;

	// Waited on while the unit's message slot preferences are requested
	private final Object prefsWaitLock = new Object();

	/**
	 * Builds the graphics tab: a row of actions, a table with Slot, Graphic Number, Graphic Name
	 * and Resolution columns, and a row at the bottom with the update-time label and the
	 * library-load button. The rows start empty and are filled from replies from the unit.
	 */
	private void setupGraphicsTable(final JPanel graphicsPanel) {
		graphicsButtonsBox = new JPanel();
		graphicsButtonsBox.setLayout(new GridBagLayout());
		graphicsButtonsBox.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.2;

		final JButton addButton = new JButton(TR.get("Add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				// The dialog is opened in a later event-queue task, so the progress display
				// started here can paint before addGraphic begins its work.
				initializeProgressDisplay(
					TR.get("Loading the graphic creation dialog, please wait..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						addGraphic();
					}
				});
			}
		});
		graphicsButtonsBox.add(addButton, gbc);

		final JButton editButton = new JButton(TR.get("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						editGraphic();
					}
				});
			}
		});
		gbc.gridx = 1;
		graphicsButtonsBox.add(editButton, gbc);

		final JButton deleteButton = new JButton(TR.get("Delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						deleteGraphic();
					}
				});
			}
		});
		gbc.gridx = 2;
		graphicsButtonsBox.add(deleteButton, gbc);

		final JButton uploadButton = new JButton(TR.get("Upload a Graphic from Organization Library"));
		uploadButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ev){
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run(){
						uploadGraphic();
					}
				});
			}
		});
		gbc.gridx = 3;
		graphicsButtonsBox.add(uploadButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		graphicsPanel.add(graphicsButtonsBox, gbc);

		Object grphcColNames[] = {"Slot", "Graphic Number", "Graphic Name", "Resolution"};

		// Create empty data
		Object grphcTableData[][] = {};
		// Create a new table instance
		DefaultTableModel model = new DefaultTableModel(grphcTableData, grphcColNames);
		graphicsTable = new JTable(model);
		graphicsTable.setRowMargin(2);
		graphicsTable.setShowHorizontalLines(false);
		graphicsTable.setShowVerticalLines(false);

		graphicsTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener(){
				@Override
				public void valueChanged(ListSelectionEvent e){
					if (!e.getValueIsAdjusting()) {
						try {
							if(graphicsTable.getSelectedRow() == -1) {
								return;
							}

							Object item = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 1);

							// Column 1 (graphic number) marks an unused slot with the literal
							// "(empty)"; such a row only blanks the preview and sends no request
							// to the unit. The null check below runs after toString(), so a null
							// cell here would throw first.
							if(item.toString().equals("(empty)")) {
								previewRenderer.setSequence(new BlankSequence());
								return;
							}

							if(item == null || item.toString().isEmpty()) {
								return;
							}

							setGuiBusy(true);

							String slot     = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 0).toString();
							String number   = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 1).toString();
							String name     = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 2).toString();
							String resolution = graphicsTable.getValueAt(graphicsTable.getSelectedRow(), 3).toString();

							// The four visible columns are joined with "::::" into the title
							// passed to requestMessage. For example, slot 3, number 12, name
							// Arrow, resolution 48x96 gives "3::::12::::Arrow::::48x96". The
							// separator and the column order must match whatever the reply
							// handling splits on.
							String title = slot + "::::" + number + "::::" + name + "::::" + resolution;

							// Can't afford to reset this progressbar if it's
							// already going
							if(progressMax == -1) {
								initializeProgressDisplay(TR.get("Fetching ") + title, 1);
							}

							communicator.requestMessage("NTCIP-Graphic-", title);
							revalidate();

						} catch (IOException ex) {
							alert(TR.get("Error fetching message: ") + ex);
							warn(ex);
						} finally {
							// Runs on success, on IOException and on the early returns inside the
							// try. Every exit from a real selection therefore clears the progress
							// display, including a fetch that was only sent and has not yet been
							// answered.
							clearProgress();
						}
					}
				}
			});

		gbc = new GridBagConstraints();
		gbc.fill                = GridBagConstraints.BOTH;
		gbc.anchor              = GridBagConstraints.NORTH;
		gbc.insets              = new Insets(15, 15, 15, 15);
		gbc.gridy               = 1;
		gbc.weightx             = 1.0;
		gbc.weighty             = 0.8;

		JScrollPane sp = new JScrollPane(graphicsTable);
		// This oversized preferred size, combined with weighty 0.8, makes the scroll pane take up
		// all the space the panel has left.
		sp.setPreferredSize(new Dimension(10000, 10000));
		graphicsPanel.add(sp, gbc);

		JPanel bottomButtonsBox = new JPanel();
		bottomButtonsBox.setLayout(new GridBagLayout());
		bottomButtonsBox.setOpaque(false);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		timeGraphicsUpdated = new JLabel();

		bottomButtonsBox.add(timeGraphicsUpdated, gbc);

		JButton loadGraphicsButton = new JButton(TR.get("Load Graphics From Sign Library"));
		loadGraphicsButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Checking for user graphic preferences..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Replaces the preferences caption set at the button press. The library
						// list is requested asynchronously, and its result is handled elsewhere.
						initializeProgressDisplay(
							TR.get("Fetching graphics from the sign library..."), 1);
						try{
							librarian.requestLibraryItemList("Graphics");
						}catch(IOException e){
							e.printStackTrace();
						}

					}
				});
			}
		});
		gbc.gridx = 1;
		bottomButtonsBox.add(loadGraphicsButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridx   = 0;
		gbc.gridy   = 2;
		graphicsPanel.add(bottomButtonsBox, gbc);

		graphicsPanel.revalidate();
		graphicsPanel.repaint();
	}

	/**
	 * Builds the messages tab in the same layout as the graphics tab. Its table has Number,
	 * Message Text, Owner and Run Priority columns, with auto-resize turned off so that wide text
	 * scrolls sideways instead of squeezing the columns.
	 */
	private void setupMessageTable(final JPanel messagesPanel) {
		messageButtonsBox = new JPanel();
		messageButtonsBox.setLayout(new GridBagLayout());
		messageButtonsBox.setOpaque(false);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		final JButton addButton = new JButton(TR.get("Add"));
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Loading the message creation dialog, please wait..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						addMessage();
					}
				});
			}
		});
		messageButtonsBox.add(addButton, gbc);

		final JButton editButton = new JButton(TR.get("Edit"));
		editButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						editMessage();
					}
				});
			}
		});
		gbc.gridx = 1;
		messageButtonsBox.add(editButton, gbc);

		final JButton deleteButton = new JButton(TR.get("Delete"));
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						deleteMessage();
					}
				});
			}
		});
		gbc.gridx = 2;
		messageButtonsBox.add(deleteButton, gbc);

		final JButton activateButton = new JButton(TR.get("Activate"));
		activateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				SwingUtilities.invokeLater(new Runnable(){
					@Override
					public void run(){
						activateMessage();
					}
				});
			}
		});
		gbc.gridx = 3;
		messageButtonsBox.add(activateButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridy = 0;
		gbc.gridx = 0;
		messagesPanel.add(messageButtonsBox, gbc);

		Object msgColNames[] = {"Number", "Message Text", "Owner", "Run Priority"};

		// Create empty data
		Object msgTableData[][] = {};
		// Create a new table instance
		DefaultTableModel model = new DefaultTableModel(msgTableData, msgColNames);
		messagesTable = new JTable(model);
		messagesTable.setRowMargin(2);
		messagesTable.setShowHorizontalLines(false);
		messagesTable.setShowVerticalLines(false);
		messagesTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

		messagesTable.getSelectionModel().addListSelectionListener(
			new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e){
					if (!e.getValueIsAdjusting()) {
						// Reads of the selected row and its cells are done while holding the
						// table's monitor. Any code that rebuilds the message rows should lock
						// messagesTable too, so the row index stays valid between getSelectedRow
						// and getValueAt.
						synchronized(messagesTable) {
							if(messagesTable.getSelectedRow() != -1) {
								Object item = messagesTable.getValueAt(
									messagesTable.getSelectedRow(), 1);

								// As in the graphics table, "(empty)" in the text column marks an
								// unused slot and only blanks the preview.
								if(item.toString().equals("(empty)")) {
									previewRenderer.setSequence(new BlankSequence());
									return;
								}

								if(item == null || item.toString().isEmpty()) {
									return;
								}

								setGuiBusy(true);

								String title = item.toString();
								initializeProgressDisplay(TR.get("Fetching ") + title, 1);

								// The message is requested by its number from column 0, prefixed
								// with "NTCIP Library-3-". The text in column 1 is used only for
								// the progress caption.
								communicator.getMessage("Working", "NTCIP Library-3-" +
									messagesTable.getValueAt(messagesTable.getSelectedRow(), 0));
							}
						}
					}
				}
			});

		gbc = new GridBagConstraints();
		gbc.fill                = GridBagConstraints.BOTH;
		gbc.anchor              = GridBagConstraints.NORTH;
		gbc.insets              = new Insets(15, 15, 15, 15);
		gbc.gridy               = 1;
		gbc.weightx             = 1.0;
		gbc.weighty             = 0.8;

		JScrollPane sp = new JScrollPane(messagesTable);
		sp.setPreferredSize(new Dimension(10000, 10000));
		messagesPanel.add(sp, gbc);

		JPanel bottomButtonsBox = new JPanel();
		bottomButtonsBox.setLayout(new GridBagLayout());
		bottomButtonsBox.setOpaque(false);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.CENTER;
		gbc.insets  = new Insets(15, 15, 15, 15);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.weightx = 1.0;
		gbc.weighty = 0.1;

		timeMessagesUpdated = new JLabel();
		bottomButtonsBox.add(timeMessagesUpdated, gbc);

		JButton loadMessagesButton = new JButton(TR.get("Load Messages From Sign Library"));
		loadMessagesButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				initializeProgressDisplay(
					TR.get("Checking for user message preferences..."), 1);

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						boolean messages_loaded = false;
						try {
							// Asks the unit for its stored message slot preferences. The reply is
							// expected to fill prefs and notify prefsWaitLock, ending the wait
							// early.
							MsgUserMessageSlotPrefs msg = new MsgUserMessageSlotPrefs(true);
							solarnetControlProtocol.sendMessage(msg);
							synchronized (prefsWaitLock) {
								// Waits at most 5000 ms. A timeout is not an error: the code
								// carries on with whatever prefs holds, and a null or empty array
								// leads to the no-preferences dialog.
								prefsWaitLock.wait(5000);
							}

							// Advances the count set up by initializeProgressDisplay(..., 1) at
							// the button press. The pre-increment takes the -1 "idle" value to 0
							// if no display was active.
							displayProgress(++progressValue);

							if(prefs == null || prefs.length == 0) {
								RadioSelectionDialog dialog = new RadioSelectionDialog();
								String choice = dialog.getSelection("No Message Slot Preferences Found For This Unit. If you'd like, you can modify which slots we'll look for messages in on the sign. This can reduce the amount of time it takes messages to load into your library list and make it easier to see relevant messages.", "Select", new String[]{"Select message slots", "Use the Defaults"});
								// A null choice, meaning the dialog was closed, skips the switch.
								// messages_loaded stays false, so the default load still runs.
								if(choice != null) switch(choice) {
									case "Select message slots":
										// messageSettings(false) takes over loading, so
										// messages_loaded is set to skip loadMessages below. This
										// avoids fetching the messages twice.
										messageSettings(false);
										messages_loaded = true;
										break;
									// This case falls into default on purpose. Any answer other
									// than choosing slots uses the default slots, up to 100.
									case "Use the Defaults":
									default:
										info("All message slots up to a maximum of 100 will be used. This can be changed at any time in Message Settings.");
								}
							}

						} catch(Exception e) {
							info("Message slot preferences couldn't be retrieved. Using the default message slots.");
						}

						// Reached after every outcome except an explicit slot selection, so one
						// press of the button always ends with the messages being loaded.
						if(!messages_loaded) {
							initializeProgressDisplay(
								TR.get("Fetching messages from the sign library..."), 1);
							loadMessages();
						}
					}
				});
			}
		});
		gbc.gridx = 1;
		bottomButtonsBox.add(loadMessagesButton, gbc);

		gbc = new GridBagConstraints();
		gbc.fill    = GridBagConstraints.BOTH;
		gbc.anchor  = GridBagConstraints.PAGE_START;
		gbc.insets  = new Insets(5, 5, 5, 5);
		gbc.gridx   = 0;
		gbc.gridy   = 2;
		messagesPanel.add(bottomButtonsBox, gbc);

		messagesPanel.revalidate();
		messagesPanel.repaint();
	}

	/**
	 * Asks the second librarian for its list of items. The result arrives asynchronously, and an
	 * IOException is only printed.
	 */
	protected void uploadGraphic() {
		try{
			lp2.requestItemList();
		}catch(IOException e){
			e.printStackTrace();
		}
	}

	protected void deleteGraphic() {
	}

	protected void editGraphic() {
	}

}
