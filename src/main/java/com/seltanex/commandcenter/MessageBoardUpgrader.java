package com.seltanex.commandcenter;

import com.seltanex.gui.TR;
import com.seltanex.info.Log;
import com.seltanex.net.SolartechCommunicator;
import com.seltanex.protocols.info.InfoFileManagementPacket;
import com.seltanex.protocols.info.InfoPacketHandler;
import com.seltanex.shared.TrafixUpgrader;
import com.seltanex.util.MappedActionQueue;
import com.seltanex.util.WaitLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A class for actual TrafixUpgrader usage by PowerUnit
 */
public final class MessageBoardUpgrader {
	private static final String LOG_ID = MessageBoardUpgrader.class.getSimpleName();

	private MessageBoardUpgrader() {
	}

	/**
	 * Builds PutRequest {@link Consumer} to upgrade a {@link PowerUnit}
	 * 
	 * As TrafixUpgrader Iterates over the PutRequests this function takes a
	 * PutRequest and uploads the data or file
	 * 
	 * @param entry        PowerUnit to uprgrade
	 * @return Consumer to putFile
	 */
	private static Consumer<TrafixUpgrader.PutFileRequest> getPutFileRequestHandler(final PowerUnit entry) {
		// Units using any other communicator get a consumer that does nothing, so nothing is
		// uploaded to them.
		if (entry.communicator instanceof SolartechCommunicator) {
			final SolartechCommunicator communicator = (SolartechCommunicator) entry.communicator;
			return req -> {
				Log.info(LOG_ID, "Uploading %s to %s", req.getPath(), entry.getUnitName());
				try {
					if (req.hasFile()) {
						communicator.infoProtocol.putFile(req.getPath(), req.getFile(), req.getBuffer());
					} else {
						communicator.infoProtocol.putFile(req.getPath(), req.getData());
					}
				} catch (final IOException ex) {
					alert(String.format("Failed to uploaded %s to %s", req.getPath(), entry.getUnitName()));
					Log.error(LOG_ID, String.format("Failed to uploaded %s to %s", req.getPath(), entry.getUnitName()),
							ex);
				}
			};
		}
		return TrafixUpgrader.NOOP_CONSUMER();
	}

	private static void info(final String message) {
		// Dialogs must be shown on the Swing event thread. From any other thread this call
		// re-posts itself there and returns at once.
		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(null, message, TR.get("Information"), JOptionPane.INFORMATION_MESSAGE);
		} else {
			SwingUtilities.invokeLater(() -> info(message));
		}
	}

	private static void alert(final String message) {
		if (SwingUtilities.isEventDispatchThread()) {
			JOptionPane.showMessageDialog(null, message, TR.get("Alert"), JOptionPane.ERROR_MESSAGE);
		} else {
			SwingUtilities.invokeLater(() -> alert(message));
		}
	}

	/**
	 * Builds a {@link Consumer} that requests the size of a file on the unit
	 * 
	 * As the Trafix Upgrader Iterates a request for a file size is built and sent
	 * to the manager to handle the return information
	 * 
	 * @param entry PowerUnit to query
	 * @return Consumer taking the path of the file
	 */
	private static Consumer<String> getFileSizeRequestHandler(final PowerUnit entry) {
		if (entry.communicator instanceof SolartechCommunicator) {
			final SolartechCommunicator communicator = (SolartechCommunicator) entry.communicator;
			return path -> {
				Log.info(LOG_ID, String.format("%s Requesting file size from %s", entry.getUnitName(), path));
				try {
					communicator.infoProtocol.requestFileSize(path);
				} catch (final IOException ex) {
					alert(String.format("Failed to request file size from %s for path %s", entry.getUnitName(), path));
					Log.error(LOG_ID,
							String.format("Failed to request file size from %s for path %s", entry.getUnitName(), path),
							ex);
				}
			};
		}
		return TrafixUpgrader.NOOP_CONSUMER();
	}

	/**
	 * Upgrades a messageboard unit from it's current version to the first desired
	 * update. For the default upgrade path call through to URL fetching.
	 * 
	 * @param commandCenter used to call the fetchUpgradeMap() if the upgrade file
	 *                      is not given.
	 * @param entry         power unit to be upgraded.
	 * @param upgradeFile   file of the first stage of the upgrade if the standard
	 *                      URL fetching is not desired. If null the default
	 *                      upgrade file for the unit version is fetched
	 * @param checkInhouse  should the code retrieve the inhouse or external
	 * @param async         if the upgrade runs on its own thread instead of the
	 *                      calling thread.
	 */
	public static void upgradeUnit(final CommandCenter commandCenter, final PowerUnit entry, final File upgradeFile,
			final boolean checkInhouse, final boolean async) {
		// Only message boards, radar speed trailers and speed limit trailers are upgraded, and
		// only when the unit is active, connected, and reached through a SolartechCommunicator;
		// anything else returns silently, with no alert.
		if (!((entry instanceof PowerUnitMessageBoard || entry instanceof PowerUnitRadarSpeedTrailer
				|| entry instanceof PowerUnitSpeedLimitTrailer) && entry.isActive()
				&& entry.isServerConnectedToUnit()
				&& entry.communicator instanceof SolartechCommunicator)) {
			return;
		}

		final Runnable runnable = () -> {
			final WaitLock lock = new WaitLock();
			// The list is filled from the listener thread and read here after the wait. Only the
			// first reported version is used.
			final List<String> softwareVersions = new ArrayList<>(1);
			final MessageBoardManager manager = new MessageBoardManager(entry.communicator, false) {
				@Override
				public void softwareVersion(final String version) {
					softwareVersions.add(version);
					lock.finish();
				}
			};
			entry.communicator.addListener(manager);
			try {
				entry.communicator.requestSoftwareVersion();
			} catch (final IOException ex) {
				alert("Could not get software version for " + entry.getUnitName());
				Log.error(LOG_ID, "Could not get software version for " + entry.getUnitName(), ex);
				return;
			}
			// Waits at most ten seconds for the version reply. On a timeout the list stays empty
			// and the user is told the version could not be read.
			lock.waitUntilFinished(10_000L);
			// The listener is removed whether or not a reply came, so a late version reply after
			// the timeout is not recorded.
			entry.communicator.removeListener(manager);
			if (!softwareVersions.isEmpty()) {
				final String fromVersion = softwareVersions.get(0);
				File targetUpgrade = upgradeFile;
				// With no supplied file, the upgrade path is looked up from the current version,
				// and the first stage is downloaded.
				if (Objects.isNull(upgradeFile)) {
					final TrafixUpgrader.UpgradeInformation upgradeInformation = TrafixUpgrader.getUpgradeInformation(
							fromVersion, App.hasThePower, checkInhouse, commandCenter::fetchUpgradeMap);
					if (!upgradeInformation.hasUpgradeAvailable()) {
						info(String.format("There is no upgrade from %s for %s", fromVersion, entry.getUnitName()));
						Log.info(LOG_ID, String.format("There is no upgrade from %s for %s", fromVersion, entry.getUnitName()));
						return;
					}
					targetUpgrade = TrafixUpgrader.fetchUpgradeFile(upgradeInformation.getUrl());
					if (Objects.isNull(targetUpgrade)) {
						alert(String.format("Failed to fetch upgrade from %s for %s", fromVersion, entry.getUnitName()));
						Log.warn(LOG_ID, String.format("Failed to fetch upgrade from %s for %s", fromVersion, entry.getUnitName()));
						return;
					}
				} else {
					// A supplied upgrade file must name the unit's current version, for example
					// "upgrade_2.1_to_2.2" for a unit at version 2.1. Otherwise it is refused
					// before anything is uploaded.
					final String upgradeFileKey = String.format("upgrade_%s_to_", fromVersion);
					if (!upgradeFile.getName().contains(upgradeFileKey)) {
						alert(String.format("The file %s can not be applied to version %s on %s",
								upgradeFile.getName(),
								fromVersion,
								entry.getUnitName()));
						Log.info(LOG_ID, String.format("The file %s can not be applied to version %s on %s",
								upgradeFile.getName(),
								fromVersion,
								entry.getUnitName()));
						return;
					}
				}
				final SolartechCommunicator communicator = (SolartechCommunicator) entry.communicator;
				final MappedActionQueue<Long> fileSizeQueue = new MappedActionQueue<>();
				// Replies to file-size requests arrive here and complete the matching waiter
				// queued under that path. Packets for paths nobody is waiting on are ignored.
				final InfoPacketHandler packetHandler = new InfoPacketHandler() {
					@Override
					public void fileManagementPacket(final InfoFileManagementPacket packet) {
						// action 7 carries the size of a requested file
						if (7 == packet.getAction()
								&& fileSizeQueue.contains(packet.getFile())) {
							fileSizeQueue.runQueue(packet.getFile(), packet.getDataAsLong());
						}
					}
				};
				Log.info(LOG_ID, String.format("Attempting to upgrade %s from %s", entry.getUnitName(), fromVersion));
				// The handler must be registered before any size request goes out, or an early
				// reply would be missed. It is removed only in the reboot callback, so it stays
				// attached if the upgrade never reaches that point.
				communicator.infoProtocol.addListener(packetHandler);
				final long estimatedUploadTime = TrafixUpgrader.getEstimatedUploadTime(targetUpgrade,
						getPutFileRequestHandler(entry),
						fileSizeQueue::add,
						getFileSizeRequestHandler(entry));
				// A negative estimate from the upgrader is treated as too long, and nothing is
				// sent.
				if (estimatedUploadTime >= 0) {
					Log.info(LOG_ID, "The estimated upload time for %s to %s is %d seconds",
							targetUpgrade.getName(),
							entry.getUnitName(),
							estimatedUploadTime);
					TrafixUpgrader.sendUpgrade(targetUpgrade,
							getPutFileRequestHandler(entry),
							fileSizeQueue::add,
							getFileSizeRequestHandler(entry),
							() -> {
								Log.info(LOG_ID, entry.getUnitName() + " Rebooting");
								communicator.infoProtocol.removeListener(packetHandler);
								try {
									communicator.rebootUnit();
								} catch (final IOException ex) {
									Log.error(LOG_ID, "Failed to reboot unit " + entry.getUnitName(), ex);
								}
								Log.info(LOG_ID, String.format("Finished upgrading %s from %s",
										entry.getUnitName(),
										fromVersion));
							});
				} else {
					alert(String.format("Estimated upgrade time for %s to %s is too long",
							targetUpgrade.getName(),
							entry.getUnitName()));
					Log.warn(LOG_ID, String.format("Estimated upgrade time for %s to %s is too long",
							targetUpgrade.getName(),
							entry.getUnitName()));
				}
			} else {
				alert("Could not get software version from " + entry.getUnitName());
				Log.warn(LOG_ID, "Could not get software version from " + entry.getUnitName());
			}
		};
		// When async is true the work runs on a named thread, so the caller, which may be the
		// Swing event thread, is not held during the wait and the upload.
		if (async) {
			new Thread(runnable, entry.getUnitName() + " upgrade").start();
		} else {
			runnable.run();
		}
	}
}
