/*
 * Runs a repeating test of the sign panels: a background thread sends test patterns to every
 * display driver each time it is woken, and a Swing timer wakes it once per period while the pane
 * is shown. Panel-type toggle buttons set an integer test mode on all drivers right away, and
 * bitrate toggle buttons set a volatile field that the thread applies on its next pass. showPane
 * asks the thread to pick a panel type, starts the timer and disables auto logout. hidePane, or
 * the Finished button, stops the timer and resets the drivers' test mode.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.display.DisplayDriver;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.Timer;

/** Pane that runs test patterns on the sign panels, with a selectable
    panel type and bitrate. */
public final class SignTestPane extends JPanel implements ControlPane, ActionListener
{
  private static final long serialVersionUID = 1L;

  /**
   * Bitrate assumed at startup; while the test runs at this rate, testSign never re-sends the rate
   * to the drivers.
   */
  private static final int DEFAULT_BITRATE = 9600;
  
  private final MediaFetcher mediaFetcher;
  private final Timer refreshTimer;
  private JButton okButton;
  private JToggleButton mt31bButton;
  private JToggleButton mt2ndGenV3Button;
  private JToggleButton mtV3HDButton;
  private JToggleButton mtV6_38Button;
  private JToggleButton mtV6_19Button;
  private JToggleButton defaultButton;

  private JToggleButton baud9600Button;
  private JToggleButton baud19200Button;
  private JToggleButton baud38400Button;
  private JToggleButton baud57600Button;
  private JToggleButton baud115200Button;
  private JToggleButton baud230400Button;
  

  private final JTextArea info;
  private final JScrollPane sp;

  private String text;
  
  /** The quickie constructor */
  public SignTestPane(MediaFetcher m) 
  {
    mediaFetcher = m;
    // Fires every 1000 ms into actionPerformed, and each firing wakes the test thread for one
    // pass; showPane may lengthen the delay for slow drivers.
    refreshTimer = new Timer(1000, this);

    setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
  
    /* Application description */
    add(Box.createVerticalStrut(2));
    
    // If the file cannot be read, the pane still builds and shows a translated notice followed by
    // the exception text in place of the help file.
    try
    {
      text = TR.get(new File("/usr/share/doc/sign_test.txt"));
    }
    catch(IOException e)
    {
      e.printStackTrace();
      text = TR.get("Unable to read help text.") + " (" + e + ")";
    }
    
    info = new JTextArea(text, 82, 36);
    info.setEditable(false);
    info.setLineWrap(true);
    info.setWrapStyleWord(true);
    info.setMargin(new Insets(2, 4, 2, 4));
    info.setHighlighter(null);
    
    add(info);

    // The scroll pane becomes the text area's container; with both scroll bars disabled, text
    // beyond its 1000 by 1000 preferred size cannot be scrolled into view.
    sp = new JScrollPane(info);
    sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
    sp.setPreferredSize(new Dimension(1000, 1000));

    add(sp);
    
    add(Box.createVerticalStrut(4));
    Box bp = new Box(BoxLayout.X_AXIS);
    add(bp);
    bp.add(Box.createHorizontalGlue());

    // Grouping makes the panel-type buttons mutually exclusive, so once any is set exactly one
    // shows selected; the baud row gets its own group below.
    ButtonGroup bg = new ButtonGroup();
    
    AbstractButton button = defaultButton = new JToggleButton(TR.get("Auto"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);
    

    button = mt31bButton = new JToggleButton(TR.get("6x9 v1"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);
    

    button = mt2ndGenV3Button = new JToggleButton(TR.get("6x9 v2"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);
    
    button = mtV3HDButton = new JToggleButton(TR.get("8x10"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    
    button = mtV6_38Button = new JToggleButton(TR.get("12x16"));
    button.addActionListener(this);
    button.setMargin(ControlConsole.buttonMargins);
    bp.add(button);
    bg.add(button);

    button = mtV6_19Button = new JToggleButton(TR.get("24x32"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);
    
    bp.add(Box.createHorizontalGlue());
    
    add(Box.createVerticalStrut(8));

    // Finished sits at the end of the panel-type row but stays outside the group, so pressing it
    // does not change the selected type.
    button = okButton = new JButton(TR.get("Finished"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    

    // deal with baud rate
    bp = Box.createHorizontalBox();
    add(bp);
    bg = new ButtonGroup();
    
    button = baud9600Button = new JToggleButton(TR.get("9600"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    button = baud19200Button = new JToggleButton(TR.get("19200"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    button = baud38400Button = new JToggleButton(TR.get("38400"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    button = baud57600Button = new JToggleButton(TR.get("57600"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    button = baud115200Button = new JToggleButton(TR.get("115200"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    button = baud230400Button = new JToggleButton(TR.get("230400"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bg.add(button);

    // The thread starts here but only blocks on its lock until showPane or the timer notifies it.
    testThread = new TestThread();
    testThread.start();
  }


  /** Handles the refresh timer and the buttons */
  public void actionPerformed(ActionEvent ev) {
    Object source = ev.getSource();
     
    // A timer tick wakes the thread for exactly one testSign pass; notifyAll must be called while
    // holding the same lock the thread waits on, or it throws IllegalMonitorStateException.
    if (source == refreshTimer) {
      // refresh the sign panel test
      synchronized(testThread.lock) {
        testThread.lock.notifyAll();
      }
      return;
    }
    
    if (source == okButton)
    {
      refreshTimer.stop();
      // Leaving through Finished clears test mode on every driver before switching panes.
      for (int i = 0; i < DisplayController.dc.displayDrivers.length; i++)
	  DisplayController.dc.displayDrivers[i].setTestMode( false );
      
      ControlConsole.go(52);
      
      return;
    }
    
    // Each type button applies its code to all drivers immediately: 0 through 4 in button order,
    // and 255 for Auto, the same code the thread sends when the controller already knows the
    // connected panel.
    if (source == mt31bButton) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(0);
    }
    if (source == mt2ndGenV3Button) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(1);
    }
    if (source == mtV3HDButton) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(2);
    }
    if (source == mtV6_38Button) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(3);
    }
    if (source == mtV6_19Button) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(4);
    }
    if (source == defaultButton) {
      for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	  driver.setTestMode(255);
    }




    // Only the field changes here; the test thread reads it on its next pass, which is why it is
    // volatile.
    if (source == baud9600Button) {
      testBitrate = 9600;
    }
    if (source == baud19200Button) {
      testBitrate = 19200;
    }
    if (source == baud38400Button) {
      testBitrate = 38400;
    }
    if (source == baud57600Button) {
      testBitrate = 57600;
    }
    if (source == baud115200Button) {
      testBitrate = 115200;
    }
    if (source == baud230400Button) {
      testBitrate = 230400;
    }
  }
  
  /** ControlPane interface -- Shows the pane */
  public void showPane(boolean forward)
  { 
    ControlConsole.setCenter(this, null);
    ControlConsole.disableAutoLogout();

    // The 9600 button is preselected each time the pane is shown.
    baud9600Button.setSelected(true);
    // The flag is set before the notify, so the woken thread sees the request and picks a panel
    // type before its first test pass.
    testThread.setTestMode = true; // have the test thread choose the panel type again
    synchronized(testThread.lock) {
      testThread.lock.notifyAll();
    }
    // Slow drivers stretch the tick: a 900 ms draw time gives a 1400 ms delay, spacing passes
    // beyond the draw time; at 600 ms or less the current delay is kept.
    int drawTime = DisplayController.dc.displayDrivers[0].getDrawTime();
    if(drawTime > 600) {
      refreshTimer.setDelay(drawTime + 500);
    }
    refreshTimer.start();
  }

  /** ControlPane interface -- Hide the pane */
  public void hidePane()
  {
    refreshTimer.stop();

    // Test mode -1 is sent to every driver when the pane is hidden.
    for (DisplayDriver driver : DisplayController.dc.displayDrivers)
	driver.setTestMode(-1);
    
    ControlConsole.enableAutoLogout();
  }
  
  @Override
  public JComponent getJComponent() {
    return this;
  }

  /**
   * ControlPane interface -- Switches the language of text on this pane
   * 
   * @return <code>false</code> - language switch is not applicable to this screen
   */
  public boolean switchTextLanguage() {
    return false;
  }

  @Override
  public void dispose() {
  }


  /**
   * Module test codes cycled by testSign, indexed by the pass counter modulo 4, giving 2, 3, 4, 3,
   * 2, and so on.
   */
  private static final int[] patterns = { 2, 3, 4, 3 };

  public final static String LOG_ID = "SIGN_PANEL_TEST";
  
  private TestThread testThread;

  /**
   * Written on the Swing event thread by the baud buttons and read by the test thread.
   */
  private volatile int testBitrate = DEFAULT_BITRATE;
  /**
   * Pass counter and last applied bitrate; only testSign, on the test thread, changes them.
   */
  private int pattern = 0;
  private int currentlyTestingBitrate = DEFAULT_BITRATE;

  private final class TestThread extends Thread {
    private final Object lock = new Object();
    /**
     * Set by showPane and cleared by the thread when it acts on it, so the panel type is chosen
     * once per showing rather than on every pass.
     */
    private volatile boolean setTestMode = false;

    @Override
    public void run() {
      while(true) {
        try {
          synchronized(lock) {
            // Each notify releases one loop iteration; the thread does nothing between wakeups.
            lock.wait();
          }
          if(setTestMode) {  //we need to look at this every time we start and stop the test, otherwise, assume we have the correct mode set.
            setTestMode = false;
            // Known panel: select Auto and send 255. Unknown panel: select 6x9 v2 and send 1.
            if(DisplayController.dc.haveSomeIdeaWhatSignPanelWereConnectedTo) {
              // we have some idea of what kind of sign we're connected to, go with that.
              for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                Log.info(LOG_ID, "setting test mode: going with our idea of what we're connected to.");
                defaultButton.setSelected(true);
                driver.setTestMode(255);
              }
            } else {
              // no idea what's connected, start with the 6x9 v2 panel type.
              for (DisplayDriver driver : DisplayController.dc.displayDrivers) {
                Log.info(LOG_ID, "setting test mode: no idea what we're connected to.");
                mt2ndGenV3Button.setSelected(true);
                driver.setTestMode(1);
              }
            }
          }
          testSign();
        }
        catch(Exception e) {
          // Errors are printed and the loop continues, so one failed pass does not end the thread.
          e.printStackTrace();
        }
      }
    }
  };
  
  private final void testSign() {
    // The pattern is picked before the counter may be reset below, so the pass that switches
    // bitrate still uses the old index.
    int p = patterns[pattern % 4];
  
    for (DisplayDriver driver : DisplayController.dc.displayDrivers) {

      // A new bitrate is sent with testAtBitrate and the counter is reset to 0; after the
      // increment at the end of the pass, the next pass uses patterns[1].
      if(currentlyTestingBitrate != testBitrate) {
        currentlyTestingBitrate = testBitrate;
        driver.testAtBitrate(testBitrate);
        pattern = 0;
      } else {
        // At a non-default rate, the rate is re-sent whenever the counter is a multiple of 8, for
        // example seven passes after a switch, when the counter reaches 8; at 9600 nothing is
        // re-sent.
        if((currentlyTestingBitrate != DEFAULT_BITRATE) && (pattern % 8 == 0)) {
          driver.testAtBitrate(currentlyTestingBitrate);
        }
      }
      driver.testModules(p);
      
    }
      
    // Advanced once per pass, after all drivers, so every driver gets the same pattern within a
    // pass.
    pattern++;
  
  }
}
