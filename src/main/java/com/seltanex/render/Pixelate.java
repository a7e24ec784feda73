/*
 * Builds a pixel-dissolve transition from one frame to another. Every pixel is randomly assigned
 * to one of the stages, and each frame copies that stage's pixels from the final frame onto the
 * previous frame, so the image fills in step by step. All frames are rendered up front in the
 * constructor, and frameIterator hands them out in order through one reused iterator.
 */
package com.seltanex.render;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public final class Pixelate implements SpecialEffect{
    final int width, height;
    final DisplayFrame initialFrame;
    final DisplayFrame finalFrame;
    final Coordinate[][] pxStages;

    DisplayFrame[] frames;
    
    static final Random rand = new Random();

    final int frameCount;

    public static final int FRAME_COUNT = SpecialEffects.TRANSITION_FRAME_COUNTS[2];

    public Pixelate(DisplayFrame initialFrame, DisplayFrame finalFrame, int drawTime){
        this.width = finalFrame.width;
        this.height = finalFrame.height;

        this.initialFrame = initialFrame;
        this.finalFrame = finalFrame;

        // The stage count is ceil(400 / drawTime) clamped to 3..30: drawTime 50 gives 449 / 50 = 8
        // frames, and drawTime 5 gives 80, which is clamped to 30.
        this.frameCount = Math.max(3, Math.min(30, (400 + drawTime - 1) / drawTime));


        List<Coordinate>[] stages = new List[this.frameCount];
        for(int l=0; l<stages.length; l++){
            stages[l]= new ArrayList<Coordinate>();
        }

        for(int i=0; i<height; i++){
            for(int j=0; j<width; j++){
                // Drawing from frameCount + 1 values leaves about one pixel in frameCount + 1
                // outside every stage, so those pixels are never copied from the final frame.
                int stage = rand.nextInt(stages.length+1);
                if(stage<stages.length){
                    stages[stage].add(new Coordinate(j,i));
                }
            }
        }
        
        pxStages = new Coordinate[frameCount][];
        for(int i=0; i<stages.length; i++){
            pxStages[i] = stages[i].toArray(NULL_COORDINATE_ARRAY);
        }
            
        frames = new DisplayFrame[this.frameCount];

        frames[0] = SpecialEffects.createMixtureFrame(initialFrame,finalFrame,pxStages[0]);
        frames[0].disposeAfterCache = true;
        
        for(int i=1; i<this.frameCount; i++){
            frames[i] = SpecialEffects.createMixtureFrame(frames[i-1], finalFrame, pxStages[i]);
            // Frame 0 gets no display time here; later frames get (400 + drawTime - 1) /
            // frameCount, for example 449 / 8 = 56 for drawTime 50 and 8 frames.
            frames[i].setDisplayTime(Math.max(1,(400 + drawTime - 1) / this.frameCount));
            frames[i].disposeAfterCache = true;
        }
    }

    private static final Coordinate[] NULL_COORDINATE_ARRAY = new Coordinate[0];

    /**
     * One iterator is shared, and each call to frameIterator rewinds it, so an iteration still in
     * progress restarts as well.
     */
    private FrameIterator itr = null;
    @Override
    public final Iterator<DisplayFrame> frameIterator(){
        if(itr==null){
            itr = new FrameIterator();
        }else{
            itr.reset();
        }
        return itr;
    }

    final class FrameIterator implements Iterator<DisplayFrame>{
        int stage;
        public FrameIterator(){
            reset();
        }
        public void reset(){
            stage=0;
        }
        public boolean hasNext(){
            if(stage<frameCount){
                return true;
            } else {
                return false;
            }
        }
        public DisplayFrame next(){
            return frames[stage++];
        }
        public void remove(){}
    }
}
