/*
 * A masked password entry drawn by hand: typed characters go into a fixed-capacity char array, and
 * each stored character is painted as a black dot on a white background. Editing happens only at
 * the end, with backspace removing the last character; the position-based TextEditor operations
 * return false. Key events arrive through its KeyListener methods, which the constructor does not
 * register, so the owner must add it as a key listener.
 */
package com.seltanex.gui;

import com.seltanex.util.TextEditor;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

public class StiPasswordField extends JComponent implements TextEditor, KeyListener{
    
    /**
     * Capacity is fixed by the constructor; index counts the characters in use, and getText reads
     * only the first index entries.
     */
    char[] password;
    int index = 0;
    
    public StiPasswordField(int count) {
        password = new char[count];
    }
    
    @Override
	public String getText() {
        return new String(password, 0, index);
    }
    
    @Override
	public boolean setText(String newText) {
        int newSize = newText.length();
        // Text that fits replaces the content and puts the caret at its end. Longer text returns
        // false and leaves everything as it was; for example, with capacity 4, "abcde" is refused.
        if(password.length >= newSize) {
            for(int i=0;i<newSize;i++) password[i] = newText.charAt(i);
            index = newSize;
            repaint(100);
            return true;
        }
        return false;
    }
    
    @Override
	public int getMaxSize() {
        return password.length;
    }
    
    @Override
	public int getCaretPosition() {
        return index;
    }
        
    @Override
	public boolean setCaretPosition(int position) {
        return false;
    }
        
    @Override
	public boolean insertChar(char c) {
        if(index < password.length) {
            password[index] = c;
            index++;
            repaint();
            return true;
        }
        return false;
    }
    
    @Override
	public boolean insertChar(char c, int position) {
        return false;
    }
    
    /**
     * Only the count shrinks; at zero this does nothing.
     */
    @Override
	public void deleteChar() {
        if(index > 0) {
            index--;
            repaint();
        }
        return;
    }
    
    @Override
	public boolean deleteChar(int position) {
        return false;
    }

    @Override
	public void moveCaretUp() {
    }

    @Override
	public void moveCaretDown() {
    }
    
    @Override
	public void keyPressed(KeyEvent ev) {
        // Handles only keys without a character, where getKeyChar returns 0xFFFF.
        if(ev.getKeyChar() == 0xffff) {
            int code = ev.getKeyCode();
            
            switch(code) {
	            case KeyEvent.VK_BACK_SPACE:
	                deleteChar();
	                break;
            }
        }
    }

    @Override
	public void keyReleased(KeyEvent ev) {
    }

    @Override
	public void keyTyped(KeyEvent ev) {
        char c = ev.getKeyChar();
        if(c != 0xFFFF) {
            switch (c) {
                // VK_BACK_SPACE equals the backspace character code 8, so a typed backspace
                // deletes. Any other defined character, including control characters, is appended.
                case KeyEvent.VK_BACK_SPACE:
                    deleteChar();
                    repaint();
                    break;
                default:
                    insertChar(c);
                    repaint();
                    break;
            }
        }
    }
    
    @Override
	public void paintComponent(Graphics g) {
        int width = getWidth();
        int height = getHeight();
        
        // One cell per capacity slot, with the circle four fifths of the cell width and centered
        // vertically. Example: width 100 and capacity 8 give cells of 12 and circles of 9; a width
        // below the capacity makes both 0.
        int cellSize = width / password.length;
        int circWidth = (4 * cellSize)/5;
        int cellStartY = (height - circWidth)/2;
        
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        
        for(int i=0;i<index;i++) {
            g.fillArc(cellSize * i, cellStartY, circWidth, circWidth, 0, 360);
        }
    }
    
    /**
     * Reports opaque because paintComponent fills its whole area with white.
     */
    @Override
	public boolean isOpaque() {
        return true;
    }        
}
