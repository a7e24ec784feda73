/*
 * Edits the speed thresholds and display choices for a radar speed trailer sign: it reads the
 * current setup from the sign and writes a new one back. On showPane it asks the scheduler for its
 * schedule list and the librarian for four named sequences. The packet handlers store what arrives
 * in volatile fields, count it in dataReceived and post run() to the event thread, which copies
 * the values into the spinners and radio buttons. On OK, implementFieldValues uploads a blank
 * default sequence and four display sequences; the scheduler handler then cancels the old radar
 * schedules, and run() sends three new speed-range schedules before logging out. Two timers finish
 * either phase when replies stop coming, and the progress bar shows the combined received and sent
 * counts.
 */
package com.seltanex.controlconsole;

import com.seltanex.events.RadarSource;
import com.seltanex.formats.DynamicString;
import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.Sequence;
import com.seltanex.formats.SequenceBuffer;
import com.seltanex.formats.StaticString;
import com.seltanex.formats.TextAreaBlock;
import com.seltanex.gui.InlineSpinnerUI;
import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.protocols.librarian.LibrarianItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianNoSuchSequencePacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerInvalidSchedulePacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.protocols.scheduler.SchedulerTerminatedEventPacket;
import com.seltanex.protocols.scheduler.SchedulerUnterminatedEventPacket;
import com.seltanex.render.GrayscalePictureElement;
import com.seltanex.render.PictureElement;
import com.seltanex.scheduler.EventSchedule;
import com.seltanex.scheduler.Schedule;
import com.seltanex.security.AuthCredential;
import com.seltanex.util.ControlPane;
import com.seltanex.util.EasyIcon;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Serves as ActionListener for its buttons and both timers, ChangeListener for the three bound
 * models, TextRequester for the password prompt, and Runnable so the packet handlers can post
 * run() with SwingUtilities.invokeLater.
 */
public class
RadarSpeedTrailerPane

  extends JPanel

  implements	ControlPane, ActionListener, ChangeListener, TextRequester, Runnable
{
  private static final long serialVersionUID = 1L;

  /**
   * Public so other code can register them with the connections; their setProtocolHandler methods
   * fill in the librarian and scheduler fields below, which stay null until then.
   */
  public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();
  public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();
  private MediaFetcher mediaFetcher;

  /**
   * Null until the matching handler's setProtocolHandler runs; the OK handler checks for null,
   * while setFieldsFromCurrent and dispose call through them directly.
   */
  private LibrarianProtocol librarian = null;
  private SchedulerProtocol scheduler = null;

  private JButton okButton;	// confirm changes and exit
  private JButton cancelButton;	// discard changes and exit
  private JButton passwordButton;
  private JButton settingsButton;
  private SpinnerNumberModel bound1Model;	// over-Speed condition
  /**
   * Upper bound of the over-Speed range; the excessive-Speed range starts one above it.
   */
  private SpinnerNumberModel bound2Model;
  private SpinnerNumberModel bound3Model;	// excessive-Speed condition
  private SpinnerNumberModel flashModel;	// rate at which to flash panels
  private SpinnerNumberModel refreshModel;	// rate at which to refresh values
  private JSpinner bound1;
  private JSpinner bound2;
  private JSpinner bound3;
  private JSpinner refreshRate;
  private JSpinner flashRate;
  private JTextField lowerBound;	// lowerbound for excessive-Speed condition
  private JTextField lowerBound2;	// lowerbound for extreme-Speed condition
  /**
   * Makes the three extreme-speed choices mutually exclusive; extremeBlank is selected in the
   * constructor, so one choice is always selected.
   */
  private ButtonGroup extremeButtonGroup = new ButtonGroup();
  private JRadioButton extremeBlank;
  private JRadioButton extremeFlash;
  private JRadioButton extremeAlternate;
  private JLabel radarStatisticsIcon;
  /**
   * True while reading the sign's settings and false while saving; the packet handlers, the abort
   * timer and run() all branch on it, so it has to be set before either phase sends its requests.
   */
  private volatile boolean fetchingSettings = true;
  /**
   * Set by informationPacket once a save has processed the old schedule list; run() clears it
   * before sending the new schedules, so they go out once per list.
   */
  private volatile boolean puttingSchedules = false;
  /**
   * While fetching, counts sequences and schedules received, and the fetch ends at 7; while
   * saving, run() and the abort path overwrite it with 3.
   */
  private volatile int dataReceived = 0;
  /**
   * Counts save steps: up to six from implementFieldValues and one from each of the three schedule
   * senders.
   */
  private volatile int dataSent = 0;
  /**
   * Record which schedules the current save has sent, so the abort path sends only the ones still
   * missing.
   */
  private volatile boolean overSpeedSent = false;
  private volatile boolean excessiveSpeedSent = false;
  private volatile boolean extremeSpeedSent = false;
  private int abortCount = 0;
  /**
   * Both timers report to actionPerformed and repeat until stopped; this one fires only if a phase
   * has not finished within 8 s of its start.
   */
  private Timer noSchedulesTimer = new Timer(8000, this);
  /**
   * Ticks every second once started; while fetching, each tick adds one to dataReceived until it
   * reaches 7; while saving, its first tick forces the schedules out.
   */
  private Timer abortSchedulesTimer = new Timer(1000, this);
  /**
   * Schedules found in the scheduler's list during a fetch; run() applies each one once and nulls
   * it, so a later run() does not apply or count it again.
   */
  private volatile EventSchedule normalSchedule = null;
  private volatile EventSchedule flashingSchedule = null;
  private volatile EventSchedule maxFlashingSchedule = null;
  private volatile EventSchedule alternatingSchedule = null;
  /**
   * Sequences received from the librarian during a fetch; run() reads the first stage's display
   * time of the normal and flashing ones to set the refresh and flash rates.
   */
  private volatile Sequence normalSequence = null;
  private volatile Sequence flashingSequence = null;
  private volatile Sequence maxFlashingSequence = null;
  private volatile Sequence alternatingSequence = null;

  /**
   * Six uploads in implementFieldValues, plus three schedules, plus dataReceived fixed at 3 when
   * the schedules go out: 6 + 3 + 3 = 12.
   */
  private static final int IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT = 12;
  public static final String LOG_ID = "RST_UI";

  // rectangles for flashing alternately
  PictureElement[][] panel1;
  /**
   * The mirror image of panel1; both are indexed [row][column], sized to the console board, and
   * used as the two frames of the RST_alternating sequence.
   */
  PictureElement[][] panel2;

  public
  RadarSpeedTrailerPane(MediaFetcher m)
  {
    mediaFetcher = m;
    initAlternatingRectangles(ControlConsole.boardWidth, ControlConsole.boardHeight);
    // The maxima step up as 148, 149 and 150, so the a + 1 and b + 1 adjustments in stateChanged
    // always stay inside the next model's range; the defaults 35, 45 and 55 match the initial text
    // 46 shown in lowerBound.
    bound1Model = new SpinnerNumberModel(35, 5, 148, 1);
    bound2Model = new SpinnerNumberModel(45, 5, 149, 1);
    bound3Model = new SpinnerNumberModel(55, 5, 150, 1);
    refreshModel = new SpinnerNumberModel(2.0, 0.5, 5.0, 0.1);
    flashModel = new SpinnerNumberModel(0.1, 0.1, 1.0, 0.1);
    // Only the three bound models are watched; the refresh and flash models are read directly when
    // saving.
    bound1Model.addChangeListener(this);
    bound2Model.addChangeListener(this);
    bound3Model.addChangeListener(this);
    this.setOpaque(true);
    JPanel panel = this;
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
    JPanel line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(new JLabel(TR.get("Over-Speed (normal): ")));
    bound1 = new JSpinner(bound1Model);
    bound1.setEditor(new JSpinner.NumberEditor(bound1, "##0"));
    bound1.setUI(new InlineSpinnerUI(bound1));
    line.add(bound1);
    line.add(new JLabel(TR.get(" to ")));
    bound2 = new JSpinner(bound2Model);
    bound2.setEditor(new JSpinner.NumberEditor(bound2, "##0"));
    bound2.setUI(new InlineSpinnerUI(bound2));
    line.add(bound2);
    line.add(Box.createHorizontalGlue());
    // Shown or hidden on each showPane according to RadarSource.lastWriteWasSuccessful.
    radarStatisticsIcon = new JLabel(EasyIcon.getIcon("images/radar_statistics_being_recorded.png"));
    line.add(radarStatisticsIcon);
    panel.add(Box.createVerticalStrut(8));
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(new JLabel(TR.get("      Refresh Rate: ")));
    refreshRate = new JSpinner(refreshModel);
    refreshRate.setEditor(new JSpinner.NumberEditor(refreshRate, "#0.0"));
    refreshRate.setUI(new InlineSpinnerUI(refreshRate));
    line.add(refreshRate);
    line.add(new JLabel(TR.get(" (seconds)")));
    line.add(Box.createHorizontalGlue());
    panel.add(Box.createVerticalStrut(8));
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(new JLabel(TR.get("Excessive-Speed (flashing): ")));
    // Read-only; stateChanged rewrites it to bound2 + 1 whenever bound2 changes, because the
    // excessive range starts there.
    lowerBound = new JTextField("   46");
    lowerBound.setEditable(false);
    lowerBound.setHorizontalAlignment(SwingConstants.RIGHT);
    line.add(lowerBound);
    line.add(new JLabel(TR.get(" to ")));
    bound3 = new JSpinner(bound3Model);
    bound3.setEditor(new JSpinner.NumberEditor(bound3, "##0"));
    bound3.setUI(new InlineSpinnerUI(bound3));
    line.add(bound3);
    line.add(Box.createHorizontalGlue());
    panel.add(Box.createVerticalStrut(8));
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(new JLabel(TR.get("      Flash Rate: ")));
    flashRate = new JSpinner(flashModel);
    flashRate.setEditor(new JSpinner.NumberEditor(flashRate, "#0.0"));
    flashRate.setUI(new InlineSpinnerUI(flashRate));
    line.add(flashRate);
    line.add(new JLabel(TR.get(" (seconds)")));
    line.add(Box.createHorizontalGlue());
    panel.add(Box.createVerticalStrut(8));
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(new JLabel(TR.get("Extreme-Speed (special): over ")));
    // Read-only; stateChanged sets it to bound3's value, since the extreme schedule starts at
    // bound3 + 1.
    lowerBound2 = new JTextField("   56");
    lowerBound2.setEditable(false);
    lowerBound2.setHorizontalAlignment(SwingConstants.RIGHT);
    line.add(lowerBound2);
    line.add(Box.createHorizontalGlue());
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(Box.createHorizontalStrut(16));
    // Blank is the initial choice; while it is selected, sendExtremeSpeedSchedule sends no
    // schedule for speeds above bound3.
    AbstractButton button = extremeBlank = new JRadioButton(TR.get("Blank the panels"));
    button.setMargin(ControlConsole.buttonMargins);
    extremeBlank.setSelected(true);
    extremeButtonGroup.add(extremeBlank);
    line.add(extremeBlank);
    line.add(Box.createHorizontalGlue());
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(Box.createHorizontalStrut(16));
    button = extremeFlash = new JRadioButton(TR.get("Flash the maximum Excessive Speed"));
    button.setMargin(ControlConsole.buttonMargins);
    extremeButtonGroup.add(extremeFlash);
    line.add(extremeFlash);
    line.add(Box.createHorizontalGlue());
    line = new JPanel();
    panel.add(line);
    line.setLayout(new BoxLayout(line, BoxLayout.X_AXIS));
    line.add(Box.createHorizontalStrut(16));
    button = extremeAlternate = new JRadioButton(TR.get("Alternately flash panels"));
    button.setMargin(ControlConsole.buttonMargins);
    extremeButtonGroup.add(extremeAlternate);
    line.add(extremeAlternate);
    line.add(Box.createHorizontalGlue());
    panel.add(Box.createVerticalStrut(8));
    panel.add(Box.createVerticalGlue());

    JPanel bp = new JPanel();
    bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
    panel.add(bp);
    // Opens a text prompt whose answer comes back through handleText.
    button = passwordButton = new JButton(TR.get("Password"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bp.add(Box.createHorizontalStrut(8));
    button = settingsButton = new JButton(TR.get("Menu"));
    button.setMargin(ControlConsole.buttonMargins);
    button.addActionListener(this);
    bp.add(button);
    bp.add(Box.createHorizontalGlue());
    // Cancel logs out without writing anything to the sign.
    button = cancelButton = new JButton(TR.get("Cancel"));
    button.setMargin(ControlConsole.buttonMargins);
    button.setBackground(ControlConsole.CANCEL_COLOR);
    bp.add(button);
    button.addActionListener(this);
    bp.add(Box.createHorizontalStrut(10));
    button = okButton = new JButton(TR.get("OK"));
    button.setMargin(ControlConsole.buttonMargins);
    button.setBackground(ControlConsole.OK_COLOR);
    bp.add(button);
    button.addActionListener(this);
    bp.add(Box.createHorizontalStrut(6));
  }

  /**
   * Keeps bound1 < bound2 < bound3 when a lower bound is raised, and keeps the read-only fields in
   * step. Example: raising bound1 to 50 with 45 and 55 sets bound2 to 51, which fires a nested
   * call for bound2Model that sets lowerBound to 52; back here, 55 > 51, so bound3 stays. Lowering
   * a higher bound below a lower one is not corrected here; the OK handler rejects it instead.
   */
  public void
  stateChanged(ChangeEvent ev)
  {
    Object o = ev.getSource();
    if (o == bound1Model) {
      int a = bound1Model.getNumber().intValue();
      int b = bound2Model.getNumber().intValue();
      int c = bound3Model.getNumber().intValue();
      if (b <= a) {
	// setValue fires this listener again with bound2Model as its source, which updates lowerBound
	// and may push bound3 up before the next check.
	bound2Model.setValue(new Integer(b = a + 1));
      }
      // Compares against the possibly raised b, so the chain of adjustments stays ordered.
      if (c <= b) {
	bound3Model.setValue(new Integer(c = b + 1));
      }
    }
    if (o == bound2Model) {
      int b = bound2Model.getNumber().intValue();
      int c = bound3Model.getNumber().intValue();
      if (c <= b) {
	bound3Model.setValue(new Integer(c = b + 1));
      }
      lowerBound.setText(Integer.toString(b + 1));
    }
    if (o == bound3Model) {
      int c = bound3Model.getNumber().intValue();
      lowerBound2.setText(Integer.toString(c));
    }
  }

  public void
  actionPerformed(ActionEvent ev)
  {
    // Each source has its own independent if, so an event runs only the branch for the object that
    // sent it.
    Object source = ev.getSource();

    if (source == noSchedulesTimer) {
      Log.warn(LOG_ID, "noSchedulesTimer went off");
      // Stopping makes this timer fire once per start; the abort timer then finishes the phase.
      noSchedulesTimer.stop();
      abortCount = 0;
      abortSchedulesTimer.start();
    }

    if (source == abortSchedulesTimer) {
      // Each tick acts as one more received reply, so the fetch progress reaches 7 within a few
      // seconds, and the fields keep whatever values had arrived by then.
      if (fetchingSettings) {
	Log.info(LOG_ID, "abortSchedulesTimer went off for fetching the settings");
	mediaFetcher.displayProgress(++dataReceived);
	if (dataReceived >= 7) {
	  abortSchedulesTimer.stop();
	  mediaFetcher.clearProgress();
	}
      }
      else {
	// Sends the schedules whose sent flags are still false, each of which posts run(); with all
	// six uploads counted, dataSent reaches 9, and dataReceived = 3 brings the total to 12, so the
	// direct run() logs out even if no schedule list came back.
	Log.info(LOG_ID, "abortSchedulesTimer went off for implementing the settings");
	if (!overSpeedSent) {
	  sendOverSpeedSchedule();
	}
	if (!excessiveSpeedSent) {
	  sendExcessiveSpeedSchedule();
	}
	if (!extremeSpeedSent) {
	  sendExtremeSpeedSchedule();
	}
	dataReceived = 3;
	abortSchedulesTimer.stop();
	puttingSchedules = false;
	run();
      }
    }

    if (source == settingsButton) {
      ControlConsole.go(2);
    }

    if (source == cancelButton) {
      ControlConsole.logOut();
    }

    if (source == okButton) {
      // Cleared before the connection and bound checks, so it stays false even when one of those
      // checks returns early.
      fetchingSettings = false;
      if (librarian == null) {
	mediaFetcher.showText(TR.get("Unable to save settings because we don't have the internal connection to the librarian. Please turn off the power and turn it back on and try again."));
	return;
      }
      if (scheduler == null) {
	mediaFetcher.showText(TR.get("Unable to save settings because we don't have the internal connection to the scheduler. Please turn off the power and turn it back on and try again."));
	return;
      }
      // Checked again here because stateChanged only corrects the bounds when a lower spinner is
      // raised.
      int a = bound1Model.getNumber().intValue();
      int b = bound2Model.getNumber().intValue();
      int c = bound3Model.getNumber().intValue();
      if (b <= a) {
	mediaFetcher.showText(TR.get("The upper bound for the over-Speed must be greater than the lower bound."));
	return;
      }
      if (c <= b) {
	mediaFetcher.showText(TR.get("The upper bound for the excess-Speed condition must be greater than the upper bound for the over-Speed condition."));
	return;
      }
      implementFieldValues();
    }

    if (source == passwordButton) {
      mediaFetcher.getString(TR.get("Enter a new password:"), this, "");
    }
  }

  /**
   * Replaces every stored password with the one entered. Null means the prompt was cancelled and
   * changes nothing; an empty string clears all passwords and adds none. Any other text is added
   * under an empty user name with the value 3.
   */
  public void
  handleText(String text)
  {
    if (text == null) {	// user hit cancel
      return;
    }
    try {
      // Passwords are cleared first; if addNewUser then throws, the message below is shown and the
      // earlier passwords are already gone.
      AuthCredential.clearAllPasswords();
      if (!"".equals(text)) {
	AuthCredential.addNewUser("", text, 3);
      }
    }
    catch (IOException ex) {
      mediaFetcher.showText(TR.get("Unable to set password: ") + ex);
      Log.error(LOG_ID, "RadarSpeedTrailerPane.handleText: unable to set password: " + ex);
    }
  }

/**
 * Get all of the existing data from the sign, so we can use those values
 * to initialize our fields.  We fetch each sequence that we are interested
 * in (the librarian will send us a packet for it) and we also fetch the
 * list of schedules (the scheduler will send us a packet listing them).
 * Unfortunately, those packets come two separate connections, so one cannot
 * be guaranteed to arrive before the other.  The only way to process them
 * both is to give each packet the ability to call the settings implementation
 * thread.  While that seems messy, the idea is that the last packet to
 * arrive will launch us into it.  Since all packets will arrive, we can
 * count the number of packets received and act accordingly.
 */

  private void
  setFieldsFromCurrent()
  {
    dataReceived = 0;	// number of items received (either sequence from the librarian or the schedules from the scheduler)
    // Stale values from an earlier visit are dropped, so run() applies only what this fetch
    // delivers.
    normalSchedule = null;
    flashingSchedule = null;
    maxFlashingSchedule = null;
    alternatingSchedule = null;
    normalSequence = null;
    flashingSequence = null;
    maxFlashingSequence = null;
    alternatingSequence = null;
    // Must be true before the requests go out, so the scheduler handler stores radar schedules
    // instead of cancelling them.
    fetchingSettings = true;
    try {
      scheduler.requestScheduleList();	// this fetches ALL of the schedules on the sign, we will search for the ones we are interested in later
    }
    catch (IOException ex) {
      mediaFetcher.showText(TR.get("Unable to determine the current settings because we could not communicate with the scheduler: ") + ex);
    }
    try {
      // Each of the four names adds to dataReceived whether the librarian returns the item or
      // reports it missing.
      librarian.requestItem("RST_normal");
      librarian.requestItem("RST_flashing");
      librarian.requestItem("RST_max_flashing");
      librarian.requestItem("RST_alternating");
    }
    catch (IOException ex) {
      mediaFetcher.showText(TR.get("Unable to determine the current settings because we could not communicate with the librarian: ") + ex);
    }
    // If the count has not reached 7 within 8 s, the timer path in actionPerformed finishes the
    // fetch.
    noSchedulesTimer.start();
  }

  /**
   * Splits the board at width / 2. For width 7, breakIndex is 3: panel1 has columns 0–2 white and
   * 3–6 black, and panel2 is the reverse, so an odd width gives the right side the extra column.
   */
  private void
  initAlternatingRectangles(int width, int height)
  {
    int breakIndex = width / 2;
    panel1 = new PictureElement[height][width];
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < breakIndex; j++) {
	panel1[i][j] = GrayscalePictureElement.WHITE;
      }
      for (int j = breakIndex; j < width; j++) {
        panel1[i][j] = GrayscalePictureElement.BLACK;
      }
    }
    panel2 = new PictureElement[height][width];
    for (int i = 0; i < height; i++) {
      for (int j = 0; j < breakIndex; j++) {
	panel2[i][j] = GrayscalePictureElement.BLACK;
      }
      for (int j = breakIndex; j < width; j++) {
        panel2[i][j] = GrayscalePictureElement.WHITE;
      }
    }
  }

  /**
   * Uploads the sequences, sets the default, and asks for the schedule list. When that list
   * arrives, informationPacket cancels the old radar schedules and sets puttingSchedules, and
   * run() then sends the new ones. Each upload adds to dataSent even if it throws, so the count
   * still completes; setDefaultSequence is the exception, because its increment sits inside the
   * try.
   */
  private void
  implementFieldValues()
  {
    dataReceived = 0;
    dataSent = 0;
    fetchingSettings = false;
    overSpeedSent = false;
    excessiveSpeedSent = false;
    extremeSpeedSent = false;
    // Sized to 12 steps, matching IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT, which run() checks to
    // finish the save.
    mediaFetcher.initializeProgressDisplay(TR.get("Saving settings..."), IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT);
    SequenceBuffer buf = new SequenceBuffer("RST Default");
    // A single stage holding an empty static string for 1000 ms.
    buf.addStage(new Message(new StaticString(""), "", 1000), 1000, 0);
    try {
      librarian.sendItem(buf);	// this uploads the sequence to the sign (the "" message blanks the sign)
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
    }
    dataSent++;
    mediaFetcher.displayProgress(dataSent + dataReceived);
    try {
      scheduler.setDefaultSequence("RST Default");	// this is the sequence to which the sign will revert if no schedule is active
      dataSent++;
      mediaFetcher.displayProgress(dataSent + dataReceived);
      scheduler.requestScheduleList();	// we'll now delete all of the existing schedules
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
    }
    // Fallback in case the schedule list never arrives: after 8 s, the abort timer sends the
    // schedules itself.
    noSchedulesTimer.start();
    // Converts seconds to milliseconds: a refresh of 2.0 gives 2000 and a flash of 0.1 gives 100.
    int displayTime = (int)(1000f * refreshModel.getNumber().floatValue());
    int flashTime = (int)(1000f * flashModel.getNumber().floatValue());
    int topSpeed = bound3Model.getNumber().intValue();
    buf = new SequenceBuffer("RST_normal");
    // One stage showing the dynamic string "<Radar>" for the refresh time; run() reads this
    // stage's display time back on the next fetch.
    buf.addStage(new Message(new DynamicString("<Radar>"), "", displayTime), displayTime, 0);
    try {
      librarian.sendItem(buf);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
    }
    dataSent++;
    mediaFetcher.displayProgress(dataSent + dataReceived);
    buf = new SequenceBuffer("RST_flashing");
    // Alternates the radar text and a blank, each for flashTime; at 0.1 s, that is a 200 ms cycle.
    buf.addStage(new Message(new DynamicString("<Radar>"), "", flashTime), flashTime, 0);
    buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
    try {
      librarian.sendItem(buf);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to load radar speed trailer message: ") + ex);
    }
    dataSent++;
    mediaFetcher.displayProgress(dataSent + dataReceived);
    buf = new SequenceBuffer("RST_max_flashing");
    // Flashes the excessive range's top speed as fixed text, for example "55", alternating with a
    // blank.
    buf.addStage(new Message(new StaticString(Integer.toString(topSpeed)), "", flashTime), flashTime, 0);
    buf.addStage(new Message(new StaticString(""), "", flashTime), flashTime, 0);
    try {
      librarian.sendItem(buf);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
    }
    dataSent++;
    mediaFetcher.displayProgress(dataSent + dataReceived);
    buf = new SequenceBuffer("RST_alternating");
    // Four stages: panel1, a 100 ms blank, panel2, and another 100 ms blank; with a flashTime of
    // 100, the cycle is 400 ms.
    buf.addStage(new Message(new Image(panel1, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
    buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
    buf.addStage(new Message(new Image(panel2, 1, 1, TextAreaBlock.NULL_ARRAY), "", flashTime), flashTime, 0);
    buf.addStage(new Message(new StaticString(""), "", 100), 100, 0);
    try {
      librarian.sendItem(buf);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to load radar speed tailer message: ") + ex);
    }
    dataSent++;
    mediaFetcher.displayProgress(dataSent + dataReceived);
    // If informationPacket has already set puttingSchedules, this call sends the schedules;
    // otherwise it only updates the progress, and the run() posted by informationPacket sends them
    // later.
    run();
  }

/**
 * ControlPane method.
 */

  public void
  showPane(boolean forward)
  {
    // The fetch's progress scale of 7 matches the threshold that run() and the abort timer use to
    // end it.
    mediaFetcher.initializeProgressDisplay(TR.get("Fetching settings..."), 7);
    if (RadarSource.lastWriteWasSuccessful) {
      radarStatisticsIcon.setVisible(true);
    }
    else {
      radarStatisticsIcon.setVisible(false);
    }
    ControlConsole.setCenter(this, null);
    // Runs after the pane is centred, so the fields are filled in place as replies arrive.
    this.setFieldsFromCurrent();
  }

/**
 * ControlPane method.
 */

  public void
  hidePane()
  {
  }

/**
 * ControlPane method.
 */

  public JComponent
  getJComponent()
  {
    return this;
  }

/**
 * This runnable method is called whenever data is received from the sign.
 * Some of it comes from the librarian and the rest from the scheduler, so
 * we expect a series of calls from both packet handlers and count the
 * packets received.  While fetching, the fields are filled in from the
 * received data; while saving, the new schedules are sent once the old
 * ones have been handled, and the pane is left when all steps are done.
 */

  public void
  run()
  {
    mediaFetcher.displayProgress(dataReceived + dataSent);
    if (fetchingSettings) {
      // Setting bound1 first can push bound2 and bound3 through stateChanged before bound2 gets
      // its stored value. Example: stored 60–70 against current 35/45/55: bound1 = 60 lifts bound2
      // to 61 and bound3 to 62, then bound2 = 70 lifts bound3 to 71, until the flashing schedule
      // sets bound3.
      if (normalSchedule != null) {
	bound1Model.setValue(new Integer(normalSchedule.minimum));
	bound2Model.setValue(new Integer(normalSchedule.maximum));
	normalSchedule = null;
	// This adds a second count for the schedule on top of the handler's. Four sequences plus two
	// schedules give 4 + 2 + 2 = 8, which passes 7.
	mediaFetcher.displayProgress(++dataReceived);
      }
      if (flashingSchedule != null) {
	bound3Model.setValue(new Integer(flashingSchedule.maximum));
	flashingSchedule = null;
	mediaFetcher.displayProgress(++dataReceived);
      }
      if (maxFlashingSchedule != null) {
	maxFlashingSchedule = null;
	// The radio button changes only when a matching schedule was found; otherwise the current
	// selection is left as it is.
	extremeFlash.setSelected(true);
	mediaFetcher.displayProgress(++dataReceived);
      }
      if (alternatingSchedule != null) {
	alternatingSchedule = null;
	extremeAlternate.setSelected(true);
	mediaFetcher.displayProgress(++dataReceived);
      }
      if (normalSequence != null) {
	// Uses the first stage's display time, for example 2000 ms becomes 2.0 s.
	refreshModel.setValue(new Double(normalSequence.getStages()[0].getDisplayTime()/1000.0));
	normalSequence = null;
      }
      if (flashingSequence != null) {
	flashModel.setValue(new Double(flashingSequence.getStages()[0].getDisplayTime()/1000.0));
	flashingSequence = null;
      }
      // Reached through the replies or through the abort timer's ticks; it ends the fetch display.
      if (dataReceived >= 7) {
	noSchedulesTimer.stop();
	mediaFetcher.clearProgress();
      }
    }
    else {
      if (puttingSchedules) {
	// Cleared before sending, because each send posts run() again, and those later calls must only
	// check for completion.
	puttingSchedules = false;
        noSchedulesTimer.stop();
	// Overwrites whatever was counted from the cancellations, so the total becomes a fixed 12 once
	// the three schedules are sent.
	dataReceived = 3;
	sendOverSpeedSchedule();
	sendExcessiveSpeedSchedule();
	sendExtremeSpeedSchedule();
      }
      mediaFetcher.displayProgress(dataSent + dataReceived);
      // With six uploads and three schedules, 9 + 3 = 12 ends the save; the counters are reset
      // before logging out.
      if (dataReceived + dataSent >= IMPLEMENTING_SETTINGS_PROGRESS_STEP_COUNT) {
	mediaFetcher.clearProgress();
	dataReceived = 0;	// make sure we are ready for next time
	dataSent = 0;		// ditto
	ControlConsole.logOut();
      }
    }
  }

  private void
  sendOverSpeedSchedule()
  {
    // Covers bound1 to bound2 with RST_normal. With the defaults, the three ranges are 35–45,
    // 46–55 and 56–999, so neighbouring ranges do not share a value.
    Schedule s = new EventSchedule(30,
				   "Radar",
				   bound1Model.getNumber().intValue(),
				   bound2Model.getNumber().intValue(),
				   0,
				   "RST_normal");
    try {
      scheduler.send(s);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
    }
    // The flag and count are set even if the send threw, so the save's count can still reach 12.
    overSpeedSent = true;
    dataSent++;
    // Posts run() so the completion check runs after this send.
    SwingUtilities.invokeLater(this);
  }

  private void
  sendExcessiveSpeedSchedule()
  {
    Schedule s = new EventSchedule(30,
				   "Radar",
				   bound2Model.getNumber().intValue() + 1,
				   bound3Model.getNumber().intValue(),
				   0,
				   "RST_flashing");
    try {
      scheduler.send(s);
    }
    catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
    }
    excessiveSpeedSent = true;
    dataSent++;
    SwingUtilities.invokeLater(this);
  }

  private void
  sendExtremeSpeedSchedule()
  {
    // With blank chosen, no schedule is sent above bound3, but the flag and count still advance so
    // the total of 12 is reached.
    if (!extremeBlank.isSelected()) {
      String seq;
      if (extremeFlash.isSelected()) {
	seq = "RST_max_flashing";
      }
      else {
	seq = "RST_alternating";
      }
      // Runs from bound3 + 1 up to 999 and shows the sequence chosen by the radio buttons.
      Schedule s = new EventSchedule(30,
				     "Radar",
				     bound3Model.getNumber().intValue() + 1,
				     999,
				     0,
				     seq);
      try {
	scheduler.send(s);
      }
      catch (IOException ex) {
	mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
      }
    }
    extremeSpeedSent = true;
    dataSent++;
    SwingUtilities.invokeLater(this);
  }

/**
 * ControlPane method for migrating text between languages; this pane
 * does not switch languages.
 */
  public boolean
  switchTextLanguage()
  {
    return false;
  }

  /**
   * Detaches both handlers; this requires both protocols to have been set first.
   */
  public void
  dispose()
  {
    librarian.removeListener(librarianPacketHandler);
    scheduler.removeListener(schedulerPacketHandler);
  }

  class
  MySchedulerPacketHandler

    extends SchedulerPacketHandler
  {
    private
    MySchedulerPacketHandler()
    {
    }

    public synchronized void
    setProtocolHandler(SchedulerProtocol protocol)
    {
      // Stores the protocol in the pane's scheduler field, which the OK handler checks for null
      // before saving.
      scheduler = protocol;
    }

    public void
    unterminatedEventPacket(SchedulerUnterminatedEventPacket p)
    {
      // Whenever this is called while saving, it cancels the unterminated event schedule whatever
      // its source; these cancellations are not counted.
      if (!fetchingSettings) {
	try {
	  scheduler.cancelSchedule(p.getSchedule());
	}
	catch (IOException ex) {
	  mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
	}
      }
   }

/**
 * Terminated event packets are handled through informationPacket().
 */

    public void
    terminatedEventPacket(SchedulerTerminatedEventPacket p)
    {
    }

    /**
     * Looks only at schedules whose source is "Radar". While fetching, it stores the schedule
     * under its sequence name and counts it. While saving, it counts the four known names and
     * cancels every radar schedule, including ones for other sequences.
     */
    private void
    takeCareOfEventPacket(SchedulerTerminatedEventPacket p)
    {
      Schedule s = p.getSchedule();
      // Schedules from other sources are left alone in both phases.
      if ("Radar".equals(s.getSourceID())) {
	String t = s.getScheduledSequence();
	if (fetchingSettings) {
	  if ("RST_normal".equals(t)) {
	    // If a second schedule names the same sequence, it replaces the first and is counted
	    // again.
	    normalSchedule = (EventSchedule)s;
	    dataReceived++;
            SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	  }
	  else if ("RST_flashing".equals(t)) {
	    flashingSchedule = (EventSchedule)s;
	    dataReceived++;
            SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	  }
	  else if ("RST_max_flashing".equals(t)) {
	    maxFlashingSchedule = (EventSchedule)s;
	    dataReceived++;
            SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	  }
	  else if ("RST_alternating".equals(t)) {
	    alternatingSchedule = (EventSchedule)s;
	    dataReceived++;
            SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	  }
	}
	else {
	  try {
	    if ("RST_normal".equals(t) ||
		"RST_flashing".equals(t) ||
		"RST_max_flashing".equals(t) ||
		"RST_alternating".equals(t)) {
	      dataReceived++;
              SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	    }
	    // Cancels the schedule whether or not its sequence name matched.
	    scheduler.cancelSchedule(s);
	  }
	  catch (IOException ex) {
	    mediaFetcher.showText(TR.get("Unable to save the settings because we could not communicate with the scheduler: ") + ex);
	  }
	}
      }
    }

/**
 * The schedule list from the scheduler.  While fetching, the radar
 * schedules are used to fill in the fields; while saving, the existing
 * schedules are cancelled and then the new ones are sent.
 */

    public void
    informationPacket(SchedulerInformationPacket p)
    {
      // The two instanceof checks are independent, and each entry goes to the handler for its
      // packet type.
      SchedulerPacket[] packets = p.getSchedulerPackets();
      for (int i = 0; i < packets.length; i++) {
	if (packets[i] instanceof SchedulerUnterminatedEventPacket) {
	  unterminatedEventPacket((SchedulerUnterminatedEventPacket)packets[i]);
	}
	if (packets[i] instanceof SchedulerTerminatedEventPacket) {
          takeCareOfEventPacket((SchedulerTerminatedEventPacket)packets[i]);
	}
      }
      if (!fetchingSettings) {	// old schedules handled, let run() send the new ones
	// During a fetch this is skipped, so the same list only fills in the fields.
	puttingSchedules = true;
        SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
      }
    }

    public void
    invalidSchedulePacket(SchedulerInvalidSchedulePacket p)
    {
      // An invalid schedule is only logged; it does not add to the save's count.
      Log.warn(LOG_ID, "RadarSpeedTrailerPane.invalidSchedulePacket()");
    }
  }

  class
  MyLibrarianPacketHandler

    extends LibrarianPacketHandler
  {
    private
    MyLibrarianPacketHandler()
    {
    }

    public void
    setProtocolHandler(LibrarianProtocol p)
    {
      // Stores the protocol in the pane's librarian field, which the OK handler checks for null
      // before saving.
      librarian = p;
    }

/**
 * This librarian packet handler is used to fetch the existing information
 * about the radar database.  Therefore, it will only respond if we are in
 * the "fetchingSettings" phase.  Otherwise, it ignores these messages.
 * We are interested in the four RST_ sequences.
 */

    public void
    itemInsertionPacket(LibrarianItemInsertionPacket p)
    {
      // Outside the fetch phase, item insertions are ignored.
      if (fetchingSettings) {
	boolean good = false;
	Sequence s = p.getItem();
	String title = s.getTitle();
	if ("RST_normal".equals(title)) {
	  good = true;
	  normalSequence = s;
	}
	else if ("RST_flashing".equals(title)) {
	  good = true;
	  flashingSequence = s;
	}
	else if ("RST_max_flashing".equals(title)) {
	  maxFlashingSequence = s;
	  good = true;
	}
	else if ("RST_alternating".equals(title)) {
	  alternatingSequence = s;
	  good = true;
	}
	if (good) {
	  // The increment is done while holding the pane's monitor.
	  synchronized(RadarSpeedTrailerPane.this) {
	    dataReceived++;
	  }
          SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
	}
      }
    }

/**
 * This is invoked whenever the sign cannot find a sequence that we
 * requested.  A missing sequence that we asked for still counts as
 * received, so that the received count can complete.
 */

    public void
    noSuchSequencePacket(LibrarianNoSuchSequencePacket p)
    {
      // Does not check fetchingSettings, so a missing RST_ sequence is counted in either phase.
      String title = p.getSequenceName();
      if ("RST_normal".equals(title) ||
	  "RST_flashing".equals(title) ||
	  "RST_max_flashing".equals(title) ||
	  "RST_alternating".equals(title)) {
	synchronized(RadarSpeedTrailerPane.this) {
	  dataReceived++;
	}
        SwingUtilities.invokeLater(RadarSpeedTrailerPane.this);
      }
    }
  }
}
