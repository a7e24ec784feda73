/*
 * A BoardDisplayPanel that draws nothing; it only reports the fixed board size and the draw time
 * given at construction, which is 0 by default.
 */
package com.seltanex.render;

public final class NullDisplayPanel implements BoardDisplayPanel
{
  int width;
  int height;
  int drawTime;
  
  public NullDisplayPanel(int width, int height)
  {
    this.width = width;
    this.height = height;
    this.drawTime = 0;
  }
  
  public NullDisplayPanel(int width, int height, int drawTime)
  {
    this.width = width;
    this.height = height;
    this.drawTime = drawTime;
  }
  
  public final int getDrawTime() { return drawTime; }
  
  /**
   * Both draw methods ignore their input, so frames sent here produce no output.
   */
  public final void draw(int[][] buffer, int intensity){}

public final void draw(DisplayFrame buffer, int intensity){}

  public final void setLedColor(int red, int green, int blue){}
  
  public final void selectPanel(boolean select){}

  public final int boardWidth()
  {
    return width;
  }

  public final int boardHeight()
  {
    return height;
  }
}
