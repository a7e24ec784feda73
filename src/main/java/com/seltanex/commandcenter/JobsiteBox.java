/*
 * Displays one jobsite as a bordered panel: a title line with its title and description, Manage
 * and Delete buttons, and five titled columns listing its sensors, message boards, arrow boards,
 * RSTs and cameras. Manage opens a JobsiteEditorWindow seeded with the owning JobsitesPage's
 * source lists and calls back into jobsiteEdited, which reports the edited message to the page
 * together with the message the box was built from. Delete reports the current jobsite to the
 * page. setChanged lets the page switch the box between a dashed green border and the plain one.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.SmartzoneGuiConstants;
import com.seltanex.gui.TR;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class JobsiteBox extends JComponent {

	private static final long serialVersionUID = 1L;
	private JPanel sensorsBox;
	private JPanel mbBox;
	private JPanel abBox;

	private JPanel rstBox;
	private JPanel cameraBox;
	private SmartzoneGuiConstants.JButtonNormal manageButton;
	private SmartzoneGuiConstants.JButtonNegativeAction deleteButton;
	/**
	 * Written by setChanged and read inside its deferred update, which picks the border.
	 */
	private boolean changed = false;

	private VerticalBox mainBox;

	private JLabel jobsiteName;

	JobsitesPage jobsitesPage;

    /**
     * Current jobsite message; replaced by jobsite() and jobsiteEdited, and read by the Manage,
     * Delete and setChanged actions.
     */
    private MsgJobsiteList.JobsiteMsg jobsite;
    /**
     * Message given at construction and never reassigned, so every jobsiteUpdated call passes this
     * original as the previous state, even after several edits.
     */
    private final MsgJobsiteList.JobsiteMsg prevMsg;
    
	public JobsiteBox(JobsitesPage page, MsgJobsiteList.JobsiteMsg msg) {

		jobsitesPage = page;
		prevMsg = msg;
		// createGui must run first because jobsite() writes into the label and asset panels it
		// creates.
		createGui();
		jobsite(msg);
	}

	private void createGui() {

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));


                VerticalBox line = new VerticalBox ();
                line.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
                add(line);
                // Initial text from the constructor message; jobsite() sets the same text right
                // after.
                jobsiteName = new JLabel(TR.get(prevMsg.title+": "+prevMsg.description));
                jobsiteName.setForeground(SmartzoneGuiConstants.vermillion);
                jobsiteName.setFont(new Font("SansSerif", Font.BOLD, SmartzoneGuiConstants.buttonMedium));

                line.setBackground(SmartzoneGuiConstants.clean);

                line.add(jobsiteName);
                line.add(Box.createHorizontalGlue());
                
                add(Box.createVerticalStrut(8));

                mainBox = new VerticalBox();
                add(mainBox);
		// Horizontal row: the button column at left, the asset columns to its right.
		mainBox.setLayout(new BoxLayout(mainBox, BoxLayout.LINE_AXIS));

		JPanel group = new JPanel();
		group.setLayout(new GridBagLayout());
		group.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		mainBox.add(group);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridx = 0; // column
		gbc.anchor = GridBagConstraints.PAGE_START;

		manageButton = new SmartzoneGuiConstants.JButtonNormal(TR.get("Manage"), SmartzoneGuiConstants.buttonSmall);
		// The editor receives the jobsite current at click time, not prevMsg, and
		// this::jobsiteEdited as its result callback.
		manageButton.addActionListener(a -> new JobsiteEditorWindow(jobsitesPage.getSourceSensors(), jobsitesPage.getSourceMbs(), jobsitesPage.getSourceAbs()
                        ,jobsitesPage.getSourceRsts(), jobsitesPage.getSourceCameras(), jobsite, this::jobsiteEdited, jobsitesPage));
		group.add(manageButton, gbc);
		deleteButton = new SmartzoneGuiConstants.JButtonNegativeAction(TR.get("Delete"), SmartzoneGuiConstants.buttonSmall);
		deleteButton.addActionListener(a -> deleteJobsite(jobsite.jobsiteID));
		// Manage sits in the first grid row and Delete in row 1 below it, both stretched to the
		// column width.
		gbc.gridy = 1;
		group.add(deleteButton, gbc);
                // Caps the button column at 140 pixels wide so the asset columns take the
                // remaining width.
                group.setMaximumSize(new Dimension(140, 5000));

                Container assets = new Container ();
                // One row of five equal-width cells, one per asset panel added below.
                assets.setLayout(new GridLayout(1, 5));
                mainBox.add(assets);                

		sensorsBox = new JPanel();
		sensorsBox.setLayout(new BoxLayout(sensorsBox, BoxLayout.PAGE_AXIS));
		sensorsBox.setBorder(BorderFactory.createTitledBorder(TR.get("Sensors")));
                assets.add(sensorsBox);
        
		mbBox = new JPanel();
		mbBox.setLayout(new BoxLayout(mbBox, BoxLayout.PAGE_AXIS));
		mbBox.setBorder(BorderFactory.createTitledBorder(TR.get("Message Boards")));
                assets.add(mbBox);
                
                abBox = new JPanel();
		abBox.setLayout(new BoxLayout(abBox, BoxLayout.PAGE_AXIS));
		abBox.setBorder(BorderFactory.createTitledBorder(TR.get("Arrow Boards")));
                assets.add(abBox);
        
        rstBox = new JPanel();
		rstBox.setLayout(new BoxLayout(rstBox, BoxLayout.PAGE_AXIS));
		rstBox.setBorder(BorderFactory.createTitledBorder(TR.get("RSTs")));
                assets.add(rstBox);
        
        cameraBox = new JPanel();
		cameraBox.setLayout(new BoxLayout(cameraBox, BoxLayout.PAGE_AXIS));
		cameraBox.setBorder(BorderFactory.createTitledBorder(TR.get("Cameras")));
                assets.add(cameraBox);
	}

	private void jobsiteEdited(MsgJobsiteList.JobsiteMsg msg)
	{
	 	// The page is told before the field changes, so during jobsiteUpdated this box's jobsite
	 	// still holds the pre-edit message.
	 	jobsitesPage.jobsiteUpdated (msg, this, prevMsg);
		jobsite = msg;
	}

    /**
     * Sets the header text and a plain border, then appends one label per entry to each asset
     * panel; labels already in the panels are not removed.
     */
    public void jobsite(MsgJobsiteList.JobsiteMsg jobsite) {
		this.jobsite = jobsite;
		jobsiteName.setText (TR.get(jobsite.title+": "+jobsite.description));

		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
				BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));

  
    	// Only sensors may be null; messageBoards, arrowBoards, rsts and cameras must be non-null,
    	// since they are iterated directly.
    	if (jobsite.sensors != null) {
    		for (String s : jobsite.sensors) {
    			sensorsBox.add(new JLabel(s));
    		}
    	}

    	for (String s : jobsite.messageBoards) {
    		mbBox.add(new JLabel(s));
    	}

        for (String s : jobsite.arrowBoards) {
            abBox.add(new JLabel(s));
        }
        
        for (String s : jobsite.rsts) {
            rstBox.add(new JLabel(s));
        }
        
        for (String s : jobsite.cameras) {
        	cameraBox.add(new JLabel(s));
        }
    }

	private void deleteJobsite(String jobsiteID) {

                jobsitesPage.jobsiteDeleted (this, jobsite);
	}

        /**
         * Lays children out in a row and keeps its height at the minimum height while letting
         * width grow: preferred size is minimum height with preferred width, and maximum is
         * minimum height with width 60000, so a vertical BoxLayout parent stretches it sideways
         * but not taller than its contents.
         */
        public static class VerticalBox extends JPanel
        {
                private static final long serialVersionUID = 1L;

                public VerticalBox()
                {
                        super();
                        this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
                }

                @Override
                public Dimension getPreferredSize()
                {
                        Dimension d1 = getMinimumSize();
                        Dimension d2 = super.getPreferredSize();
                        d1.width = d2.width;
                        return d1;
                }

                @Override
                public Dimension getMaximumSize()
                {
                        Dimension d = getMinimumSize();
                        d.width = 60000;
                        return d;
                }
   }
           
           
        /**
         * The flag is stored at once, but the header text and border are refreshed later on the
         * event dispatch thread; the lambda reads changed when it runs, so two quick calls both
         * apply the latest value.
         */
        public void setChanged(boolean c) {

            changed = c;
            SwingUtilities.invokeLater(() -> {
                jobsiteName.setText (TR.get(jobsite.title+": "+jobsite.description));
                if (changed) {
                    // A dashed green border marks a changed box; the else branch restores the same
                    // solid border that createGui and jobsite() set.
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                            BorderFactory.createDashedBorder(SmartzoneGuiConstants.positive_green, 3f, 3f, 1f, false)));
                } else {
                    setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5),
                            BorderFactory.createLineBorder(SmartzoneGuiConstants.clean, 3)));
                }
                repaint();
            });
	}
}
