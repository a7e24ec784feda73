/*
 * Identifies a data-source subscription by source ID, argument and subscription ID, with two
 * comparisons that treat two null fields as equal.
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
   * Same test as equals but without subscriptionID, so two subscriptions to one source and
   * argument match.
   */
  public boolean kindaEquals(Object o) {
    if(o == null)
      return false;
    
    if(o instanceof Argument) {
      Argument a = (Argument)o;
      return (sourceID == a.sourceID || (sourceID != null && sourceID.equals(a.sourceID)))
             && (argument == a.argument || (argument != null && argument.equals(a.argument)));
    }
    return false;
  }
  
  public boolean equals(Object o) {
    if(o == null)
      return false;
    
    if(o instanceof Argument) {
      Argument a = (Argument)o;
      // Accepts null in either field.
      return (sourceID == a.sourceID || (sourceID != null && sourceID.equals(a.sourceID)))
             && (argument == a.argument || (argument != null && argument.equals(a.argument)))
             && subscriptionID == a.subscriptionID;
    }
    return false;
  }
}
