/*
 * Provides a confirmation screen that turns the sign off by making "_blank" the displayed content.
 * On units that use schedules, OK asks the media fetcher to set "_blank" as an override schedule.
 * Otherwise it sets "_blank" as the default sequence through the scheduler protocol, stores the
 * schedules and logs out. An inner packet handler receives the protocol object, and while
 * warnOfConflicts is set it reports any active schedule that would hide the default message.
 */
package com.seltanex.controlconsole;

import com.seltanex.display.DisplayController;
import com.seltanex.gui.TR;
import com.seltanex.protocols.scheduler.SchedulerInformationPacket;
import com.seltanex.protocols.scheduler.SchedulerPacket;
import com.seltanex.protocols.scheduler.SchedulerPacketHandler;
import com.seltanex.protocols.scheduler.SchedulerProtocol;
import com.seltanex.scheduler.Schedule;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class BlankScreenPane extends JPanel
        implements ControlPane, ActionListener {

    /**
     * Public so the scheduler protocol code can reach this pane; its setProtocolHandler supplies
     * the scheduler field.
     */
    public final MySchedulerPacketHandler schedulerPacketHandler = new MySchedulerPacketHandler();

    private final MediaFetcher mediaFetcher;

    JButton okButton, cancelButton;

    /**
     * Null until the handler's setProtocolHandler runs, and the non-schedule OK path needs it set.
     */
    SchedulerProtocol scheduler;

    JTextArea info;

    /**
     * Checked and cleared in informationPacket, so one arming yields at most one conflict check;
     * volatile so a write from another thread is seen there.
     */
    private volatile boolean warnOfConflicts = false;

    private static final String infoText = TR.get("The Default Message will be cleared and the sign will be turned off. Setting a new Default Message or a Schedule/Event becoming active will return the sign to normal operation.", null);

    public BlankScreenPane(MediaFetcher m) {
        mediaFetcher = m;

        this.setOpaque(true);

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(Box.createVerticalStrut(8));

        info = new JTextArea(TR.get(infoText));
        info.setEditable(false);
        info.setLineWrap(true);
        info.setWrapStyleWord(true);
        info.setAlignmentX(0.5f);
        info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
        info.setMargin(new Insets(4, 8, 4, 8));

        add(info);

        JPanel bp = new JPanel();
        bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
        add(Box.createVerticalGlue());
        add(bp);
        bp.add(Box.createHorizontalGlue());
        JButton button;
        bp.add(button = cancelButton = new JButton(TR.get("Cancel")));
        button.setMargin(ControlConsole.buttonMargins);
        button.setBackground(ControlConsole.CANCEL_COLOR);
        button.addActionListener(this);
        bp.add(Box.createHorizontalStrut(16));
        bp.add(button = okButton = new JButton(TR.get("OK")));
        button.setBackground(ControlConsole.OK_COLOR);
        button.setMargin(ControlConsole.buttonMargins);
        button.addActionListener(this);
        bp.add(Box.createHorizontalGlue());
        bp.add(Box.createHorizontalStrut(8));
    }

    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        if (source == okButton) {

            // Only the first display driver's scheduler decides which blanking path is taken and
            // receives storeSchedules.
            if (DisplayController.dc.displayDrivers[0].getScheduler().unitUsesSchedules()) {

                mediaFetcher.askToSetOverrideSchedule("_blank", false);
            } else {

                try {

                    ControlConsole.log("Blanking the display.");
                    scheduler.setDefaultSequence("_blank");
                    DisplayController.dc.displayDrivers[0].getScheduler().storeSchedules();
                    // Logs out only after the schedules are stored; if either step throws, the
                    // error is shown and the session stays open.
                    ControlConsole.logOut();
                } catch (IOException ex) {
                    mediaFetcher.showText(TR.get("Unable to blank the screen: ") + ex);
                }
            }
        }
        if (source == cancelButton) {

            ControlConsole.goBack();
        }

    }

    /**
     * When this pane is reached by going back (forward false), it immediately goes back again, so
     * it is skipped in backward navigation.
     */
    public void showPane(boolean forward) {

        ControlConsole.setCenter(this, null);

        if (!forward) {

            ControlConsole.goBack();
        }
    }

    public void hidePane() {
    }

    public JComponent getJComponent() {
        return this;
    }

    /**
     * Retranslates the OK label and the info text and returns true.
     */
    public boolean switchTextLanguage() {
        okButton.setText(TR.get("OK"));
        info.setText(TR.get(infoText));
        return true;
    }

    public void dispose() {
        System.out.println("FIXME: implement " + this.getClass() + ".dispose()!");
    }

    private class MySchedulerPacketHandler extends SchedulerPacketHandler {

        public void setProtocolHandler(SchedulerProtocol s) {
            scheduler = s;
        }

        @Override
        public void informationPacket(SchedulerInformationPacket p) {

            if (warnOfConflicts) {

                warnOfConflicts = false;

                SchedulerPacket[] schedulerPackets = p.getSchedulerPackets();
                Schedule active = null;

                // Schedule activity is tested in whole seconds since the epoch.
                long now = System.currentTimeMillis() / 1000;

                // Data-driven schedules are ignored, and each later active match overwrites the
                // earlier one, so the last active schedule in packet order is reported.
                for (int i = 0; i < schedulerPackets.length; i++) {

                    Schedule s = schedulerPackets[i].getSchedule();

                    if (!s.isDataDriven()) {
                        if (s.isActive(now)) {
                            active = s;
                        }
                    }
                }

                if (active != null) {

                    mediaFetcher.showText(TR.get("There is currently an active schedule. Active schedules take priority over the default message, so you will not see the default message which you have set until the active schedule expires or is deleted. (schedule: ") + active + ")");
                    // After the warning, history entry 51 is removed so that going back does not
                    // return to it.
                    ControlConsole.removeFromHistory(51);
                }
            }
        }
    }

}
