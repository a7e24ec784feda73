/*
 * Asks the handler for released TRAFIX software versions and carries them back in the same packet;
 * a new packet counts as a response until isRequest(true) is called.
 */
package com.seltanex.protocols.carrier;

import java.util.List;

public class MsgGetReleasedTRAFIXVersions extends CarrierControlPacket {
  public static final int ID = 204;

  private boolean isRequest = false;
  private List<String> versions = null;

  
  public void isRequest(boolean request) {
    this.isRequest = request;
  }
  
  public boolean isRequest() {
    return isRequest;
  }
  
  public boolean isResponse() {
    return !isRequest();
  }

  /**
   * Filling in versions also marks the packet as a response; an empty list still makes hasVersions
   * false.
   */
  public void addVersions(List<String> versions) {
    this.versions = versions;
    isRequest = false;
  }
  
  public boolean hasVersions() {
    return versions != null && !versions.isEmpty();
  }
  
  public List<String> getVersions() {
    return versions;
  }
  
  @Override
  public int getID() { 
    return ID; 
  }
  
  @Override
  public void invoke(CarrierControlPacketHandler h) { 
    h.getReleasedTRAFIXSoftwareVersions(this);
  }
}
