/*
 * Runs a daily SmartZone billing pass on a background thread, at 22:00 local time or when
 * /tmp/run_billing_cycle_now is touched. Only the cluster leader rebuilds subscriptions. It
 * deletes all "smartzone" subscriptions and completion records. Then, for each SmartZone-enabled
 * master organization, it saves three subscriptions: user count, active scenario count and
 * distinct asset count. Each of these is also saved as a test copy. Every node then saves a
 * completion record and its test version. Elapsed times use nanoTime, while the 22:00 target uses
 * wall-clock Calendar time.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgScenarioList;
import com.seltanex.util.Utilities;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;

public class BillingManager {

    private final static String LOG_ID = "BillingManager";
    
    /**
     * Volatile so a change made from another thread is seen by the running loop; while true, every
     * organization's counts are logged.
     */
    public volatile boolean debug = true;

    public void start() {
        // mainLoop never returns, so start hands it its own thread and returns at once.
        new Thread(this::mainLoop).start();
    }

    public void mainLoop() {
        // Start as if billing last ran a day ago so the override file and a start after 22:00 work
        // right away.
        long last_did_billing = System.nanoTime() - 24 * 60 * 60 * 1000000000l;
        // The last pass of this node, leader or not.
        long last_pass = last_did_billing;

        while(true) {
            // Sleep until 10pm.
            boolean more_sleep_needed = true;
            // Sleeps in slices of at most 60 s, so a touched override file is noticed within about
            // a minute.
            while(more_sleep_needed) {
                try {
                    long override_file_time = new File("/tmp/run_billing_cycle_now").lastModified();
                    // Runs now if the file was touched in the last 2 minutes and the last pass ran
                    // over 5 minutes ago. A missing file gives 0, so it never triggers.
                    if(System.currentTimeMillis() - override_file_time < 2 * 60 * 1000 && System.nanoTime() - last_pass > 5 * 60 * 1000000000l) {
                        Log.info(LOG_ID, "Doing a billing loop because /tmp/run_billing_cycle_now was modified recently.");
                        break;
                    }

                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, 22);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    long target = c.getTimeInMillis();
                    long sleep_time = target - System.currentTimeMillis();
                    // A negative value means 22:00 today has already passed.
                    if(sleep_time < 0) {
                        // If we have already billed (or, not being the leader, made our pass) since
                        // 22:00, let's advance to the next day.
                        long last = SolarNetServer.solarnetCollaborator.weAreTheLeader ? last_did_billing : last_pass;
                        // -sleep_time converted to ns is the time since 22:00. For example, at
                        // 23:30 sleep_time is -5,400,000 ms. If the last run was 10 minutes ago
                        // (600e9 ns < 5.4e12 ns), the target moves to 22:00 tomorrow; otherwise
                        // the pass runs now.
                        if(System.nanoTime() - last < -sleep_time * 1000000l) {
                            c.add(Calendar.DAY_OF_MONTH, 1);
                            target = c.getTimeInMillis();
                            sleep_time = target - System.currentTimeMillis();
                        }
                        else {
                            more_sleep_needed = false;
                            break;
                        }
                    }
                    if(sleep_time > 0) {
                        Log.info(LOG_ID, "Sleeping %dms.", sleep_time);
                        Utilities.sleep(Math.min(60 * 1000, sleep_time));
                    }
                }
                catch(Exception | Error ex) {
                    // Any failure is logged and retried after one second, so the loop keeps going.
                    Log.error(LOG_ID, ex);
                    Utilities.sleep(1000);
                }
            }

            // Recorded before the leader check, so a non-leader also waits until the next day.
            last_pass = System.nanoTime();
            if(SolarNetServer.solarnetCollaborator.weAreTheLeader) {
                Log.info(LOG_ID, "Doing a billing loop.");
                last_did_billing = System.nanoTime();

                // delete all the existing subscriptions -- we're gonna rebuild them from the
                // current database state.
                InterchangeBillingComplete.deleteAll("smartzone");
                InterchangeSubscription.deleteAll("smartzone");

                for(Organization org : SolarNetServer.getOrganizations()) {
                    // Counts for a master organization are gathered across all organizations that
                    // getSubOrganizations returns.
                    if(!org.isMasterOrganization() || !org.smartzoneEnabled)
                        continue;
                    // Per-organization try, so one organization's error does not stop billing for
                    // the rest.
                    try {
                        // count stats for this organization.
                        if(debug)
                            Log.info(LOG_ID, "Doing billing for %s", org.name);
                        SmartZoneCustomerPlan plan = org.getSmartZoneCustomerPlan();
                        // The plan name is "SZ-", the plan, "-", then a suffix of USERS, SCENARIOS
                        // or ASSETS.
                        String base_plan_name = "SZ-" + plan.plan + "-";

                        // Holds the source and organization shared by the three subscriptions
                        // built from it below.
                        InterchangeSubscription template = new InterchangeSubscription();
                        template.source = "smartzone";
                        template.organization = org.name;

                        InterchangeSubscription s = new InterchangeSubscription(template);
                        s.plan = base_plan_name + "USERS";
                        s.quantity = calculateUserCount(org);
                        s.description = "Authorized smartzone users.";
                        saveSubscriptionObject(s);

                        s = new InterchangeSubscription(template);
                        s.plan = base_plan_name + "SCENARIOS";
                        s.quantity = calculateScenarioCount(org);
                        s.description = "Active SmartZone Scenarios.";
                        saveSubscriptionObject(s);

                        s = new InterchangeSubscription(template);
                        s.plan = base_plan_name + "ASSETS";
                        s.quantity = calculateAssetCount(org);
                        s.description = "Total Assets used in SmartZone Scenarios";
                        saveSubscriptionObject(s);

                        if(debug)
                            Log.info(LOG_ID, "Finished billing for %s", org.name);
                    }
                    catch(Exception | Error ex) {
                        Log.error(LOG_ID, "Error while processing " + org.name + ":", ex);
                    }
                }
            }

            // save a record that we have done billing.
            InterchangeBillingComplete ibc = new InterchangeBillingComplete("smartzone");
            // Runs on every node after each pass, whether or not this node is the leader.
            ibc.save();
            ibc.saveTestVersion();
        }
    }

    /**
     * Counts users flagged smartzoneUser in each sub-organization, adding their counts together.
     */
    private int calculateUserCount(Organization org) {
        int count = 0;
        for(Organization o : org.getSubOrganizations()) {
            for(UserAccount user : o.getUserAccounts()) {
                if(user.smartzoneUser)
                    count++;
            }
        }
        if(debug)
            Log.info(LOG_ID, "SmartZone: %s: %d users.", org.name, count);
        return count;
    }

    /**
     * Only scenarios marked active count toward billing.
     */
    private int calculateScenarioCount(Organization org) {
        int count = 0;
        for(Organization o : org.getSubOrganizations()) {
            MsgScenarioList.ScenarioMsg[] scenarios = ScenarioMessageDBContainer.getScenarios(o.id.toString());
            for(MsgScenarioList.ScenarioMsg s : scenarios) {
                if(s.active)
                    count++;
            }
        }
        if(debug)
            Log.info(LOG_ID, "SmartZone: %s: %d scenarios.", org.name, count);
        return count;
    }

    /**
     * The set counts each ID once across scenarios, rules and sub-organizations. For example, an
     * asset used as a source in two scenarios and as an action target adds 1.
     */
    private int calculateAssetCount(Organization org) {
        HashSet<String> asset_ids = new HashSet<>();

        for(Organization o : org.getSubOrganizations()) {
            MsgScenarioList.ScenarioMsg[] scenarios = ScenarioMessageDBContainer.getScenarios(o.id.toString());
            for(MsgScenarioList.ScenarioMsg s : scenarios) {
                if(s.active) {
                    for(MsgScenarioList.ScenarioRule r : s.rules) {
                        for(MsgScenarioList.ScenarioCondition c : r.sources) {
                            asset_ids.add(c.source.sourceID);
                            if(debug)
                                Log.info(LOG_ID, "SmartZone: %s adding source %s", org.name, c.source.sourceID);
                        }
                        for(MsgScenarioList.ScenarioAction a : r.actions) {
                            // only action types that target an asset
                            if(a.type == 2 || a.type == 1 || a.type == 3) {
                                asset_ids.add(a.target);
                                if(debug)
                                    Log.info(LOG_ID, "SmartZone: %s adding source %s", org.name, a.target);
                            }
                        }
                    }
                }
            }
        }
        if(debug)
            Log.info(LOG_ID, "SmartZone: %s: %d assets.", org.name, asset_ids.size());

        return asset_ids.size(); // each asset can only appear in the hashset once.
    }

    /**
     * The id is cleared after the first save, so the second save stores a separate document marked
     * test instead of replacing the first. The passed object is left as the test copy.
     */
    private void saveSubscriptionObject(InterchangeSubscription s) {
        s.save();
        s.id = null;
        s.test = true;
        s.save(); // test copy
    }
}
