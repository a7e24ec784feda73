package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.GpsPosition;

import org.mongodb.morphia.annotations.Entity;

@Entity(value="notifications")
public class GpsCondition extends NotificationCondition {
	private static final long NO_FIX_PERIOD = 8 * 60 * 60 * 1000; // Eight hours (in milliseconds)
	private static final String LOG_ID = "GPS_COND";

	GpsPosition positionAtLastNotification;
	long minTimeBetweenNotifications = 10 * 60 * 1000; // Ten minutes (in milliseconds)
	long lastNotification = 0;
	double movementThreshold = 380;

	private long noFixStartTime = 0; // time when we started loosing GPS fix
	private final long minStopTime = 60 * 60 * 1000;
	private boolean notifiedOfNoFix = false;
	private boolean unitIsStopped = true;
	private boolean notifiedOfUnitMoving = false;

	public GpsCondition() {
		notificationTypeID = "Unit Moves";
	}

	public GpsCondition( double[] arguments) {
		notificationTypeID = "Unit Moves";

		// Read in the movement threshold argument, if it exists.
		if (arguments != null && arguments.length > 0)
			movementThreshold = arguments[0];
	}

	public GpsCondition( double[] arguments, boolean mobile) {
		if (mobile)
			notificationTypeID = "M Unit Moves";
		else
			notificationTypeID = "Unit Moves";

		// Read in the movement threshold argument, if it exists.
		if (arguments != null && arguments.length > 0)
			movementThreshold = arguments[0];
	}

	/**
	 * Get the parameters for this rule.
	 */
	@Override
	public double[] getDoubleParameters() {
		return new double[] { movementThreshold};
	}

	@Override
	void evaluate( Asset asset, boolean fetchDataIfNecessary) {
		if (asset.isLocationFixed()) {
			return;
		}

		GpsPosition current_position = asset.getPosition();
		long now = System.currentTimeMillis();

		if (positionAtLastNotification != null) {
			if (current_position.lockQuality <= 0 || !(current_position.uncertainty < 5000)) {
				// We have no GPS fix, so don't compare the distance.
				if (noFixStartTime == 0) {
					// Note when we lost the GPS fix
					noFixStartTime = now;
					save();
				} else if (noFixStartTime + NO_FIX_PERIOD < now) {
					// We have lost the GPS fix for some time, so notify of that.
					notifiedOfNoFix = true;
					notify( asset, "Lost GPS fix.", 0);
				}
			} else {
				// We have a good GPS fix now.
				// Clear any noFix counter
				if (noFixStartTime > 0) {
					noFixStartTime = 0;

					// Also notify of regained GPS fix (if a lost gps fix notification was sent)
					if (notifiedOfNoFix) {
						notifiedOfNoFix = false;
						notify( asset, "GPS fix reaquired.", 0);
					} else {
						save();
					}
				}

				if (current_position.distance(positionAtLastNotification) < movementThreshold + current_position.uncertainty + positionAtLastNotification.uncertainty) {
					// The current position is within the uncertainty from the previous position.

					/*
					 * If the time since last notification is long enough we
					 * can either reset the positionAtLastNotification or
					 * notify of a stop.
					 */
					if (lastNotification + minStopTime < now) {
						if (unitIsStopped) {
							// We've already notify of unit stopping. if the new
							// uncertainty is good enough we'll replace the
							// previous reference position.
							if (current_position.uncertainty < (0.8 * positionAtLastNotification.uncertainty)) {
								positionAtLastNotification = current_position;
								save();
							}
						} else {
							/*
							 * We've not yet notified of unit stopping. This
							 * would appear to be the time to do so.
							 */
							Log.info( LOG_ID, "%s.%s has stopped: distance == %1.1fm (uncertainty == %1.1fm)", asset.organization.name, asset.getName(), current_position.distance(positionAtLastNotification), current_position.uncertainty + positionAtLastNotification.uncertainty);
							positionAtLastNotification = current_position;

							unitIsStopped = true;
							notifiedOfUnitMoving = false;

							// Send a notification.
							notify( asset, "The unit has stopped moving.", 0);
						}
					}
				} else {
					// The current position is outside the uncertainty from the previous position.
					// We might have moved.

					// Check to make sure we have movement in the new data from
					// the asset. This is frequently not true, and it would be
					// bad to notify on a no-movement message.
					if (current_position.lockTime > positionAtLastNotification.lockTime) {
						// Don't send too many notifications.
						if (lastNotification + minTimeBetweenNotifications < now) {
							// Assume we're moving... set variables, and send a notification.
							Log.info( LOG_ID, "%s.%s is moving: distance == %1.1fm (uncertainty == %1.1fm, old = %s, new = %s)", asset.organization.name, asset.getName(), current_position.distance(positionAtLastNotification), current_position.uncertainty + positionAtLastNotification.uncertainty, positionAtLastNotification, current_position);

							lastNotification = now;
							positionAtLastNotification = current_position;

							unitIsStopped = false;
							if (!notifiedOfUnitMoving) {
								notifiedOfUnitMoving = true;
								notify( asset, "The unit is moving.", 0);
							}
						}
					} else {
						Log.info( LOG_ID, "We'd look like we move, based on reverting to an older position.");
					}
				}
			}
		} else if (current_position != null && current_position.lockQuality > 0) {
			// Never seen a GPS update, so we don't know where we started from.
			positionAtLastNotification = current_position;
			save();
		}
	}

	@Override
	public boolean equals( Object o) {
		return o instanceof GpsCondition && super.equals( o);
	}
}
