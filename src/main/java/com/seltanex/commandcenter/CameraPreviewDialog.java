package com.seltanex.commandcenter;

import com.seltanex.gui.TR;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Opened by a click on a camera's thumbnail: shows a full-size still from the camera (1280x720,
 * fetched by {@link PowerUnitCamera#getImage}), with buttons to fetch a new still and to open
 * the camera's web player.
 */
public class CameraPreviewDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	private final PowerUnitCamera camera;
	private final JLabel imageLabel;

	public CameraPreviewDialog(Frame parent, String title, PowerUnitCamera camera)
	{
		super(parent, title, false);
		this.camera = camera;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		imageLabel = new JLabel(TR.get("Loading..."), SwingConstants.CENTER);
		imageLabel.setPreferredSize(new Dimension(1280, 720));

		JButton refreshButton = new JButton(TR.get("Refresh"));
		refreshButton.addActionListener(ev -> fetchImage());
		JButton playerButton = new JButton(TR.get("Open Video Player"));
		playerButton.addActionListener(ev -> camera.manageCamera());
		JButton closeButton = new JButton(TR.get("Close"));
		closeButton.addActionListener(ev -> dispose());

		Box buttons = Box.createHorizontalBox();
		buttons.add(Box.createHorizontalGlue());
		buttons.add(refreshButton);
		buttons.add(playerButton);
		buttons.add(closeButton);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(imageLabel, BorderLayout.CENTER);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(parent);
		setVisible(true);

		fetchImage();
	}

	/** Fetches a new full-size still into the dialog; the label shows progress meanwhile. */
	private void fetchImage()
	{
		camera.getImage(imageLabel, false, true, imageLabel);
	}
}
