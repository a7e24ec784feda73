/*
 * Lists the messages of an organization library and of a "Reference" library, shows the selected
 * one on an LED-style preview board, and lets the user create, edit, delete, activate, import,
 * export and copy messages from units. Every change or fetch goes out through a LibrarianProtocol,
 * and the replies come back later through MyLibrarianHandler. That handler updates the Swing list
 * models on the event thread and then, by message title, opens the editor, passes the message on
 * for display, refreshes the preview or runs callbacks waiting in insertionQueue. The fields
 * messageToEdit and messageToDisplay carry a button's intent across to that later reply.
 * ChooserDialog reuses the same list models, protocol and insertionQueue so another caller can
 * pick a message. adaptToAccount and setDisplayParameters reshape the list area and the preview
 * board once account and board details are known.
 */
package com.seltanex.commandcenter;

import com.seltanex.formats.FirstGenerationArchive;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageBundle;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.DismissableOptionDialog;
import com.seltanex.gui.FilterListModel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianItemListPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemDeletionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemListPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.SequenceRequester;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serves as the action listener for its own buttons and as the selection listener for both of its
 * lists, so each handler has to work out which list or button fired.
 */
public class MessageManagementDialog extends JComponent implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tag used by every log call in this component, including those made from ChooserDialog.
	 */
	protected static final String LOG_ID = "LIBRARY_DIALOG";

	private JButton activateButton;
	private JButton newButton;
	private JButton deleteButton;
	private JButton closeButton;

	/**
	 * Backs the Reference tab here and the "Standard" tab of ChooserDialog, so one update shows in
	 * both.
	 */
	DefaultListModel<String> referenceListModel;

	/**
	 * Filters its entries using searchField, and is shared with ChooserDialog's organization list.
	 */
	FilterListModel<String> listModel;
	JList<String> list;
	JScrollPane scrollPane;

	BufferJPanel previewPanel;
	SequenceRenderer previewRenderer;

	LibrarianProtocol protocol;
	private JButton editButton;
	/**
	 * Title chosen with Edit; when an insertion reply with this title arrives, the editor opens
	 * instead of the usual preview handling, and the field is cleared.
	 */
	private String messageToEdit;
	/**
	 * Title chosen with Activate; the matching insertion reply is handed to unitManagerUI for
	 * display instead of being previewed, and the field is cleared.
	 */
	private String messageToDisplay;

	DataSourcesListModel dataSourcesListModel = new SimulatedDataSourcesListModel();

	PowerUnitMessageBoardPage powerPage;
	/**
	 * Set through setManagerUI; transferData and activation replies call into it, so it must be
	 * set before those run.
	 */
	private UnitManagerUI unitManagerUI;
	
	/**
	 * Callbacks keyed by message title, run with the Sequence when an insertion reply for that
	 * title arrives; ChooserDialog uses it to wait for the messages it requested.
	 */
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<Sequence>();
    private JButton importButton;
    private JButton exportButton;
    private JButton transferButton;
    /**
     * The list that the buttons and the send/request/delete helpers act on; the tab listener
     * switches it, and adaptToAccount resets it to the organization list.
     */
    JList<String> currentList;
    private final JTabbedPane listTabs;
    private final JList<String> referenceList;
    private final Box listPanel;
	private final JScrollPane referenceScrollPane;
	private boolean canEditReferenceLibrary;
	private final JTextField searchField;
	/**
	 * Placeholder text given to the filter model together with the search field.
	 */
	private final String filterInstructions = TR.get("Search Messages...");
	/**
	 * Sorted titles from the most recent item list packet, filled on the packet callback thread.
	 */
	private final ArrayList<String> messages = new ArrayList<String>();
	
	
	/**
	 * Board size used for the preview until setDisplayParameters supplies a real one; the same
	 * 48x27 is also the fallback for rejected sizes.
	 */
	private int officialBoardWidth = 48;
	private int officialBoardHeight = 27;
	/**
	 * Written when an insertion reply matches the selection and read by setTemporaryDisplaySize,
	 * possibly on different threads, so volatile keeps the latest value visible.
	 */
	private volatile Sequence previewMessage = null;

	/**
	 * Constructor.
	 */
	public MessageManagementDialog(PowerUnitMessageBoardPage powerPage, LibrarianProtocol protocol)
	{
		super();


		this.powerPage = powerPage;
		this.protocol = protocol;
		// One handler instance serves both the initial protocol and any organization adapter
		// swapped in later, so replies from either take the same path.
		MyLibrarianHandler handler = new MyLibrarianHandler();
		protocol.addListener(handler);

		// Switch to the organization library protocol whenever a new one is provided.
		CommandCenter.addSolarNetOrgLibraryAdapter((adapter) -> {
			// From this point on, all sends, requests and deletes use the adapter, because every
			// helper reads the protocol field at call time.
			this.protocol = adapter;
			adapter.addListener(handler);
		});


		this.setLayout(new BorderLayout());
		
		
		JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.PAGE_AXIS));
            this.add(mainPanel, BorderLayout.CENTER);
        
        // The very large height asks the parent for as much vertical room as it will give; the
        // width stays at 340.
        this.setPreferredSize(new Dimension(340, 10000));

        {
        	//------------------------------------// Message Preview
            JPanel p = new JPanel();
            {
            	mainPanel.add(p);
            	p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            	
            	p.add(Box.createHorizontalGlue());
            	{
		            // Starts at the official 48x27 size; setDisplayParameters and
		            // setTemporaryDisplaySize resize it later.
		            previewPanel = new BufferJPanel(officialBoardWidth, officialBoardHeight);
		            previewPanel.setLedColor(102, 187, 255);
		            previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
	                        BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));
		            previewRenderer = new SequenceRenderer("LibraryManagerRenderer", previewPanel, CommandCenter.displayFontManager, 20, powerPage.controlCenter, new SpecialEffects(), false);
		            // Started right away so that later setSequence calls from the packet handler
		            // show up on the board without any further setup.
		            previewRenderer.start();
            	}
            	p.add(previewPanel);
            	
            	p.add(Box.createHorizontalGlue());
            }
        }

        {	//------------------------------------// Message List Management Buttons
            JPanel p = new JPanel();
            mainPanel.add(p);
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            
            {	//------------------------------------// Activate Button
                JButton button = activateButton = new JButton(TR.get("Activate"));
                p.add(button);
                button.addActionListener(this);
                // Stays disabled until enableButtonsWhichRequireUnitsSelected(true) is called.
                button.setEnabled(false);
            }
            
            p.add(Box.createHorizontalGlue());

            {	//------------------------------------// New Button
                JButton button = newButton = new JButton(TR.get("New"));
                p.add(button);
                button.addActionListener(this);
            }
            
            p.add(Box.createHorizontalGlue());
            
            {	//------------------------------------// Edit Button
                JButton button = editButton = new JButton(TR.get("Edit"));
                p.add(button);
                button.addActionListener(this);
            }
            
            p.add(Box.createHorizontalGlue());
            
            {	//------------------------------------// Delete Button
            	JButton button = deleteButton = new JButton(TR.get("Delete"));
                p.add(button);
                button.addActionListener(this);
            }
        }

        {	//------------------------------------// Search
	        Box line = Box.createHorizontalBox();
	        mainPanel.add(line);
	        searchField = new JTextField();
	        line.add(searchField);
	        JButton clearButton = new JButton(TR.get("Clr"));
	        line.add(clearButton);
	        clearButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Empties the field that listModel was built with, which drops the search
					// filter.
					searchField.setText("");
				}
			});
        }

        {	//------------------------------------// Message List
            {
            	listPanel = Box.createVerticalBox();
            	mainPanel.add(listPanel);
            	
            	// Tabbed Panes
            	{
            		listTabs = new JTabbedPane();
		            listPanel.add(listTabs);
		            listTabs.addChangeListener (new ChangeListener() {
		
		                @Override
		                public void stateChanged(ChangeEvent arg0) {
		                    // Chooses the target list by which scroll pane the selected tab shows:
		                    // the organization pane selects list, and anything else selects
		                    // referenceList.
		                    if(listTabs.getSelectedComponent() == scrollPane) {
		                        currentList = list;
		                    }
		                    else {
		                        currentList = referenceList;
		                    }
		                }
		            });
		            
            		// Created after searchField exists, because the filter model is built around
            		// that field.
            		listModel = new FilterListModel<>(searchField, filterInstructions, false);
            		
		            {	// Current Library List
		                // Placeholder row that stays until the first item list packet clears the
		                // model.
		                listModel.addElement("Fetching...");
		                list = new JList<String>(listModel);
		                
		                list.setCellRenderer(new EntryRenderer());
		                list.setBackground(Color.BLACK);
		                list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		                list.addListSelectionListener(this);
		
		                scrollPane = new JScrollPane(list);
		                scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		                scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		                // The oversized preferred size makes the pane take whatever space is left
		                // in the vertical box.
		                scrollPane.setPreferredSize(new Dimension(5000, 5000));
		                
		                currentList = list;
		                // Placed straight into listPanel instead of into the tabs; adaptToAccount
		                // later rebuilds this area depending on the account.
		                listPanel.add(scrollPane);
		            }
		
		            {	// Reference Library List
		                referenceListModel = new DefaultListModel<>();
		                // Not attached to any container here; it only appears when adaptToAccount
		                // adds the Reference tab.
		                referenceList = new JList<String>(referenceListModel);
		
		                referenceList.setCellRenderer(new EntryRenderer());
		                referenceList.setBackground(Color.BLACK);
		                referenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		                referenceList.addListSelectionListener(this);
		
		                referenceScrollPane = new JScrollPane(referenceList);
		                referenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		                referenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		                referenceScrollPane.setPreferredSize(new Dimension(5000, 5000));
		            }
            	}
	            
            }
        }

        {	//------------------------------------// Import/Export Library
            JPanel p = new JPanel();
            mainPanel.add(p);
            p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
            
            {
                JButton button = transferButton = new JButton(TR.get("Copy from Unit"));
                p.add(button);
                button.addActionListener(this);
            }

            p.add(Box.createHorizontalGlue());

            {
                JButton button = importButton = new JButton(TR.get("Import"));
                p.add(button);
                button.addActionListener(this);
            }
            {
                JButton button = exportButton = new JButton(TR.get("Export"));
                p.add(button);
                button.addActionListener(this);
            }
        }
	}

	/**
	 * Capture button events.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if (source == newButton) {
			// A completed composition is sent to whichever library currentList selects at save
			// time; a null sequence means the user cancelled, and nothing is sent.
			new MessageCompositionFrame(powerPage, powerPage.boardWidth, powerPage.boardHeight, powerPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
						@Override
						public boolean handleRequestedSequence(Sequence s) {
							if (s == null) {
								// The user canceled creating a message.
								return true;
							}
		
							try {
								sendMessage(s);
							} catch (IOException ex) {
								Log.error(LOG_ID, ex);
							}
		
							return true;
						}
					}, null, powerPage.env
			);
		} else if (source == editButton) {
			if (currentList.getSelectedIndex() == -1) {
				return;
			}

			String title = currentList.getSelectedValue().toString();
			// Only a request goes out here; the editor opens once the requested item comes back in
			// the insertion handler and matches this title.
			messageToEdit = title;
			try {
				requestMessage(title);
			} catch(Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}

		if (source == deleteButton) {
			if (currentList.getSelectedIndex() == -1) return;

			// Only delete when the user explicitly chose "Delete".
			if(JOptionPane.showOptionDialog(this,
					TR.get("Are you sure that you want to delete the selected message?"),
					TR.get("Delete?"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new String[] { TR.get("Cancel"), TR.get("Delete") },
					null) != 1) {
				return;
				}

			String title = currentList.getSelectedValue().toString();
			try {
				deleteMessage(title);
				// The preview is stopped and blanked because it may show the message being
				// removed; the row itself disappears only when the deletion packet arrives.
				previewRenderer.setRender(false);
				previewPanel.clearBoard();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return;
		}

		if (source == activateButton) {
			// Activation works only from the organization list; a selection in the Reference tab
			// is ignored.
			if (list != currentList || list.getSelectedIndex() == -1) return;

			String title = list.getSelectedValue().toString();
			// As with Edit, the actual display happens when the reply arrives and the insertion
			// handler hands it to unitManagerUI.
			messageToDisplay = title;
			try {
				requestMessage(title);
			} catch(Exception ex) {
				Log.error(LOG_ID, ex);
			}
		}

		if (source == closeButton) {
			setVisible(false);
			return;
		}

		if (source == importButton) {
			importData();
			return;
		}

		if (source == exportButton) {
			exportData();
			return;
		}

		if (source == transferButton) {
			transferData();
			return;
		}
	}

	/**
	 * For each selected unit that is a message board, fetches its library titles, lets the user
	 * choose some in a chooser sized to the unit's first sign panel, and sends them into the
	 * current library; a failure on one unit is logged and the loop goes on to the next.
	 */
	private void transferData() {
		for (PowerUnit punit : unitManagerUI.getSelectedUnits()) {
			if(punit instanceof PowerUnitMessageBoard) {
				PowerUnitMessageBoard unit = (PowerUnitMessageBoard) punit;
				try {
					String[] message_list = unit.getLibraryList("");

					PowerUnitMessageBoard.SignPanelDescription desc = unit.getSignPanelDescription(0);

					MessageChooserDialog d = new MessageChooserDialog(message_list, desc.boardWidth, desc.boardHeight, unit.fontManager, CommandCenter.getOperatingEnvironment(), unit.communicator);

					Sequence[] messages = d.getUserMessageSelection();

					// A cancelled or empty choice skips this unit without any confirmation
					// message.
					if (messages == null || messages.length <= 0) {
						continue;
					}
					for (Sequence m : messages) {
						sendMessage(m);
					}
					// The wording of the confirmation follows the count: plural for more than one
					// message, singular for exactly one.
					if( messages.length > 1 ) {
						JOptionPane.showMessageDialog(this, TR.get("Messages successfully copied from Unit."));
					} else {
						JOptionPane.showMessageDialog(this, TR.get("Message successfully copied from Unit."));
					}
				} catch (Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	private void exportData() {
		try {
			// Get the list of messages to export.
			Object[] message_list_as_objects = listModel.toArray();
			String[] message_list = new String[message_list_as_objects.length];
			// toArray returns Object[], so the entries are copied into a String[]; arraycopy would
			// throw ArrayStoreException on any element that is not a String.
			System.arraycopy(message_list_as_objects, 0, message_list, 0, message_list.length);

			// The chooser fetches the chosen messages through the current protocol and previews
			// them at the preview board's present size.
			MessageChooserDialog mcd = new MessageChooserDialog(message_list, this.previewPanel.boardWidth(), this.previewPanel.boardHeight(), CommandCenter.displayFontManager, CommandCenter.getOperatingEnvironment(), this.protocol);
			Sequence[] messages = mcd.getUserMessageSelection();

			// A null array means the user cancelled.
			if(messages == null) {
				return; // The user canceled selecting the messages.
			}

			// Choose a file for export.
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));
			// The last export folder is kept in preferences; an empty string means none has been
			// stored.
			String current_directory = CommandCenter.preferences.get("Message Export Directory", "");
			if (!"".equals(current_directory)) {
				fileChooser.setCurrentDirectory(new File(current_directory));
			}

			int ret = fileChooser.showSaveDialog(CommandCenter.frame);
			if (ret != JFileChooser.APPROVE_OPTION) {
				return;
			}

			// The folder is remembered as soon as the user approves, even if writing the file
			// fails afterwards.
			CommandCenter.preferences.put("Message Export Directory", fileChooser.getCurrentDirectory().getCanonicalPath());

			File f = fileChooser.getSelectedFile();

			String ext = ExtensionFilter.getExtension(f);

			if ("sti".equals(ext)) {
				alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));

			} else {

				// Create the bundle.
				if (!"stb".equals(ext)) {
					// Any other extension, or none, gets ".stb" appended: "spring" becomes
					// "spring.stb" and "spring.txt" becomes "spring.txt.stb".
					f = new File(f.getPath() + ".stb");
				}

				MessageBundle bundle = new MessageBundle();
				for (Sequence s : messages) {
					Log.trace(LOG_ID, "Adding " + s + " to the message bundle for export.");
					bundle.addSequence(s);
				}

				DismissableOptionDialog dod = new DismissableOptionDialog(CommandCenter.frame, CommandCenter.preferences);
				String version = dod.getChoice(TR.get("Save with message format:"),
								       new String[]{"Version 2",
									            "Version 1"},
								       "Version 2");
				FileOutputStream out = new FileOutputStream(f);
				// "Version 1" writes format argument 0; any other answer, including the "Version
				// 2" default, writes 1.
				if("Version 1".equals(version)) {
					bundle.write(out, 0);
				}
				else {
					bundle.write(out, 1);
				}
				out.close();
			}
		} catch (Exception ex) {
			// Any failure in choosing, bundling or writing ends up here and is both logged and
			// shown to the user.
			Log.error(LOG_ID, ex);
			alert(TR.get("Unable to save messages to file: ") + ex);
		}
	}


    /**
     * This helper and the two below send to the organization item calls when currentList is the
     * organization list, and to the "Reference" library otherwise, deciding at the moment of the
     * call.
     */
    private void sendMessage(Sequence m) throws IOException{
        if(currentList == list)         protocol.sendItem(m);
        else
        {
            protocol.sendLibraryItem("Reference", m);
        }
    }

    private void requestMessage(String name) throws IOException{
        if(currentList == list)         protocol.requestItem(name);
        else
        {
            protocol.requestLibraryItem("Reference", name);
        }
    }

    private void deleteMessage(String title) throws IOException{
        if(currentList == list)         protocol.deleteItem(title);
        else
        {
            protocol.deleteLibraryItem("Reference", title);
        }
    }

	/**
	 * The file type is decided by extension: .sti archives go through conversion and a review
	 * dialog, .stb bundles send every message they contain, png/jpg/bmp images become single-image
	 * messages, and anything else is rejected with a warning.
	 */
	private void importData() {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] {"stb", "sti"}));
		String current_directory = CommandCenter.preferences.get("Message Import Directory", "");
		if (!("".equals(current_directory))) {
			fileChooser.setCurrentDirectory(new File(current_directory));
		}
		int ret = fileChooser.showOpenDialog(CommandCenter.frame);
		if (ret == JFileChooser.APPROVE_OPTION) {
			try {
				// The folder is remembered as soon as the user approves, before the file is even
				// checked.
				CommandCenter.preferences.put("Message Import Directory", fileChooser.getCurrentDirectory().getCanonicalPath());

				File file = fileChooser.getSelectedFile();
				if (!file.exists()) {
					alert(TR.get("Unable to load file: no such file."));
					return;
				}

				String ext = ExtensionFilter.getExtension(file);
				if ("sti".equals(ext)) {
					RandomAccessFile f = new RandomAccessFile(file, "r");
					try {
						// The whole file is read into memory; its length is cast to int for the
						// buffer size.
						int len = (int) f.length();
						byte[] b = new byte[len];
						f.readFully(b);

						SequenceBuffer sb = FirstGenerationArchive.convert(b);

						FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(CommandCenter.frame, CommandCenter.displayFontManager, CommandCenter.getOperatingEnvironment());

						// The dialog may change the converted sequence; a null result means the
						// user cancelled, so nothing is sent.
						sb = d.getSequence(sb);
						d.dispose();
						if (sb == null) {
							return;
						}
						sendMessage(sb);
						JOptionPane.showMessageDialog(this, TR.get("Message successfully imported."));
					} finally {
						// Closing here also covers the cancel return and any exception thrown by
						// conversion or the dialog.
						f.close();
					}
				} else if ("stb".equals(ext)) {
					FileInputStream in = new FileInputStream(file);
					MessageBundle bundle = new MessageBundle(in);
					in.close();

					for (Sequence m : bundle.getMessages()) {
						sendMessage(m);
					}
					JOptionPane.showMessageDialog(this, TR.get("Messages successfully imported."));
				} else if("png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext)) {
					Image img = Image.getImage(file);
					String title = file.getName();
					// Strip the extension from the message title.
					int i = title.lastIndexOf('.');
					// The title is the file name up to its last dot, so "logo.png" becomes "logo".
					title = title.substring(0, i);
					Message msg = new Message(img, title, 2000);

					sendMessage(msg);
					JOptionPane.showMessageDialog(this, TR.get("Message successfully imported."));

				} else {
					Log.warn(LOG_ID, "Tried to import an unsupported file format: " + file);
					alert(TR.get("Unsupported file format: ") + ext);
				}
			} catch (IllegalArgumentException ex) {
				Log.error(LOG_ID, ex);
				alert(TR.get("Unable to read archive file: ") + ex);
			} catch (Exception ex) {
				Log.error(LOG_ID, ex);
				alert(TR.get("Unable to load messages from file: ") + ex);
			}
		}
	}

	private void alert(String text) {
		// A null parent centers the error on the screen instead of on this component.
		JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Fired by both lists; it reads currentList instead of the event source, and it skips
	 * adjusting events so that one request goes out per final selection. The reply updates the
	 * preview only when it matches the organization list's selection.
	 */
	public void valueChanged(ListSelectionEvent ev) {
		if (!ev.getValueIsAdjusting()) {
			Object val = currentList.getSelectedValue();
			if (val != null) {
				try {
					requestMessage(val.toString());
				} catch(Exception ex) {
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	/**
	 * Asks for both title lists; the replies fill the models later through the handler.
	 */
	public void updateLibrary() {
		try {
			protocol.requestItemList();
			protocol.requestLibraryItemList("Reference");
		} catch(Exception ex) {
			Log.error(LOG_ID, ex);
		}
	}

	public void manage() {
	}

	/**
	 * Receives protocol replies; every change to a Swing list model is wrapped in invokeLater, so
	 * these callbacks are not assumed to run on the event thread.
	 */
	private class MyLibrarianHandler extends LibrarianPacketHandler {
		@Override
		public void itemListPacket(LibrarianItemListPacket p) {
			String[] items = p.getItems();
			// Sorting case-insensitively here sets up the order that the insertion handlers rely
			// on when they place new titles with compareToIgnoreCase.
			Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
			Log.debug(LOG_ID, "itemList(%s)", Arrays.toString(items));
			messages.clear();
			for(String item : items)
				messages.add(item);

			// The sorted array is captured by the runnable, which replaces the whole model,
			// placeholder included.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					listModel.clear();
					for (String item : items) {
						listModel.addElement(item);
					}

				}
			});
		}

		/**
		 * A message has been added or inserted to the library.
		 * Put it in the correct place in the list.
		 */
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// Pending intents are checked first: a matching Edit title opens the editor and a
			// matching Activate title queues display, and either one returns early, which skips
			// the list update and the insertionQueue callbacks. Otherwise the item refreshes the
			// preview if it is the selected one, is added in sorted position if it is new, and is
			// passed to the queued callbacks.
			Sequence item = p.getItem();
			String title = item.getTitle();

			if(messageToEdit != null && messageToEdit.equals(title)) {
				messageToEdit = null;
				SwingUtilities.invokeLater(() -> editMessage(item));
				return;
			}

			if(messageToDisplay != null && messageToDisplay.equals(title)) {
				messageToDisplay = null;
				// Called directly on the callback thread, unlike the editor, which is opened
				// through invokeLater.
				unitManagerUI.queueDisplayAction(item);
				return;
			}

			// Compared only with the organization list's selection, so reference items reaching
			// this handler do not change the preview here.
			if(item.getTitle().equals(list.getSelectedValue())) {

				// Kept so that setTemporaryDisplaySize can re-render it after the board is
				// resized.
				previewMessage = item;
				previewRenderer.setSequence(new NestedSequence(item));
			}

			if(!listModel.contains(title)) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						int index;
						// Finds the first entry that sorts after the title, ignoring case. With
						// [alpha, Delta, gamma] and "beta", the scan stops at index 1 (Delta);
						// alpha differs from beta, so beta is inserted at 1. With "ALPHA", the
						// scan also stops at 1, but the entry before it equals the title ignoring
						// case, so nothing is added.
						for(index = 0; index < listModel.size(); index++) {
							if (title.compareToIgnoreCase(listModel.getElementAt(index).toString()) < 0) {
								break;
							}
						}
						// Index 0 means the model is empty or the title sorts before every entry,
						// so there is no previous entry to check for a case-insensitive duplicate.
						if(index > 0) {
							if(title.compareToIgnoreCase(listModel.getElementAt(index-1).toString()) != 0) {
								listModel.add(index, title);
							}
						} else {
							listModel.add(index, title);
						}
					}
				});
			}

			// Runs callbacks registered under this title, such as ChooserDialog's preview update
			// or its final selection.
			insertionQueue.runQueue(title, item);
		}

		/**
		 * A message has been removed from the library.
		 * Remove it from the list model.
		 */
		@Override
		public void itemDeletionPacket(LibrarianItemDeletionPacket p) {
			String title = p.getItemName();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					// Removes only an exact title match, on the event thread.
					listModel.removeElement(title);
				}
			});
		}

		@Override
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p) {
			// Only the "Reference" library is shown; item lists for any other library name are
			// logged as errors and dropped.
			if("Reference".equals(p.getLibraryName())) {
				String[] items = p.getItems();
				Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						referenceListModel.clear();
						for (String item : items)
							referenceListModel.addElement(item);

					}
				});
			} else {
				Log.error(LOG_ID, "Library item list packet for library %s", p.getLibraryName());
			}
		}

		@Override
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			if("Reference".equals(p.getLibraryName())) {
				Sequence item = p.getItem();
				String title = item.getTitle();

				// A reference item requested through Edit opens the editor straight away;
				// reference items have no activation or preview branch.
				if(messageToEdit != null && messageToEdit.equals(title)) {
					messageToEdit = null;
					editMessage(item);
					return;
				}

				// Uses the same sorted, case-insensitive duplicate-skipping insertion as the
				// organization handler.
				if(!referenceListModel.contains(title)) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							int index;
							for(index = 0; index < referenceListModel.size(); index++) {
								if (title.compareToIgnoreCase(referenceListModel.getElementAt(index).toString()) < 0) {
									break;
								}
							}
							if(index > 0) {
								if(title.compareToIgnoreCase(referenceListModel.getElementAt(index-1).toString()) != 0) {
									referenceListModel.add(index, title);
								}
							} else {
								referenceListModel.add(index, title);
							}
						}
					});
				}

				// Running the queue for reference items lets ChooserDialog's "Standard" tab
				// preview and return them.
				insertionQueue.runQueue(title, item);
			}
		}

		@Override
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p) {
			// Deletions for other library names are ignored without a log entry.
			if("Reference".equals(p.getLibraryName())) {
				String title = p.getItemName();
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						referenceListModel.removeElement(title);
					}
				});
			}
		}
	}

	/**
	 * Opens the composer pre-filled with the message. Saving sends the result to the library
	 * chosen by currentList at save time; if the title is unchanged and powerPage reports the
	 * message as in use, the user is offered a reload onto the boards playing it.
	 */
	public void editMessage(final Sequence message)
	{
		new MessageCompositionFrame(powerPage, powerPage.boardWidth, powerPage.boardHeight, powerPage.dataSourcesListModel, CommandCenter.displayFontManager, new SequenceRequester() {
			@Override
			public boolean handleRequestedSequence(Sequence s)
			{
				if(s == null)
				{
					// the user canceled editing a sequence
					return true;
				}

				try
				{
					sendMessage(s);

					if(s.getTitle().equals(message.getTitle()) && powerPage.isMessageInUse(s.getTitle())) {
						// For a YES_NO dialog, Yes returns YES_OPTION, which has the same value
						// (0) as OK_OPTION, so this test accepts Yes.
						if(JOptionPane.showConfirmDialog(MessageManagementDialog.this, "Reload this message on the message boards which are using it?", "Reload Message",
								JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.OK_OPTION) {
							powerPage.loadOntoMessageBoardsPlaying(s.getTitle(), s);
						}
					}
				}
				catch(IOException ex)
				{
					// A failed send is logged as a warning, and the reload prompt is skipped
					// because it comes after the send in the same try block.
					Log.warn(LOG_ID, ex);
				}
				return true;
			}
		}, message, powerPage.env);
	}

	/**
	 * One instance paints every row of a list: getListCellRendererComponent stores the row's text,
	 * index and selection state, then returns itself for paintComponent to draw at a fixed 200x36
	 * size.
	 */
	private static class EntryRenderer extends JComponent implements ListCellRenderer<Object> {
		private static final long serialVersionUID = 1L;
		String entry;
		int index;
		boolean isSelected;

		Dimension dimension = new Dimension(200, 36);
		final static Color foreground = new Color(224,224,224);

		public EntryRenderer() {
		}

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			this.entry = value.toString();
			this.index = index;
			this.isSelected = isSelected;

			return this;
		}

		public void paintComponent(Graphics g) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int height = getHeight();
			int width = getWidth();

			FontMetrics fm = g.getFontMetrics();

			int fontHeight = fm.getHeight();
			int fontAscent = fm.getAscent();

			g.setColor(foreground);
			// Centers the text baseline vertically by approximation: with height 36 and ascent 12,
			// y = 18 + 6 - 1 = 23.
			g.drawString(entry, 6, height/2 + fontAscent/2 - 1);

			g.setColor(Color.GRAY);
			// Only the first row draws a top line, while every row draws a bottom line, so
			// neighbouring rows share one separator.
			if(index == 0) {
				g.drawLine(0,0, width, 0);
			}
			g.drawLine(0, height-1, width, height-1);
			// A selected row gets solid 4-pixel bars at both edges and a faint translucent fill
			// between them; at width 200 the fill covers x 3 to 194 and the right bar starts at
			// 196.
			if(isSelected) {
				g.setColor(new Color(48, 48, 255));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width-4, 0, 4, height);

				g.setColor(new Color(64, 64, 255, 32));
				g.fillRect(3, 0, width-8, height-1);
			}
		}



		/**
		 * Minimum and preferred size both return the same fixed Dimension, so list rows stay 36
		 * pixels high.
		 */
		public Dimension getMinimumSize() {
			return dimension;
		}

		public Dimension getPreferredSize() {
			return dimension;
		}

		public void setBounds(int x, int y, int width, int height) {
			super.setBounds(x,y,width,height);
		}

		public void setBounds(Rectangle r) {
			super.setBounds(r);
		}

		public void setSize(Dimension d) {
			super.setSize(d);
		}

		public void setSize(int width, int height) {
			super.setSize(width, height);
		}

	}

	public void setManagerUI(UnitManagerUI ui)
	{
		unitManagerUI = ui;
	}

	/**
	 * ChooserDialog uses a JDialog with a null owner, which is modeless, so this returns at once
	 * and the chosen message reaches r later.
	 */
	public void chooseMessage(String prompt, SequenceRequester r) {
		ChooserDialog dialog = new ChooserDialog(r);

		dialog.show();
	}

	/**
	 * A separate picker with its own preview board and renderer whose lists wrap the outer
	 * listModel and referenceListModel, so filtering and protocol updates appear in it too.
	 * Previews and the final choice arrive through insertionQueue callbacks registered before each
	 * request.
	 */
	private class ChooserDialog implements ActionListener, ListSelectionListener {

		JDialog dialog;
		BufferJPanel myPreviewPanel;
		SequenceRenderer myPreviewRenderer;
		private JList<String> currentList;
		private final JList<String> list;
		private final JList<String> referenceList;
		private final JScrollPane scrollPane;
		private final JScrollPane referenceScrollPane;
		private JButton cancelButton;
		private JButton okButton;
		SequenceRequester requester;

		public ChooserDialog(SequenceRequester r) {
			requester = r;

			dialog = new JDialog((Dialog) null, TR.get("Choose Message"));
			Box panel = Box.createVerticalBox();
			dialog.setContentPane(panel);

			{	//------------------------------------// Message Preview
				JPanel p = new JPanel();
				panel.add(p);
				p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));

				p.add(Box.createHorizontalGlue());
				{
					// Takes the main preview's current size, which may be a temporary one set by
					// setTemporaryDisplaySize.
					myPreviewPanel = new BufferJPanel(MessageManagementDialog.this.previewPanel.boardWidth(),
							MessageManagementDialog.this.previewPanel.boardHeight());
					myPreviewPanel.setLedColor(102, 187, 255);
					myPreviewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
							BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));

					myPreviewRenderer = new SequenceRenderer("LibraryManagerChooserDialogRenderer", myPreviewPanel, CommandCenter.displayFontManager, 20, MessageManagementDialog.this.powerPage.env, new SpecialEffects(), false);
					myPreviewRenderer.start();
				}
				p.add(myPreviewPanel);
				
				p.add(Box.createHorizontalGlue());
			}

			{
				final JTabbedPane listTabs = new JTabbedPane();
				panel.add(listTabs);
				listTabs.addChangeListener (new ChangeListener() {

					@Override
					public void stateChanged(ChangeEvent arg0) {
						// Switches this dialog's own currentList, which shadows the outer field,
						// then re-requests the selection on the new tab so that the preview
						// follows the tab.
						if(listTabs.getSelectedComponent() == scrollPane) {
							currentList = list;
						}
						else {
							currentList = referenceList;
						}
						Object sel = currentList.getSelectedValue();
						if(sel != null) {
							try {
								// The callback is registered before the request goes out, so even
								// a fast reply finds it in the queue.
								insertionQueue.add(sel.toString(), new AugmentedRunnable<Sequence>() {
									@Override
									public void run(Sequence o) {
										myPreviewRenderer.setSequence(o);
									}
								});
								requestMessage(sel.toString());
							} catch (IOException e) {
								Log.error(LOG_ID, e);
							}
						}
					}
				});

				{	// Current Library scroll pane
					list = new JList<String>(listModel);
	
					list.setCellRenderer(new EntryRenderer());
					list.setBackground(Color.BLACK);
					list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					list.addListSelectionListener(this);
	
					scrollPane = new JScrollPane(list);
					scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
					scrollPane.setPreferredSize(new Dimension(5000, 5000));
					
					// Adding the first tab selects it and fires the change listener, which is why
					// scrollPane is assigned just before this line.
					listTabs.add("Organization", scrollPane);
					currentList = list;
				}
				
				{ // Reference Library scroll pane
					referenceList = new JList<String>(referenceListModel);

					referenceList.setCellRenderer(new EntryRenderer());
					referenceList.setBackground(Color.BLACK);
					referenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
					referenceList.addListSelectionListener(this);

					referenceScrollPane = new JScrollPane(referenceList);
					referenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					referenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
					referenceScrollPane.setPreferredSize(new Dimension(5000, 5000));
					listTabs.add("Standard", referenceScrollPane);
				}
			}

			{	// Message List Control Buttons
				JPanel p = new JPanel();
				panel.add(p);
				p.setLayout(new GridLayout());

				{
					JButton button = cancelButton = new JButton(TR.get("Cancel"));
					p.add(button);
					button.addActionListener(this);
				}

				{
					JButton button = okButton = new JButton(TR.get("Select"));
					p.add(button);
					button.addActionListener(this);
				}
			}

			// Fixed size of 350x600, centered on the screen because it has no relative component.
			dialog.setSize(new Dimension(350, 600));
			dialog.setLocationRelativeTo(null);
		}

		public void show()
		{
			dialog.setVisible(true);
		}

		/**
		 * Same routing as the outer helper, but it follows this dialog's own tab choice.
		 */
		private void requestMessage(String name) throws IOException{
	        if(currentList == list)         protocol.requestItem(name);
	        else
	        {
	            protocol.requestLibraryItem("Reference", name);
	        }
	    }

		@Override
		public void valueChanged(ListSelectionEvent ev) {
			if (!ev.getValueIsAdjusting()) {
				Object val = currentList.getSelectedValue();
				if (val != null) {
					try {
						insertionQueue.add(val.toString(), new AugmentedRunnable<Sequence>() {
							@Override
							public void run(Sequence o) {
								myPreviewRenderer.setSequence(o);
							}
						});
						requestMessage(val.toString());
					} catch(Exception ex) {
						Log.error(LOG_ID, ex);
					}
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent ev) {
			Object source = ev.getSource();
			if(source == cancelButton) {
				// Cancel closes the window and stops the preview renderer without calling the
				// requester.
				dialog.dispose();
				this.dispose();

			} else if(source == okButton) {
				Object selected = currentList.getSelectedValue();
				// With nothing selected, Select does nothing and the dialog stays open.
				if(selected == null) {
					return;
				}
				String title = selected.toString();

				Sequence m = myPreviewRenderer.getSequence();
				// If the preview already holds the selected title, it is handed over at once;
				// otherwise a callback waits for the reply to the request that was sent when the
				// row was selected.
				if(m != null && title.equals(m.getTitle())) {
					try {
						requester.handleRequestedSequence(m);
					} catch(Exception ex) {
						Log.error(LOG_ID, ex);
					}

				} else {
					insertionQueue.add(title, new AugmentedRunnable<Sequence>() {
						@Override
						public void run(Sequence o) {
							try {
								requester.handleRequestedSequence(o);
							} catch(Exception ex) {
								Log.error(LOG_ID, ex);
							}
						}
					});
				}

				// The dialog closes in both cases, even when the sequence has not arrived yet and
				// will be delivered later.
				dialog.dispose();
				this.dispose();
			}
		}

		private void dispose() {
			// Stops this dialog's renderer; the main preview renderer keeps running.
			myPreviewRenderer.finish();
		}
	}

	/**
	 * Rebuilds the list area for the account: an account that can create organizations gets Org
	 * and Reference tabs, while any other account sees only the organization list. Message-editing
	 * buttons appear only if the account can create messages; Export and Activate stay visible
	 * either way.
	 */
	public void adaptToAccount(MsgUserAccount solarnetAccount) {
		canEditReferenceLibrary = solarnetAccount.canCreateOrganizations;

		listPanel.removeAll();

		if(canEditReferenceLibrary) {
			// Clearing the tabs first keeps repeated calls from adding the same panes twice.
			listTabs.removeAll();
			listPanel.add(listTabs);

			listTabs.add("Org", scrollPane);
			listTabs.add("Reference", referenceScrollPane);
		} else {
			listTabs.removeAll();
			listPanel.add(scrollPane);
		}
		listPanel.revalidate();

        // Reset because the layout was rebuilt and the organization list is the one shown first in
        // both layouts.
        currentList = list;

		newButton.setVisible(solarnetAccount.canCreateMessages);
		editButton.setVisible(solarnetAccount.canCreateMessages);
		deleteButton.setVisible(solarnetAccount.canCreateMessages);
		transferButton.setVisible(solarnetAccount.canCreateMessages);

		importButton.setVisible(solarnetAccount.canCreateMessages);
	}

	public void enableButtonsWhichRequireUnitsSelected(boolean b) {
		// Activate and Copy from Unit both act on selected units, so they are enabled and disabled
		// together.
		activateButton.setEnabled(b);
		transferButton.setEnabled(b);
	}

	/**
	 * Sets the width and height of the board which is used for previewing messages.
	 *
	 */
    public void setDisplayParameters(int width, int height) {
    	// A width outside 20 to 10000 or a height below 18 falls back to 48x27; for example, 15x30
    	// becomes 48x27 while 96x32 is kept. The board and renderer are then reconfigured, but the
    	// current message is not re-set here.
    	Log.debug(LOG_ID, "setDisplayParameters(%d, %d)", width, height);
    	// We may get junk values for the width and height.
    	if(width < 20 || height < 18 || width > 10000) {
    		Log.warn(LOG_ID, "Something is fishy about these display parameters: %dx%d", width, height);
    		width = 48;
    		height = 27;
    	}
    	
    	officialBoardWidth = Math.max(6, width);
    	officialBoardHeight = Math.max(8, height);
    	
    	previewPanel.resizeBoard(officialBoardWidth, officialBoardHeight);
		previewRenderer.setParameters(previewPanel, CommandCenter.displayFontManager, 20, 20, powerPage.env, previewRenderer.getSpecialEffects());
	}
    
    /**
     * Sets the board used for previewing a message to the given width and height temporarily.
     * This is used to preview a message on a different board than is usual for message management.
     * 
     * @param width The width, in pixels, to be used for preview rendering.
     * @param height The height, in pixels, to be used for preview rendering.
     */
	public void setTemporaryDisplaySize(int width, int height) {
		
		//If there are invalid argument values, revert to the official width and height.
		if(width < 1 || height < 1) {
			// A width or height below 1 means "go back to the official size", for example after a
			// temporary preview on another board.
			width = officialBoardWidth;
			height = officialBoardHeight;
		}
		
		//If the provided arguments match the current width and height, skip it. 
		if(width != previewPanel.boardWidth() || height != previewPanel.boardHeight()) {
			previewPanel.resizeBoard(width, height);
			previewRenderer.setParameters(previewPanel, CommandCenter.displayFontManager, 20, 20, powerPage.env, previewRenderer.getSpecialEffects());
		} else {
			Log.info(LOG_ID, "setTemporaryDisplaySize: new width and height are the current width and height, so not doing anything.");
			return;
		}
			
		// After a resize, the last previewed message is wrapped again so that it renders on the
		// new board dimensions.
		if(previewMessage != null)
			previewRenderer.setSequence(new NestedSequence(previewMessage));
			
		revalidate();
	}
}
