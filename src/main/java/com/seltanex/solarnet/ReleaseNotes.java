/*
 * Release notes stored in the main datastore, keyed by version string. Adding a note for a version
 * that already exists replaces it and resets its date to now. getReleaseNotes returns notes added
 * strictly after a given time, oldest first.
 */
package com.seltanex.solarnet;

import java.util.ArrayList;
import java.util.Iterator;

import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Indexed;
import org.mongodb.morphia.query.Query;

@Entity
public class ReleaseNotes {

	@Id
	String version;
	
	@Indexed
	public long date;
	
	public String notes;
	
	public static void addReleaseNote(String release, String notes) {
		ReleaseNotes n = new ReleaseNotes();
		n.version = release;
		n.date = System.currentTimeMillis();
		n.notes = notes;
		
		SolarNetServer.getMorphiaDS().save(n);
	}
	
	public static ArrayList<ReleaseNotes> getReleaseNotes(long date) {
		Query<ReleaseNotes> query = SolarNetServer.getMorphiaDS().createQuery(ReleaseNotes.class);
		// Strictly greater, so a note dated exactly at the given time is excluded.
		query.filter("date >", date);
		query.order("date");

		ArrayList<ReleaseNotes> notes = new ArrayList<ReleaseNotes>();
	
		// Copies every match into a list, which is empty when no note is newer than the given
		// time.
		Iterator<ReleaseNotes> iter = query.fetch().iterator();
		while(iter.hasNext()) {
			ReleaseNotes r = iter.next();
			
			notes.add(r);
		}

		return notes;
	}
}
