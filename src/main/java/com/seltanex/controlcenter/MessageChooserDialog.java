/*
 * Modal dialog that lets the user pick messages by name from a list, previews the selected one on
 * a simulated LED board, and then fetches the chosen messages as Sequence objects. Each
 * constructor wires one source, a LibrarianProtocol or a MessageBoardCommunicator, and leaves the
 * other null. Selecting a list entry requests that item from the source. Replies arrive in
 * MyLibrarianHandler or Manager, which show the sequence and hand it to callbacks queued under its
 * title. getUserMessageSelection blocks while the dialog is visible, then queues one callback per
 * chosen name, sends a request for each, and waits on one WaitLock per name.
 */
package com.seltanex.controlcenter;

import com.seltanex.formats.Sequence;
import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.MessageBoardCommunicator;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.render.SequenceRenderer;
import com.seltanex.render.SpecialEffects;
import com.seltanex.util.AugmentedRunnable;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.WaitLock;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MessageChooserDialog implements ActionListener, WindowListener, ListSelectionListener {

	private static final String LOG_ID = "MSG_CHOOSER";
	
	String username;
	String password;
	
	/**
	 * Set true by Cancel or by closing the window and false by Ok; it is read after the modal
	 * dialog returns.
	 */
	boolean canceled;
	
	JDialog dialog;
	JTextField usernameInput;
	JPasswordField passwordInput;
	JPasswordField repeatInput;
	
	JButton okButton;
	JButton cancelButton;
	
	CmsUnitManagementPane cmsPane;

	String helpText = TR.get("");
	
	private BufferJPanel displayPanel;
	private SequenceRenderer renderer;
	private DefaultListModel listModel;
	private JList list;
	private JScrollPane scrollPane;
	
	private final LibrarianProtocol libraryProtocol;
	private final MessageBoardCommunicator communicator;
	private MyLibrarianHandler packetHandler;
	private Manager manager;

	/**
	 * Pending callbacks keyed by message name; replies are matched by their title, so a callback
	 * runs only when the returned title equals the requested list entry.
	 */
	private final MappedActionQueue<Sequence> libraryMappedActionQueue = new MappedActionQueue<Sequence>();
	
	private final class MyLibrarianHandler extends LibrarianPacketHandler {
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p) {
			// Updates the preview, then completes any getUserMessageSelection callbacks queued
			// under this item's title.
			Sequence item = p.getItem();
			
			renderer.setSequence(item);
			
			libraryMappedActionQueue.runQueue(item.getTitle(), item);
		}
	}
	
	private final class Manager extends MessageBoardManager {
		public Manager(MessageBoardCommunicator comm) {
			super(comm, false);
		}
		@Override
		public void message(String library, Sequence message) {
			// Same handling as MyLibrarianHandler for messages arriving through the communicator;
			// the library argument is not used.
			renderer.setSequence(message);
			libraryMappedActionQueue.runQueue(message.getTitle(), message);
		}
	}
	
	public MessageChooserDialog(String[] list,
								int boardWidth,
								int boardHeight,
								DisplayFontManager fontManager,
								OperatingEnvironment env,
								LibrarianProtocol protocol) {
		createGui(null, list, boardWidth, boardHeight, fontManager, env);
		
		libraryProtocol = protocol;
		// The handler is kept so windowClosed can detach it; manager stays null in this mode, and
		// windowClosed relies on that.
		protocol.addListener(packetHandler = new MyLibrarianHandler());
		
		communicator = null;
	}

	public MessageChooserDialog(String[] list,
								int boardWidth,
								int boardHeight,
								DisplayFontManager fontManager,
								OperatingEnvironment env,
								MessageBoardCommunicator comm) {
		createGui(null, list, boardWidth, boardHeight, fontManager, env);
		communicator = comm;
		communicator.addListener(manager = new Manager(comm));

		libraryProtocol = null;
	}

	private void createGui(JFrame parent,
						   String[] listItems,
						   int boardWidth,
						   int boardHeight,
						   DisplayFontManager fontManager,
						   OperatingEnvironment env) {
		dialog = new JDialog(parent, TR.get("Choose Messages"), true);
        
		// DISPOSE_ON_CLOSE together with this listener means a direct close first marks the dialog
		// canceled in windowClosing, then releases the listeners and the renderer in windowClosed.
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(this);
		
		Container contentPane = dialog.getContentPane();

		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
		
		Container horizontal = Box.createHorizontalBox();
		
		horizontal.add(Box.createHorizontalGlue());
		
		displayPanel = new BufferJPanel(boardWidth, boardHeight);
		displayPanel.setLedColor(0x66, 0xbb, 0xff);
		renderer = new SequenceRenderer(displayPanel,
										fontManager,
										boardHeight,
										env,
										new SpecialEffects(),
										canceled);
		// The renderer keeps running until windowClosed calls finish on it.
		renderer.start();

		horizontal.add(displayPanel);
		horizontal.add(Box.createHorizontalGlue());
		contentPane.add(horizontal);

		
		listModel = new DefaultListModel();
		
		for (String el : listItems) {
			listModel.addElement(el);
		}
		
		list = new JList(listModel);
		// Multiple selection feeds getUserMessageSelection; the preview in valueChanged only
		// follows the first selected value.
		list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		list.addListSelectionListener(this);
		
		scrollPane = new JScrollPane(list);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setPreferredSize(new Dimension(5000,5000));
		
		contentPane.add(scrollPane);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		contentPane.add(buttonPanel);
		
		buttonPanel.add(Box.createHorizontalGlue());
		AbstractButton button = cancelButton = new JButton(TR.get("Cancel"));
		button.addActionListener(this);
		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(10));
		button = okButton = new JButton(TR.get("Ok"));
		button.addActionListener(this);
		buttonPanel.add(button);
        
		dialog.setSize(300,400);
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if(source == okButton) {
			canceled = false;
			
			// Disposing returns control from the blocking setVisible call in
			// getUserMessageSelection and fires windowClosed.
			dialog.dispose();
			
			return;
		}
		
		if(source == cancelButton) {
			canceled = true;
			dialog.dispose();
			
			return;
		}
	}	

	public Sequence[] getUserMessageSelection() {

		// Because the dialog is modal this blocks until Ok, Cancel or the close box disposes it.
		dialog.setVisible(true);

		Object[] selection = list.getSelectedValues();

		// Cancel or an empty selection yields null rather than an empty array.
		if (canceled || (selection == null) || (selection.length == 0)) {
			return null;
		}

		final Sequence[] items = new Sequence[selection.length];

		WaitLock [] locks = new WaitLock[selection.length];

		// Each name gets its own slot and lock, and its callback is queued before the request is
		// sent, so an early reply still finds it.
		for (int i = 0; i < selection.length; i++) {
			String name = selection[i].toString();
			final int index = i;
			final WaitLock lock = locks[i] = new WaitLock();

			try {
				AugmentedRunnable<Sequence> r = new AugmentedRunnable<Sequence>() {
					public void run(Sequence o) {
					    
					    System.out.println("!!!!! running!");


						items[index] = o;

						lock.finish(true);

					}
				};
				
		    	libraryMappedActionQueue.add(name, r);
				
				if (libraryProtocol != null)
					libraryProtocol.requestItem(name);
				
				if (communicator != null)
					communicator.requestMessage("", name);
				
			} catch (Exception ex) {
				
				// A failed request is only logged; its lock is never finished, so the check below
				// fails for that name.
				Log.error(LOG_ID, ex);
			
			}

		}

		// Locks are checked in order with a 10000L limit each; every one that reports failure
		// raises its own alert, and its slot in items stays null unless a reply fills it later.
		for (WaitLock lock : locks) {
			if (!lock.successful(10000L)) {
				ControlCenter.alert(TR.get("Unable to retrieve all messages."));
			}
		}

		return items;

	}
	
	@Override
	public void windowClosed(WindowEvent ev) {
		// Only the source set by the constructor is detached; the null checks cover the other
		// mode.
		if (libraryProtocol != null)
			libraryProtocol.removeListener(packetHandler);
		if (manager != null)
			communicator.removeListener(manager);
		renderer.finish();
	}
	
	@Override
	public void windowActivated(WindowEvent arg0) {
	}

	@Override
	public void windowClosing(WindowEvent arg0) {
		// Runs before windowClosed when the user closes the window directly, so that path counts
		// as a cancel.
		canceled = true;
	}

	@Override
	public void windowDeactivated(WindowEvent arg0) {
	}

	@Override
	public void windowDeiconified(WindowEvent arg0) {
	}

	@Override
	public void windowIconified(WindowEvent arg0) {
	}

	@Override
	public void windowOpened(WindowEvent arg0) {
	}

    @Override
    public void valueChanged(ListSelectionEvent event) {
        
        // Previews the first selected entry on every selection event; an empty selection makes
        // getSelectedValue return null, and the resulting exception is caught and logged.
        try {
        	if (libraryProtocol != null)
	            libraryProtocol.requestItem(list.getSelectedValue().toString());
        	
        	if (communicator != null)
	            communicator.requestMessage("", list.getSelectedValue().toString());

        } catch (Exception ex) {
            Log.error(LOG_ID, ex);
        }
        
    }

	
}
