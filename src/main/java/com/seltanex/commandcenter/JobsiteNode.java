package com.seltanex.commandcenter;

import com.seltanex.protocols.solarnetcontrol.MsgItsDataSources;
import com.seltanex.protocols.solarnetcontrol.MsgOrganizationList.Organization;
import com.seltanex.solarnet.DisplayLogAutoDownloadConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the jobsite tree built by JobsiteStructureBuilder: an organization (or a legacy
 * jobsite, which has no organization) with its assets sorted by kind. The root is the current
 * organization, its children are its sub-organizations (jobsites).
 */
public class JobsiteNode
{
    /** The organization this node stands for; null for a new jobsite or a legacy jobsite. */
    public Organization org;
    /** Organization id; null for a jobsite not yet created on SolarNet. */
    public String id;
    public String name;
    public boolean enabled = true;
    public DisplayLogAutoDownloadConfiguration displayLogAutoDownloadConfiguration;

    public JobsiteNode parent;
    public final List<JobsiteNode> children = new ArrayList<JobsiteNode>();

    /** True when this node is a sub-organization (a jobsite) of a master organization. */
    public boolean isSubOrg;
    /** Id of the master organization, set when the root itself is a sub-organization. */
    public String parentOrgId;
    /** True when the master organization is in the organization list, so the user can switch back to it. */
    public boolean canReturnToParent;

    // Assets of this node, by kind.
    public final ArrayList<JobsiteAssetListItem> messageBoards = new ArrayList<JobsiteAssetListItem>();
    public final ArrayList<JobsiteAssetListItem> arrowBoards = new ArrayList<JobsiteAssetListItem>();
    public final ArrayList<JobsiteAssetListItem> rsts = new ArrayList<JobsiteAssetListItem>();
    public final ArrayList<JobsiteAssetListItem> cameras = new ArrayList<JobsiteAssetListItem>();
    public final ArrayList<JobsiteAssetListItem> sensors = new ArrayList<JobsiteAssetListItem>();

    // Pending edits that are not yet committed to SolarNet.
    public final ArrayList<JobsiteAssetListItem> addedAssets = new ArrayList<JobsiteAssetListItem>();
    public final ArrayList<JobsiteAssetListItem> deletedAssets = new ArrayList<JobsiteAssetListItem>();

    public final Map<String, PowerUnit> powerUnitsBySolarnetId = new HashMap<String, PowerUnit>();
    public final Map<String, MsgItsDataSources.ItsSensor> itsSensors = new HashMap<String, MsgItsDataSources.ItsSensor>();
    public final Map<String, MsgItsDataSources.ItsSource> itsSources = new HashMap<String, MsgItsDataSources.ItsSource>();

    public JobsiteNode()
    {
    }

    public JobsiteNode( Organization org )
    {
        this.org = org;
        this.id = org.id;
        this.name = org.name;
        this.enabled = org.enabled;
    }

    @Override
    public String toString()
    {
        return name;
    }
}
