/*
 * Stores user accounts in the "user_accounts" collection through the datastore from
 * SolarNetServer.getMorphiaDS(), and builds protocol messages from them. The static lookups read
 * from the primary by organization, username, object id or email, while save and delete write
 * through the same datastore. The organization and library links are not stored, so after loading,
 * setOrganization must run before getUnits, either applyGlobalNotifications or
 * agreeToTermsOfService, because each of those uses organization. Unit access comes from
 * permittedUnits, where an empty list grants every unit of the organization. Global notifications
 * on the account are copied onto each reachable unit, and the collaborator is then told which
 * units were involved.
 */
package com.seltanex.solarnet;

import com.mongodb.ReadPreference;
import com.seltanex.info.Log;
import com.seltanex.protocols.carrier.MsgSetTermsAndConditions;
import com.seltanex.protocols.solarnetcontrol.MsgCreateAccount;
import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;
import com.seltanex.util.Utilities;

import java.util.ArrayList;
import java.util.List;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.annotations.Transient;
import org.mongodb.morphia.query.MorphiaIterator;
import org.mongodb.morphia.query.Query;

/** Database entity for a user account.
  */

@Entity(value = "user_accounts", noClassnameStored=true)
@Indexes(@Index(fields = {@Field("organizationID"), @Field("username")}))
public class UserAccount
{
    // Shared zero-length array; because it is empty, it can be handed to any caller without
    // copying.
    public static final UserAccount[] NULL_ARRAY = new UserAccount[0];

    private static final String LOG_ID = "UserAccount";

    
    // isSameAccount and getAccountMessage both call toString on this, so they need an account
    // whose id is set.
    @Id 
    public ObjectId id;

    
	public String username;
	public String fullname;
	public String password;
	public String email;
	public boolean canCreateAccounts;
	public boolean canCreateMessages;
	public boolean canScheduleMessages;
	public boolean canConfigureUnit;
	public boolean isSuperUser;
	public boolean canCreateOrganizations;
	public boolean enabled;
	public boolean deleted = false;
	public boolean smartzoneUser = false;
	public long becameSmartzoneUser = 0;
	public long disabledSmartzoneUser = 0;

	public ArrayList<String> notifications = new ArrayList<String>();
	public long notificationSendingTime = -1;

	public ObjectId libraryID;

	/* the list of units this user has access to; an empty list
	 * means every unit of the organization */
	public ArrayList<String> permittedUnits = new ArrayList<String>();


	/* set in setOrganization */
	 @Transient
	 public SolarNetLibrary library;

	 // Not stored and null until setOrganization runs; organizationID, just below, is the stored
	 // link to the organization.
	 @Transient
	 public Organization organization;
	 @Indexed
	 public String organizationID;


	 // Each field holds the publication date of the terms last agreed to and is written by
	 // agreeToTermsOfService; it stays -1 until the user agrees.
	 public long agreedToTermsOfServiceDate = -1;
	 public long agreedToSmartzoneTermsOfServiceDate = -1;

	/* notifications at the account level propagate to every unit */
	public ArrayList<NotificationCondition> globalNotifications
	            = new ArrayList<NotificationCondition>();

	public long lastSawCommandCenterReleaseNotes = -1;
	// The default of 10000 ms applies to accounts built with the no-argument constructor; the full
	// constructor sets its own value.
	public int notificationWindowMillis = 10000;


	// No-argument constructor, which Morphia needs so it can build an instance before filling in
	// the stored fields.
	public UserAccount() {}

	// Leaves id and organizationID unset and permittedUnits empty, so a new account reaches every
	// unit until a restriction list is given.
	public UserAccount(boolean enabled, String username, String password, String fullname, String email, boolean can_create_accounts, boolean can_create_messages, boolean can_schedule_messages, boolean can_configure_unit, boolean is_superuser, boolean can_create_organizations, int notificationWindowMillis) {
		this.enabled = enabled;
		this.username = username;
		this.password = password;
		this.fullname = fullname;
		this.email = email;
		canCreateAccounts = can_create_accounts;
		canCreateMessages = can_create_messages;
		canScheduleMessages = can_schedule_messages;
		canConfigureUnit = can_configure_unit;
		canCreateOrganizations = can_create_organizations;
		isSuperUser = is_superuser;
		this.notificationWindowMillis = notificationWindowMillis;
	}

	// Copies login, permission, unit, terms and smartzone fields, but not id, organizationID,
	// deleted, libraryID or either notification list. permittedUnits is copied into a new list, so
	// later edits to either account do not affect the other.
	public void copy(UserAccount o)
	{
		enabled = o.enabled;
		username = o.username;
		password = o.password;
		fullname = o.fullname;
		email = o.email;
		canCreateAccounts = o.canCreateAccounts;
		canCreateMessages = o.canCreateMessages;
		canScheduleMessages = o.canScheduleMessages;
		canConfigureUnit = o.canConfigureUnit;
		canCreateOrganizations = o.canCreateOrganizations;
		isSuperUser = o.isSuperUser;
		permittedUnits = new ArrayList<String>(o.permittedUnits);
		agreedToTermsOfServiceDate = o.agreedToTermsOfServiceDate;
		agreedToSmartzoneTermsOfServiceDate = o.agreedToSmartzoneTermsOfServiceDate;
		notificationWindowMillis = o.notificationWindowMillis;
		smartzoneUser = o.smartzoneUser;
		becameSmartzoneUser = o.becameSmartzoneUser;
		disabledSmartzoneUser = o.disabledSmartzoneUser;
	}


    // Links the transient organization and library, and repairs the stored organizationID when it
    // does not match the organization passed in.
    public void setOrganization(Organization org)
    {
        this.organization = org;

		try {
			String org_id = org.id.toString();
			// A null organizationID, as on a newly built account, counts as a mismatch, so the
			// first link writes the id and saves at once.
			if (!org_id.equals(organizationID)) {
				Log.warn(LOG_ID, "%s.setOrganization(%s): organization ID appears to be wrong. Fixing it. (was %s, changing to %s)", username, org.name, organizationID, org_id);
				organizationID = org_id;
				save();
			}
		} catch (Exception | Error ex) {
			// A failed save is only logged, so the library below is still chosen.
			Log.error(LOG_ID, "Unable to record organizationID for " + username, ex);
		}

        // A specific libraryID selects that library from the organization; otherwise the account
        // uses the organization's default library.
        if(libraryID != null)
            this.library = org.getLibrary(libraryID);
        else
            this.library = org.library;
    }

    public void modify(String username, String password, String email, boolean enabled, boolean canCreateAccounts, boolean canCreateMessages, boolean canScheduleMessages, boolean canConfigureUnit, boolean isSuperUser, boolean cancCreateOrganizations)
    {
    	/* does nothing */
    }

	public boolean isSameAccount(MsgCreateAccount msg)
	{
		// Compares only id, username and the six permission flags. Full name, email, password and
		// enabled are not checked, and id and username must be non-null.
		if(    id.toString().equals(msg.id)
			&& username.equals(msg.username)
			&& isSuperUser == msg.isSuperUser
			&& canCreateOrganizations == msg.canCreateOrganizations
			&& canCreateAccounts == msg.canCreateAccounts
            && canConfigureUnit == msg.canConfigureUnit
            && canCreateMessages == msg.canCreateMessages
            && canScheduleMessages == msg.canScheduleMessages
		  )
            return true;
		else
            return false;
	}


    /** An empty permitted-units list permits every unit. */
    public boolean isUnitPermitted(String unit_tag)
    {
        return permittedUnits.isEmpty() ? true : permittedUnits.contains(unit_tag);
    }


	// Walks the organization's unit list in its own order and keeps units whose getMongoID is
	// permitted, plus only active ones if asked. For example, with permittedUnits [a, c] and units
	// a (active), b and c (inactive), activeOnly gives [a]; otherwise it gives [a, c].
	public ArrayList<Asset> getUnits(boolean activeOnly)
	{
		ArrayList<Asset> unit_list = new ArrayList<Asset>();
		if(permittedUnits.isEmpty())
		{
			for(Asset a : organization.getUnitList())
				if(activeOnly)
				{
					if(a.isActive())
						unit_list.add(a);
				}
				else
					unit_list.add(a);
		}
		else
		{
			for(Asset a : organization.getUnitList())
			{
				String id = a.getMongoID();
				if(!permittedUnits.contains(id))
					continue;

				if(activeOnly)
				{
					if(a.isActive())
						unit_list.add(a);
				}
				else
					unit_list.add(a);
			}

		}

		return unit_list;
	}

	public static void delete(String orgID)
	{
		// One query removes every account whose organizationID matches, which is all accounts of
		// that organization.
		Query<UserAccount> q = SolarNetServer.getMorphiaDS()
						.createQuery(UserAccount.class)
						.filter("organizationID", orgID);
		SolarNetServer.getMorphiaDS().delete(q);
	}

	public void save() {
		SolarNetServer.getMorphiaDS().save(this);
	}

    /** applies the global notifications set up for this user to
     * all units this user has access to
     */
    public void applyGlobalNotifications()
    {
		Log.info(LOG_ID, "Applying global notifications.");
		ArrayList<Asset> units = new ArrayList<Asset>();
		// Unlike getUnits, this looks up each permitted id with getAsset and keeps inactive units
		// too.
		if (permittedUnits.size() > 0)
		{
			for (String id : permittedUnits)
			{
				units.add(organization.getAsset(id));
			}
		}
		else
		{
			units.addAll(organization.getUnitList());
		}

		applyGlobalNotifications(units);
    }


    /** applies the global notifications set up for this user to
     * all units in the provided list
     */
    public void applyGlobalNotifications(ArrayList<Asset> units)
    {
		boolean changed = false;
		Log.info(LOG_ID, "Applying global notifications to: %s", units);
		for (Asset a : units)
		{
			// First pass: removes this account's global conditions that are no longer in
			// globalNotifications. It loops over a copy because removeNotification changes the
			// unit's list.
			for (NotificationCondition uc : new ArrayList<NotificationCondition>(a.notificationConditions))
			{
				if(uc != null && uc.userAccountId.equals(id) && uc.global && !this.globalNotifications.contains(uc))
				{
					a.removeNotification(uc);
					changed = true;
				}
				else if(uc == null)
					Log.warn(LOG_ID, "Somehow %s.%s has a null notification for %s", organization.name, username, a);
			}
		}

		for (Asset a : units)
		{
			// Second pass: for each global condition missing from a unit, it first drops that
			// user's non-global conditions of the same notification type, then adds a copy. The
			// global setting therefore replaces any per-unit setting of that type.
			for (NotificationCondition c : globalNotifications)
			{
				// The flag is set before the copy is made, so the added copy is global and the
				// first pass can find it on a later call.
				c.global = true;
				if(!a.notificationConditions.contains(c))
				{
					changed = true;
					List<NotificationCondition> copy = a.getNotificationConditions();
					copy.stream()
					    .filter(n->n.userAccountId.equals(c.userAccountId))
						.filter(n->n.notificationTypeID.equals(c.notificationTypeID))
						.filter(n->!n.global)
						.forEach(a::removeNotification);
					a.addNotification(NotificationCondition.copy(c));
				}
			}
		}

		if (changed) {
            // Every unit passed in is reported, not only those that changed, and the collaborator
            // is called at most once per call.
            ArrayList<String> ids = new ArrayList<String>();
            for (Asset a : units) {
                ids.add(a.getMongoID());
            }

			SolarNetServer.solarnetCollaborator.changedNotifications(ids.toArray(new String[ids.size()]));
		}

    }


	public void agreeToTermsOfService(MsgSetTermsAndConditions msg)
	{
		// The smartzone flag in the message decides which of the two agreement dates is set.
		if(msg.smartzone)
			agreedToSmartzoneTermsOfServiceDate = msg.termsPublicationDate;
		else
			agreedToTermsOfServiceDate = msg.termsPublicationDate;

		// Saves before notifying, so the collaborator is told only after the new date has been
		// written. It receives organization as it stands, which is null if setOrganization has not
		// run.
		save();
		SolarNetServer.solarnetCollaborator.weUpdatedAnAccount(organization, this);
	}


	public MsgUserAccount getAccountMessage()
	{
		MsgUserAccount m = new MsgUserAccount();
		m.id = id.toString();
		m.username = username;
		m.fullName = fullname;
		m.email = email;
		m.enabled = enabled;
		m.deleted = deleted;
		m.canCreateAccounts = canCreateAccounts;
		m.canCreateMessages = canCreateMessages;
		m.canScheduleMessages = canScheduleMessages;
		m.canConfigureUnit = canConfigureUnit;
		m.canCreateOrganizations = canCreateOrganizations;
		m.isSuperUser = isSuperUser;
		// With no organization linked, the two organization-based capabilities are reported as
		// false.
		m.ntcipAvailable = organization != null && organization.ntcipEnabled;
        m.unitRestrictionList =  permittedUnits.toArray(new String[permittedUnits.size()]);
		m.agreedToTermsOfServiceDate = agreedToTermsOfServiceDate;
		m.agreedToSmartZoneTermsOfServiceDate = agreedToSmartzoneTermsOfServiceDate;
		m.canChangeArrowboardPatterns = organization != null && organization.arrowboardsAreControllable;
		m.notificationWindowMillis = notificationWindowMillis;

		m.smartzoneUser = smartzoneUser;
		m.becameSmartzoneUser = becameSmartzoneUser;
		m.disabledSmartzoneUser = disabledSmartzoneUser;

		return m;
	}

	@Override
	public String toString()
	{
		// Prints the permissions as compact flags and leaves out the password.
		return String.format("{%s: %s, %s, su=%b org=%b acct=%b conf=%b msg=%b sched=%b}", username, fullname, email,
				isSuperUser, canCreateOrganizations, canCreateAccounts, canConfigureUnit, canCreateMessages, canScheduleMessages);
	}

    /** Returns null if the account does not exist. */
    public static UserAccount getAccount(String organizationID, String username) {
		Query<UserAccount> query = SolarNetServer.getMorphiaDS()
								   .createQuery(UserAccount.class);

		// Reads from the primary, so an account saved just before is visible; get returns the
		// first match or null.
		query.useReadPreference(ReadPreference.primary());
        query.filter("organizationID =", organizationID);
        query.filter("username =", username);
        return query.get();
    }

	public static MorphiaIterator<UserAccount, UserAccount> getAccounts(String organizationID) {
		Query<UserAccount> query = SolarNetServer.getMorphiaDS()
								   .createQuery(UserAccount.class);
		
		query.useReadPreference(ReadPreference.primary());
		query.filter("organizationID =", organizationID);
		// Returns an iterator over the matches rather than a list, so accounts are read as the
		// caller steps through it.
		return query.fetch();
	}

	public static UserAccount getAccount(ObjectId id) {
		Query<UserAccount> query = SolarNetServer.getMorphiaDS()
								   .createQuery(UserAccount.class);

		query.useReadPreference(ReadPreference.primary());
		query.filter("_id =", id);
		return query.get();
	}

	public static List<UserAccount> getAccountsByEmail(String email) {
		Query<UserAccount> query = SolarNetServer.getMorphiaDS()
								   .createQuery(UserAccount.class);

		query.useReadPreference(ReadPreference.primary());
		// Email is matched across all organizations, so this can return several accounts, or an
		// empty list when there are none.
		return query.filter("email =", email).asList();
	}

    /** equals is true if all values of this account are exactly the same */
    @Override
    public boolean equals(Object o)
    {
        if(o == null || !(o instanceof UserAccount))
            return false;

        UserAccount usr = (UserAccount)o;
        // Compares object fields with Utilities.safeEquals and flags directly. permittedUnits, the
        // notification lists, terms dates, smartzone fields and the transient links are left out.
        return    Utilities.safeEquals(id, usr.id)
               && Utilities.safeEquals(username, usr.username)
               && Utilities.safeEquals(fullname, usr.fullname)
               && Utilities.safeEquals(password, usr.password)
               && Utilities.safeEquals(email, usr.email)
               && canCreateAccounts == usr.canCreateAccounts
               && canCreateMessages == usr.canCreateMessages
               && canScheduleMessages == usr.canScheduleMessages
               && canConfigureUnit == usr.canConfigureUnit
               && isSuperUser == usr.isSuperUser
               && canCreateOrganizations == usr.canCreateOrganizations
               && enabled == usr.enabled
               && deleted == usr.deleted
               && Utilities.safeEquals(organizationID, usr.organizationID);
    }
}
