/*
 * Holds a subscription's source ID, argument string and subscription ID, and offers two null-aware
 * comparisons: one on source and argument only, one that also needs equal subscription IDs.
 */
package com.seltanex.events;

public final class Argument {
    public String sourceID;
    public String argument;
    public int subscriptionID;
    
    public Argument(String id, String arg, int subID) {
        sourceID = id;
        argument = arg;
        subscriptionID = subID;
    }

    /**
     * Returns true for Arguments that differ only in subscriptionID; a null or non-Argument gives
     * false.
     */
    public boolean kindaEquals(Object o) {
        if(o == null) {
            return false;
        }

        if(o instanceof Argument) {
            Argument a = (Argument)o;
            // A field matches when both sides are the same reference, which covers both being
            // null, or when the non-null local value equals the other; a local null against a
            // non-null value fails.
            return (sourceID == a.sourceID || (sourceID != null && sourceID.equals(a.sourceID)))
            && (argument   == a.argument   || (argument != null   && argument.equals(a.argument)));
        }
        else {
            return false;
        }
    }

    /**
     * Unlike kindaEquals, this also requires matching subscriptionIDs; either field may be null
     * on both sides.
     */
    public boolean equals(Object o) {
        if(o == null) {
            return false;
        }

        if(o instanceof Argument) {
            Argument a = (Argument)o;
            return (sourceID == a.sourceID || (sourceID != null && sourceID.equals(a.sourceID)))
            && (argument   == a.argument   || (argument != null   && argument.equals(a.argument)))
            && subscriptionID == a.subscriptionID;
        }
        else {
            return false;
        }
    }
}
