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
	private static final long serialVersionUID = 1L;

	// The target rectangle that the keyboard will fill.
	int keyboardWidth;
	int keyboardHeight;
	int interLineSpacing; // inter-keyboard-line vertical spacing.
	int interKeySpacing; // horizontal

	public DynamicScreenKeyboard(int width, int height) {
		keyboardWidth = width;
		keyboardHeight = height;

		// Spacing scales with the target size; for example 800 by 320 gives 6 pixels between keys
		// and 8 between lines.
		interLineSpacing = height / 40;
		interKeySpacing = width / 128;

		Dimension d = new Dimension(width, height);

		setMinimumSize(d);
		setPreferredSize(d);
		setMaximumSize(d);

		setVisible(false);
	}

	void readKeyboard (File f)
	{
		try (FileInputStream in = new FileInputStream(f)) {
			// replaceAll takes a regex, so the dot matches any character and every match is
			// removed, not only a trailing ".kbd" extension.
			String name = f.getName().replaceAll(".kbd", "");
			DynamicKeyboard dynamicKeyboard = new DynamicKeyboard(name, in);
			keyboards.put(name, dynamicKeyboard);

			// The first keyboard that loads without error becomes the current one; later files
			// only add entries to the map. A file that throws is logged and skipped.
			if (currentKeyboard == null) {
				currentKeyboard = dynamicKeyboard;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/* ************************ ADD NEW KEY TYPES HERE **************************************************  */
	protected static class Key extends ActionMapping implements Icon {
		String text;

		protected Key() {
		};

		public Key (String text, char code, int actionCode, String action) {
			this.text = text;
			this.argC = code;
			this.argS = action;
			this.action = actionCode;
		}

		/**
		 * Using the action string, determine how many normal keys worth of space this key takes up,
		 * and return that number.  Space takes up 8, for example, while left arrow only takes up 1.  This info is
		 * used by the page icon generator to work out how large the keys should be.
		 * @return	An integer 1 to 8 determining how many multiples this key should take up on the width of the canvas.
		 */
		public int getWidthMultiplier () {
			// Checks run in order: the named actions first, then any "label:action" key, then keys
			// carrying a character. Action keys built with code 0 and no colon fall through to the
			// default of 2.
			if ("space".equals(argS))
				return 8;
			if ("backspace".equals(argS))
				return 2;
			if ("chooser".equals(argS))
				return 3;
			if (argS != null && argS.indexOf(':') != -1)
				return 2;
			if (argC != 0)
				return 1;

			return 2;
		}

		@Override
		public int getIconHeight () {
			return y2 - y1;
		}

		@Override
		public int getIconWidth () {
			return x2 - x1;
		}

		@Override
		public void paintIcon (Component c, Graphics g, int x, int y) {
			final FontMetrics fm = g.getFontMetrics();

			final int w = x2 - x1;
			final int h = y2 - y1;

			// draw key
			g.setColor(Color.BLACK);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
			g.setColor(KEY_COLOR);
			g.drawRect(x, y, w, h);

			// draw text

			g.drawString(text, x + (w - fm.stringWidth(text) >> 1), y + (h + fm.getAscent() >> 1));
		}
	}

	protected static class ChooserKey extends Key {
		public ChooserKey () {
			argC = '\0';
			argS = "chooser";
			action = 1;
		}

		@Override
		public void paintIcon (Component c, Graphics g, int x, int y) {
			final int w = x2 - x1;
			final int h = y2 - y1;

			// draw key
			g.setColor(Color.BLACK);
			g.fillRect(x + 1, y + 1, w - 1, h - 1);
			g.setColor(KEY_COLOR);
			g.drawRect(x, y, w, h);

			// draw key squares
			final int spacing = 4;
			// One square per 8 pixels of width, and at most 4 rows. A key narrower than 8 pixels
			// makes h_count zero and the next line divides by zero.
			final int h_count = w / 8;
			final int v_count = Math.min(4, h / 8);
			final int key_width = (w - (h_count + 1) * spacing) / h_count;
			// One extra row of height is reserved for the space bar drawn below the squares.
			final int key_height = (h - (v_count + 2) * spacing) / (v_count + 1);

			int ky = y + spacing;
			for (int i = 0; i < v_count; ++i) {

				int kx = x + (w - (key_width * h_count + (h_count - 1) * spacing)) / 2;

				for (int j = 0; j < h_count; ++j) {
					g.fillRect(kx, ky, key_width, key_height);
					kx += key_width + spacing;
				}
				ky += key_height + spacing;
			}

			// draw space bar
			g.fillRect(x + 2 * (key_height + spacing) + spacing, ky, w - 2 * (2 * key_height + spacing), key_height);
		}
	}

	class DynamicKeyboard extends Keyboard {
		public DynamicKeyboard (String id, InputStream in) throws IOException {
			super(id);

			final Pattern tag_open = Pattern.compile("\\[([^/\\]]+)\\]");
			final Pattern tag_close = Pattern.compile("\\[/([^/\\]]+)\\]");

			try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
				String line;
				String page = null;
				ArrayList<String> keyboard_lines = new ArrayList<String>();
				while ((line = reader.readLine()) != null) {
					// is this the open tag of a new page?
					Matcher m = tag_open.matcher(line);
					// An open tag while a page is still open ends that page first, so a close tag
					// is optional between pages. Lines outside any page are ignored. A page left
					// open at end of input is never created.
					if (m.matches()) {
						if (page != null) {
							createPage(page, keyboard_lines);
							keyboard_lines = new ArrayList<String>();
						}
						page = m.group(1);
						continue;
					}

					// is this the close tag of the current page?
					m = tag_close.matcher(line);
					if (m.matches()) {
						// A close tag with no open page still calls createPage with a null page
						// name.
						createPage(page, keyboard_lines);
						keyboard_lines = new ArrayList<String>();
						page = null;
						continue;
					}

					// otherwise it's just a keyboard line
					if (page != null) {
						keyboard_lines.add(line);
					}
				}
			}
		}

		/**
		 * Create a page for the keyboard, using a set of strings that represents the lines of keys in that page.  A
		 * KeyboardPage containing icon representations of all keys will be added to the keyboard's <code>pages</code>.
		 *
		 * @param page				String identifier for the new page
		 * @param keyboard_lines	Array of the lines of the new keyboard.
		 */
		private void createPage (String page, ArrayList<String> keyboard_lines) {
			// split lines into individual key definitions
			ArrayList<ArrayList<Key>> keys = new ArrayList<ArrayList<Key>>();

			for (String line : keyboard_lines) {
				if (line.trim().isEmpty()) continue;
				ArrayList<Key> key_line = new ArrayList<>();
				keys.add(key_line);

				for (String key : line.trim().split("\\s+")) {
					// Angle-bracket tokens are named actions; a "label:action" token shows the
					// label and sends the action string. Any other bracketed name becomes a key
					// whose label and action are the name itself.
					if (key.startsWith("<") && key.endsWith(">")) {
						key = key.substring(1);
						key = key.substring(0, key.lastIndexOf('>'));
						if ("space".equals(key))
							key_line.add(new Key("", ' ', 0, "space"));
						else if ("backspace".equals(key))
							key_line.add(new Key("BACK", (char) 8, 0, "backspace"));
						else if ("chooser".equals(key))
							key_line.add(new ChooserKey());
						else if ("up".equals(key))
							key_line.add(new Key("Up", ' ', 2, "up"));
						else if ("down".equals(key))
							key_line.add(new Key("Dn", ' ', 3, "down"));
						else if ("right".equals(key))
							key_line.add(new Key(">", ' ', 4, "right"));
						else if ("left".equals(key))
							key_line.add(new Key("<", ' ', 5, "left"));
						else if (key.indexOf(':') != -1) {
							final int colon = key.indexOf(':');
							key_line.add(new Key(key.substring(0, colon), (char) 0, 1, key.substring(colon + 1)));
						} else
							key_line.add(new Key(key, (char) 0, 1, key));
					} else if (key.startsWith("0x")) {
						// unicode character
						char character = (char) Integer.parseInt(key.substring(2), 16);
						key_line.add(new Key("" + character, character, 0, null));
					} else {
						// this is a normal key
						key_line.add(new Key(key, key.charAt(0), 0, null));
					}
				}
			}

			// Reserves one spacing above and one below the block plus one between each pair of
			// lines. Example: height 320 gives spacing 8; with 4 lines, (320 - 16 - 24) / 4 = 70
			// pixels per key. An empty page would divide by zero here.
			final int key_height = ((keyboardHeight - 2 * interLineSpacing) - (keys.size() - 1) * interLineSpacing) / keys.size();
			int key_width = keyboardWidth;

			// determine the key width from the line that needs the most room.
			for (ArrayList<Key> line : keys) {

				int count = 0;
				for (Key k : line)
					count += k.getWidthMultiplier();

				// The narrowest unit width over all lines wins, so every line uses the same unit.
				// Example: width 800 gives key spacing 6; a line of 10 single keys gives (800 -
				// 66) / 10 = 73. Blank lines are skipped when the keys are split, so no line
				// reaches this point empty.
				key_width = Math.min(key_width, (keyboardWidth - interKeySpacing * (line.size() + 1)) / count);
			}

			// lay out the keys line by line, each line centred horizontally
			int y = interLineSpacing;
			for (ArrayList<Key> line : keys) {
				// calculate total length of keys
				int key_count = 0;
				for (Key k : line)
					key_count += k.getWidthMultiplier();

				int line_width = key_count * key_width + (line.size() - 1) * interKeySpacing;

				// Centres the line; the shift binds after the subtraction, so this is
				// (keyboardWidth - line_width) / 2.
				int x = keyboardWidth - line_width >> 1;

				for (Key k : line) {
					k.x1 = x;
					// Clamped so a key never reaches past the last pixel column; the next key
					// starts after this clamped edge plus the spacing.
					k.x2 = Math.min(x + key_width * k.getWidthMultiplier(), keyboardWidth - 1);
					k.y1 = y;
					k.y2 = y + key_height;
					x = k.x2 + interKeySpacing;
				}
				y += key_height + interLineSpacing;
			}
			// create custom icon
			ArrayList<Key> all_keys = new ArrayList<>();
			for (ArrayList<Key> line : keys)
				all_keys.addAll(line);

			DynamicKeyboardPage dynamicKeyboardPage = new DynamicKeyboardPage(page, all_keys.toArray(new Key[all_keys.size()]));
			// The first page parsed becomes the current page. A repeated page name replaces the
			// earlier entry in the map.
			if (currentPage == null) {
				currentPage = dynamicKeyboardPage;
			}
			pages.put(page, dynamicKeyboardPage);
		}

		class DynamicKeyboardPage extends KeyboardPage implements Icon {
			Key[] keys;

			DynamicKeyboardPage (String id, Key[] keys) {
				super(id, keys);
				this.keys = keys;
			}

			@Override
			public int getIconHeight () {
				return keyboardHeight;
			}

			@Override
			public int getIconWidth () {
				return keyboardWidth;
			}

			@Override
			public void paintIcon (Component c, Graphics g, int x, int y) {
				// clear image
				g.setColor(Color.black);
				g.fillRect(x, y, keyboardWidth, keyboardHeight);

				// paint the individual key icons
				for (Key k : keys)
					k.paintIcon(c, g, x + k.x1, y + k.y1);
			}
		}

	}

	public static void main (String args[]) {
		// Create the keyboard.
		DynamicScreenKeyboard kbd = new DynamicScreenKeyboard(800, 320);

		// initialize it with some files
		for (String file : args)
			kbd.readKeyboard(new File(file));

		// setup and display
		JFrame f = new JFrame("Keyboard Test");
		f.setSize(800, 320);
		f.setContentPane(kbd);
		f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		f.setVisible(true);
	}
}
