/*
 * Contract for a routing client that setupRouteClient configures and that then runs as a Callable
 * returning an Integer. getClientInfo describes the provider.
 */
package com.seltanex.trafficservice.server;

import com.seltanex.trafficservice.TrafficServiceClientInfo;
import com.seltanex.trafficservice.TrafficServiceSensorPayload;

import java.util.concurrent.Callable;

public interface TrafficServiceClient extends Callable<Integer> {

    TrafficServiceClientInfo getClientInfo();
    void setupRouteClient( CompletionListener completionListener, TrafficServiceSensorPayload requestMessage);

}
