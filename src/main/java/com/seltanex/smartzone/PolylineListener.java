/*
 * Receives a finished polyline of map positions, a cancellation, or a failure.
 */
package com.seltanex.smartzone;

import java.util.List;

import org.jxmapviewer.viewer.GeoPosition;

public interface PolylineListener
{

    void setPolyline(List<GeoPosition> aPolyline);

    void actionCanceled();

    void cancelWithError(Exception error);

}
