/*
 * Shows a modal dialog that lists message names, previews the one clicked and, once the user
 * confirms, fetches each selected message and returns them as Sequence objects. Each constructor
 * picks one source, either a LibrarianProtocol or a MessageBoardCommunicator, and registers a
 * matching listener, leaving the other source null. Requests go out by name. Each reply is drawn
 * on the preview renderer and handed to libraryMappedActionQueue under its title, which completes
 * any callback waiting on that name. windowClosed detaches the listener and stops the renderer.
 */
package com.seltanex.commandcenter;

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
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class MessageChooserDialog implements ActionListener, WindowListener, ListSelectionListener
{
	private static final String LOG_ID = "MSG_CHOOSER";

	String username, password;
	/**
	 * Set by the Ok and Cancel buttons and by closing the window; getUserMessageSelection returns
	 * null when it is true.
	 */
	boolean canceled;

	JDialog dialog;
	JTextField usernameInput;

	JPasswordField passwordInput;
	JPasswordField repeatInput;

	JButton okButton;
	JButton cancelButton;

	CmsUnitManagementPane cmsPane;

	String helpText = TR.get( "" );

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
	 * Pending callbacks keyed by message name. A reply runs the callbacks stored under its title,
	 * so a message is only delivered when its title equals the name shown in the list.
	 */
	private final MappedActionQueue<Sequence> libraryMappedActionQueue = new MappedActionQueue<>();

	/**
	 * Constructor.
	 */
	public MessageChooserDialog(String[] list, int boardWidth, int boardHeight, DisplayFontManager fontManager, OperatingEnvironment env, LibrarianProtocol protocol)
	{
		createGui(null, list, boardWidth, boardHeight, fontManager, env);

		libraryProtocol = protocol;
		// Librarian replies arrive at MyLibrarianHandler, which both previews the item and
		// completes pending requests for it.
		protocol.addListener( packetHandler = new MyLibrarianHandler() );
		communicator = null;
	}

	public MessageChooserDialog(String[] list, int boardWidth, int boardHeight, DisplayFontManager fontManager, OperatingEnvironment env, MessageBoardCommunicator comm)
	{
		createGui(null, list, boardWidth, boardHeight, fontManager, env);

		communicator = comm;
		// Board replies reach Manager.message, which does for this source what MyLibrarianHandler
		// does for the librarian.
		communicator.addListener( manager = new Manager(comm) );
		libraryProtocol = null;
	}

	private void createGui( JFrame parent, String[] names, int boardWidth, int boardHeight, DisplayFontManager fontManager, OperatingEnvironment env )
	{
		// Modal, so setVisible(true) in getUserMessageSelection blocks until Ok, Cancel or the
		// close box disposes the dialog.
		dialog = new JDialog( parent, TR.get( "Choose Messages" ), true );
		dialog.setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
		dialog.addWindowListener( this );

		Container lay;
		dialog.getContentPane().setLayout( new BoxLayout(lay=dialog.getContentPane(), BoxLayout.PAGE_AXIS) );

		Container line;
		{
			lay.add( line = Box.createHorizontalBox() );
			line.add( Box.createHorizontalGlue() );

			displayPanel = new BufferJPanel(boardWidth, boardHeight);
			displayPanel.setLedColor( 0x66, 0xBB, 0xFF );
			renderer = new SequenceRenderer( "MessageChooserRenderer", displayPanel, fontManager, boardHeight, env, new SpecialEffects(), canceled );
			// The renderer runs from here until windowClosed calls finish.
			renderer.start();
			line.add(displayPanel);

			line.add( Box.createHorizontalGlue() );
		}

		{
			listModel = new DefaultListModel();
			for ( String el : names )
				listModel.addElement( el );

			list = new JList( listModel );
			list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			list.addListSelectionListener(this);

			scrollPane = new JScrollPane(list);
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
			scrollPane.setPreferredSize( new Dimension(5000, 5000 ) );
			lay.add(scrollPane);
		}

		lay.add( line = new JPanel() );
		line.setLayout( new BoxLayout(line, BoxLayout.LINE_AXIS) );

		JButton button;

		line.add( Box.createHorizontalGlue() );

		line.add( cancelButton = button = new JButton( TR.get("Cancel") ) );
		button.addActionListener( this );

		line.add( Box.createHorizontalStrut( 10 ) );

		line.add( okButton = button = new JButton( TR.get("Ok") ) );
		button.addActionListener( this );

		dialog.setSize( 300, 400 );
	}

	public void actionPerformed( ActionEvent ev )
	{
		Object source = ev.getSource();

		if ( source == okButton ) {
			canceled = false;
			dialog.dispose();
			return;
		}

		if ( source == cancelButton ) {
			canceled = true;
			dialog.dispose();
			return;
		}


	}

	public Sequence[] getUserMessageSelection()
	{
		// Blocks while the modal dialog is shown; the list's selection is read only after the
		// dialog has been disposed.
		dialog.setVisible( true );

		Object[] selection = list.getSelectedValues();
		// Returns null, not an empty array, for Cancel, a closed window or an empty selection.
		if ( canceled || selection == null || selection.length == 0 )
			return null;

		final Sequence[] items = new Sequence[selection.length];
		WaitLock[] locks = new WaitLock[selection.length];

		// Each name gets its own WaitLock and a callback that writes into the slot with the same
		// index, so the result keeps selection order. For example, selecting rows 2 and 5 fills
		// items[0] and items[1] with those two messages.
		for ( int i = 0; i < selection.length; i++ )
		{
			String name = selection[i].toString();
			final int index = i;
			final WaitLock lock = (locks[i] = new WaitLock());
			try
			{
				final AugmentedRunnable<Sequence> r = new AugmentedRunnable<Sequence>()
				{
					public void run( Sequence sequence )
					{
						System.out.println( "!!!!! running!" );
						items[index] = sequence;
						lock.finish( true );
					}
				};
				// The callback is queued before the request is sent, so a reply that arrives
				// quickly still finds it.
				libraryMappedActionQueue.add( name, r);
				if ( libraryProtocol != null )
					libraryProtocol.requestItem( name );
				if ( communicator != null )
					communicator.requestMessage( "", name );
			}
			catch(Exception ex)
			{
				// A failed request is only logged; its lock then times out below and its slot
				// stays null.
				Log.error( LOG_ID, ex );
			}
		}

		// Each lock is waited on for up to 10 seconds in turn, and each one that fails raises its
		// own alert, so two missing messages show two alerts. The array is still returned, with
		// null in the missing slots.
		for ( WaitLock lock : locks )
			if ( !lock.successful( 10_000L ) )
				CommandCenter.alert( TR.get( "Unable to retrieve all messages." ) );

		return items;
	}

	// Window Listeners.
	public void windowActivated( WindowEvent ev)
	{
	}

	public void windowClosing( WindowEvent ev)
	{
		// Treats the close box as a cancel. Otherwise, closing the window after picking rows would
		// still return those messages.
		canceled = true;
	}

	/**
	 * Detaches the listeners and stops the render thread.
	 */
	public void windowClosed( WindowEvent ev)
	{
		if ( libraryProtocol != null )
			libraryProtocol.removeListener( packetHandler );
		if ( manager != null )
			communicator.removeListener( manager );

		renderer.finish( );

	}

	public void windowDeactivated( WindowEvent ev)
	{
	}

	public void windowDeiconified( WindowEvent ev)
	{
	}

	public void windowIconified( WindowEvent ev)
	{
	}

	public void windowOpened( WindowEvent ev)
	{
	}

	/**
	 * Requests the first selected value so that its reply is drawn on the preview renderer. The
	 * reply also passes through libraryMappedActionQueue under its title.
	 */
	public void valueChanged(ListSelectionEvent event)
	{
		try
		{
			if ( libraryProtocol != null )
				libraryProtocol.requestItem( list.getSelectedValue().toString() );
			if ( communicator != null )
				communicator.requestMessage( "", list.getSelectedValue().toString() );
		}
		catch(Exception ex)
		{
			Log.error( LOG_ID, ex );
		}
	}

	private final class MyLibrarianHandler extends LibrarianPacketHandler
	{
		@Override
		public void itemInsertionPacket(LibrarianItemInsertionPacket p)
		{
			final Sequence item = p.getItem();
			MessageChooserDialog.this.renderer.setSequence( item );
			// Completes whichever getUserMessageSelection callbacks are waiting on this title.
			MessageChooserDialog.this.libraryMappedActionQueue.runQueue( item.getTitle(), item );
		}
	}

	private final class Manager extends MessageBoardManager
	{
		public Manager( MessageBoardCommunicator comm )
		{
			super(comm, false);
		}

		@Override
		public void message(String libraryName, Sequence message)
		{
			MessageChooserDialog.this.renderer.setSequence( message );
			// Same role as MyLibrarianHandler, for the board source; the library name argument is
			// not used.
			MessageChooserDialog.this.libraryMappedActionQueue.runQueue( message.getTitle(), message );
		}
	}
}
