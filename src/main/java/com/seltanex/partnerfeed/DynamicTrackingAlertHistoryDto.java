/*
 * Plain data holder with public, mutable fields and no behavior, recording one dynamic tracking
 * alert alongside the implementing unit's last position, its street-match results and debug text.
 */
package com.seltanex.partnerfeed;

import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.solarnet.messages.DtoGeoPosition;

public class DynamicTrackingAlertHistoryDto {
    public long date;
    public String organizationID;
    public String scenarioId;

    /**
     * Every field starts as null, zero or false until a caller sets it, and nothing here keeps the
     * fields consistent with each other.
     */
    public MsgScenarioList.DynamicTrackingAlert dynamicTrackingAlert;
    public String roleName;
    public String implementerSolarnetId;
    public String implementerName;
    public DtoGeoPosition unitLastPosition;
    public boolean unitPositionIsStable;
    public boolean hasStreetMatch;

    public String matchStatus;
    public DtoGeoPosition nominalPosition;
    public DtoGeoPosition exitVector;
    public String debugMessages;
}
