/*
 * Wraps a sensor entry from a data-source message as a SmartzoneSensor, copying its id and type
 * and tagging it with the organization's id as a string.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

public class PhysicalSensor extends SmartzoneSensor {


    public PhysicalSensor() {
	
    }

    public PhysicalSensor(Organization organization, MsgItsDataSources.ItsSensor s) {
	this.id = s.id;
	this.organizationID = organization.id.toString();
	this.sensor = s;
	this.type = s.type;
    }

}
