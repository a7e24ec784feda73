/*
 * An execution record that counts down finished rules and calls its handler when the count reaches
 * zero.
 */
package com.seltanex.its;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class DynamicExecutionRecord extends ExecutionRecord
{
    public DynamicExecutionRecord()
    {
    }

    public DynamicExecutionRecord(Consumer<ExecutionRecord> h, int count)
    {
        handler= h;
        countRemaining= new AtomicInteger(count);
        timestamp= System.currentTimeMillis();
        handler= h;
    }


    public void ruleFinished()
    {
        // decrementAndGet is atomic, so exactly one caller sees 0 and fires the handler; later
        // calls go negative and never fire it, and a starting count of 0 never fires.
        int result= countRemaining.decrementAndGet();
        if (result==0) {
            handler.accept(this);
        }
    }

    public transient Consumer<ExecutionRecord> handler;
    protected AtomicInteger countRemaining;

}
