package com.seltanex.smartzone;

import com.seltanex.commandcenter.PowerUnit;
import com.seltanex.commandcenter.SensorMapComponentProvider;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;

/**
 * Bundles an ITS data source with the map data that belongs to it: the host unit,
 * the host sensor and the component provider shown on the map.
 */
public class SourceMapData {
    private MsgItsDataSources.ItsSource source;                                     // the source that this mapdata applies to
    private PowerUnit hostUnit;                                                     // the corresponding power unit displayed on the map
    private SensorMapComponentProvider componentProvider;                           // provides the components displayed on the map
    private MsgItsDataSources.ItsSensor hostSensor;                                 // the hostSensor that this component represents
    /**
     * Zero means the source can be read straight away.
     */
    private long nextReadTime = 0;
    /**
     * Back-reference to the map marker that holds this source; stays null until set.
     */
    SmartZoneSensorMapComponent independentComponent;
    
    public SourceMapData(MsgItsDataSources.ItsSource s) {
        this.source = s;
        // Each source has its own provider, and SmartZoneSensorMapComponent places that provider's
        // subcomponents into the marker.
        this.componentProvider = new SensorMapComponentProvider();
    }
    
    public MsgItsDataSources.ItsSource getSource() {
        return source;
    }
    public void setSource(MsgItsDataSources.ItsSource source) {
        this.source = source;
    }
    public PowerUnit getHostUnit() {
        return hostUnit;
    }
    public void setHostUnit(PowerUnit hostUnit) {
        this.hostUnit = hostUnit;
    }
    public SensorMapComponentProvider getMapComponentProvider() {
        return componentProvider;
    }
    public long getNextReadTime() {
        return nextReadTime;
    }
    public void setNextReadTime(long nextReadTime) {
        this.nextReadTime = nextReadTime;
    }
    public MsgItsDataSources.ItsSensor getHostSensor() {
        return hostSensor;
    }
    public void setHostSensor(MsgItsDataSources.ItsSensor hostSensor) {
        this.hostSensor = hostSensor;
    }
    public SmartZoneSensorMapComponent getIndependentComponent() {
        return this.independentComponent;
    }
    public void setIndependentComponent(SmartZoneSensorMapComponent independentComponent) {
        this.independentComponent = independentComponent;
    }
}
