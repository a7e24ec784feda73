/*
 * Immutable holder for one unit's software version report: six strings set once by the constructor
 * and read through getters.
 */
package com.seltanex.util;

/**
 * The class and all its fields are final, so an instance cannot change after construction; each
 * value, null included, is stored as passed.
 */
public final class SoftwareVersionReportData
{
  private final String unitID;
  private final String unitName;
  private final String unitAddress;
  private final String unitSoftwareVersion;
  private final String organizationName;
  private final String messageBoardType;
  
  /**
   * Argument order differs from field order: organizationName comes before unitSoftwareVersion, so
   * two swapped strings would still compile.
   */
  public SoftwareVersionReportData( String unitID, String unitName, String unitAddress, String organizationName, String unitSoftwareVersion, String messageBoardType )
  {
    this.unitID                 = unitID;
    this.unitName               = unitName;
    this.unitAddress            = unitAddress;
    this.unitSoftwareVersion    = unitSoftwareVersion;
    this.organizationName       = organizationName;
    this.messageBoardType       = messageBoardType;
  }
  
  public String getUnitID()
  {
    return unitID;
  }
  
  public String getUnitName()
  {
    return unitName;
  }
  
  public String getUnitAddress()
  {
    return unitAddress;
  }
  
  public String getUnitSoftwareVersion()
  {
    return unitSoftwareVersion;
  }
  
  public String getOrganizationName()
  {
    return organizationName;
  }
  
  public String getMessageBoardType()
  {
    return messageBoardType;
  }
}
