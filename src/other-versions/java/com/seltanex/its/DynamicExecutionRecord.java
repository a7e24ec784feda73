/*
 * Execution record that calls its handler once a set number of rules have reported finishing.
 */
package com.seltanex.its;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 *  An execution record that can inform an entity about it's response.
 * 
 *
 */
public class DynamicExecutionRecord extends ExecutionRecord {
    
    public transient Consumer<ExecutionRecord> handler;
    
    protected AtomicInteger countRemaining;

    public DynamicExecutionRecord(Consumer<ExecutionRecord> h, int count) {
        handler = h;
        countRemaining = new AtomicInteger(count);
        timestamp = System.currentTimeMillis();
        handler = h;
    }
    
    
    public void ruleFinished() {
        int result = countRemaining.decrementAndGet();
        // Only the call that brings the count to exactly zero runs the handler; with a count of 3,
        // the third ruleFinished call does.
        if (result == 0) {
            handler.accept(this);
        }
    }
    
    
}
