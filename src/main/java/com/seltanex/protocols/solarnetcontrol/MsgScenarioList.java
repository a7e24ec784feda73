/*
 * Carries scenario data as message 36: full scenarios, changed ones in updates, and deleted
 * scenario IDs in deletes, with query marking a request. A ScenarioMsg holds ScenarioRules, and
 * each rule joins its ScenarioConditions with AND or OR according to its and flag. Each rule also
 * lists ScenarioActions and ScenarioError entries. A condition ties a ScenarioSource to an
 * optional ScenarioFilter, a min to max band and an optional CalendarEntry, whose static tables
 * supply month, date, day, hour, minute and time zone choices. invoke hands the message to
 * handler.scenarioList.
 */
package com.seltanex.protocols.solarnetcontrol;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.TimeZone;

public class MsgScenarioList extends SolarNetControlMessage {
	public static final int ID = 36;

	public ScenarioMsg[] scenarios;
	public ScenarioMsg[] updates;
	public String[] deletes;

        public boolean query = false;

	
	@Override public void invoke(SolarNetControlPacketHandler handler) {
		handler.scenarioList(this);
	}
	
	public static final class ScenarioMsg {		
		public String scenarioID;
		public String jobsiteTitle;	
		public int currentPrecedence;  // selects which threshold bound is exclusive, see ScenarioCondition
		public static final int UPPER_LIMIT_PRECEDENCE = 0;  // alerts when the value is above the threshold.
		public static final int LOWER_LIMIT_PRECEDENCE = 1;  // alerts when the value is below the threshold.
		public long revision = 0;
		public String title;
		public boolean active = true;
		public ScenarioRule[] rules;
		/** Substitutions applied to message text sent by this scenario's actions; may be null. */
		public TextReplacementRule[] textReplacements;
		public ScenarioMsg() {}
		/**
		 * The rules and textReplacements arrays are shared with m, not copied, so changing an
		 * element through one ScenarioMsg changes it in the other.
		 */
		public ScenarioMsg(ScenarioMsg m) {
			scenarioID = m.scenarioID;
			jobsiteTitle = m.jobsiteTitle;
			currentPrecedence = m.currentPrecedence;
			revision = m.revision;
			title = m.title;
			active = m.active;
			rules = m.rules;
			textReplacements = m.textReplacements;
		}
		public String toString() { 
			return String.format("{MSG: \"%s\", JOBSITE: %s [%s]}",title,jobsiteTitle,Arrays.toString(rules)); 
		}
	}
	
	public static final class ScenarioRule {
		public boolean and = true;
		public ScenarioCondition[] sources;
		public ScenarioAction[] actions;
		public ScenarioError[] errorActions;
		public String toString() { return  String.format("{RULE: %s [%s], [%s], err=[%s]}",and?"AND":"OR",Arrays.toString(sources),Arrays.toString(actions),Arrays.toString(errorActions)); }
		/**
		 * Equality looks only at sources and actions, compared element by element. The and flag
		 * and errorActions are ignored, and hashCode uses the same two arrays.
		 */
		public boolean equals(Object o) {
			if (o instanceof ScenarioRule) {
				ScenarioRule sr = (ScenarioRule)o;
				return Arrays.equals(sr.sources,sources) && Arrays.equals(sr.actions,actions);
			}
			return false;	
		}
		public int hashCode() { return Objects.hash(Arrays.hashCode(sources),Arrays.hashCode(actions)); }
	}
	
	public static final class CalendarEntry {
		public String dateType;
		public static final String SINGLE = "Single Date";
		public static final String RANGE = "Range of Dates";
		public static final String DAILY = "Daily";
		public static final String WEEKLY = "Weekly";
		public static final String MONTHLY = "Monthly, Specific Dates";
		public static final String MONTHLY2 = "Monthly, Specific Days";
		public static final String[] dateTypes = { SINGLE, RANGE, DAILY, WEEKLY, MONTHLY };	
		public String dateValues;
		public String timeType;
		public static final String ATTIME = "At";
		public static final String FROMTIME = "From";		
		public String time;
		public String startTime;
		public String stopTime;
		
		public static final String[] MONTHS = { "JAN","FEB","MAR","APR","MAY","JUN","JUL","AUG","SEP","OCT","NOV","DEC" };
		public static final Integer[] DATES29 = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29 };
		public static final Integer[] DATES30 = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30 };
		public static final Integer[] DATES31 = { 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31 };		
		/**
		 * Computed once when the class is loaded, so the ten years start at the year current at
		 * that moment and do not move forward in a long-running process.
		 */
		public static final Integer[] YEARS = getNextTenYears();

		/**
		 * Returns the 60 two-digit minute labels "00" to "59". Values under 10 get a leading zero,
		 * so 7 becomes "07".
		 */
		public static String[] getMinuteValues() {
			String[] values = new String[60];
			for(int i = 0; i < values.length; i++) {
				if (i<10) {
					values[i] = "0" + i;
				} else {
					values[i] = "" + i;
				}
			}
			return values;
		}

		public static Integer[] getNextTenYears() {
			Integer[] years = new Integer[10];
			// Reads the year in the default time zone and locale at the time of the call.
			int year = Calendar.getInstance().get(Calendar.YEAR);
			for(int i = 0; i < years.length; i++) {
				years[i] = year + i;
			}
			return years;
		}

		/**
		 * The 0-based index (as Calendar months are) of a three-letter name in MONTHS, or -1 for
		 * any other string.
		 */
		public static int getMonthIndex(String month) {
			// Matching is exact and case-sensitive, so "jan" returns -1.
			for (int i = 0; i < MONTHS.length; i++) {
				if (MONTHS[i].equals(month))
					return i;
			}
			return -1;
		}

		/**
		 * Picks the date list for a three-letter month name: 30 days for SEP, APR, JUN and NOV,
		 * and 29 for FEB in every year. Any other string, including unknown ones, gets 31. A null
		 * month throws NullPointerException from the switch.
		 */
		public static Integer[] getDates(String month) {
			switch(month) {
				case "SEP":
				case "APR":
				case "JUN":
				case "NOV":
					return DATES30;
				case "FEB":
					return DATES29;
				default:
					return DATES31;	
			}
		}
		
		public static final String[] DAYS = {"MON","TUE","WED","THU","FRI","SAT","SUN"};

		public static final String[] DATES2 = {"1st","2nd","3rd","4th","5th","6th","7th","8th","9th","10th","11th","12th","13th","14th","15th","16th","17th","18th","19th","20th","21st","22nd","23rd","24th","25th","26th","27th","28th","29th","30th","31st"};

		public static final String[] HOURS = { "01","02","03","04","05","06","07","08","09","10","11","12" };
		public static final String[] MINUTES = CalendarEntry.getMinuteValues();
		public static final String[] MARKERS = { "AM","PM" };
		public static final String[] TIMEZONES = TimeZone.getAvailableIDs();
		
		public CalendarEntry() {}
		public CalendarEntry(String dateType, String dateValues, String timeType, String time, String startTime, String stopTime) {
			this.dateType = dateType;
			this.dateValues = dateValues;
			this.timeType = timeType;
			this.time = time;
			this.startTime = startTime;
			this.stopTime = stopTime;
		}
		public String toString() { return "{CAL: "+dateType+", "+dateValues+", "+timeType+", "+time+startTime+" "+stopTime+" }"; }
		/**
		 * Compares dateType, dateValues, timeType and time, treating two nulls as equal. startTime
		 * and stopTime take no part, and hashCode hashes the same four fields.
		 */
		public boolean equals(Object o) {
			if (o == null || (!(o instanceof CalendarEntry))) return false;
			CalendarEntry ce = (CalendarEntry)o;
			return (ce.dateType == dateType || (ce.dateType != null && ce.dateType.equals(dateType))) 
			    && (ce.dateValues == dateValues || (ce.dateValues != null && ce.dateValues.equals(dateValues))) 
			    && (ce.timeType == timeType || (ce.timeType != null && ce.timeType.equals(timeType))) 
			    && (ce.time == time || (ce.time != null && ce.time.equals(time)));
		}
		public int hashCode() { return Objects.hash(dateType,dateValues,timeType,time); }
	}
	
	public static final class ScenarioError {
		public ScenarioSource[] source; 
		public ScenarioAction[] actions; 
	}
	
	public static final class ScenarioCondition {
		public String id;
		public ScenarioSource source;
		public ScenarioFilter filter;
		public double min;
		public double max;
		public CalendarEntry cal;

		/**
		 * Returns the lower bound to test against. With UPPER_LIMIT_PRECEDENCE (0) the bound moves
		 * up by 0.01 so the minimum itself falls outside, e.g. min 50 gives 50.01. With -1 or any
		 * other precedence, min is returned unchanged.
		 */
		public double getMin(int currentPrecedence) {
			if(currentPrecedence != -1) {
				if (currentPrecedence == ScenarioMsg.UPPER_LIMIT_PRECEDENCE) {
					return min + 0.01;
				}
			}
			return min;
		}
		/**
		 * Mirrors getMin for the upper bound: with LOWER_LIMIT_PRECEDENCE (1), max 80 becomes
		 * 79.99, and any other value leaves max as is. For a 50 to 80 band, precedence 0 yields
		 * 50.01 to 80 and precedence 1 yields 50 to 79.99.
		 */
		public double getMax(int currentPrecedence) {
			if (currentPrecedence != -1) {
				if (currentPrecedence == ScenarioMsg.LOWER_LIMIT_PRECEDENCE) {
				return max - 0.01;
				}
			}
			return max;
		}

		public String toString() {
			return "{CND: " + source + ", " + filter + ", " + min + " - " + max + ", " + cal + "}"; 
		}
		/**
		 * Compares source, filter, min, max and cal, but not id. source is dereferenced on the
		 * other condition, so it must be non-null there.
		 */
		public boolean equals(Object o) {
			if (o == null || (!(o instanceof ScenarioCondition))) return false;
			ScenarioCondition sc = (ScenarioCondition)o;
			return  sc.source.equals(source)
			   && (sc.filter == filter || (sc.filter != null && sc.filter.equals(filter))) 
			   && sc.min == min
			   && sc.max == max
			   && (sc.cal == cal || (sc.cal != null && sc.cal.equals(cal)));
		}
		public int hashCode() { return Objects.hash(source,filter,min,max,cal); }
	}
	
	public static final class ScenarioAction implements Comparable<ScenarioAction> {
		public String id;
		public int type;
		public static final int EMAIL = 0;
		public static final int MESSAGE = 1;
		public static final int ARROWBOARD = 2;
	
		public static final int SPEED_LIMIT = 3;
		public String target;
		public String targetName;
		public String subject;
		public String library;
		public String message;
		public int pattern;
		public int speed = -1;
		public boolean debug = false;
		/** The partner feed (Waze) incident type reported by this action. */
		public String incidentType;
		
		public ScenarioAction() { }
		/**
		 * Copies every field, and all of them are primitives or Strings, so the copy shares no
		 * mutable state with s.
		 */
		public ScenarioAction(ScenarioAction s) {
			id = s.id;
			type = s.type;
			target = s.target;
			targetName = s.targetName;
			subject = s.subject;
			library = s.library;
			message = s.message;
			pattern = s.pattern;
			speed = s.speed;
			debug = s.debug;
			incidentType = s.incidentType;
		}
		/**
		 * With debug set, also prints the raw fields to standard output. The returned label
		 * depends on type, and an unknown type returns targetName alone.
		 */
		public String toString() { 
			if (debug) {
				System.out.println(String.format("{ACT: [%d] %s (%s), %s / %s",type,targetName,target,subject,message));
			}
			switch(type) {
				case EMAIL: return "Email: " + targetName;
				case MESSAGE: return "Change Active Message: " + targetName; 
				case ARROWBOARD: return "Change Active Pattern: " + targetName;
				case SPEED_LIMIT: return "Change Speed Limit: " + targetName;
			}
			return targetName;
		}
		/**
		 * Compares id, type, target, targetName, subject and message, treating two nulls as equal.
		 * library, pattern, speed, debug and incidentType are ignored. hashCode omits targetName,
		 * yet equal actions still hash alike because the hashed fields are a subset of the
		 * compared ones.
		 */
		public boolean equals(Object o) {
			if (o == null || (!(o instanceof ScenarioAction))) return false;
			ScenarioAction sa = (ScenarioAction)o;
			return  (sa.id == id || (sa.id != null && sa.id.equals(id))) 
				&& sa.type == type
				&& (sa.target == target || (sa.target != null && sa.target.equals(target))) 
				&& (sa.targetName == targetName || (sa.targetName != null && sa.targetName.equals(targetName))) 
				&& (sa.subject == subject || (sa.subject != null && sa.subject.equals(subject))) 
				&& (sa.message == message || (sa.message != null && sa.message.equals(message)));
		}
		public int hashCode() { return Objects.hash(id,type,target,subject,message); }
		/**
		 * Orders actions alphabetically by targetName, ignoring case; both targetNames must be
		 * non-null.
		 */
		public int compareTo(ScenarioAction o) {
			return targetName.compareToIgnoreCase(o.targetName);
		}
	}

	public static final class ScenarioFilter {
		public int type;
		public static final int NONE = 0;
		public static final int AVERAGE = 1;
		public double param;
		public String toString() { return String.format("{FLTR: [%d] %f}",type, param); }
		public boolean equals(Object o) {
			if (o instanceof ScenarioFilter) {
				ScenarioFilter sf = (ScenarioFilter)o;
				return sf.type == type && sf.param == param;
			}
			return false;
		}
		public int hashCode() { return Objects.hash(type,param); }
	}
	
	public static final class ScenarioSource implements Comparable<ScenarioSource> {
		public int type;
		public int lane;
		public String sourceID;
		public String name;
		public String description;
		/**
		 * These two fields are package-private, unlike the other fields, yet they are still
		 * compared in equals and hashCode.
		 */
		double latitude; 
		double longitude; 
		public String toString() { return String.format("{SRC: [%d] [%d] %s (%s)}",type,lane,name,sourceID); }
		/**
		 * Compares type, name, description, latitude, longitude and lane; sourceID is part of
		 * neither equality nor hashCode.
		 */
		public boolean equals(Object o) {
			if (o instanceof ScenarioSource) {
				ScenarioSource ss = (ScenarioSource)o;
				return ss.type == type
				&& (ss.name == name || (ss.name != null && ss.name.equals(name))) 
				&& (ss.description == description || (ss.description != null && ss.description.equals(description)))
				&& ss.latitude == latitude
				&& ss.longitude == longitude
				&& ss.lane == lane;
			}
			return false;
		}
		public int hashCode() { return Objects.hash(type,name,description,latitude,longitude,lane); }
		/**
		 * Orders sources by name, ignoring case; both names must be non-null.
		 */
		public int compareTo(ScenarioSource o) {
			return name.compareToIgnoreCase(o.name);
		}
	}

	/**
	 * Replaces text in the messages of a scenario with the current value of the source sourceID.
	 */
	public static final class TextReplacementRule {
		public String text;
		public String sourceID;
		public String toString() { return String.format("{REPL: \"%s\" <- %s}", text, sourceID); }
	}

	/**
	 * A dynamic tracking alert, saved as the instance data of a partner feed instance.
	 */
	public static final class DynamicTrackingAlert {
		public String name;
		public String toString() { return name; }
	}
}
