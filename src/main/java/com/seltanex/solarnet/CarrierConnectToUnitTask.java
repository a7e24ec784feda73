/*
 * Answers a carrier request to connect a unit to a channel. It looks the unit up in
 * SolarNetServer.units and replies no-such-unit if it is absent. Otherwise it disposes of any old
 * connection for that unit ID, builds a PeerConnection and tries to register its protocol on the
 * requested channel of the remote server. On success it sets the channel, replies with the highest
 * secure protocol version, starts the connection and records it in the shared
 * establishedConnections map; on failure it replies channel-in-use.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.CarrierChannelInUse;
import com.seltanex.protocols.carrier.CarrierConnectToUnit;
import com.seltanex.protocols.carrier.CarrierNoSuchUnit;
import com.seltanex.protocols.carrier.CarrierRegistrationSucceeded;
import com.seltanex.protocols.secure.SecureProtocol;

class CarrierConnectToUnitTask implements Runnable {
    final CarrierConnectToUnit msg;
    final ServerPoolServer.MyCarrierControlPacketHandler handler;
    
    CarrierConnectToUnitTask(final ServerPoolServer.MyCarrierControlPacketHandler handler, final CarrierConnectToUnit msg) {
        this.handler = handler;
        this.msg = msg;
    }
    
    @Override
    public void run() {
        Asset unit = null;
        // A null unitID skips the lookup and leaves unit null, which is answered as no such unit.
        if (this.msg.unitID != null) {
            unit = SolarNetServer.units.get(this.msg.unitID);
        }
        if (unit == null) {
            this.handler.server.sendMessage(new CarrierNoSuchUnit(this.msg), false);
            Log.warn("ServerPoolServer", "connectToUnit: no such unit as \"" + this.msg.unitID + "\"");
            return;
        }
        // This runs before the new PeerConnection exists, so an earlier connection stored under
        // the same unit ID is handled before the put below replaces it in establishedConnections.
        this.handler.ensureOldConnectionIsDisposed(this.msg.unitID);
        PeerConnection c = new PeerConnection(null, unit.organization, unit);
        if (this.handler.server.debug) {
            Log.info("ServerPoolServer", "Initialized peer connection for " + this.handler.server.hostname + " to unit " + unit.organization.name + "." + unit.getName() + " (" + (unit.isActive() ? "active" : "inactive") + ") on channel " + this.msg.channelID);
        }
        // A false result means the channel is taken, and control goes to the channel-in-use reply.
        if (this.handler.server.remoteServer.registerChannel(c.getProtocol(), this.msg.channelID)) {
            if (this.handler.server.debug) {
                Log.info("ServerPoolServer", "Connected " + this.handler.server.hostname + " to unit " + unit.getLoggingID() + " on channel " + this.msg.channelID);
            }
            // The channel is set only after registration succeeds, so a rejected connection never
            // gets a carrier channel.
            c.setCarrierChannel(this.msg.channelID);
            CarrierRegistrationSucceeded msg2 = new CarrierRegistrationSucceeded(this.msg);
            msg2.protocolVersion = SecureProtocol.getMaxProtocolVersion();
            this.handler.server.sendMessage(msg2, false);
            // The connection is started before it is stored, so it can already be running when it
            // appears in the map.
            c.start();
            // establishedConnections is shared with other code on the server, so every write to it
            // holds the map's own lock.
            synchronized (this.handler.server.establishedConnections) {
                this.handler.server.establishedConnections.put(this.msg.unitID, c);
            }
        }
        else {
            // In this branch the PeerConnection built above is neither started nor stored.
            Log.warn("ServerPoolServer", "Unable to connect %s to unit %s on channel %d because the channel is in use", this.handler.server.hostname, unit.getName(), this.msg.channelID);
            final CarrierChannelInUse r = new CarrierChannelInUse();
            r.channel = this.msg.channelID;
            this.handler.server.sendMessage(r, false);
        }
    }
}
