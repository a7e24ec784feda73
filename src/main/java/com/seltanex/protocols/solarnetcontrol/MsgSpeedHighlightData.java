package com.seltanex.protocols.solarnetcontrol;

import java.util.Arrays;
import java.util.Objects;

/**
 * The speed highlight settings of the SmartZone map for one organization: whether highlighting
 * is on, the named colour maps, and per unit which colour map, aggregate and route are used.
 * The client keeps it as JSON (Gson) in its preferences, per organization.
 */
public class MsgSpeedHighlightData {

	public boolean masterEnable;
	public SpeedHighlightColorMap[] colorMaps;
	public SpeedHighlightEntryData[] entries;

	/** A colour as its red, green and blue components (0-255). */
	public static class SpeedHighlightColor {
		public int red;
		public int green;
		public int blue;

		public SpeedHighlightColor() {
		}

		public SpeedHighlightColor(int red, int green, int blue) {
			this.red = red;
			this.green = green;
			this.blue = blue;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SpeedHighlightColor))
				return false;
			SpeedHighlightColor c = (SpeedHighlightColor) o;
			return red == c.red && green == c.green && blue == c.blue;
		}

		@Override
		public int hashCode() {
			return Objects.hash(red, green, blue);
		}
	}

	/** From value (percent of the reference speed) upwards the colour applies; null: no colour. */
	public static class SpeedHighlightColorMapEntry {
		public int value;
		public SpeedHighlightColor color;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SpeedHighlightColorMapEntry))
				return false;
			SpeedHighlightColorMapEntry e = (SpeedHighlightColorMapEntry) o;
			return value == e.value && Objects.equals(color, e.color);
		}

		@Override
		public int hashCode() {
			return Objects.hash(value, color);
		}
	}

	/** A named colour map. */
	public static class SpeedHighlightColorMap {
		public String name;
		public SpeedHighlightColorMapEntry[] entries;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SpeedHighlightColorMap))
				return false;
			SpeedHighlightColorMap m = (SpeedHighlightColorMap) o;
			return Objects.equals(name, m.name) && Arrays.equals(entries, m.entries);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name, Arrays.hashCode(entries));
		}
	}

	/** The highlight settings of one unit (by SolarNet id). */
	public static class SpeedHighlightEntryData {
		public boolean enabled;
		public String colorMapName;
		public String unitSolarnetId;
		public int aggregateSelection;
		public int routeSelection;
		public String referenceSpeedUnit;
		public Integer referenceSpeedValue;
		public Double startPositionLatitude;
		public Double startPositionLongitude;
		public Double endPositionLatitude;
		public Double endPositionLongitude;

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SpeedHighlightEntryData))
				return false;
			SpeedHighlightEntryData d = (SpeedHighlightEntryData) o;
			return enabled == d.enabled && aggregateSelection == d.aggregateSelection && routeSelection == d.routeSelection
				&& Objects.equals(colorMapName, d.colorMapName) && Objects.equals(unitSolarnetId, d.unitSolarnetId)
				&& Objects.equals(referenceSpeedUnit, d.referenceSpeedUnit) && Objects.equals(referenceSpeedValue, d.referenceSpeedValue)
				&& Objects.equals(startPositionLatitude, d.startPositionLatitude) && Objects.equals(startPositionLongitude, d.startPositionLongitude)
				&& Objects.equals(endPositionLatitude, d.endPositionLatitude) && Objects.equals(endPositionLongitude, d.endPositionLongitude);
		}

		@Override
		public int hashCode() {
			return Objects.hash(enabled, colorMapName, unitSolarnetId, aggregateSelection, routeSelection, referenceSpeedUnit,
				referenceSpeedValue, startPositionLatitude, startPositionLongitude, endPositionLatitude, endPositionLongitude);
		}
	}
}
