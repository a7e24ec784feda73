package com.seltanex.commandcenter;

import com.seltanex.display.SolartechVsAgile;
import com.seltanex.gui.TR;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * An undecorated pop-up menu that sets the font set on a group of message boards, the
 * counterpart of {@link SetAdaptiveBlankingDialog}. The choices and their ids are the ones of
 * the "Font Set" menu of a single unit.
 */
public class SetFontsetDialog extends JDialog
{
	private static final long serialVersionUID = 1L;

	/** Menu text and font set id, as in the CMS Unit menu's "Font Set" submenu. */
	private static final String[][] FONTSETS = {
		{"US DOT", "english"},
		{"US DOT Power Miser", "us_road_safety_power_miser"},
		{"STD US DOT 3-Line", "threeline"},
		{"International", "international"},
		{"French Canadian", "canadian"},
		{"French Canadian MTO", "frenchcanadian"},
		{"MTQ", "mtq"},
	};

	private static final String[][] AGILE_FONTSETS = {
		{"Agile Displays", "agile"},
	};

	private final UnitManagerUI uiManager;
	private final Component componentToPositionRelativeTo;
	private PowerUnit[] units;

	public SetFontsetDialog(UnitManagerUI m, Component componentToPositionRelativeTo)
	{
		uiManager = m;
		this.componentToPositionRelativeTo = componentToPositionRelativeTo;
		createGUI();
	}

	private void createGUI()
	{
		setUndecorated(true);

		JPanel c = new JPanel();
		setContentPane(c);
		c.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(), BorderFactory.createLoweredBevelBorder()), BorderFactory.createLineBorder(Color.BLACK, 2)));

		String[][] fontsets = SolartechVsAgile.agility ? AGILE_FONTSETS : FONTSETS;
		c.setLayout(new GridLayout(fontsets.length + 1, 1));

		AbstractButton button;
		for (String[] fontset : fontsets) {
			final String id = fontset[1];
			button = new JButton(TR.get(fontset[0]));
			c.add(button);
			button.addActionListener((ev) -> { setFontset(id); });
		}

		button = new JButton(TR.get("Cancel"));
		c.add(button);
		button.addActionListener((ev) -> { setVisible(false); });

		pack();
	}

	/** Queues the change for the units passed to the latest show call, then hides the menu. */
	private void setFontset(String fontsetID)
	{
		uiManager.queueAction(new SetFontSetAction(units, fontsetID));
		setVisible(false);
	}

	/** The units must be set before the dialog appears, because the buttons act on them. */
	public void show(PowerUnit[] units)
	{
		this.units = units;
		setVisible(true);
	}

	/** Places the dialog just to the left of the anchor component, like the blanking menu. */
	@Override
	public void setVisible(boolean v)
	{
		if (v && componentToPositionRelativeTo.isShowing()) {
			Point p = componentToPositionRelativeTo.getLocationOnScreen();
			setLocation(p.x - getWidth() - 1, p.y + 1);
		}
		super.setVisible(v);
		setAlwaysOnTop(v);
	}
}
