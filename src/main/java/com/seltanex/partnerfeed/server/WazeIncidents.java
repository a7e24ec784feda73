package com.seltanex.partnerfeed.server;

import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * The incident feed offered to Waze (its Closure and Incident Feed XML): a list of incidents, each
 * with type and subtype, a description, the street, a polyline of "lat lon" points, the direction
 * and the start and end time.
 */
public class WazeIncidents
{
	public enum IncidentType { ACCIDENT, CONSTRUCTION, HAZARD, JAM, ROAD_CLOSED }

	public enum IncidentSubType
	{
		JAM_LIGHT_TRAFFIC("Light Traffic"),
		JAM_MODERATE_TRAFFIC("Moderate Traffic"),
		JAM_HEAVY_TRAFFIC("Heavy Traffic"),
		JAM_STAND_STILL_TRAFFIC("Stand Still Traffic");

		/** The name the scenario editor offers for this subtype. */
		public final String displayName;

		IncidentSubType(String displayName)
		{
			this.displayName = displayName;
		}
	}

	public enum DirectionType { ONE_DIRECTION, BOTH_DIRECTIONS }

	/** The subtype with this display name (as chosen in a scenario) or enum name; throws if unknown. */
	public static IncidentSubType getIncidentSubTypeFromName(String name)
	{
		for(IncidentSubType t : IncidentSubType.values())
		{
			if(t.displayName.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name))
				return t;
		}
		throw new IllegalArgumentException("Unknown incident type: " + name);
	}

	public static class Incident
	{
		private String id;
		private IncidentType type;
		private IncidentSubType subType;
		private String description;
		private String streetName;
		private DirectionType direction;
		private Date startTime;
		private Date endTime;
		private final ArrayList<double[]> points = new ArrayList<>();

		public void setId(String id) { this.id = id; }
		public void setType(IncidentType type) { this.type = type; }
		public void setSubType(IncidentSubType subType) { this.subType = subType; }
		public void setDescription(String description) { this.description = description; }
		public void setStreetName(String streetName) { this.streetName = streetName; }
		public void setDirection(DirectionType direction) { this.direction = direction; }
		public void setStartTime(Date startTime) { this.startTime = startTime; }
		public void setEndTime(Date endTime) { this.endTime = endTime; }

		/** Adds a point to the incident's polyline. */
		public void addGeoPoint(double latitude, double longitude)
		{
			points.add(new double[] { latitude, longitude });
		}
	}

	private final ArrayList<Incident> incidents = new ArrayList<>();

	public Incident addIncident(Incident incident)
	{
		incidents.add(incident);
		return incident;
	}

	public int size()
	{
		return incidents.size();
	}

	/** Writes the feed as XML. */
	public void encode(Writer out) throws XMLStreamException
	{
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));

		XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		w.writeStartDocument("UTF-8", "1.0");
		w.writeStartElement("incidents");
		for(Incident i : incidents)
		{
			w.writeStartElement("incident");
			w.writeAttribute("id", i.id == null ? "" : i.id);
			element(w, "type", i.type == null ? null : i.type.name());
			element(w, "subtype", i.subType == null ? null : i.subType.name());
			element(w, "description", i.description);
			element(w, "street", i.streetName);
			StringBuilder poly = new StringBuilder();
			for(double[] p : i.points)
			{
				if(poly.length() > 0)
					poly.append(' ');
				poly.append(p[0]).append(' ').append(p[1]);
			}
			element(w, "polyline", poly.toString());
			element(w, "direction", i.direction == null ? null : i.direction.name());
			element(w, "starttime", i.startTime == null ? null : iso.format(i.startTime));
			element(w, "endtime", i.endTime == null ? null : iso.format(i.endTime));
			w.writeEndElement();
		}
		w.writeEndElement();
		w.writeEndDocument();
		w.flush();
	}

	private static void element(XMLStreamWriter w, String name, String value) throws XMLStreamException
	{
		if(value == null)
			return;
		w.writeStartElement(name);
		w.writeCharacters(value);
		w.writeEndElement();
	}
}
