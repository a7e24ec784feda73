/*
 * Builds every frame of a vertical wipe between two frames in the constructor and hands them out
 * in order through one reusable iterator. With direction 1, a centred band of the final frame
 * grows over the initial frame; with any other direction, a centred band of the initial frame
 * shrinks, uncovering the final frame above and below. Frames hold the source frames' pixel
 * element references, not copies.
 */
package com.seltanex.render;

import java.util.Iterator;

public final class VerticalReveal implements SpecialEffect
{
  private final int width;
  private final int height;
  private final DisplayFrame initialFrame;
  private final DisplayFrame finalFrame;
  private final int direction;
  private final int frameCount;

  private int stageHeight;
  
  DisplayFrame[] frames;

  public VerticalReveal(DisplayFrame initialFrame, DisplayFrame finalFrame,
      int direction, int drawTime)
  {
    this.width = finalFrame.width;
    this.height = finalFrame.height;

    this.initialFrame = initialFrame;
    this.finalFrame = finalFrame;
    this.direction = direction;
    // The ceiling of 500/drawTime, at least 3 but at most half the height minus one; height 32
    // with drawTime 50 gives min(15, max(3, 10)) = 10.
    this.frameCount = Math.min( ( (height >> 1) - 1), Math.max(3, (500 + drawTime - 1) / drawTime) );

    this.stageHeight = (direction == 1) ? 0 : height;

    frames = new DisplayFrame[frameCount];

    PictureElement[][] initialFramePixels = initialFrame.getPixels();
    PictureElement[][] finalFramePixels = finalFrame.getPixels();
    
    int stageHeight = (direction == 1) ? 0 : height;
    int heightConsumed = 0;

    for (int stage = 0; stage < frameCount; stage++)
    {
      frames[stage] = new DisplayFrame(width, height);
      frames[stage].disposeAfterCache = true;
      PictureElement[][] framePixels = frames[stage].getPixels();
      
      // Each stage moves the band by the remaining distance divided by the stages left plus one,
      // rounded up: height 32 with 10 frames grows from 0 to 42/11 = 3 rows at stage 0.
      if (direction == 1)
        stageHeight += (height - stageHeight + frameCount - stage)
            / (frameCount + 1 - stage);
      else
        stageHeight -= (stageHeight + frameCount - stage)
            / (frameCount + 1 - stage);

      // The band is centred, so stageHeight 3 in 32 rows gives top 14 and bottom 18, rows 14 to
      // 17.
      int top = (height - stageHeight) >> 1;
      int bottom = height - top;

      int targetStage = frameCount - stage;

      if (direction == 1)
      {
        int i = 0,j;

        for (i=0; i<height; i++)
        {
          PictureElement[] frameRow = framePixels[i];
          PictureElement[] initRow = initialFramePixels[i];
          PictureElement[] finalRow = finalFramePixels[i];

          if (i < top)
          {
            for (j=0; j<width; j++)
            {
              frameRow[j] = initRow[j];
            }
          }
          else
          {
            if (i < bottom)
            {
              for (j=0; j<width; j++)
              {
                frameRow[j] = finalRow[j];
              }
            }
            else
            {
              for (j=0; j<width; j++)
              {
                frameRow[j] = initRow[j];
              }
            }
          }
        }
      }
      else
      {
        int i = 0,j;

        for (i=0; i<height; i++)
        {
          PictureElement[] frameRow = framePixels[i];
          PictureElement[] initRow = initialFramePixels[i];
          PictureElement[] finalRow = finalFramePixels[i];

          if (i < top)
          {
            for (j=0; j<width; j++)
            {
              frameRow[j] = finalRow[j];
            }
          }
          else
          {
            if (i < bottom)
            {
              for (j=0; j<width; j++)
              {
                frameRow[j] = initRow[j];
              }
            }
            else
            {
              for (j=0; j<width; j++)
              {
                frameRow[j] = finalRow[j];
              }
            }
          }
        }

      } // end else direction = up
      // Spreads about 500 time units over the frames, at least 1 each; 10 frames with drawTime 50
      // get 54.
      frames[stage].setDisplayTime(Math.max(1,  ( (500 + drawTime - 1) / frameCount )));
    }
  }

  private FrameIterator itr = null;


  /**
   * Every call after the first returns the same iterator rewound to frame 0, which also restarts
   * any iteration already in progress.
   */
  @Override
  public final Iterator<DisplayFrame> frameIterator()
  { if (itr == null)
        itr = new FrameIterator();
    else
        itr.reset();
    return itr;
  }

  
  final class FrameIterator implements Iterator
  {
    int stage = 0;

    public FrameIterator()
    {
    }
    
    private void reset()
    { stage = 0;
    }

    @Override
    public boolean hasNext()
    {
      if (stage < frames.length)
        return true;
      return false;
    }

    @Override
    public Object next()
    {
      return frames[stage++];
    }

    @Override
    public void remove()
    {
    }
  }
}
