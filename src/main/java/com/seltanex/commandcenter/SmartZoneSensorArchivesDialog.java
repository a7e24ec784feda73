/*
 * Shows a non-modal list of archived sensor days, newest first. The user picks several days and
 * chooses between one combined CSV or a zip of per-day CSVs, then the dialog downloads and writes
 * them. The constructor sorts the given list and builds the widgets. The Fetch button asks for an
 * output file on the Swing thread and hands off to fetchArchives on a new thread. fetchArchives
 * reads each selected archive's compressed bytes from its URL into an array slot that matches the
 * selection order, reporting progress through invokeLater. It then gunzips each archive with
 * unzip, writes the output file and disposes the dialog.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.its.ArchivedSensorMetadata;
import com.seltanex.protocols.carrier.MsgGetRemoteFile;
import com.seltanex.smartzone.SmartZone;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/** Dialog for listing the archives of the sensor data.
 */
public class SmartZoneSensorArchivesDialog
{
	private static final String LOG_ID = "SmartZoneSensorArchivesDialog";

	private static final String HELP_TEXT = "Please select all of the dates on the list for which you wish to download the sensor archives.";

	private final ArrayList<ArchivedSensorMetadata> archives;
	private JDialog dialog;
	JList<ArchivedSensorMetadata> list;

	
	/**
	 * Reuses one opaque label for every row, showing the archive's start date as weekday, month,
	 * day and year, with a background tint when the row is selected.
	 */
	private static class MyCellRenderer extends JLabel implements ListCellRenderer<ArchivedSensorMetadata>
	{
		private static final long serialVersionUID = 1L;
		private static final Color BG_SELECTED = new Color( 208, 240, 255 );
		private static final Color BG_UNSELECTED = new Color( 255, 255, 255 );

		public MyCellRenderer()
		{
			setOpaque( true );
		}

		
		@Override
		public Component getListCellRendererComponent(
				JList<? extends ArchivedSensorMetadata> list, ArchivedSensorMetadata value, int index,
				boolean isSelected, boolean cellHasFocus )
		{
			long t = value.startDate;
			String dayname = String.format( "%tA", t );
			// Weekday names of 6, 7 or 8 characters get 6, 4 or 2 trailing spaces, so Monday
			// becomes 12 characters, Tuesday 11 and Thursday 10; names of any other length are
			// left alone.
			if ( dayname.length() == 8 ) dayname += "  ";
			if ( dayname.length() == 7 ) dayname += "    ";
			if ( dayname.length() == 6 ) dayname += "      ";
			setText( String.format( "%s %tB %te, %tY", dayname, t, t, t ) );
			setBackground( isSelected ? BG_SELECTED : BG_UNSELECTED );
			return this;
		}
	}

	ListCellRenderer<ArchivedSensorMetadata> cellRenderer = null;
	private JProgressBar progressBar;
	private JRadioButton combineFiles;
	private JRadioButton zipFiles;

	
	public SmartZoneSensorArchivesDialog( ArrayList<ArchivedSensorMetadata> archives )
	{
		if ( archives == null )
			throw new IllegalArgumentException( "archives may not be null." );

		// Sorts the caller's list in place, newest start date first, because the comparison takes
		// second against first.
		Collections.sort( archives, (first,second) -> Long.compare( second.startDate, first.startDate ) );

		this.archives = archives;
		createGUI();
	}

	
	private void createGUI()
	{
		dialog = new JDialog( (Dialog)null, TR.get( "Sensor Archives" ), false );
		Container pane = dialog.getContentPane();
		pane.setLayout( new BoxLayout( pane, BoxLayout.PAGE_AXIS ) );

		JTextArea info = new JTextArea( HELP_TEXT );
		info.setEditable( false );

		info.setLineWrap( true );
		info.setWrapStyleWord( true );
		info.setBorder( BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder( Color.BLACK ),
				BorderFactory.createEmptyBorder( 4, 8, 4, 8 ) ) );
		info.setMargin( new Insets( 4, 8, 4, 8 ) );

		pane.add( info );

		// The list is built from an array produced by toArray, so later changes to the archives
		// list do not reach it.
		list = new JList<>( archives.toArray( new ArchivedSensorMetadata[ archives.size() ] ) );

		JScrollPane sp = new JScrollPane( list );
		// The oversized preferred size lets the scroll pane take whatever space the box layout has
		// left in the 320 by 720 dialog.
		sp.setPreferredSize( new Dimension( 10000, 10000 ) );
		sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
		sp.setVerticalScrollBarPolicy( JScrollPane.VERTICAL_SCROLLBAR_ALWAYS );

		list.setCellRenderer( new MyCellRenderer() );
		list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		pane.add( sp );

		Box line = Box.createHorizontalBox();
		pane.add( line );
		
		ButtonGroup bg = new ButtonGroup();
		
		line.add( Box.createHorizontalStrut( 2 ) );
		// Combine is the default output; the ButtonGroup keeps only one of the two choices
		// selected.
		JRadioButton radio = combineFiles = new JRadioButton( TR.get( "Combine CSV Files" ) );
		bg.add( radio );
		line.add( radio );
		radio.setSelected( true );
		
		line.add( Box.createHorizontalGlue() );
		
		radio = zipFiles = new JRadioButton( TR.get( "Download in Zip File" ) );
		bg.add( radio );
		line.add( radio );
		line.add( Box.createHorizontalStrut( 2 ) );
		
		line = Box.createHorizontalBox();
		pane.add( line );

		JButton button = new JButton( TR.get( "Cancel" ) );
		line.add( button );
		button.addActionListener( e -> dialog.dispose() );
		
		line.add( Box.createHorizontalGlue() );
		
		button = new JButton( TR.get( "Fetch Archives" ) );
		line.add( button );
		button.addActionListener( e -> fetchArchivesButton() );

		progressBar = new JProgressBar();
		progressBar.setBorder( BorderFactory.createBevelBorder( 2 ) );
		pane.add( progressBar );
		
		// Selecting more than 64 days forces zip output and disables the combine choice; going
		// back to 64 or fewer enables combine again but leaves zip selected.
		list.addListSelectionListener( e -> {
			if ( list.getSelectedIndices().length > 64 ) {
				zipFiles.setSelected( true );
				combineFiles.setEnabled( false );
			} else {
				combineFiles.setEnabled( true );
			}
		} );
		
		dialog.setSize( 320, 720 );
}

	
	private void fetchArchivesButton()
	{
		JFileChooser chooser = new JFileChooser();

		// The choice is read here on the Swing thread and passed to the worker, so later clicks do
		// not change a fetch that is already running.
		boolean combine = combineFiles.isSelected();
		chooser.setApproveButtonText( TR.get( "Save" ) );
		chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
		chooser.setMultiSelectionEnabled( false );
		if ( combine )
			chooser.setSelectedFile( new File( "archives.csv" ) );
		else
			chooser.setSelectedFile( new File( "archives.zip" ) );
		chooser.setCurrentDirectory( new File( SmartZone.preferences.get( "SmartZone Archive Directory", "." ) ) );


		if ( chooser.showSaveDialog( dialog ) != JFileChooser.APPROVE_OPTION )
			return;

		// Remembers the chosen folder for the next time the chooser opens.
		SmartZone.preferences.put( "SmartZone Archive Directory", chooser.getCurrentDirectory().getAbsolutePath() );

		File output_file = chooser.getSelectedFile();

		System.out.println( "Launching the fetchArchives method" );
		// The download runs on its own thread, so this method returns before any archive has been
		// fetched.
		new Thread( () -> fetchArchives( combine, output_file ) ).start();
		System.out.println( "It should be done now." );
	}

	
	private void fetchArchives( boolean combine, File output_file ) 
	{
		// Reads the selection from the worker thread; the order of this list fixes the order of
		// the downloaded slots and of the output.
		List<ArchivedSensorMetadata> selection = list.getSelectedValuesList();

		// The progress bar's maximum is the sum of compressedSize over the selection; for example,
		// archives of 1000, 2500 and 500 bytes give 4000.
		int total_size = selection.stream().mapToInt( sensor -> sensor.compressedSize ).sum();

		SwingUtilities.invokeLater( () -> {
			progressBar.setMinimum( 0 );
			progressBar.setMaximum( total_size );
			progressBar.setValue( 0 );
			// The bar stays indeterminate until the first chunk arrives and the update below
			// switches it to a value.
			progressBar.setIndeterminate( true );
			progressBar.setStringPainted( false );
		} );

		// One slot per selected archive, filled in the same order as selection.
		byte[][] archives = new byte[selection.size()][];

		int downloaded_size = 0;
		int index = 0;
		boolean error_encountered = false;
		for ( ArchivedSensorMetadata m : selection ) {
			try ( InputStream in = new URL( m.b2URL ).openStream() ) {
				byte[] buffer = new byte[m.compressedSize];
				int count = 0;

				// Reads exactly compressedSize bytes, looping because one read may return fewer;
				// if the stream ends before that, an IOException is raised.
				while ( count < m.compressedSize ) {
					int ret = in.read( buffer, count, m.compressedSize - count );
					if ( ret < 0 )
						throw new IOException( "Connection closed." );
					count += ret;
					downloaded_size += ret;
					// The running total is copied into a final local because the lambda runs
					// later, after downloaded_size has moved on.
					final int progress = downloaded_size;
					SwingUtilities.invokeLater( () -> {
						if ( progressBar.isIndeterminate() )
							progressBar.setIndeterminate( false );
						progressBar.setValue( progress );
					} );
				}

				// A failed download leaves its slot null; index still advances, so slots keep
				// lining up with selection.
				archives[index] = buffer;
			} catch ( IOException ex ) {
				// Probably direct download was not allowed. Use indirect method.
				error_encountered = true;
				Log.error( LOG_ID, ex );
				SmartZone.info( "An error was encountered while trying to download the sensor archives. This probably means that you have a firewall which did not permit direct download. SmartZone will attempt to use indirect downloading to retrieve the data." );
			} catch ( Exception | Error ex ) {
				// Other failures are only logged; the slot stays null and error_encountered is not
				// set.
				Log.error( LOG_ID, ex );
			}
			++index;
		}

		if ( error_encountered ) {
			MsgGetRemoteFile request = new MsgGetRemoteFile();
			
			for ( ArchivedSensorMetadata metadata : selection ) {
				
			}
		}

		boolean zip_failed = false;
		// Opening the stream creates or truncates the output file before either mode writes to it.
		try ( FileOutputStream out = new FileOutputStream( output_file ) ) {
			if ( combine ) {
				boolean first = true;
				for ( byte[] archive : archives ) {
					byte[] uncompressed = unzip( archive );
					int pos = 0;
					if ( ! first )
						for ( int i = 0 ; i < uncompressed.length && uncompressed[pos++] != '\n' ; ++i );
					first = false;
					out.write( uncompressed, pos, uncompressed.length - pos );
				}
			} else {
				// Zip mode stores each downloaded archive gunzipped, one entry per day named
				// from sensor name and date, e.g. "Dock 2024-03-7.csv" (day is not zero-padded).
				try ( ZipOutputStream zos = new ZipOutputStream( out ) ) {
					// Iterates by index so that archives[i] and selection.get(i) always refer to
					// the same day.
					for ( int i = 0 ; i < selection.size() ; ++i ) {
						ArchivedSensorMetadata metadata = selection.get( i );
						byte[] data = unzip( archives[i] );

						long t = selection.get( i ).startDate;
						String name = String.format( "%s %tY-%tm-%te.csv", metadata.sensorName, t, t, t );
						ZipEntry entry = new ZipEntry( name );
						// The entry's timestamp is the archive's start date, not the time of
						// saving.
						entry.setTime( metadata.startDate );

						zos.putNextEntry( entry );
						zos.write( data );
						zos.closeEntry();
					}
				} catch ( Exception | Error ex ) {
					Log.error( LOG_ID, ex );
					CommandCenter.alert( "Unable to save archives: " + ex.getLocalizedMessage() );
					zip_failed = true;
				}
			}
		} catch ( Exception | Error ex ) {
			Log.error( LOG_ID, ex );
			CommandCenter.alert( "Unable to save archives: " + ex.getLocalizedMessage() );
		}
		// A zip that failed part way is removed instead of being left truncated.
		if ( zip_failed )
			output_file.delete();

		// Disposed from the worker thread once writing has finished or failed.
		dialog.dispose();
	}

	
	/**
	 * Gunzips a whole byte array in memory and returns the result; if the data cannot be read as
	 * gzip, it logs the error and returns null.
	 */
	private byte[] unzip( byte[] compressed )
	{
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream( compressed.length );
			ByteArrayInputStream bais = new ByteArrayInputStream( compressed );
			GZIPInputStream in = new GZIPInputStream( bais );

			byte[] buffer = new byte[ 1024 ];
			int count = 0;
			int ret = 0;

			// Reads until read returns 0 or -1; the output buffer starts at the compressed length
			// and grows as needed.
			while ( ( ret = in.read( buffer ) ) > 0 )
				baos.write( buffer, 0, ret );

			return baos.toByteArray();
		} catch ( Exception | Error ex ) {
			Log.error( LOG_ID, ex );
		}
		return null;
	}

	
	public void show()
	{
		// The dialog is non-modal, so setVisible returns at once and the move below happens right
		// after the dialog is shown.
		dialog.setVisible( true );
		
		Point p = MouseInfo.getPointerInfo().getLocation();
		Dimension d = dialog.getSize();
		// Centres the dialog on the mouse pointer, clamped at 0; with the pointer at (100, 500)
		// and a 320 by 720 dialog, x becomes max(0, 100 - 160) = 0 and y becomes max(0, 500 - 360)
		// = 140.
		p.y = Math.max( 0, p.y - d.height/2 );
		p.x = Math.max( 0, p.x - d.width/2 );
		dialog.setLocation( p );
	}
}
