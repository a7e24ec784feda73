/*
 * Wraps a data-source entry as a SmartzoneSensor whose id joins the source id and reading type
 * with "::", so one source yields a distinct id per reading type; the type comes from sensorType.
 */
package com.seltanex.its;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.solarnet.Organization;

public class PhysicalSensorSource extends SmartzoneSensor {

    private static final String LOG_ID="PhysicalSensorSource";

    public PhysicalSensorSource() {
		super();
    }

    public PhysicalSensorSource(Organization organization, MsgItsDataSources.ItsSource s) {
	this.id = s.id + "::" + s.readingType;
	this.organizationID = organization.id.toString();
	this.source = s;
	this.type = s.sensorType;
    }

}
