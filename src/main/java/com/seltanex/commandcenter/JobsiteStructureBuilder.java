/*
 * Builds the organization tree for the current organization from asynchronous control-protocol
 * replies, and hands it to the command center once it is complete or after a timeout. clear()
 * resets the state and starts a pool thread that blocks on a WaitLock. handleMessage and
 * handlePowerUnits store replies in per-organization maps, where a null value marks a reply that
 * is still awaited. Each arrival runs checkResults, which applies every non-null reply to its node
 * and removes it from its map. When the jobsite list has arrived and no unit or sensor reply is
 * pending, the lock is released; if legacy jobsites exist, they first replace the child nodes.
 */
package com.seltanex.commandcenter;

import com.seltanex.info.Log;
import com.seltanex.protocols.solarnetcontrol.MsgCreateUnit;
import com.seltanex.protocols.solarnetcontrol.MsgGetUnitList;
import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgJobsiteList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList.Organization;
import com.seltanex.protocols.solarnetcontrol.MsgUnitList;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.util.WaitLock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JobsiteStructureBuilder
{
    /**
     * Upper bound in milliseconds (60 s) that waitForResults blocks before handing over the
     * structure, even if replies are still pending.
     */
    private static final long MAX_WAIT_TIME = 60000;
    private static final String LOG_ID = "JobsiteStructureBuilder";

    private MsgOrganizationList msgOrganizationList;
    private MsgJobsiteList jobsiteListMsg;

    private JobsiteNode root;
    
    /**
     * Replies keyed by organization id: a key mapped to null is awaited, and a non-null value has
     * been received but not yet applied. Entries are removed once applied, so an empty map means
     * nothing is outstanding.
     */
    private Map<String, MsgUnitList> unitRequests = new HashMap<>();
    /**
     * Same pending/received scheme as unitRequests, for ITS data source replies.
     */
    private Map<String, MsgItsDataSources> sensorRequests = new HashMap<>();
    /**
     * Same scheme for power units delivered through handlePowerUnits. This map is not part of the
     * completion check, and clear() does not empty it.
     */
    private Map<String, Map<String, PowerUnit>> powerUnitRequests = new HashMap<>();
    
    /**
     * Finished with success by checkResults or with failure by handleOrgList, and waited on by
     * waitForResults. clear() replaces it with a new instance for each round.
     */
    private WaitLock waitForAllResponses;
    /**
     * Keeps the lock from being finished, and legacy jobsites from being rebuilt, more than once
     * per round.
     */
    private boolean structureFinished;

    /**
     * Must run before the replies of a round arrive, because it creates the WaitLock that
     * handleOrgList and checkResults finish, and then starts the waiting thread.
     */
    public synchronized void clear() {
        msgOrganizationList = null;
        jobsiteListMsg = null;
        root = null;
        
        waitForAllResponses = new WaitLock();
        structureFinished = false;
        
        unitRequests.clear();
        sensorRequests.clear();
        
        // Waiting happens on a pool thread so the caller is not blocked; that thread delivers the
        // builder when the lock finishes or times out.
        CommandCenter.ioThreadPool.submit(() -> {
            waitForResults();
        });
    }
    
    /**
     * Dispatches a reply by its runtime type. The jobsite list is stored without taking the lock,
     * and checkResults then runs synchronized.
     */
    public void handleMessage( SolarNetControlMessage msg ) {
        if (msg instanceof MsgOrganizationList) {
            handleOrgList((MsgOrganizationList) msg);
            
        } else if (msg instanceof MsgUnitList) {
            handleUnitList((MsgUnitList) msg);
            
        } else if (msg instanceof MsgItsDataSources) {
            handleSources((MsgItsDataSources) msg);
            
        } else if (msg instanceof MsgJobsiteList) {
            jobsiteListMsg = (MsgJobsiteList) msg;
            checkResults();
            
        } else {
            Log.warn(LOG_ID, "received unexpected message "+msg);
        }
    }
    
    /**
     * True when the jobsite list holds at least one jobsite; requires that the jobsite list has
     * already been received.
     */
    public boolean isLegacyJobsite() {
        return jobsiteListMsg.jobsites != null && jobsiteListMsg.jobsites.length > 0;
    }
    
    public JobsiteNode getRoot() {
        return root;
    }
    
    /**
     * Returns a new list, empty when the message carries no jobsite array, so callers can iterate
     * without a null check.
     */
    public List<MsgJobsiteList.JobsiteMsg> getLegacyJobsites() {
        List<MsgJobsiteList.JobsiteMsg> result = new ArrayList<>();
        
        if (jobsiteListMsg.jobsites != null)
            result.addAll(Arrays.asList(jobsiteListMsg.jobsites));
        
        return result;
    }
    
    /**
     * Accepts only the first organization list of a round. It picks the current organization as
     * root, links either its sub-organizations or its parent, registers the replies the tree still
     * needs, and sends the child requests after releasing the lock.
     */
    private void handleOrgList(MsgOrganizationList msg) {
        List<SolarNetControlMessage> requests = new ArrayList<>();
        
        synchronized(this) {
            if (msgOrganizationList != null) {
                Log.error( LOG_ID, "Already got an org list message, ignoring this one current size="+msgOrganizationList.organizations.length+"  msg size="+msg.organizations.length);
                return;
            }
            
            msgOrganizationList = msg;

            if (msg.organizations != null) {
                for (Organization org : msg.organizations) {
                    if (CommandCenter.currentSolarNetOrganizationID.equals(org.id)) {
                        root = new JobsiteNode(org);
                        break;
                    }
                }
                
                // A root without a master organization is top-level, so every organization naming
                // it as master becomes a child. Otherwise the root is itself a sub-organization:
                // only its parent is looked up, and it gets no children here.
                if (root != null) {
                    if (root.org.masterOrgId == null || root.org.masterOrgId.trim().isEmpty() ) {
                        for (Organization org : msg.organizations) {
                            if (root.org.id.equals(org.masterOrgId)) {
                                 JobsiteNode child = new JobsiteNode(org);
                                 child.parent = root;
                                 child.isSubOrg = true;
                                 root.children.add(child);
                            }
                        }
                    } else {
                        root.isSubOrg = true;
                        root.parentOrgId = root.org.masterOrgId;
                        for (Organization org : msg.organizations) {
                            if (root.parentOrgId.equals(org.id)) {
                                root.canReturnToParent = true;
                                // The parent node is detached; the root is not added to its
                                // children.
                                root.parent = new JobsiteNode(org);
                                break;
                            }
                        }
                    }
                }
                
                // Without a root nothing can be attached, so the round ends at once as
                // unsuccessful.
                if (root == null) {
                    Log.error( LOG_ID, "Did not find our main organization "+CommandCenter.currentSolarNetOrganizationID+" "+CommandCenter.currentSolarNetOrganizationName);
                    waitForAllResponses.finish(false);
                    return;
                }
                
                // Root placeholders are added only when the key is absent or still null. A root
                // reply that arrived before the organization list, and was held because
                // checkResults returned early, is therefore not overwritten. No request for the
                // root is built here.
                if (unitRequests.get(root.org.id) == null) {
                    unitRequests.put(root.org.id, null);
                }

                if (powerUnitRequests.get(root.org.id) == null) {
                    powerUnitRequests.put(root.org.id, null);
                }

                if (sensorRequests.get(root.org.id) == null) {
                    sensorRequests.put(root.org.id, null);
                }
                
                // Each child needs a unit list and an ITS source query, and both are marked
                // pending. Its power-unit entry is marked pending too, although no request for it
                // is built here.
                for (JobsiteNode child : root.children) {
                    MsgGetUnitList unitReq = new MsgGetUnitList();
                    unitReq.organization = child.id;
                    requests.add(unitReq);
                    unitRequests.put(child.id, null);
                    powerUnitRequests.put(child.id, null);
                    
                    MsgItsDataSources sensorReq = new MsgItsDataSources();
                    sensorReq.orgID = child.id;
                    sensorReq.query = true;
                    requests.add(sensorReq);
                    sensorRequests.put(child.id, null);
                }
            }
        }
        
        // Sending after leaving the monitor keeps network I/O from blocking reply handlers on
        // other threads. A failed send is only logged and its placeholder stays null, so the round
        // can then end only through the timeout.
        for (SolarNetControlMessage m : requests) {
            try {
                CommandCenter.sendControlMessage(m);
            } catch (IOException e) {
                Log.error(LOG_ID, "Trying to send request: ", e);
            }
        }
        
        // Applies any replies that arrived before the organization list, which may complete the
        // round right away.
        checkResults();
    }
    
    /**
     * A later call for the same organization replaces the stored value if it has not yet been
     * applied.
     */
    public synchronized void handlePowerUnits( String organizationId, Map<String, PowerUnit> unitsBySolarnetId ) {
        powerUnitRequests.put(organizationId, unitsBySolarnetId);
        
        checkResults();
    }
    
    private synchronized void handleUnitList( MsgUnitList msg ) {
        unitRequests.put(msg.organization, msg);
        
        checkResults();
    }
    
    private synchronized void handleSources( MsgItsDataSources msg ) {
        sensorRequests.put(msg.orgID, msg);
        
        checkResults();
    }
        
    /**
     * Returns early until the organization list is known, so replies that arrive first stay stored
     * and are applied later. Each pass drains only non-null entries; null placeholders remain and
     * keep the round open.
     */
    private synchronized void checkResults() {
        if (msgOrganizationList == null)
            return;
        
        Iterator<Map.Entry<String, MsgUnitList>> iter = unitRequests.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, MsgUnitList> e = iter.next();
            if (e.getValue() != null) {
                applyUnits(e.getKey(), e.getValue());
                iter.remove();
            }
        }
        
        Iterator<Map.Entry<String, Map<String, PowerUnit>>> iter1 = powerUnitRequests.entrySet().iterator();
        while (iter1.hasNext()) {
            Map.Entry<String, Map<String, PowerUnit>> e = iter1.next();
            if (e.getValue() != null) {
                applyPowerUnits(e.getKey(), e.getValue());
                iter1.remove();
            }
        }
        
        Iterator<Map.Entry<String, MsgItsDataSources>> iter2 = sensorRequests.entrySet().iterator();
        while (iter2.hasNext()) {
            Map.Entry<String, MsgItsDataSources> e = iter2.next();
            if (e.getValue() != null) {
                applySensors(e.getKey(), e.getValue());
                iter2.remove();
            }
        }
        
        // Completion needs the jobsite list and no pending unit or sensor reply; pending power
        // units do not hold it back. Example: with two children plus the root placeholders, three
        // unit lists and three source replies must arrive.
        if (!structureFinished && jobsiteListMsg != null && unitRequests.size() == 0 && sensorRequests.size() == 0) {
            structureFinished = true;
            if (isLegacyJobsite()) {
                buildStructureFromLegacyJobsites();
            }
            
            waitForAllResponses.finish(true);
        }
    }
    
    /**
     * Looks for the target among the root and its direct children, and drops replies for any other
     * organization. Inactive or deleted units are skipped; each remaining unit is filed by asset
     * type, with type 0 split on its message board type.
     */
    private void applyUnits( String orgId, MsgUnitList msg ) {
        JobsiteNode node = null;
        if (orgId.equals(root.org.id)) {
            node = root;
        } else {
            for (JobsiteNode child : root.children) {
                if (orgId.equals(child.org.id)) {
                    node = child;
                    break;
                }
            }
        }
        if (node != null ) {
            for (MsgCreateUnit u : msg.units) {
                if (!u.active || u.deleted)
                    continue;
                JobsiteAssetListItem udItem = new JobsiteAssetListItem(u.toUnitData());
                
                if (u.assetType == 0) {
                    if( "radartrailer".equals(u.messageBoardType) ) {
                        node.rsts.add(udItem);
                    } else {
                        node.messageBoards.add(udItem);
                    }
                } else if (u.assetType == 2) {
                    node.arrowBoards.add(udItem);
                } else if (u.assetType == 4) {
                    node.cameras.add(udItem);
                } else if (u.assetType == 6) {
                    node.sensors.add(udItem);
                } else {
                    Log.warn(LOG_ID, "Unrecognized asset type! (%d)",u.assetType);
                }
            }
        }
    }

    /**
     * Merges into the node's map, so a unit with an existing solarnet id overwrites the earlier
     * one.
     */
    private void applyPowerUnits( String orgId, Map<String, PowerUnit> unitsBySolarnetId ) {
        JobsiteNode node = null;
        if (orgId.equals(root.org.id)) {
            node = root;
        } else {
            for (JobsiteNode child : root.children) {
                if (orgId.equals(child.org.id)) {
                    node = child;
                    break;
                }
            }
        }
        if (node != null ) {
            for (Map.Entry<String,PowerUnit> e : unitsBySolarnetId.entrySet()) {
                node.powerUnitsBySolarnetId.put( e.getKey(), e.getValue() );
            }
        }
    }

    /**
     * Type 2 sensors from both the available list and the sensors list enter the asset list, and
     * any equal item is removed first so the newer object takes its place. The sensors list runs
     * second, so its objects win. Sensors of every type, and all sources, are then indexed by id.
     */
    private void applySensors( String orgId, MsgItsDataSources msg ) {
        JobsiteNode node = null;
        if (orgId.equals(root.org.id)) {
            node = root;
        } else {
            for (JobsiteNode child : root.children) {
                if (orgId.equals(child.org.id)) {
                    node = child;
                    break;
                }
            }
        }
        if (node != null ) {
            for (MsgItsDataSources.ItsSensor s : msg.sensorsAvailable) {
                if (s.type == 2) {
                    JobsiteAssetListItem jali = new JobsiteAssetListItem(s);
                    if (node.sensors.contains(jali))
                        node.sensors.remove(jali);
                    node.sensors.add(jali);
                }
            }
            
            for (MsgItsDataSources.ItsSensor s : msg.sensors) {
                if (s.type == 2) {
                    JobsiteAssetListItem jali = new JobsiteAssetListItem(s);
                    if (node.sensors.contains(jali))
                        node.sensors.remove(jali);
                    node.sensors.add(jali);
                }
            }
            
            for (MsgItsDataSources.ItsSensor s : msg.sensors) {
                node.itsSensors.put(s.id, s);
            }
            
            for (MsgItsDataSources.ItsSource s : msg.sources) {
                node.itsSources.put(s.id, s);
            }
        }
    }
    
    
    /**
     * Blocks the pool thread until the round finishes or MAX_WAIT_TIME passes. It hands the
     * builder to the command center in either case, so a timed-out or failed round is still
     * delivered.
     */
    private void waitForResults() {
        Log.info(LOG_ID, "Waiting for results");
        
        long stime = System.currentTimeMillis();
        waitForAllResponses.waitUntilFinished(MAX_WAIT_TIME);
        Log.info(LOG_ID, "Done waiting after "+(System.currentTimeMillis()-stime)+"   success="+waitForAllResponses.wasSuccessful()+"\n\n");
        System.out.flush();
        
        CommandCenter.getCommandCenter().setJobsiteStructure(this);
    }

    
    /**
     * Replaces the sub-organization children with one synthetic node per legacy jobsite, and moves
     * matching power units, ITS sensors and ITS sources out of the root. Items are removed from
     * the root as they move, so a unit named by two jobsites goes to the first one, and unmatched
     * items stay on the root.
     */
    private void buildStructureFromLegacyJobsites() {
        root.children.clear();
        
        for (MsgJobsiteList.JobsiteMsg js : getLegacyJobsites()) {
            JobsiteNode jobsiteChildNode = new JobsiteNode();
            root.children.add(jobsiteChildNode);
            
            jobsiteChildNode.name = js.title;
            jobsiteChildNode.isSubOrg = true;
            // Legacy jobsites carry no organization id, so a random one is generated on each
            // build.
            jobsiteChildNode.id = UUID.randomUUID().toString();
            
            Set<String> allUnitNames = new HashSet<>();
            allUnitNames.addAll(js.getAllUnitNames());
            
            Set<String> solarnetIdSet = new HashSet<>();
            
            // Moves power units whose unit name the jobsite lists, and collects their solarnet ids
            // for the later passes.
            Iterator<Map.Entry<String, PowerUnit>> iter = root.powerUnitsBySolarnetId.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, PowerUnit> e = iter.next();
                if (allUnitNames.contains(e.getValue().getUnitName())) {
                    iter.remove();
                    jobsiteChildNode.powerUnitsBySolarnetId.put( e.getKey(), e.getValue() );
                    solarnetIdSet.add(e.getKey());
                }
            }
            
            Iterator<Map.Entry<String, MsgItsDataSources.ItsSensor>> iter1 = root.itsSensors.entrySet().iterator();
            while (iter1.hasNext()) {
                Map.Entry<String, MsgItsDataSources.ItsSensor> e = iter1.next();
                if (allUnitNames.contains(e.getValue().name)) {
                    iter1.remove();
                    jobsiteChildNode.itsSensors.put( e.getKey(), e.getValue() );
                    solarnetIdSet.add(e.getKey());
                }
            }
            
            // This second pass picks up sensors keyed by the solarnet id of a unit moved above,
            // even when their names did not match.
            Iterator<Map.Entry<String, MsgItsDataSources.ItsSensor>> iter2 = root.itsSensors.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, MsgItsDataSources.ItsSensor> e = iter2.next();
                if (solarnetIdSet.contains(e.getKey())) {
                    iter2.remove();
                    jobsiteChildNode.itsSensors.put( e.getKey(), e.getValue() );
                }
            }
            
            Iterator<Map.Entry<String, MsgItsDataSources.ItsSource>> iter3 = root.itsSources.entrySet().iterator();
            while (iter3.hasNext()) {
                Map.Entry<String, MsgItsDataSources.ItsSource> e = iter3.next();
                
                // source keys are prefixed with the owning unit's solarnet id
                String solarnetId = e.getKey().split(":")[0];
                // Example: a source keyed "u1:speed" moves to the jobsite whose id set contains
                // "u1".
                if (solarnetIdSet.contains(solarnetId)) {
                    iter3.remove();
                    jobsiteChildNode.itsSources.put( e.getKey(), e.getValue() );
                }
            }
            
        }
    }
}
