/*
 * Shows the messages kept by a librarian server in two libraries: the organization's own items and
 * a library named "Reference". It previews the selected message on a simulated LED board and lets
 * the user create, edit, delete, activate, import, export and copy messages from units. Each user
 * action becomes a protocol request, and the current list decides which library it goes to.
 * Replies arrive later through the inner packet handler, which updates the list models on the
 * Swing event thread and resumes waiting work. messageToEdit and messageToDisplay mark titles
 * awaiting arrival, and insertionQueue runs callbacks keyed by title. A nested chooser dialog
 * shares the same models and queue so other code can pick a message.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.FirstGenerationArchive;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageBundle;
import com.seltanex.formats.NestedSequence;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.gui.BufferJPanel;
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

import javax.swing.AbstractButton;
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
 * Side panel that handles its own button clicks and the selection events of both message lists;
 * the actual content only appears after replies from the librarian protocol come back.
 */
public class MessageManagementDialog extends JComponent implements ActionListener, ListSelectionListener
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tag passed to every Log call in this class.
	 */
	protected static final String LOG_ID = "LIBRARY_DIALOG";

	private JButton activateButton;
	private JButton newButton;
	private JButton deleteButton;
	private JButton closeButton;

	/**
	 * Titles in the "Reference" library; replaced wholesale by libraryItemListPacket and changed
	 * one title at a time by the reference insertion and deletion packets.
	 */
	DefaultListModel<String> referenceListModel;
	/**
	 * Titles of the organization's items, filtered through searchField; it holds a "Fetching..."
	 * placeholder until the first item list packet clears it.
	 */
	FilterListModel<String> listModel;
	JList<String> list;
	JScrollPane scrollPane;
	BufferJPanel previewPanel;
	SequenceRenderer previewRenderer;

	LibrarianProtocol protocol;
	PowerUnitMessageBoardPage powerPage;

	private JButton editButton;

	/**
	 * Title whose arrival should open the editor; set by Edit and cleared by whichever insertion
	 * packet carries that title, so a second Edit before the reply simply replaces the pending
	 * title.
	 */
	private String messageToEdit;
	/**
	 * Title whose arrival should be handed to unitManagerUI for display; set only by Activate and
	 * cleared by the matching organization insertion packet.
	 */
	private String messageToDisplay;

	DataSourcesListModel dataSourcesListModel = new SimulatedDataSourcesListModel();

	private UnitManagerUI unitManagerUI;

	/**
	 * Callbacks keyed by message title, run by the packet handler with the arriving Sequence
	 * whenever an insertion packet for that title is processed.
	 */
	public MappedActionQueue<Sequence> insertionQueue = new MappedActionQueue<Sequence>();

	private JButton importButton;

	private JButton exportButton;
	private JButton transferButton;

	/**
	 * Decides where sendMessage, requestMessage and deleteMessage go: the organization item calls
	 * when it is list, otherwise the "Reference" library; tab changes switch it and adaptToAccount
	 * resets it to list.
	 */
	JList<String> currentList;
	private final JTabbedPane listTabs;
	private final JList<String> referenceList;
	/**
	 * Holds either the tabbed pane or the bare organization scroll pane, depending on the account
	 * given to adaptToAccount.
	 */
	private final Box listPanel;

	private final JScrollPane referenceScrollPane;

	private boolean canEditReferenceLibrary;

	private final JTextField searchField;
	private final String filterInstructions = TR.get("Search Messages...");
	/**
	 * Sorted copy of the latest organization item list, refilled by itemListPacket.
	 */
	private final ArrayList<String> messages = new ArrayList<>();
	
	/**
	 * Builds the panel from top to bottom: preview board, action buttons, search line, list area,
	 * then the copy/import/export bar. The lists stay at "Fetching..." until updateLibrary or
	 * adaptToAccount asks the server for them.
	 */
	public MessageManagementDialog(PowerUnitMessageBoardPage powerPage , LibrarianProtocol protocol)
	{
		this.powerPage = powerPage;
		this.protocol = protocol;

		protocol.addListener(new MyLibrarianHandler());

		setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		add(panel, BorderLayout.CENTER);
		// A very large preferred height asks the parent layout for all the vertical room it will
		// give.
		setPreferredSize(new Dimension(300 , 10000));

		// Add the preview pane.
		JPanel previewPane = new JPanel();
		panel.add(previewPane);
		previewPane.setLayout(new BoxLayout(previewPane, BoxLayout.LINE_AXIS));
		previewPane.add(Box.createHorizontalGlue());
		// 48x27 is the default board size, the same one setDisplayParameters falls back to for
		// implausible sizes.
		previewPanel = new BufferJPanel(48 , 27);
		previewPanel.setLedColor(102, 187, 255);
		previewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(
						Color.BLACK, 2)));
		// The renderer draws whatever sequence it is given onto previewPanel; it is started at
		// once so later setSequence calls show up without further setup.
		previewRenderer = new SequenceRenderer(previewPanel, ControlCenter.displayFontManager, 20 , powerPage.env ,
				new SpecialEffects(), false);
		previewRenderer.start();
		previewPane.add(previewPanel);
		previewPane.add(Box.createHorizontalGlue());

		// Add the button bar.
		JPanel bar = new JPanel();
		panel.add(bar);
		bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));
		AbstractButton target;

		target = activateButton = new JButton(TR.get("Activate"));
		bar.add(target);
		target.addActionListener(this);
		// Activate stays disabled until enableButtonsWhichRequireUnitsSelected turns it on
		// together with transferButton.
		target.setEnabled(false);
		bar.add(Box.createHorizontalGlue());

		target = newButton = new JButton(TR.get("New"));
		bar.add(target);
		target.addActionListener(this);
		bar.add(Box.createHorizontalGlue());

		target = editButton = new JButton(TR.get("Edit"));
		bar.add(target);
		target.addActionListener(this);
		bar.add(Box.createHorizontalGlue());

		target = deleteButton = new JButton(TR.get("Delete"));
		bar.add(target);
		target.addActionListener(this);

		Box line = Box.createHorizontalBox();
		panel.add(line);
		
		searchField = new JTextField();
		line.add(searchField);

		target = new JButton(TR.get("Clr"));
		line.add(target);
		target.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event)
			{
				searchField.setText("");
			}
		});
		
		listPanel = Box.createVerticalBox();
		panel.add(listPanel);
		
		// The tab pane starts empty; adaptToAccount decides whether it gets the "Org" and
		// "Reference" tabs or is dropped for the bare list.
		listTabs = new JTabbedPane();
		listPanel.add(listTabs);

		listTabs.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent event)
			{
				// Any tab other than the organization scroll pane makes the reference list
				// current, which redirects every later send, request and delete to the "Reference"
				// library.
				if ( listTabs.getSelectedComponent() == scrollPane )
					currentList = list;
				else
					currentList = referenceList;
			}
		});

		listModel = new FilterListModel<String>(searchField, filterInstructions, false);
		listModel.addElement("Fetching...");
		list = new JList<String>(listModel);
		list.setCellRenderer(new EntryRenderer());
		list.setBackground(Color.BLACK);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(this);
		scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(5000,5000));
		
		// The organization list is current by default, matching the layout before any account is
		// applied.
		currentList = list;
		
		listPanel.add(scrollPane);
		
		// The reference list is built here but not placed in any container; only adaptToAccount
		// puts its scroll pane into a tab.
		referenceListModel = new DefaultListModel<String>();
		referenceList = new JList<String>(referenceListModel);
		referenceList.setCellRenderer(new EntryRenderer());
		referenceList.setBackground(Color.BLACK);
		referenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		referenceList.addListSelectionListener(this);
		referenceScrollPane = new JScrollPane(referenceList);
		referenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		referenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		referenceScrollPane.setPreferredSize(new Dimension(5000,5000));
		
		bar = new JPanel();
		panel.add(bar);
		bar.setLayout(new BoxLayout(bar, BoxLayout.LINE_AXIS));
		
		target = transferButton = new JButton(TR.get("Copy from Unit"));
		bar.add(target);
		target.addActionListener(this);
		
		bar.add(Box.createHorizontalGlue());
		target = importButton = new JButton(TR.get("Import"));
		bar.add(target);
		target.addActionListener(this);
		
		target = exportButton = new JButton(TR.get("Export"));
		bar.add(target);
		target.addActionListener(this);

	}

	/**
	 * Most actions only send a request; the visible effect waits for the matching packet. Edit and
	 * Activate store the selected title first so the insertion handler knows what to do when that
	 * item arrives.
	 */
	@Override
	public void actionPerformed(ActionEvent ev)
	{
		Object source = ev.getSource();

		if (source == newButton )
		{
			// A new message is composed from scratch (no starting sequence). When the frame hands
			// back a sequence it goes to whichever library is current at that moment; a null
			// sequence means nothing was produced and nothing is sent.
			new MessageCompositionFrame(powerPage , powerPage.boardWidth, powerPage.boardHeight, powerPage.dataSourcesListModel,
					ControlCenter.displayFontManager, new SequenceRequester() {

						@Override
						public boolean handleRequestedSequence(Sequence s)
						{
							if ( s == null )
							{
								return true;
							}

							try
							{
								sendMessage(s);
							} catch (IOException ex)
							{
								Log.error(LOG_ID, ex);
							}

							return true;
						}
					}, null, powerPage.env);

		} else if (source == editButton)
		{
			// With no row selected in the current list, Edit does nothing.
			if ( currentList.getSelectedIndex() == - 1 )
				return;
			String title = currentList.getSelectedValue().toString();
			messageToEdit = title;
			try
			{
				requestMessage(title);
			} catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
		if (source == deleteButton )
		{
			if ( currentList.getSelectedIndex() == -1 )
				return;
			// Option index 1 is "Delete".
			if ( JOptionPane.showOptionDialog(this, TR.get("Are you sure that you want to delete the selected message?"),
					TR.get("Delete?"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null,
					new String[] { TR.get("Cancel"), TR.get("Delete") }, null) == JOptionPane.NO_OPTION )
			{
				// Request deletion of the message.
				String title = currentList.getSelectedValue().toString();
				try
				{
					deleteMessage(title);
					// The preview is stopped and blanked right after the delete request is sent,
					// without waiting for the deletion packet.
					previewRenderer.setRender(false);
					previewPanel.clearBoard();
				} catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		} else if (source == activateButton )
		{
			// Activate works only from the organization list; with the reference tab current it
			// returns without doing anything.
			if ( list != currentList )
				return;
			if ( list.getSelectedIndex() != -1 )
			{
				String title = list.getSelectedValue().toString();
				messageToDisplay = title;
				try
				{
					requestMessage(title);
				} catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		} else if (source == closeButton )
		{
			setVisible(false);
		}
		else if ( source == importButton )
		{
			importData();
		}
		else if ( source == exportButton )
		{
			exportData();
		}
		else if ( source == transferButton )
		{
			transferData();
		}
	}

	/**
	 * Copies messages from each selected unit that is a PowerUnitMessageBoard; other unit types
	 * are skipped. For each board, the user picks messages from its library in a chooser sized
	 * from sign panel 0, and the picks are sent to the current library. A failure on one unit is
	 * logged and the loop moves on to the next.
	 */
	private void transferData()
	{
		for ( PowerUnit punit : unitManagerUI.getSelectedUnits() )
		{
			if ( punit instanceof PowerUnitMessageBoard )
			{
				PowerUnitMessageBoard unit = (PowerUnitMessageBoard) punit;
				try
				{
					String[] message_list = unit.getLibraryList("");
					PowerUnitMessageBoard.SignPanelDescription desc = unit.getSignPanelDescription(0);
					MessageChooserDialog d = new MessageChooserDialog(message_list, desc.boardWidth, desc.boardHeight, unit.fontManager, ControlCenter.getOperatingEnvironment(), unit.communicator);
					
					//Open the dialog and get a list of messages selected by the user.
					Sequence[] messages = d.getUserMessageSelection();
					
					//If the user selected any, send them to the library.
					if (messages != null && messages.length > 0)
					{
						// Each chosen sequence is sent separately, so a failure partway through
						// leaves the earlier ones already sent and skips the success message.
						for ( Sequence m : messages )
							sendMessage(m);
						
						//Tell the user the messages were copied.
						if (messages.length > 1)
							JOptionPane.showMessageDialog(this, TR.get("Messages successfully copied from Unit."));
						else
							JOptionPane.showMessageDialog(this, TR.get("Message successfully copied from Unit."));
					}
				}
				catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}
	}

	/**
	 * Exports a user-chosen subset of the organization titles to a .stb bundle. The chooser
	 * fetches the full sequences through the protocol, and a null result means the user cancelled.
	 * The export directory is remembered in preferences under its own key. Any failure is logged
	 * and reported in an error dialog.
	 */
	private void exportData()
	{
		try {
			//Open a dialog to choose the messages to export.
			Object[] message_list_as_objects = listModel.toArray();
			String[] message_list = new String[message_list_as_objects.length];
			// JList models hand back Object[], so the titles are copied into a String[] for the
			// chooser.
			System.arraycopy(message_list_as_objects, 0, message_list, 0, message_list.length);
			
			MessageChooserDialog mcd = new MessageChooserDialog(message_list, previewPanel.boardWidth(), previewPanel.boardHeight(), ControlCenter.displayFontManager, ControlCenter.getOperatingEnvironment(), protocol);
			
			Sequence[] messages = mcd.getUserMessageSelection();
			
			if ( messages == null ) return;
			
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), "stb"));
			String current_directory = ControlCenter.preferences.get("Message Export Directory", "");
			if ( ! "".equals(current_directory) )
				fileChooser.setCurrentDirectory(new File(current_directory));

			int ret = fileChooser.showSaveDialog(ControlCenter.frame);
			if ( ret != JFileChooser.APPROVE_OPTION )
				return;
			
			ControlCenter.preferences.put("Message Export Directory",
					fileChooser.getCurrentDirectory().getCanonicalPath());
			
			File f = fileChooser.getSelectedFile();

			String ext = ExtensionFilter.getExtension(f);
			// A name ending in "sti" is refused, because only the bundle format can be written.
			if ( "sti".equals(ext) )
			{
				alert(TR.get("You may not export files in the old generation (.sti) format. Only the .stb format is supported for writing."));
				return;
			}
					
			// Any other extension gets ".stb" appended rather than replaced: "spring" becomes
			// "spring.stb" and "spring.txt" becomes "spring.txt.stb".
			if (!"stb".equals(ext))
			{
				// Append the new extension to the file without changing the
				// filter or asking permission.
				f = new File(f.getPath() + ".stb");
			}
			
			MessageBundle bundle = new MessageBundle();
			for ( Sequence s : messages )
			{
				Log.info(LOG_ID , "Adding " + s + " to the message bundle for export.");
				bundle.addSequence(s);
			}

			DismissableOptionDialog dod = new DismissableOptionDialog(ControlCenter.frame,
					ControlCenter.preferences);
			String version = dod.getChoice(TR.get("Save with message format:"), new String[] { "Version 2", "Version 1" },
					"Version 2");

			FileOutputStream out = new FileOutputStream(f);
			// The user's choice "Version 1" writes the bundle with format argument 0; any other
			// answer, including the default "Version 2", uses 1.
			if ( "Version 1".equals(version) )
				bundle.write(out, 0);
			else
				bundle.write(out, 1);
			
			out.close();
			
		} catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
			alert(TR.get("Unable to save messages to file: ") + ex);
		}
	}

	/**
	 * Sends a sequence to the organization items or the "Reference" library, depending on
	 * currentList; the server's insertion packet is what later updates the list.
	 */
	private void sendMessage(Sequence m) throws IOException
	{
		if ( currentList == list )
			protocol.sendItem(m);
		else
			protocol.sendLibraryItem("Reference", m);
	}

	/**
	 * Asks for one item by title from the library matching currentList; the reply comes back as an
	 * insertion packet, which drives preview, editing, activation and insertionQueue callbacks.
	 */
	private void requestMessage(String name) throws IOException
	{
		if ( currentList == list )
			protocol.requestItem(name);
		else
			protocol.requestLibraryItem("Reference", name);
	}

	/**
	 * Asks the server to delete a title from the library matching currentList; the title leaves
	 * the list only when the deletion packet arrives.
	 */
	private void deleteMessage(String title) throws IOException
	{
		if ( currentList == list )
			protocol.deleteItem(title);
		else
			protocol.deleteLibraryItem("Reference", title);
	}

	/**
	 * Imports by file extension: "sti" archives are converted and adjusted in a dialog, "stb"
	 * bundles are sent message by message, and png/jpg/bmp images become single messages. Every
	 * import goes to the current library, and the import directory is remembered in preferences.
	 */
	private void importData()
	{
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new ExtensionFilter(TR.get("SolarTech Message Bundles"), new String[] {
				"stb", "sti"}));
		String current_directory = ControlCenter.preferences.get("Message Import Directory", "");
		if ( ! "".equals(current_directory) )
			fileChooser.setCurrentDirectory(new File(current_directory));

		int ret = fileChooser.showOpenDialog(ControlCenter.frame);
		if ( ret != JOptionPane.OK_OPTION )
			return;

		try
		{
			ControlCenter.preferences.put("Message Import Directory",
					fileChooser.getCurrentDirectory().getCanonicalPath());
			File file = fileChooser.getSelectedFile();
			if ( !file.exists() )
			{
				alert(TR.get("Unable to load file: no such file."));
				return;
			}
			String ext = ExtensionFilter.getExtension(file);

			// The whole archive is read into memory before conversion; the finally block closes
			// the file even when the user cancels the adjustment dialog and the method returns
			// early.
			if ( "sti".equals(ext) )
			{
				RandomAccessFile f = new RandomAccessFile(file, "r");
				try
				{
					int len = (int) f.length();
					byte b[] = new byte[len];
					f.readFully(b);
					SequenceBuffer sb = FirstGenerationArchive.convert(b);
					FirstGenGraphicImportDialog d = new FirstGenGraphicImportDialog(ControlCenter.frame,
							ControlCenter.displayFontManager, ControlCenter.getOperatingEnvironment());
					sb = d.getSequence(sb);
					d.dispose();
					if ( sb == null )
					{ // User hit cancel, just return.
						return;
					}
					sendMessage(sb);

					JOptionPane.showMessageDialog(this, TR.get("Message successfully imported."));
				} finally
				{
					f.close();
				}
			} else if ( "stb".equals(ext) )
			{
				FileInputStream in = new FileInputStream(file);
				MessageBundle bundle = new MessageBundle(in);
				in.close();
				// Each message in the bundle is sent separately; an exception stops the loop and
				// reports the error after the earlier messages have already gone out.
				for ( Sequence m : bundle.getMessages() )
				{
					sendMessage(m);
				}

				JOptionPane.showMessageDialog(this, TR.get("Messages successfully imported."));
			} else if ( "png".equals(ext) || "jpg".equals(ext) || "bmp".equals(ext) )
			{
				Image img = Image.getImage(file);
				String title = file.getName();
				// The title is the file name without its last extension, e.g. "logo.png" gives
				// "logo"; the message is built with the fixed value 2000.
				int i = title.lastIndexOf('.');
				title = title.substring(0, i);
				Message msg = new Message(img, title, 2000);
				sendMessage(msg);
				JOptionPane.showMessageDialog(this, TR.get("Message successfully imported."));
			} else
			{
				Log.warn(LOG_ID, "Tried to import an unsupported file format: " + file);
				alert(TR.get("Unsupported file format: ") + ext);
			}
		} catch (IllegalArgumentException ex)
		{
			Log.error(LOG_ID, ex);
			alert(TR.get("Unable to read archive file: ") + ex);
		} catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
			alert(TR.get("Unable to load messages from file: ") + ex);
		}
	}

	/**
	 * Shows an error dialog with a localized "Error" title and no parent component.
	 */
	private void alert(String text)
	{
		JOptionPane.showMessageDialog(null, text, TR.get("Error"), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Ignores intermediate events while the selection is still changing, then requests the
	 * selected item; when it arrives, itemInsertionPacket puts it in the preview if it is still
	 * selected in the organization list.
	 */
	public void valueChanged(ListSelectionEvent ev)
	{
		if ( !ev.getValueIsAdjusting() )
		{
			Object val = currentList.getSelectedValue();
			if ( val == null )
				return;

			try
			{
				requestMessage(val.toString());
			} catch (Exception ex)
			{
				Log.error(LOG_ID, ex);
			}
		}
	}

	/**
	 * Asks for both title lists; the answers arrive as list packets. If the first request throws,
	 * the reference request is not sent.
	 */
	public void updateLibrary()
	{
		try
		{
			protocol.requestItemList();
			protocol.requestLibraryItemList("Reference");
		} catch (Exception ex)
		{
			Log.error(LOG_ID, ex);
		}
	}

	public void manage()
	{
	}

	/**
	 * Handles server replies. Every change to a Swing list model is posted with invokeLater so it
	 * runs on the event thread.
	 */
	private class MyLibrarianHandler extends LibrarianPacketHandler
	{
		/**
		 * Sorts the titles in place, ignoring case, e.g. ["beta","Alpha","gamma"] becomes
		 * ["Alpha","beta","gamma"], then replaces the whole organization model with them.
		 */
		public void itemListPacket(LibrarianItemListPacket p)
		{
			final String[] items = p.getItems();
			Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);
			
			messages.clear();
			for ( String s : items )
				messages.add(s);
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					listModel.clear();
					for ( String item : items )
					{
						listModel.addElement(item);
					}
				}
			});
		}

		/**
		 * A pending edit takes priority over a pending activation, and both return early. In those
		 * cases the item is not previewed, not added to the list and its insertionQueue callbacks
		 * are not run.
		 */
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			final Sequence item = p.getItem();
			final String title = item.getTitle();

			if ( messageToEdit != null && messageToEdit.equals(title) )
			{
				messageToEdit = null;
				editMessage(item);
				return;
			} else if ( messageToDisplay != null && messageToDisplay.equals(title) )
			{
				messageToDisplay = null;
				unitManagerUI.queueDisplayAction(item);
				return;
			}

			// Only the organization list's selection feeds the main preview; NestedSequence wraps
			// the item before it is handed to the renderer.
			if ( item.getTitle().equals(list.getSelectedValue()) )
			{
				previewRenderer.setSequence(new NestedSequence(item));
			}

			// Main ("real" / "org" library) case:
			if ( !listModel.contains(title) )
			{ // Add the new item to the list.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						// Want to insert the new item in alphabetical order. This requires looking at the list of
						// current values.
						int index = 0;
						while ( index < listModel.size()
								&& title.compareToIgnoreCase(listModel.getElementAt(index).toString()) >= 0 )
							index++;
						if ( index > 0 )
						{ // title > items[index-1]
							if ( title.compareToIgnoreCase(listModel.getElementAt(index - 1).toString()) != 0 )
							{
								listModel.add(index, title);
							}
						} else
						{
							listModel.add(index, title);
						}

					}
				});
			}

			// Callbacks waiting for this title run after the list update has been posted, whether
			// or not the title was new.
			insertionQueue.runQueue(title, item);
		}

		/**
		 * Removes the deleted title from the organization model on the event thread; a title not
		 * present leaves the model unchanged.
		 */
		public void itemDeletionPacket(LibrarianItemDeletionPacket p)
		{
			final String title = p.getItemName();
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					listModel.removeElement(title);
				}
			});
		}

		/**
		 * Only the "Reference" library is shown; list packets for any other library are logged as
		 * errors and dropped.
		 */
		public void libraryItemListPacket(LibrarianLibraryItemListPacket p)
		{

			if ( "Reference".equals(p.getLibraryName()) )
			{
				final String[] items = p.getItems();
				Arrays.sort(items, String.CASE_INSENSITIVE_ORDER);

				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						referenceListModel.clear();
						for ( String item : items )
						{
							referenceListModel.addElement(item);
						}
					}
				});
			} else
			{
				Log.error(LOG_ID, "Library item list packet for library %s", p.getLibraryName());
			}
		}

		/**
		 * Reference insertions honour only a pending edit; they never trigger activation or the
		 * main preview, but they do run insertionQueue callbacks and insert the title in the same
		 * case-insensitive order as the organization list.
		 */
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p)
		{

			if ( "Reference".equals(p.getLibraryName()) )
			{
				final Sequence item = p.getItem();
				final String title = item.getTitle();

				if ( messageToEdit != null && messageToEdit.equals(title) )
				{
					messageToEdit = null;
					editMessage(item);
					return;
				}

				// Standard library case:
				if ( !referenceListModel.contains(title) )
				{ // Add the new item to the list.
					SwingUtilities.invokeLater(new Runnable() {
						public void run()
						{
							// Want to insert the new item in alphabetical order. This requires looking at the list of
							// current values.
							int index = 0;
							while ( index < referenceListModel.size()
									&& title.compareToIgnoreCase(referenceListModel.getElementAt(index).toString()) >= 0 )
								index++;
							if ( index > 0 )
							{ // title > items[index-1]
								if ( title.compareToIgnoreCase(referenceListModel.getElementAt(index - 1).toString()) != 0 )
								{
									referenceListModel.add(index, title);
								}
							} else
							{
								referenceListModel.add(index, title);
							}

						}
					});
				}
				insertionQueue.runQueue(title, item);
			}

		}

		/**
		 * Deletions from libraries other than "Reference" are ignored.
		 */
		public void libraryItemDeletionPacket(LibrarianLibraryItemDeletionPacket p)
		{

			if ( "Reference".equals(p.getLibraryName()) )
			{
				final String title = p.getItemName();
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						referenceListModel.removeElement(title);
					}
				});
			}

		}
	}

	/**
	 * Opens the composition frame preloaded with the message and sends the result to the current
	 * library. If the title is unchanged, the message is in use on boards and the user agrees, it
	 * is also reloaded onto the boards playing it; a renamed message skips that prompt. A send
	 * failure is logged as a warning.
	 */
	public void editMessage(final Sequence message)
	{
		new MessageCompositionFrame(powerPage , powerPage.boardWidth, powerPage.boardHeight,
				powerPage.dataSourcesListModel, ControlCenter.displayFontManager, new SequenceRequester() {

					public boolean handleRequestedSequence(Sequence s)
					{
						if ( s == null )
							return true;

						try
						{
							sendMessage(s);

							if (s.getTitle().equals(message.getTitle())
									&& powerPage.isMessageInUse(s.getTitle())
									&& JOptionPane
											.showConfirmDialog(MessageManagementDialog.this,
													"Reload this message on the message boards which are using it?",
													"Reload Message", JOptionPane.YES_NO_OPTION,
													JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.OK_OPTION) {
								powerPage.loadOntoMessageBoardsPlaying(s.getTitle(), s);
							}
						} catch (IOException ex)
						{
							Log.warn(LOG_ID, ex);
						}

						return true;
					}
				}, message, powerPage.env);
	}

	/**
	 * One component reused for every row: getListCellRendererComponent stores the row's text,
	 * index and selection state, and paintComponent draws from those fields, so each call must
	 * come right before painting that row. Every row is a fixed 200x36.
	 */
	private static class EntryRenderer extends JComponent implements ListCellRenderer<Object>
	{
		private static final long serialVersionUID = 1L;

		String entry;
		int index;
		boolean isSelected;

		Dimension dimension = new Dimension(200, 36);
		final static Color foreground = new Color(0xe0, 0xe0, 0xe0);

		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus)
		{
			entry = value.toString();
			this.index = index;
			this.isSelected = isSelected;

			return this;
		}

		public void paintComponent(Graphics g)
		{
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int height = getHeight();
			int width = getWidth();
			FontMetrics fm = g.getFontMetrics();
			fm.getHeight();
			int fontAscent = fm.getAscent();

			g.setColor(foreground);
			// Places the baseline so the text sits about halfway down the row: with height 36 and
			// ascent 12, y is 18 + 6 - 1 = 23.
			g.drawString(entry, 6, height / 2 + fontAscent / 2 - 1);
			
			g.setColor(Color.GRAY);
			// Only the first row draws a top line; every row draws its bottom line, so
			// neighbouring rows share a single separator.
			if ( index == 0 )
				g.drawLine(0, 0, width, 0);
			g.drawLine(0, height - 1, width, height - 1);
			// A selected row gets 4-pixel bars at both edges and a faint translucent blue fill
			// (alpha 0x20) between them.
			if ( isSelected )
			{
				g.setColor(new Color(0x30, 0x30, 0xff));
				g.fillRect(0, 0, 4, height);
				g.fillRect(width - 4, 0, 4, height);

				g.setColor(new Color(0x40, 0x40, 0xff, 0x20));
				g.fillRect(3, 0, width - 8, height - 1);
			}
		}

		public Dimension getMinimumSize()
		{
			return dimension;
		}

		public Dimension getPreferredSize()
		{
			return dimension;
		}

		@Override
		public void setBounds(int x, int y, int width, int height)
		{
			super.setBounds(x, y, width, height);
		}

		@Override
		public void setBounds(Rectangle r)
		{
			super.setBounds(r);
		}

		@Override
		public void setSize(Dimension d)
		{
			super.setSize(d);
		}

		@Override
		public void setSize(int width, int height)
		{
			super.setSize(width, height);
		}
	}

	/**
	 * Must be set before Copy from Unit or an activation reply is handled, since both use
	 * unitManagerUI.
	 */
	public void setManagerUI(UnitManagerUI ui)
	{
		this.unitManagerUI = ui;
	}

	// Choose a message for your application.
	public void chooseMessage(String prompt, SequenceRequester r)
	{
		// The dialog is created without modality, so this returns as soon as it is shown; the
		// chosen message reaches the requester later, from the OK handler or an insertionQueue
		// callback.
		ChooserDialog dialog = new ChooserDialog(r);
		dialog.show();
	}

	/**
	 * Second view over the same listModel and referenceListModel with its own preview. Because it
	 * does not use messageToEdit or messageToDisplay, it gets arriving sequences only through
	 * insertionQueue callbacks registered before each request.
	 */
	private class ChooserDialog implements ActionListener, ListSelectionListener
	{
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

		public ChooserDialog(SequenceRequester r)
		{
			requester = r;
			dialog = new JDialog((Dialog) null, TR.get("Choose Message"));

			Box panel = Box.createVerticalBox();
			dialog.setContentPane(panel);

			// Add the preview pane.
			JPanel previewPane = new JPanel();
			panel.add(previewPane);
			previewPane.setLayout(new BoxLayout(previewPane, BoxLayout.LINE_AXIS));
			previewPane.add(Box.createHorizontalGlue());
			// The preview board takes the main preview's current size, so it follows the latest
			// setDisplayParameters.
			myPreviewPanel = new BufferJPanel(previewPanel.boardWidth(), previewPanel.boardHeight());
			myPreviewPanel.setLedColor(102, 187, 255);
			myPreviewPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory
					.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(
							Color.BLACK, 2)));
			myPreviewRenderer = new SequenceRenderer(myPreviewPanel, ControlCenter.displayFontManager, 20 , powerPage.env ,
					new SpecialEffects(), false);
			myPreviewRenderer.start();
			previewPane.add(myPreviewPanel);
			previewPane.add(Box.createHorizontalGlue());

			JTabbedPane listTabs = new JTabbedPane();
			panel.add(listTabs);

			listTabs.addChangeListener(new ChangeListener() {
				
				@Override
				public void stateChanged(ChangeEvent event)
				{
					// On a tab switch the new tab's selection is requested again, with a queued
					// callback that puts the arriving sequence into this dialog's preview.
					if ( listTabs.getSelectedComponent() == scrollPane )
						currentList = list;
					else
						currentList = referenceList;
					Object sel = currentList.getSelectedValue();
					if ( sel != null )
					{
						try
						{
							insertionQueue.add(sel.toString() , new AugmentedRunnable<Sequence>() {
								public void run(Sequence o)
								{
									myPreviewRenderer.setSequence(o);
								}
							});
							requestMessage(sel.toString());
						} catch (IOException ex)
						{
							Log.error(LOG_ID, ex);
						}
					}
				}
			});

			// Add the message lists.
			list = new JList<String>(listModel);
			list.setCellRenderer(new EntryRenderer());
			list.setBackground(Color.BLACK);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.addListSelectionListener(this);
			scrollPane = new JScrollPane(list);
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setPreferredSize(new Dimension(5000,5000));
			// These tab titles differ from the "Org"/"Reference" ones in the main panel; the
			// library routing still depends only on which list is current.
			listTabs.add("Organization", scrollPane);

			currentList = list;

			referenceList = new JList<String>(referenceListModel);
			referenceList.setCellRenderer(new EntryRenderer());
			referenceList.setBackground(Color.BLACK);
			referenceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			referenceList.addListSelectionListener(this);
			referenceScrollPane = new JScrollPane(referenceList);
			referenceScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			referenceScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			referenceScrollPane.setPreferredSize(new Dimension(5000,5000));
			listTabs.add("Standard", referenceScrollPane);

			JButton button;
			JPanel button_pane = new JPanel();
			button_pane.setLayout(new GridLayout());
			panel.add(button_pane);
			button_pane.add(button = cancelButton = new JButton(TR.get("Cancel")));
			button.addActionListener(this);
			button_pane.add(button = okButton = new JButton(TR.get("Select")));
			button.addActionListener(this);

			dialog.setSize(new Dimension(350, 600));
			dialog.setLocationRelativeTo(null); // Display the window in the center of the screen.
		}

		public void show()
		{
			dialog.setVisible(true);
		}

		/**
		 * Same routing as the outer requestMessage, but chosen by this dialog's own currentList
		 * rather than the main panel's.
		 */
		private void requestMessage(String name) throws IOException
		{
			if ( currentList == list )
				protocol.requestItem(name);
			else
				protocol.requestLibraryItem("Reference", name);
		}

		public void valueChanged(ListSelectionEvent ev)
		{
			if ( !ev.getValueIsAdjusting() )
			{
				Object val = currentList.getSelectedValue();
				if ( val == null )
					return;

				try
				{
					// The callback is queued before the request is sent, so a reply handled
					// quickly still finds a callback waiting for that title.
					insertionQueue.add(val.toString() , new AugmentedRunnable<Sequence>() {
						public void run(Sequence o)
						{
							myPreviewRenderer.setSequence(o);
						}
					});
					requestMessage(val.toString());
				} catch (Exception ex)
				{
					Log.error(LOG_ID, ex);
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent ev)
		{
			Object source = ev.getSource();

			if (source == cancelButton )
			{
				dialog.dispose();
				dispose();
			}
			else if ( source == okButton )
			{
				// OK with no row selected does nothing; an empty preview waits for the requested item.
				Object sel = currentList.getSelectedValue();
				if ( sel == null )
					return;
				String title = sel.toString();
				// If the preview already shows the selected title it is handed over at once;
				// otherwise, e.g. when Select is pressed before the reply lands, a callback hands
				// the sequence over once it arrives, even though the dialog has already closed.
				final Sequence m = myPreviewRenderer.getSequence();
				if ( m != null && title.equals(m.getTitle()) )
				{
					try
					{
						requester.handleRequestedSequence(m);
					} catch (Exception ex)
					{
						Log.error(LOG_ID, ex);
					}
				} else
				{
					insertionQueue.add(title , new AugmentedRunnable<Sequence>() {
						public void run(Sequence o)
						{
							try
							{
								requester.handleRequestedSequence(o);
							} catch (Exception ex)
							{
								Log.error(LOG_ID, ex);
							}
						}
					});
				}
				dialog.dispose();
				dispose();
			}
		}

		/**
		 * Stops this dialog's preview renderer; both Cancel and Select call it after disposing the
		 * window.
		 */
		private void dispose()
		{
			myPreviewRenderer.finish();
		}
	}

	/**
	 * Rebuilds the list area for the account. With canCreateOrganizations, "Org" and "Reference"
	 * tabs are shown; otherwise only the bare organization list. currentList goes back to the
	 * organization list either way, and canCreateMessages controls the New, Edit, Delete, Copy and
	 * Import buttons while Activate and Export stay. Both title lists are then requested again.
	 */
	public void adaptToAccount(MsgUserAccount solarnetAccount)
	{
		canEditReferenceLibrary = solarnetAccount.canCreateOrganizations;
		listPanel.removeAll();
		if ( canEditReferenceLibrary )
		{
			// Clearing the tabs before adding them keeps repeated calls from piling up duplicate
			// tabs or leaving a scroll pane in two places.
			listTabs.removeAll();
			listPanel.add(listTabs);
			listTabs.add ( "Org" , scrollPane );
			listTabs.add ("Reference" , referenceScrollPane);
		}
		else
		{
			listTabs.removeAll();
			listPanel.add(scrollPane);
		}
		listPanel.revalidate();
		currentList = list;
		
		newButton.setVisible(solarnetAccount.canCreateMessages);
		editButton.setVisible(solarnetAccount.canCreateMessages);
		deleteButton .setVisible(solarnetAccount.canCreateMessages);
		transferButton .setVisible(solarnetAccount.canCreateMessages);
		importButton .setVisible(solarnetAccount.canCreateMessages);

		
		updateLibrary();
	}

	/**
	 * Turns on Activate and Copy from Unit together, since both act on the selected units.
	 */
	public void enableButtonsWhichRequireUnitsSelected(boolean b)
	{
		activateButton.setEnabled(b);
		transferButton.setEnabled(b);
	}

	/**
	 * Resizes the preview board to a unit's display. A width outside 20..10000 or a height under
	 * 18 is treated as bogus and replaced by 48x27: 16x16 becomes 48x27, while 96x32 is kept. The
	 * renderer is then re-pointed at the resized panel, keeping its current special effects.
	 */
	public void setDisplayParameters(int width, int height)
	{
		Log.info(LOG_ID, "setDisplayParameters(%d, %d)", width, height);
		
		if ( width < 20 || height < 18 || width > 10000 )
		{
			Log.warn(LOG_ID, "Something is fishy about these display parameters: %dx%d", width, height);
			width = 48;
			height = 27;
		}
		
		previewPanel.resizeBoard(Math.max(6, width), Math.max(8, height));
		previewRenderer.setParameters(previewPanel, ControlCenter.displayFontManager, 20 , 20, powerPage.env, previewRenderer.getSpecialEffects());
	}

}
