package com.seltanex.its;

import java.util.ArrayList;
import java.util.Objects;

import com.seltanex.partnerfeed.DynamicTrackingAlertHistoryDto;

import org.mongodb.morphia.annotations.Indexed;

/**
 * An ExecutionRecord is a mostly human readable text log of an evaluated
 * automation scenario. It lists the email sent, the messages sent to messaging
 * systems, and various data from sensors that were accessed during the
 * execution.
 *
 *
 */
public class ExecutionRecord {

    /**
     * Used only as a log tag.
     */
    private static final String LOG_ID = "ExecutionRecord";

    /**
     * The scenario that this execution record belongs to.
     */
    @Indexed
    public String scenarioID;

    /**
     * The organization the scenario belongs to.
     */
    @Indexed
    public String organizationID;

    /**
     * Names of the organization and the scenario at the time of the execution.
     */
    public String organizationName;
    public String scenarioName;

    /**
     * This flag indicates whether the entire execution was successful.
     */
    public boolean success = false;

    /**
     * Log of the actions resulting in email.
     */
    public ArrayList<EmailResult> emailResults = new ArrayList<>();

    /**
     * Log of the messages based on the execution.
     */
    public ArrayList<MessageResult> messageResults = new ArrayList<>();

    /**
     * Log of the sensor readings that were reached as part of the execution.
     */
    public ArrayList<SensorReading> sensorReadings = new ArrayList<>();

    /**
     * Log of errors.
     */
    public ArrayList<ExecutionError> errors = new ArrayList<>();

    /**
     * Log of the partner feed (Waze) alerts produced by the execution.
     */
    public ArrayList<PartnerFeedResult> partnerFeedResults = new ArrayList<>();
    
    /**
     * Timestamp for this record
     */
    @Indexed
    public long timestamp;

    /**
     * An error can be any kind of error. The first part (sourceID) is a place
     * to put some kind of ID to track the error to its source. The second part
     * (error) is to put a message that will indicate what the problem was.
     */
    public static final class ExecutionError {

        public String sourceID;
        public String sourceName;
        public String error;

        public ExecutionError() {
        }

        @Override
        public String toString() {
            return "{" + sourceID + ": " + error +"}";
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof ExecutionError) {
                ExecutionError err = (ExecutionError) o;
                // Throws if either side's sourceID or error is null, even though hashCode allows
                // nulls.
                return (err.sourceID.equals(sourceID) && err.error.equals(error));
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal errors hash alike.
            return Objects.hash(sourceID, error);
        }
    }

    /**
     * The simple containing class for a single sensor reading.
     */
    public static final class SensorReading {

        public String id;
        public double value;

        @Override
        public String toString() {
            return "{" + id + ": " + value + "}";
        }

        public SensorReading() {
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof SensorReading) {
                SensorReading sr = (SensorReading) o;
                // Values compare with ==, so NaN is never equal to itself here, while hashCode
                // treats two NaNs alike.
                return (sr.id.equals(id) && sr.value == value);
            }
            return false;
        }
        @Override
        public int hashCode(){
            // Uses the same fields as equals so equal readings share a hash.
            return Objects.hash(id, value);
        }
    }

    /**
     * The simple, plain data, containing class for a single email result. This
     * class describes an email that was generated or attempted. The contents of
     * the email must be legible.
     */
    public static final class EmailResult {

        /**
         * The address is the email address that the message was sent too.
         */
        public String address;

        /**
         * The message is the body of the email message.
         */
        public String message;

        /**
         * The success flag indicates whether the attempt to send the email was
         * successful.
         */
        public boolean success;

        /**
         * If the message was not sent, then the error will hold the error
         * message describing why it was not sent.
         */
        public String error;

        @Override
        public String toString() {
            // Shows the body on success and the error in brackets otherwise.
            return "{" + address + " => " + (success ? message : "[" + error + "]") + "}";
        }

    }

    /**
     * The simple, plain data, containing class for a single generic message
     * result. This class describes the result of an attempt to send a message
     * somewhere. The contents of the email must be legible.
     */
    public static final class MessageResult {

        /**
         * The address is the hardware ID of the message unit that the message should be sent to.
         */
        public String unitID;

        /**
         * The message is the body or text of the message.
         */
        public String message;

        /**
         * The success flag indicates whether the message was sent successfully.
         */
        public boolean success;

        /**
         * If the message was not sent successfully, this error message describes what happened.
         */
        public String error;

        @Override
        public String toString() {
            // Shows the message on success and the bracketed error otherwise.
            return "{" + unitID + " => " + (success ? message : "[" + error + "]") + "}";
        }
    }

    /**
     * The result of one partner feed action: the alert offered to the partner feed instance
     * (unitID) with its incident type and message.
     */
    public static final class PartnerFeedResult {

        /**
         * The partner feed instance the alert is for.
         */
        public String unitID;

        /**
         * The incident type (a Waze incident subtype name).
         */
        public String incidentType;

        /**
         * The message shown with the alert.
         */
        public String message;

        public boolean success;

        public String error;

        /**
         * The latest dynamic tracking state of the instance, when it tracks a unit.
         */
        public DynamicTrackingAlertHistoryDto mostRecentHistory;

        @Override
        public String toString() {
            return "{" + unitID + " => " + (success ? incidentType + ": " + message : "[" + error + "]") + "}";
        }
    }

    @Override
    public String toString() {
        // Lists are printed through each entry's toString, so output can be long for large runs.
        return String.format("{%s => email: [%s], message: [%s], sensor: [%s], partner feed: [%s], errors: [%s]}", scenarioID, emailResults, messageResults, sensorReadings, partnerFeedResults, errors);
    }

}
