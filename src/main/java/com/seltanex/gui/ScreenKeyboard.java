package com.seltanex.gui;

import com.seltanex.controlconsole.ControlConsole;
import com.seltanex.util.ExtensionFilter;
import com.seltanex.util.TextEditor;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

public abstract class ScreenKeyboard extends JComponent implements MouseListener
{
	// ---------------------------------------------------------------------------------------------
	// static object instanciation and some basic constants
	// ---------------------------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	/** The code for an action that inserts a single character. */
	public static final int ACTION_CODE     = 0;
	/** The code for an action that switches to a new keyboard. */
	public static final int ACTION_KEYBOARD = 1;
	
	/** Special Codes for up, down, right, and left arrow keys. */
	public static final int ACTION_UP    = 2;
	public static final int ACTION_DOWN  = 3;
	public static final int ACTION_RIGHT = 4;
	public static final int ACTION_LEFT  = 5;

	protected static final Color KEY_COLOR = new Color(218, 255, 56);
	// Instance of the screen keyboard in use.  Only one is ever instanciated at a time.
	protected static ScreenKeyboard screenKeyboard;
	protected static boolean keyboardVisible;

	private static final Object initLock = new Object();

	public static ScreenKeyboard getKeyboard() {
		synchronized(initLock) {
			if(screenKeyboard == null) {
				
				File[] listFiles = new File("/usr/share/keyboards").listFiles(new ExtensionFilter("Keyboards", "kbd"));
				if(listFiles != null && listFiles.length > 0) {
					// we found keyboards, so let's make one
					DynamicScreenKeyboard kbd = new DynamicScreenKeyboard(ControlConsole.screenDimension.width, Math.min(320, ControlConsole.screenDimension.height / 2));

					Arrays.sort(listFiles);
					for(File file : listFiles)
						kbd.readKeyboard(file);
					
					kbd.chooser = kbd.new ChooserKeyboard();
					screenKeyboard = kbd;
				}
				else {
					// we didn't find keyboards, so fall back to the builtin keyboard
					ImageScreenKeyboard kbd = new ImageScreenKeyboard();
					kbd.chooser = kbd.new ChooserKeyboard();
					screenKeyboard = kbd;
				}
			}
		}
		
		return screenKeyboard;
	}
	
	// ---------------------------------------------------------------------------------------------
	// instance methods and members
	// ---------------------------------------------------------------------------------------------

	protected RepaintListener repaintListener = null;
	protected JTextComponent jTarget = null;
	protected TextEditor bTarget = null;
	protected ActionMapping activeMapping = null;
	protected Keyboard currentKeyboard = null;
	protected HashMap<String, Keyboard> keyboards = new HashMap<String, Keyboard>();
	ChooserKeyboard chooser;

	ScreenKeyboard() {
		addMouseListener(this);
	}
	
	public void clearTarget() {
		jTarget = null;
		bTarget = null;
	}

	public void setTarget(JTextComponent target) {
		this.jTarget = target;
		this.bTarget = null;
		target.requestFocusInWindow();
	}

	public void setTarget(TextEditor target) {
		this.jTarget = null;
		this.bTarget = target;
		if(target instanceof JComponent)
			((JComponent)target).requestFocusInWindow();
	}
	
	public void hideKeyboard() {
		if(keyboardVisible && screenKeyboard != null)
			screenKeyboard.setVisible(false);
		keyboardVisible = false;
	}
	
	public void showKeyboard() {
		if(screenKeyboard != null) {
			screenKeyboard.setVisible(true);
			screenKeyboard.invalidate();
			keyboardVisible = true;
		}
	}

	public void setRepaintListener(RepaintListener listener) {
		repaintListener = listener;
	}
	
	public void clearRepaintListener() {
		repaintListener = null;
	}
	
	public static void reinitialize() {
		ImageScreenKeyboard.reinitialize();
	}

	// ---------------------------------------------------------------------------------------------
	// extend the JComponent class
	// ---------------------------------------------------------------------------------------------

	public boolean isOpaque()
	{
		return true;
	}
	
	public void paintComponent(Graphics g) {
		currentKeyboard.currentPage.paintIcon(this, g, 0, 0);

		if(activeMapping != null) {
			g.setColor(KEY_COLOR);
			g.fillRect(activeMapping.x1, activeMapping.y1, activeMapping.x2 - activeMapping.x1, activeMapping.y2 - activeMapping.y1);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// implement the MouseListener interface
	// ---------------------------------------------------------------------------------------------

	protected void setCurrentKeyboard(String name) {
		if("chooser".equals(name)) {
			currentKeyboard = chooser;
			repaint();
			return;
		}
		if(currentKeyboard != null) {
			KeyboardPage page = currentKeyboard.pages.get(name);
			if(page != null) {
				currentKeyboard.setCurrentPage(page);
				return;
			}
		}

		Keyboard k = keyboards.get(name);
		if(k != null) {
			currentKeyboard = k;
			repaint();
			return;
		}
		
		for(Keyboard kbd : keyboards.values()) {
			KeyboardPage page = kbd.pages.get(name);
			if(page != null) {
				currentKeyboard = kbd;
				currentKeyboard.setCurrentPage(page);
				repaint();
				return;
			}
		}
	}


	@Override public void mouseClicked(MouseEvent ev) {}
	@Override public void mouseEntered(MouseEvent ev) {}
	@Override public void mouseExited(MouseEvent ev) {}

	@Override
	public void mousePressed(MouseEvent ev)
	{
		// locate key mapping for event
		ActionMapping m = currentKeyboard.currentPage.findAction(ev.getX(), ev.getY());
		// do nothing if none found
		if(m == null || (activeMapping != null && m == activeMapping))
			return;
		
		activeMapping = m;
		paintImmediately(activeMapping.x1, activeMapping.y1, activeMapping.x2 - activeMapping.x1, activeMapping.y2 - activeMapping.y1);
		if(repaintListener != null)
			repaintListener.repaintRequested(activeMapping.x1, activeMapping.y1, activeMapping.x2 - activeMapping.x1, activeMapping.y2 - activeMapping.y1);

		// activate the key
		activateMapping(activeMapping);
	}
	
	@Override
	public void mouseReleased(MouseEvent ev)
	{
		ActionMapping m = activeMapping;
		activeMapping = null;
		if(m != null) {
			paintImmediately(m.x1, m.y1, m.x2 - m.x1, m.y2 - m.y1);
			if(repaintListener != null)
				repaintListener.repaintRequested(m.x1, m.y1, m.x2 - m.x1, m.y2 - m.y1);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// the keyboard specific methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * Handle a press/release of a key mapping.
	 */
	protected void activateMapping(ActionMapping m)
	{
		if ( m.action == ACTION_CODE )
		{
			char code = m.argC;
			
			if ( jTarget != null )
			{
				int pos = jTarget.getCaretPosition();
				String text = jTarget.getText();
				StringBuffer buf = new StringBuffer();
				
				int selStart = jTarget.getSelectionStart();
				int selEnd   = jTarget.getSelectionEnd();
				if ( selStart < selEnd )
				{
					buf.append(text.substring(0, selStart));
					int textlen = text.length();
					if ( selEnd < textlen )
						buf.append(text.substring(selEnd, textlen));
					text = buf.toString();
					buf.delete(0, buf.length());
					pos = selStart;
				}
				
				// convert arabic digits to European digits
				if ( '\u0660' <= code  &&  code <= '\u0669' )
					code = (char) (code - 0x0660 + '0');
				
				if ( code == '\b' )  //delete
				{
					if ( pos > 0 && selStart >= selEnd )
					{
						// delete the character before the cursor from the text
						buf.append(text.substring(0, pos-1));
						buf.append(text.substring(pos, text.length()));
					} else {
						// at the beggining of the line, or a selection was deleted above, so there
						// is no more text to delete.
						buf.append( text );
					}
				}
				else if ( code == '\u000e' ) {
					moveCaretRight( null );
					return;
				}
				else if ( code == '\u000f' ) {
					moveCaretLeft();
					return;
				}
				// not at the end of text, then insert
				else if ( pos < text.length() )
				{
					buf.append(text.substring(0, pos));
					buf.append(code);
					buf.append(text.substring(pos, text.length()));
				}
				// at the end of text, then append the new letter
				else {
					buf.append( text );
					buf.append( code );
				}
				jTarget.setText( buf.toString() );
			}
		
			if ( bTarget != null )
			{
				switch ( code ) {
				   case '\b':
					   bTarget.deleteChar();
					   break;
				   case '\u000e':
					   moveCaretRight(null);
					   break;
				   case '\u000f':
					   moveCaretLeft();
					   break;
				   default:
					   bTarget.insertChar(code);
				}
			}
		}
		else if ( m.action == ACTION_KEYBOARD )
		{
			// change the keyboard
			setCurrentKeyboard( m.argS );
			activeMapping = null;
			repaint();
			if(repaintListener != null)
				repaintListener.repaintRequested();
		} else if(m.action == ACTION_RIGHT) {
			moveCaretRight(null);
		} else if(m.action == ACTION_LEFT) {
			moveCaretLeft();
		} else if(m.action == ACTION_UP) {
			moveCaretUp();
		} else if(m.action == ACTION_DOWN) {
			moveCaretDown();
		}
	}

	private void moveCaretUp() {
		if(jTarget != null) {
			jTarget.setCaretPosition(0);
		}
		if(bTarget != null) {
			bTarget.moveCaretUp();
		}
	}

	private void moveCaretDown() {
		if(jTarget != null) {
			jTarget.setCaretPosition(jTarget.getText().length());
		}
		if(bTarget != null) {
			bTarget.moveCaretDown();
		}
	}

	private void moveCaretRight(String text) {
		if(jTarget != null) {
			int length = text != null ? text.length() : jTarget.getText().length();
			jTarget.setCaretPosition(min(jTarget.getCaretPosition() + 1, length));
		}
		if(bTarget != null) {
			bTarget.setCaretPosition(bTarget.getCaretPosition() + 1);
		}
	}

	private void moveCaretLeft() {
		if(jTarget != null) {
			jTarget.setCaretPosition(max(jTarget.getCaretPosition() - 1, 0));
		}
		if(bTarget != null) {
			bTarget.setCaretPosition(bTarget.getCaretPosition() - 1);
		}
	}

	protected class Keyboard implements Comparable<Keyboard> {
		public final String name;
		protected final HashMap<String, KeyboardPage> pages = new HashMap<String, KeyboardPage>();
		KeyboardPage currentPage;
		public int chooserLayoutX;
		public int chooserLayoutY;
		public int chooserLayoutWidth;
		public int chooserButtonWidth;
		
		public Keyboard(String id) { this.name = id; }

		public void setCurrentPage(KeyboardPage page) {
			currentPage = page;
			repaint();
		}

		@Override
		public int compareTo(Keyboard other) { return name.compareToIgnoreCase(other.name); }
	}
	
	protected abstract static class KeyboardPage implements Comparable<KeyboardPage>, Icon {

		protected final String id;
		protected final ActionMapping[] keys;
		
		KeyboardPage(String id, ActionMapping[] keys) {
			this.id = id;
			this.keys = keys;
		}

		public ActionMapping findAction(int x, int y) {
			for(ActionMapping k : keys)
				if(k.x1 <= x && x <= k.x2 && k.y1 <= y && y <= k.y2)
					return k;
			return null;
		}
		
		@Override
		public int compareTo(KeyboardPage other) { return id.compareToIgnoreCase(other.id); }
		
		@Override
		public abstract int getIconHeight();
		
		@Override
		public abstract int getIconWidth();
		
		@Override
		public abstract void paintIcon(Component c, Graphics g, int x, int y);
	
	}
	
	/** This is a class to hold information about how a keyboard key responds to press/release events. */
	protected static class ActionMapping {

		public int x1, y1, x2, y2;
		public int action;
		public char argC;
		public String argS;
		
		public ActionMapping() { }

		public ActionMapping(int x1, int y1, int x2, int y2, int action, char argC, String argS) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.action = action;
			this.argC = argC;
			this.argS = argS;
		}

		public ActionMapping(DataInput in) throws IOException {
			x1 = in.readUnsignedShort();
			y1 = in.readUnsignedShort();
			x2 = in.readUnsignedShort();
			y2 = in.readUnsignedShort();
			action = in.readUnsignedByte();
			switch (action) {
			case ACTION_CODE:     argC = in.readChar();  break;
			case ACTION_KEYBOARD: argS = in.readUTF();   break;
			}
		}
	}
	
	class ChooserKeyboard extends Keyboard {
		
		final int v_padding = 8;
		final int h_padding = 24;
		final int inter_button_padding = 32;
		final int w, h;
		
		final ArrayList<ActionMapping> mappings = new ArrayList<>();
		boolean setupMappings = false;
		
		public ChooserKeyboard() {
			super("chooser");
			
			w = currentKeyboard.currentPage.getIconWidth();
			h = currentKeyboard.currentPage.getIconHeight();
			
			setupMappings();
			currentPage = new ChooserPage("chooser", mappings.toArray(new ActionMapping[mappings.size()]));
			pages.put("chooser", currentPage);
		}
		
		class ChooserPage extends KeyboardPage {
			
			ChooserPage(String id, ActionMapping[] keys) {
				super(id, keys);
			}
			
			@Override
			public int getIconHeight() { return h; }
			
			@Override
			public int getIconWidth() { return w; }
			
			@Override
			public void paintIcon(Component c, Graphics g, int x, int y) {
				FontMetrics fm = g.getFontMetrics();
				int ascent = fm.getAscent();
				int stringHeight = fm.getHeight();
				
				int button_height = stringHeight + v_padding * 2 + 2;
				
				g.setColor(Color.BLACK);
				g.fillRect(0, 0, w, h);
				
				g.setColor(KEY_COLOR);
				
				for(Keyboard k : keyboards.values()) {
					g.drawRect(k.chooserLayoutX, k.chooserLayoutY, k.chooserButtonWidth, button_height);
					g.drawString(k.name, k.chooserLayoutX + 1 + (k.chooserButtonWidth - k.chooserLayoutWidth) / 2, k.chooserLayoutY + 1 + v_padding + ascent + 1);
				}
			}
		}
		
		
		private void setupMappings() {
			int stringHeight = h / 8;
			int button_height = stringHeight + v_padding * 2 + 2;
			
			int x = 2;
			int y = v_padding * 2;
			int button_width = 0;
			
			ArrayList<Keyboard> column = new ArrayList<Keyboard>();
			ArrayList<Keyboard> kbds = new ArrayList<Keyboard>(keyboards.values());
			Collections.sort(kbds);
			
			for(Keyboard k : kbds) {
				column.add(k);
				int sw = w / 4;
				button_width = Math.max(button_width, sw + h_padding * 2 + 2);
				k.chooserLayoutX = x;
				k.chooserLayoutY = y;
				k.chooserLayoutWidth = sw;
				y += button_height + inter_button_padding;
				
				if(y + button_height > h) {
					for(Keyboard ck : column)
						ck.chooserButtonWidth = button_width;
					y = v_padding * 2;
					x += button_width + h_padding;
					button_width = 0;
					column.clear();
				}
				
			}

			for(Keyboard ck : column)
				ck.chooserButtonWidth = button_width;
			
			for(Keyboard k : kbds) {
				ActionMapping m = new ActionMapping(k.chooserLayoutX, k.chooserLayoutY, k.chooserLayoutX + k.chooserButtonWidth, k.chooserLayoutY + button_height, ACTION_KEYBOARD, 'k', k.name);
				mappings.add(m);
			}

			setupMappings = true;
		}
	}
	
	private static final int min(int a, int b) { return a < b ? a : b; }
	private static final int max(int a, int b) { return a > b ? a : b; }
}
