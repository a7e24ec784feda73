/*
 * Builds an on-screen keyboard whose pages and key layout come from text files read at runtime,
 * sized to a fixed pixel width and height. readKeyboard opens a file and hands it to
 * DynamicKeyboard, which splits the text into [name] ... [/name] sections; createPage turns each
 * section's tokens into Key objects and gives each key a pixel rectangle. Finished keyboards and
 * pages go into the inherited keyboards and pages maps, and the first of each becomes current. A
 * page paints a black background and then each key at its rectangle; main loads every file named
 * in its arguments and shows the result in a window.
 */
package com.seltanex.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JFrame;

public class DynamicScreenKeyboard extends ScreenKeyboard {

	private static final long	serialVersionUID	= 1L;

	/**
	 * Spacings derive from the size: at 800x320, interLineSpacing is 320/40 = 8 and
	 * interKeySpacing is 800/128 = 6.
	 */
	int keyboardWidth, keyboardHeight, interLineSpacing, interKeySpacing;
	
	/**
	 * Minimum, preferred and maximum sizes are all set to the given size, so a layout cannot
	 * stretch the component away from the absolute pixel positions that createPage computes from
	 * these dimensions.
	 */
	public DynamicScreenKeyboard(int width, int height) {
		super();
		this.keyboardWidth = width;
		this.keyboardHeight = height;
		this.interLineSpacing = height / 40;
		this.interKeySpacing = width / 128;
		Dimension d = new Dimension(width, height);
		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);
		setVisible(false);
	}
	
	void readKeyboard(File f) {

		try ( FileInputStream in = new FileInputStream(f); ) {
			// The id is the file name with its extension removed, e.g. "qwerty.kbd" becomes
			// "qwerty".
			String name = f.getName().replaceAll(".kbd", "");
			DynamicKeyboard dynamicKeyboard = new DynamicKeyboard(name, in);
			
			keyboards.put(name, dynamicKeyboard);
			if (currentKeyboard == null) currentKeyboard = dynamicKeyboard;
			
		} catch (Exception ex) {
			// A file that cannot be opened or parsed only prints its stack trace, and no keyboard
			// is added for it.
			ex.printStackTrace();
		}		
	}


	class DynamicKeyboard extends Keyboard {

		/**
		 * A line that is exactly [name] opens a page and flushes any page already open; a line
		 * that is exactly [/name] flushes the open page. Lines outside a page are ignored, and an
		 * open page with no closing tag at end of input is never created.
		 */
		public DynamicKeyboard(String id, InputStream in) throws IOException {
			super(id);

			Pattern tag_open = Pattern.compile("\\[([^/\\]]+)\\]");
			Pattern tag_close = Pattern.compile("\\[/([^/\\]]+)\\]");
			try ( BufferedReader reader = new BufferedReader(new InputStreamReader(in)); ) {
				String page = null, line;
				ArrayList<String> keyboard_lines = new ArrayList<>();
				while ((line = reader.readLine()) != null) {
					Matcher m = tag_open.matcher(line); 
					if (m.matches()) {
						if (page != null) {
							createPage(page, keyboard_lines);
							keyboard_lines = new ArrayList<>();
						}
						page = m.group(1);
						continue;
					}
					m = tag_close.matcher(line);
					if (m.matches()) {
						createPage(page, keyboard_lines);
						keyboard_lines = new ArrayList<>();
						page = null;
						continue;
					}
					if (page != null) keyboard_lines.add(line);
				}
			}
		}


		/**
		 * Tokens are <name> for a special key, <label:action> for a labelled action key, 0xHH for
		 * a character given in hex, or otherwise a literal key whose code is its first character.
		 */
		private void createPage(String page, ArrayList<String> keyboard_lines) {
			ArrayList<ArrayList<Key>> keys = new ArrayList<>();
			for (String line : keyboard_lines) {
				if (line.trim().isEmpty()) continue;
				ArrayList<Key> key_line = new ArrayList<>();
				keys.add(key_line);

				// Blank lines are skipped and leading whitespace is trimmed, so no token is
				// empty.
				for (String key : line.trim().split("\\s+")) {
					if (key.startsWith("<") && key.endsWith(">")) {
						// special key
						key = key.substring(1);
						// Cuts at the last '>' so that only the closing bracket is removed.
						key = key.substring(0, key.lastIndexOf('>'));
						if      ("space".equals(key))     key_line.add(new Key("", ' ', 0, "space"));
						else if ("backspace".equals(key)) key_line.add(new Key("BACK", '\b', 0, "backspace"));
						else if ("chooser".equals(key))   key_line.add(new ChooserKey());
						else if ("up".equals(key))        key_line.add(new Key("Up", ' ', 2, "up"));
						else if ("down".equals(key))      key_line.add(new Key("Dn", ' ', 3, "down"));
						else if ("right".equals(key))     key_line.add(new Key(">", ' ', 4, "right"));
						else if ("left".equals(key))      key_line.add(new Key("<", ' ', 5, "left"));
						else if (key.indexOf(':') != -1) {
							int colon = key.indexOf(':');
							// "<abc:xyz>" gives the label "abc", the action string "xyz" and
							// action code 1; the colon makes it two units wide.
							key_line.add(new Key(key.substring(0, colon), (char)0, 1, key.substring(colon+1)));
						}
						else                              key_line.add(new Key(key, (char)0, 1, key));
					} else if (key.startsWith("0x")) {
						// "0x41" parses to 65, so the key both shows and types 'A'.
						char character = (char) Integer.parseInt(key.substring(2), 16);
						key_line.add(new Key(""+character, character, 0, null));
					} else {
						key_line.add(new Key(key, key.charAt(0), 0, null));
					}
				}
			}
			
			// Leaves a gap above the first row, below the last and between rows: 4 rows in 320 px
			// with spacing 8 gives (320 - 16 - 24) / 4 = 70. A page with no key rows makes the
			// divisor zero, and the division throws ArithmeticException.
			int key_height = (keyboardHeight - 2 * interLineSpacing - (keys.size() - 1) * interLineSpacing) / keys.size();
			int key_width = keyboardWidth; // to be reduced by width of widest line
			for (ArrayList<Key> line : keys) {
				int count = 0;
				for (Key k : line) count += k.getWidthMultiplier();
				// A row's available width, minus a gap at each end and between keys, is divided by
				// its total width units; the smallest result across rows makes the widest row fit.
				// Ten one-unit keys give (800 - 66) / 10 = 73.
				key_width = Math.min(key_width, (keyboardWidth - interKeySpacing * (line.size() + 1)) / count);
			}
			int y = interLineSpacing;
			for (ArrayList<Key> line : keys) {
				int key_count = 0;
				for (Key k : line) key_count += k.getWidthMultiplier();
				int line_width = key_count * key_width + (line.size() - 1) * interKeySpacing;
				// Subtraction binds tighter than the shift, so this is (keyboardWidth -
				// line_width) / 2. Ten 73 px keys span 730 + 54 = 784 px, so x = 8.
				int x = keyboardWidth - line_width >> 1;	// center the line
				for (Key k : line) {
					k.x1 = x;
					// Clamped so that no key reaches past the right edge.
					k.x2 = Math.min(x + key_width * k.getWidthMultiplier(), keyboardWidth - 1);
					k.y1 = y;
					k.y2 = y + key_height;
					x = k.x2 + interKeySpacing;
				}
				y += key_height + interLineSpacing;
			}

			ArrayList<Key> all_keys = new ArrayList<>();
			for (ArrayList<Key> line : keys) all_keys.addAll(line);
			DynamicKeyboardPage dynamicKeyboardPage = new DynamicKeyboardPage(page, all_keys.toArray(new Key[all_keys.size()]));
			if (currentPage == null) currentPage = dynamicKeyboardPage;
			pages.put(page, dynamicKeyboardPage);
		}

		
		/**
		 * Also serves as an Icon the size of the whole keyboard; keeps its own reference to the
		 * key array for painting.
		 */
		class DynamicKeyboardPage extends KeyboardPage implements Icon {

			Key[] keys;

			DynamicKeyboardPage(String id, Key[] keys) {
				super(id, keys);
				this.keys = keys;
			}

			
			@Override
			public int getIconHeight() {
				return keyboardHeight;
			}

			
			@Override
			public int getIconWidth() {
				return keyboardWidth;
			}

			
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor(Color.black);
				g.fillRect(x, y, keyboardWidth, keyboardHeight);
				// Key rectangles are relative to the page origin, so the icon's paint offset is
				// added.
				for (Key k : keys)
					k.paintIcon(c, g, x + k.x1, y + k.y1);
					
			}
		}
	}

	
	/**
	 * Holds a label plus the inherited argC (character), argS (action name) and action code;
	 * createPage uses code 0 for typing a character, 1 for named actions and 2–5 for the arrows.
	 */
	protected static class Key extends ActionMapping implements Icon {

		String text;


		protected Key() {
		}
		

		public Key(String text, char code, int actionCode, String action) {
			this.text = text;
			this.argC = code;
			this.argS = action;
			this.action = actionCode;
		}


		/*
		 * 		WIDTH UNIT	KEY
		 * 		2			action to go to another keyboard page
		 * 		3			chooser key
		 * 		2			backspace key
		 * 		8			spacebar
		 * 		1			key with a character (including arrow keys and control chars like enter)
		 */
		public int getWidthMultiplier() {
			// Order matters: the space key has argC ' ', so it must be matched by name before the
			// argC test; arrow keys also carry ' ' and so get one unit.
			if ("space".equals(argS))     return 8;
			if ("backspace".equals(argS)) return 2;
			if ("chooser".equals(argS))   return 3;
			if (argS != null && argS.indexOf(':') != -1) return 2;
			if (argC != 0)                return 1;
			return 2;
		}


		@Override
		public int getIconHeight() {
			return y2 - y1;
		}


		@Override
		public int getIconWidth() {
			return x2 - x1;
		}


		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			FontMetrics fm = g.getFontMetrics();
			int w = x2 - x1;
			int h = y2 - y1;
			
			g.setColor(Color.BLACK);
			// The fill stays one pixel inside the outline that is drawn next.
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
			
			g.setColor(KEY_COLOR);
			g.drawRect(x, y, w, h);

			// The text is centred horizontally, and its baseline is set at (h + ascent) / 2: h =
			// 70 with ascent 12 puts it 41 px down.
			g.drawString(text, x + (w - fm.stringWidth(text) >> 1), y + (h + fm.getAscent() >> 1));
		}
	}

		
	/**
	 * This key is a fake key with no label.  It just draws a graphic representing all the special caracters
	 * and nonprintables on a keyboard. This key is always of width multiplier 3.
	 * The character paged to is the chooser page is how we let the user select which character they really want.
	 *
	 */
	protected static class ChooserKey extends Key {

		/**
		 * The argS value "chooser" is what gives this key three width units.
		 */
		public ChooserKey() {
			this.argC = 0;
			this.argS = "chooser";
			this.action = 1;
		}


		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			int w = x2 - x1;
			int h = y2 - y1;
			
			g.setColor(Color.BLACK);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
			
			g.setColor(KEY_COLOR);
			g.drawRect(x, y, w, h);
			
			// One miniature cell per 8 px of width and at most four rows. A 219x70 key gives 27
			// columns of 3 px cells that are 9 px tall.
			int h_count = w / 8;
			int v_count = Math.min(4, h / 8);
			int spacing = 4;
			int key_width = (w - (h_count + 1) * spacing) / h_count;
			// Divides by v_count + 1 to leave one row of height for the bar drawn after the grid.
			int key_height = (h - (v_count + 2) * spacing) / (v_count + 1);
			int ky = y + spacing;
			for (int i = 0; i < v_count; ++i) {
				int kx = x + (w - ((key_width * h_count) + ((h_count - 1) * spacing))) / 2;
				for (int j = 0; j < h_count; ++j) {
					g.fillRect(kx, ky, key_width, key_height);
					kx += key_width + spacing;
				}
				ky += key_height + spacing;
			}
			
			// Draws a space-bar-like strip under the grid, inset from both sides.
			g.fillRect(x + (2 * (key_height + spacing)) + spacing, ky, w - 2 * (2 * key_height + spacing), key_height);

		}
	}
	
	
	/**
	 * Uses the same 800x320 size for the frame and the keyboard.
	 */
	public static void main (String[] args) {
		DynamicScreenKeyboard kbd = new DynamicScreenKeyboard(800, 320);
		for (String file : args)
			kbd.readKeyboard(new File(file));
		
		kbd.setVisible(true);
		JFrame f = new JFrame("Keyboard Test");
		f.setSize(800, 320);
		f.setContentPane(kbd);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
		
	}
}
