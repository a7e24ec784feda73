/*
 * Sets an arrow-board pattern index on each unit, sending it only when the unit's current pattern
 * differs, and reports non-arrow units, and any exception's message, as the result for that unit.
 */
package com.seltanex.commandcenter;

import com.seltanex.util.ArrowBoardPatterns;

public class SetArrowPatternAction extends MessageBoardAction
{
    public SetArrowPatternAction(PowerUnit[] units, int p)
    {
        super(units);
        pattern = p;
    }

    @Override
    protected String processUnit(PowerUnit unit)
    {
        try {
            if (!(unit instanceof PowerUnitArrowBoard))
                return "Cannot set Arrow Pattern on a non-arrow board.";
            
            // The unit's recorded pattern is compared first, so a board already showing the
            // pattern gets no command.
            if (((PowerUnitArrowBoard) unit).pattern != pattern) {
                unit.communicator.setArrowPattern(pattern);
            }
            
            return null;
        } catch (Exception ex) {
            // A null result means success, so an exception with no message also yields null here.
            return ex.getMessage();
        }
    }
    
    @Override
    public String toString() {
        // Pattern 12 gets its own label; every other index is looked up in PATTERN_NAMES.
        if(pattern==12) {
            return "Blank Display";
        } else {
            return ArrowBoardPatterns.PATTERN_NAMES[pattern];
        }
    }
    
    final int pattern;
}
