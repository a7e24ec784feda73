/*
 * Pairs a source ID with a scheduler object and a local-scheduler flag; equality and hashing use
 * only the source ID and scheduler, so the flag never affects matching.
 */
package com.seltanex.events;

public class EventFilter {
	public String sourceID;
	public Object scheduler;

	// Whether the filter belongs to a local scheduler.
	public boolean localScheduler;

        
        public EventFilter(String sourceID, Object scheduler) {
            this.sourceID = sourceID;
            this.scheduler = scheduler;
            
            this.localScheduler = false;
        }
        

        public EventFilter(String sourceID, Object scheduler, boolean local) {
            this.sourceID = sourceID;
            this.scheduler = scheduler;
            
            this.localScheduler = local;
        }
        
        
        /**
         * This object's sourceID and scheduler must be non-null, since equals is called on them; a
         * null in either throws NullPointerException.
         */
        public boolean equals(Object o) {
            if(o instanceof EventFilter) {
                EventFilter f = (EventFilter)o;
                if(sourceID.equals(f.sourceID) && scheduler.equals(f.scheduler)) {
                    return true;
                }
            }
            
            return false;
        }
        
        
        public int hashCode() {
            // Example: for field hashes h1 and h2 the result is 101 + 37*h1 + 37*h2, wrapping on
            // int overflow.
            int code = 101;
            code += 37*sourceID.hashCode();
            code += 37*scheduler.hashCode();
            return code;
        }
}
