/*
 * Receives event data-source subscription packets and their cancellations, each through its own
 * callback.
 */
package com.seltanex.render;

import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;

public interface LocalSourceProvider
{
  public void localSubscriptionPacket(EventsDataSourceSubscriptionPacket packet);
  public void localSubscriptionCancellationPacket(EventsSubscriptionCancellationPacket packet);
}
