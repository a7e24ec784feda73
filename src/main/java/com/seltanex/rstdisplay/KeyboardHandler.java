/*
 * Callbacks for keyboard input: a typed character, backspace, space, escape, enter, and an arrow
 * identified by its code.
 */
package com.seltanex.rstdisplay;

public interface KeyboardHandler
{
    public void handleChar(char ch);
    public void handleBackspace();
    public void handleSpace();
    public void handleEscape();
    public void handleArrow(int which);
    public void handleEnter();
}
