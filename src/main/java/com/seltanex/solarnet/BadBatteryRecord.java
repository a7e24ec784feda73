package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.util.BadBatteryRecordData;
import com.seltanex.util.BadBatteryReportData;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Criteria;
import org.mongodb.morphia.query.FindOptions;
import org.mongodb.morphia.query.Query;

@Entity(noClassnameStored = true)
public class BadBatteryRecord {

    private final static String LOG_ID = BadBatteryRecord.class.getSimpleName();

    private static final int DEFAULT_REPORT_DAYS = 10;

    /**
     * Shared read options built once; only getReports uses them.
     */
    private static final FindOptions REPORT_FIND_OPTIONS = new FindOptions();
    static {
        REPORT_FIND_OPTIONS.readPreference(ReadPreference.nearest());
    }

    @Id
    public ObjectId id;

    @Indexed
    public String unitID;

    public long date;

    public double minVolts;

    public double maxVolts;

    public long riseTime;


    public void save() {
        SolarNetServer.getMorphiaDS().save(this);
    }


    /**
     * Fetch the most recent recorded battery report from the database for this ID.
     * 
     * @param unitID The ID of the sign.
     * @return The most recent record for this unit in our records, or
     *         <code>null</code> if we have none.
     */
    public static BadBatteryRecord getMostRecentReport(String unitID) {
        Query<BadBatteryRecord> query = SolarNetServer.getMorphiaDS().createQuery(BadBatteryRecord.class);
        query.filter("unitID =", unitID);
        query.order("-date"); // minus sign is descending
        FindOptions options = new FindOptions();
        options.readPreference(ReadPreference.nearest());
        // The descending date order plus limit 1 gives the newest record, or null.
        options.limit(1);

        return query.get(options);
    }


    /**
     * Fetch a report for this unit for the 10 days before now.
     * 
     * @param unitID The id of the unit for which to fetch the report.
     * @return The report data for the given unit, or <code>null</code> if no records
     *         are found.
     */
    public static BadBatteryReportData getReport(String unitID) {
        return getReport(unitID, System.currentTimeMillis());
    }


    /**
     * Fetch a report for a unit for the 10 days before the specified time.
     * 
     * @param unitID  The id of the unit for which to fetch the report.
     * @param endTime The time to use instead of now.
     * @return The report data for the given unit, or <code>null</code> if no records
     *         are found.
     */
    public static BadBatteryReportData getReport(String unitID, long endTime) {
        return getReport(unitID, endTime, DEFAULT_REPORT_DAYS);
    }


    /**
     * Fetch a report for this unit of the previous number of days from the given
     * time.
     * 
     * @param unitID  The id of the unit for which to fetch the report.
     * @param endTime The time to use as the most recent report.
     * @param numDays The number of days to use for the report.
     * @return The report data for the given unit, or <code>null</code> if no records
     *         are found.
     */
    public static BadBatteryReportData getReport(String unitID, long endTime, int numDays) {
        List<String> unitIDs = new ArrayList<>(1);
        unitIDs.add(unitID);
        List<BadBatteryReportData> report = getReports(unitIDs, endTime, numDays);
        // Only the first report is returned; an unknown or skipped unit gives null.
        if(!report.isEmpty()) return report.get(0);
        return null;
    }


    /**
     * Fetch bad battery reports for the given units.
     * 
     * @param unitIDs The list of units for which to fetch reports. An empty list
     *                requests reports for all units.
     * @return The list of reports for the given units.
     */
    public static List<BadBatteryReportData> getReports(List<String> unitIDs) {
        return getReports(unitIDs, System.currentTimeMillis());
    }


    /**
     * Fetch bad battery reports for the given units and time. This uses the default
     * 10-day window.
     * 
     * @param unitIDs The list of units for which to fetch reports. An empty list
     *                requests reports for all units.
     * @param date    The end of the report window.
     * @return The list of reports for the given units.
     */
    public static List<BadBatteryReportData> getReports(List<String> unitIDs, long date) {
        return getReports(unitIDs, date, DEFAULT_REPORT_DAYS);
    }


    public static List<BadBatteryReportData> getReports(List<String> unitIDs, long date, int days) {
        Log.info(LOG_ID, "Fetching bad battery report for: " + Utilities.join(",", unitIDs));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        long endDate = calendar.getTimeInMillis();
        // Calendar arithmetic, so across a daylight saving change 10 days can be 239 or 241 hours,
        // not exactly 240.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        long startDate = calendar.getTimeInMillis();

        List<BadBatteryReportData> results = new ArrayList<>();

        Query<BadBatteryRecord> query = SolarNetServer.getMorphiaDS().createQuery(BadBatteryRecord.class);

        // An empty list means every unit, not none.
        if(!unitIDs.isEmpty()) { // if empty, do not filter, get report for EVERY unit
            Log.info(LOG_ID, "Requesting a report for %d units", unitIDs.size());
            query.criteria("unitID").in(unitIDs);
        }
        else
            Log.info(LOG_ID, "Requesting a report for all units");

        // Window is [startDate, endDate): a record exactly at endDate is left out.
        query.and(new Criteria[] { query.criteria("date").greaterThanOrEq(startDate), query.criteria("date").lessThan(endDate) });

        query.order("-date"); // minus sign is descending

        query.fetch(REPORT_FIND_OPTIONS).forEach(record -> {
            BadBatteryRecordData data = copyOf(record);

            // Linear scan of the results per record, so cost grows with records times units.
            Optional<BadBatteryReportData> bbr = results.stream().filter(predicate -> predicate.getUnitID().equals(record.unitID)).findFirst();

            if(bbr.isPresent()) {
                bbr.get().getRecords().add(data);
            }
            else {
                String unitID = record.unitID;
                Asset asset = SolarNetServer.getAsset(unitID);
                AssetInfo unitInfo = asset != null ? asset.assetInfo : null;
                // SolarTrak units, unknown assets and assets without an organization are dropped
                // from the report.
                if(!((asset instanceof SolarTrakUnit)) && unitInfo != null) {
                    Organization organization = SolarNetServer.getOrganizationById(unitInfo.organizationID);
                    if(organization != null) {
                        Collection<BadBatteryRecordData> records = new ArrayList<>();
                        records.add(data);
                        // The first record seen per unit is its newest, because the query sorts by
                        // descending date.
                        results.add(new BadBatteryReportData(unitID, unitInfo.name, organization.name, records));
                    }
                }
            }
        });

        return results;
    }


    private static BadBatteryRecordData copyOf(BadBatteryRecord record) {
        return new BadBatteryRecordData(record.unitID, record.date, record.minVolts, record.maxVolts, record.riseTime);
    }
}
