/*
 * Declares a board display that can draw a pixel grid or a rendered frame, set one LED color,
 * report its size and change its selection.
 */
package com.seltanex.render;

public interface BoardDisplayPanel {

public abstract void draw(int pixels[][], int i);

public abstract void draw(DisplayFrame rendered_frame, int board_draw_time);

public abstract int getDrawTime();

public abstract void setLedColor(int i, int j, int ledColor);

public abstract int boardWidth();

public abstract int boardHeight();

public abstract void selectPanel(boolean selected);
}
