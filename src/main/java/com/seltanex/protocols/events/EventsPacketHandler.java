/*
 * Receives decoded events-protocol packets: each packet class shown here calls exactly one of
 * these methods from its runHandler, passing itself, so an implementation dispatches on packet
 * type without instanceof checks. Several names are overloaded by packet class
 * (subscriptionPacket, subscriptionCancellationPacket, notificationPacket), and the overload is
 * fixed by the static type inside each runHandler. sourceConfigurationCommand has an empty
 * default, so implementations need not override it.
 */
package com.seltanex.protocols.events;

public interface EventsPacketHandler {
    public void textSourceInformationPacket(EventsTextSourceInformationPacket packet);

    public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket packet);

    public void descriptionPacket(EventsEventDescriptionPacket packet);

    public void subscriptionPacket(EventsFilterPacket packet);

    public void subscriptionPacket(EventsDataSourceSubscriptionPacket packet);

    public void subscriptionCancellationPacket(EventsFilterCancellationPacket packet);

    public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket packet);

    public void eventPacket(EventsEventPacket packet);

    public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket packet);

    public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket packet);

    public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket packet);

    public void argumentPacket(EventsArgumentPacket packet);

    public void dataRequestPacket(EventsDataRequestPacket packet);

    public void textDataPacket(EventsTextDataPacket packet);

    public void graphicsDataPacket(EventsGraphicsDataPacket packet);

    public void sourceUnavailablePacket(EventsSourceUnavailablePacket packet);

    public void notificationPacket(EventsEventSourceNotificationRequestPacket packet);

    public void notificationPacket(EventsDataSourceNotificationRequestPacket packet);

    public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket packet);

    public void invalidArgumentPacket(EventsInvalidArgumentPacket packet);

    /**
     * A configuration command for a data source this side provides. Handlers that provide no
     * configurable source ignore it.
     */
    public default void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket packet) {
    }

    /**
     * Not tied to any packet; connectionOpened and connectionClosed report connection state
     * instead.
     */
    public void connectionOpened();

    public void connectionClosed();
}
