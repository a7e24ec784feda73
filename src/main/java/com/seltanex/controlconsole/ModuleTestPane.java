/*
 * Lets an operator step through the sign's modules one at a time in test mode, showing the
 * selected module's number and how many failed pixels the latest report places in it. showPane
 * reads the grid size from the first display driver, puts every driver into test mode, tests the
 * current module and starts a two-second timer that repeats the test. On the first show it also
 * attaches a local protocol client whose handler replaces the failure reports. The arrow buttons
 * move the row and column and test the new module, and hidePane stops the timer and leaves test
 * mode.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.displaydriver.DisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.LocalDisplayDriverProtocol;
import com.seltanex.protocols.displaydriver.PacketHandler;
import com.seltanex.protocols.displaydriver.PixelFailureReportPacket;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.Timer;

public class ModuleTestPane
	extends JPanel
	implements ControlPane, ActionListener
	{
	private static final long serialVersionUID = 1L;
    
    /**
     * Zero-based grid position of the module under test; the arrow handlers keep column within
     * 0..modulesPerRow-1 and row within 0..rowCount-1.
     */
    int column = 0;
    int row = 0;
    /**
     * Grid size, copied from the first driver on every showPane; both stay 0 until the pane is
     * first shown.
     */
    int modulesPerRow;
    int rowCount;
    
    /**
     * Listens on the local client attached in showPane; only the pixel failure report is handled,
     * and it swaps in the whole new array, so the next testModule call counts against the newest
     * report.
     */
    private final class MyDisplayDriverHandler
    	extends PacketHandler
    	{
    	@Override
    	public void pixelFailureReportPacket(PixelFailureReportPacket packet)
    		{
    		reports = packet.reports;
    		}
    	}
    
    /**
     * Starts empty so testModule counts zero failures until a report arrives.
     */
    PixelFailureReportPacket.Report reports[] = new PixelFailureReportPacket.Report[0];

    JButton okButton;
    JButton cancelButton;
    JButton upButton;
    JButton downButton;
    JButton rightButton;
    JButton leftButton;
    
    JTextField location;
    JLabel report;

    Timer refreshTimer;
    
    JLabel heading;
    
    DisplayDriverProtocol displayDriver = null; 
    
    public ModuleTestPane(MediaFetcher m)
	    {
    	// Fires actionPerformed every 2000 ms with the timer as source, re-running testModule
    	// while the pane is visible; showPane starts it and hidePane stops it.
    	refreshTimer = new Timer(2000,this);
    	
    	JPanel panel = this;
        panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
        	{
        	panel.add(Box.createVerticalStrut(8));
        	panel.add(heading = new JLabel(TR.get("Module Test")));
        	heading.setAlignmentX(0.5f);
        	
        	panel.add(Box.createVerticalStrut(40));
        	panel.add(location = new JTextField(30));
        	location.setEditable(false);
        	location.setAlignmentX(0.5f);
        	location.setHorizontalAlignment(SwingConstants.CENTER);
        	
        	
        	panel.add(Box.createVerticalStrut(40));
        	JButton button = upButton = new JButton(EasyIcon.getIcon("images/up_arrow_big.png"));
        	button.setAlignmentX(0.5f);
        	button.addActionListener(this);
        	button.setMargin(ControlConsole.buttonMargins);
        	panel.add(button);
        		{
        		JPanel p = new JPanel();
        		p.setLayout(new BoxLayout(p,BoxLayout.LINE_AXIS));
        		p.setAlignmentX(0.5f);
        		panel.add(p);
        		
        			{
        			p.add(Box.createHorizontalGlue());
        			button = leftButton = new JButton(EasyIcon.getIcon("images/left_arrow.png"));
		        	button.addActionListener(this);
        			button.setMargin(ControlConsole.buttonMargins);
		        	p.add(button);
        			
		        	p.add(Box.createHorizontalStrut(24));
		        	
		        	button = rightButton = new JButton(EasyIcon.getIcon("images/right_arrow.png"));
		        	button.addActionListener(this);
        			button.setMargin(ControlConsole.buttonMargins);
		        	p.add(button);
        			p.add(Box.createHorizontalGlue());
        			}
        		}
        	
        	button = downButton = new JButton(EasyIcon.getIcon("images/down_arrow_big.png"));
        	button.setAlignmentX(0.5f);
        	button.addActionListener(this);
        	button.setMargin(ControlConsole.buttonMargins);
        	panel.add(button);
        	
        	panel.add(Box.createVerticalGlue());
        	
        	JPanel reportPanel = new JPanel();
        	reportPanel.setLayout(new BoxLayout(reportPanel,BoxLayout.LINE_AXIS));
        	reportPanel.setAlignmentX(0.5f);
        	panel.add(reportPanel);
        	
        	// Stays as shown unless testModule finds that the first driver has pixel failure data
        	// available.
        	report = new JLabel(" "+TR.get("Pixels Failed:")+" "+TR.get("sign panel does not support pixel failure detection."));
        	reportPanel.add(report);
        	reportPanel.add(Box.createHorizontalGlue());
        	
        	
        		{
	        	JPanel bp = new JPanel();
	        	bp.setAlignmentX(0.5f);
	        	bp.setLayout(new BoxLayout(bp,BoxLayout.LINE_AXIS));
	        	panel.add(bp);	
	        	bp.add(Box.createVerticalStrut(8));
	
	        	button = okButton = new JButton(TR.get("Finished"));
		        button.setMargin(ControlConsole.buttonMargins);
	        	bp.add(button);
	        	button.addActionListener(this);
	        	bp.add(Box.createHorizontalStrut(8));
	        	}
        }
	    }
	
	@Override
	public void actionPerformed(ActionEvent ev)
		{
		Object source = ev.getSource();
		if ( source == refreshTimer )
			{
			testModule();
			return;
			}
		
		if ( source == okButton )
			{
			ControlConsole.goBack();
			return;
			}
		if ( source == upButton )
			{
			// Up and down clamp instead of wrapping: with rowCount 3, pressing down on row 2 stays
			// on row 2.
			row = Math.max(0, row - 1);
			testModule();
			return;
			}
		if ( source == downButton )
			{
			row = Math.min(rowCount - 1, row + 1);
			testModule();
			return;
			}
		// Left moves back through the row and wraps: with 8 modules per row, column 0 of row 1
		// goes to column 7 of row 0, and column 0 of row 0 goes to the last module of the last
		// row.
		if ( source == leftButton )
			{
			if ( column > 0 )
				column--;
			else if ( row > 0 )
				{
				row--;
				column = modulesPerRow - 1;
				}
			else
				{
				row = rowCount - 1;
				column = modulesPerRow - 1;
				}
			testModule();
			return;
			}
		if ( source == rightButton )
			{
			// Right mirrors left: past the last column it moves to column 0 of the next row, and
			// past the very last module it wraps to the first.
			if ( column < modulesPerRow - 1 )
				column++;
			else if ( row < rowCount - 1 )
				{
				row++;
				column = 0;
				}
			else
				{
				row = 0; column = 0;
				}
			testModule();
			return;
			}
		}

	/**
	 * Tells every driver to test the module at (column, row), shows its 1-based number, then
	 * counts the reported failed pixels that the first driver maps into this module.
	 */
	private final void testModule()
		{
		// Row-major index: with 8 modules per row, row 1 column 2 gives 10, shown as "Module #11".
		int this_module = (row * modulesPerRow) + column;
		
		for ( DisplayDriver driver : DisplayController.dc.displayDrivers )
			driver.testModule(column, row);
		
		location.setText(TR.get("Module #")+(this_module + 1));
		int failed_count = 0;
		
		DisplayDriver driver = DisplayController.dc.displayDrivers[0];
		for ( PixelFailureReportPacket.Report r : reports )
			if ( driver.translatePointToModule(r.x, r.y) == this_module )
				failed_count++;
		// Without failure data the label keeps its earlier text rather than showing a count of
		// zero.
		if (driver.pixelFailureDataAvailable)
			report.setText(TR.get("Pixels Failed:")+" "+failed_count);
		}
	
	@Override
	public void showPane(boolean forward)
		{
		ControlConsole.setCenter(this,null);
		
		// The size must be read before testModule runs, because the module index depends on
		// modulesPerRow.
		modulesPerRow = DisplayController.dc.displayDrivers[0].getModulesPerRow();
		rowCount = DisplayController.dc.displayDrivers[0].getRowCount();

		for ( DisplayDriver driver : DisplayController.dc.displayDrivers )
			driver.setTestMode(true);
		testModule();
		refreshTimer.start();
		
		// displayDriver is null only on the first show, so the client and handler are attached
		// once; later shows reuse them and request no new report.
		if ( displayDriver == null )
			{
			displayDriver = new LocalDisplayDriverProtocol(true);
			DisplayController.dc.displayDrivers[0].addLocalClient((LocalDisplayDriverProtocol)displayDriver);
			displayDriver.addListener(new MyDisplayDriverHandler());

			try
				{
				displayDriver.requestPixelFailureReport(false);
				}
			catch ( Exception ex )
				{
				// A failed request is only logged; the pane keeps working and simply reports no
				// failures.
				Log.warn("GUI", ex);
				}
			}
		}

	@Override
	public void hidePane()
		{
		// Undoes showPane: the timer stops first so no further test fires after test mode is
		// turned off.
		refreshTimer.stop();
		for ( int i = 0; i < DisplayController.dc.displayDrivers.length; i++ )
			DisplayController.dc.displayDrivers[i].setTestMode(false);
		}


	@Override
	public JComponent getJComponent()
		{
		return this;
		}

	@Override
	public boolean switchTextLanguage()
		{
		return false;
		}


	@Override
	public void dispose()
		{
		}

	}
