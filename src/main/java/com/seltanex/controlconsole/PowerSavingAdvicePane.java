/*
 * Shows a help text on saving power and offers three choices: enable Adaptive Blanking alone,
 * enable it together with the three-line font set, or cancel. The text is loaded once in the
 * constructor through TR.get(File), and an error message takes its place if reading fails.
 * Adaptive Blanking is the Power Saving Mode key set through InformationDaemon. setFontSet
 * switches fonts by copying a per-language font list over the active fontList.txt.
 */
package com.seltanex.controlconsole;

import com.seltanex.gui.TR;
import com.seltanex.info.InformationDaemon;
import com.seltanex.util.ControlPane;
import com.seltanex.util.MediaFetcher;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class PowerSavingAdvicePane extends JPanel implements ControlPane, ActionListener {

	private MediaFetcher mediaFetcher;
	
	private JTextArea info;
	private JScrollPane sp;

	// Our buttons.
	JButton bothButton;
	JButton adaptiveButton;
	JButton cancelButton;

	String text;
	
	public PowerSavingAdvicePane(MediaFetcher mediaFetcher) {
		this.mediaFetcher = mediaFetcher;
		setOpaque(true);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		try {
			File f = new File("/usr/share/doc/conserving_power.txt");
	        // Read once here; showPane does not reload it.
	        text = TR.get(f);
		} catch (IOException ex) {
			ex.printStackTrace();
			text = TR.get("Unable to read help text.") + " (" + ex + ")";
		}
		
		add(Box.createVerticalStrut(2));
		
		info = new JTextArea(text);
		info.setHighlighter(null);
		info.setEditable(false);
		info.setLineWrap(true);
		info.setWrapStyleWord(true);
		info.setAlignmentX(Component.CENTER_ALIGNMENT);
		info.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		info.setMargin(new Insets(4,8,4,8));

		sp = new JScrollPane(info);
		sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		sp.setPreferredSize(new Dimension(1000, 1000));
		add(sp);

		add(Box.createVerticalStrut(8));

		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.LINE_AXIS));
		add(bp);
		
		add(Box.createVerticalStrut(8));

		AbstractButton ab;

		bp.add(Box.createHorizontalGlue());
		
		
		ab = bothButton = new JButton(TR.get("Both"));
		ab.setMargin(ControlConsole.buttonMargins);
		ab.setBackground(ControlConsole.OK_COLOR);
		bp.add(ab);
		ab.addActionListener(this);

		bp.add(Box.createHorizontalStrut(20));

		ab = adaptiveButton = new JButton(TR.get("Adaptive Blanking"));
		ab.setBackground(Color.YELLOW);
		ab.setMargin(ControlConsole.buttonMargins);
		bp.add(ab);
		ab.addActionListener(this);

		bp.add(Box.createHorizontalStrut(20));
		
		ab = cancelButton = new JButton(TR.get("Cancel"));
		ab.setMargin(ControlConsole.buttonMargins);
		ab.setBackground(ControlConsole.CANCEL_COLOR);
		bp.add(ab);
		ab.addActionListener(this);

		bp.add(Box.createHorizontalGlue());
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();

		if(source == cancelButton) {
			ControlConsole.goBack();
		}

		// Goes back even when the setting failed, after showing the error message.
		if(source == adaptiveButton) {
			try {
				InformationDaemon.setConfiguration("Power Saving Mode", "true");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking."));
			}

			ControlConsole.goBack();
		}

		if(source == bothButton) {

			// Each step has its own try, so a failed power-saving write does not stop the font
			// switch, and the console moves on to pane 52 whatever the outcome.
			try {
				InformationDaemon.setConfiguration("Power Saving Mode", "true");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to enable Adaptive Blanking."));
			}
			
			try {
				setFontSet("threeline");
			} catch (IOException ex) {
				mediaFetcher.showText(TR.get("Unable to enable 3-Line Mode."));
			}

			ControlConsole.go(52);
		}
		
	}

	/**
	 * Copies /usr/share/fonts/<language>_fontList.txt over /usr/share/fonts/fontList.txt; e.g.
	 * "threeline" reads threeline_fontList.txt. The buffer is sized from the source length and the
	 * loop handles reads that return fewer bytes. A missing source gives length 0 and then
	 * FileNotFoundException from the FileInputStream constructor, before the target is opened.
	 */
	public static void setFontSet(String language) throws IOException {
		File src = new File("/usr/share/fonts/" + language + "_fontList.txt");

		int size = (int)src.length();
		
		byte[] buffer = new byte[size];
		
		FileInputStream in = new FileInputStream(src);
		RandomAccessFile out = new RandomAccessFile("/usr/share/fonts/fontList.txt", "rw");

		int count;
		while((count = in.read(buffer)) > 0)
			out.write(buffer, 0, count);
		
		// Truncates the target to the source size so a longer previous list leaves no trailing
		// bytes; sync then forces the data to the storage device before closing.
		out.setLength(size);
		out.getFD().sync();
		out.close();
		in.close();
	}

	@Override
	public void showPane(boolean forward) {
		ControlConsole.setCenter(this, null);
		info.invalidate();
	}

	@Override
	public void hidePane() {		
	}

	@Override
	public JComponent getJComponent() {
		return this;
	}
	
	@Override
	public boolean switchTextLanguage() {
		return false;
	}
	
	@Override
	public void dispose() {
		System.out.println("FIXME: implement " + getClass() + ".dispose()!");
	}
}
