/*
 * Catalogues the compact-configuration fields as enum constants, each with a numeric id, a display
 * name, a byte width, an optional Number class and, for some, a per-position table of expected
 * string values. Constants built with Byte storage, or given an explicit map, get a ByteValueMap
 * keyed by byte position; the others have none, so their expected-value queries return null or
 * accept every value. Each constant with a storage class adds itself to a shared
 * class-to-constants index while it is constructed, and getForStorageClass later copies from that
 * index. Lookups by id or by name scan the constants linearly.
 */
package com.seltanex.protocols.info.config;

import com.seltanex.test.utils.ArrayUtil;
import com.seltanex.test.utils.NumberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public enum CompactConfiguration {
	BatteryVoltage(0, "Battery Voltage", 2, Short.class),
	RawPhotocellReading(1, "Raw Photocell Reading", 2, Short.class),
	Uptime(2, "Uptime", 4, Integer.class),
	CurrentRuntime(3, "Current Runtime", 4, Integer.class),
	LifetimeRuntime(4, "Lifetime Runtime", 4, Integer.class),
	ProjectedRuntime(5, "Projected Runtime", 4, Integer.class),
	Temperature(6, "Temperature", 1, Byte.class),
	RadarGunIsConfigurable(7, "Radar Gun Is Configurable", 1, Byte.class),
	RadarGunUnits(8, "Radar Gun Units", 1, Byte.class),
	NTCIPInterfaceControl(9, "NTCIP Interface Control", 1, Byte.class),
	NTCIPInterfaceStatus(10, "NTCIP Interface Status", 1, Byte.class),
	ModuleRowCount(11, "Module Row Count", 1, Byte.class),
	ModulesPerRow(12, "Modules Per Row", 1, Byte.class),
	ModuleType(13, "Module Type", 1, Byte.class),
	/**
	 * Location is the only constant built as signed; with no storage class it gets no value map
	 * and is left out of the class index.
	 */
	Location(14, "Location", 10, null, false),
	CompassReading(15, "Compass Reading", 2, Short.class),
	PowerSavingMode(16, "Power Saving Mode", 1, Byte.class),
	AdaptiveBlankingLevel(17, "Adaptive Blanking Level", 1, Byte.class),
	CurrentPhotocellLimits(18, "Current Photocell Limits", 4, null),
	FlashingBeacons(19, "Flashing Beacons", 1, Byte.class),
	/**
	 * PowerSource is given a signed map explicitly, so its expected-value positions start at -128
	 * rather than 0 even though the constant itself keeps the unsigned flag.
	 */
	PowerSource(20, "Power Source", 1, Byte.class, new ByteValueMap(true)),
	LibrarianRevision(21, "Librarian Revision", 4, Integer.class),
	SolarNetUnitID(22, "SolarNet Unit ID", 6), 
	MB_TYPE(23, "MB_TYPE", 1, Byte.class);

	private final int id;
	private final String variable;
	private final int byteCount;
	private final Class<? extends Number> storageClass;
	private final boolean unsigned;
	private final ByteValueMap valueMap;

	/**
	 * Enum constants are single shared instances, so test values set here stay visible to every
	 * caller until reset; setTestBytes stores the array reference it is given.
	 */
	private String testValue = "";
	private byte[] testBytes = new byte[0];

	/**
	 * A null first entry at a position marks that position as a catch-all; the checks compare with
	 * ==, so only an actual null matches.
	 */
	public static final String CATCH_ALL_VALUE = null;

	/**
	 * Left without an initializer because enum constants are built before any static initializer
	 * runs; an initializer here would replace the map that the constructors have just filled.
	 */
	private static HashMap<Class<?>, List<CompactConfiguration>> class2config;

	private CompactConfiguration(int id, String var, int byteCount) {
		this(id, var, byteCount, null, true);
	}

	private CompactConfiguration(int id, String var, int byteCount, Class<? extends Number> storageClass) {
		this(id, var, byteCount, storageClass, true);
	}

	private CompactConfiguration(int id, String var, int byteCount, Class<? extends Number> storageClass, boolean unsigned) {
		this(id, var, byteCount, storageClass, unsigned, null);
	}

	private CompactConfiguration(int id, String var, int byteCount, Class<? extends Number> storageClass, ByteValueMap map) {
		this(id, var, byteCount, storageClass, true, map);
	}

	private CompactConfiguration(int id, String var, int byteCount, Class<? extends Number> storageClass, boolean unsigned, ByteValueMap map) {
		this.id = id;
		this.variable = var;
		this.byteCount = byteCount;
		this.storageClass = storageClass;
		this.unsigned = unsigned;

		// An explicit map wins; otherwise a Byte-typed constant gets a map whose signedness is the
		// inverse of the unsigned flag, so the default unsigned Byte constants get the 127-slot
		// map for positions 0 to 126.
		if (map != null) {
			this.valueMap = map;
		} else if (this.storageClass != null && this.storageClass.equals(Byte.class)) {
			this.valueMap = new ByteValueMap(!this.unsigned);
		} else {
			this.valueMap = null;
		}

		// Constants with a null storage class return early from mapClassToConfig and are never
		// indexed.
		mapClassToConfig(storageClass, this);
	}

	public int getID() {
		return id;
	}

	public String getVariable() {
		return variable;
	}

	public int getByteCount() {
		return byteCount;
	}

	public String getTestValue() {
		return testValue;
	}

	public void setTestValue(String testValue) {
		this.testValue = testValue;
	}

	public byte[] getTestBytes() {
		return testBytes;
	}

	public void setTestBytes(byte[] testBytes) {
		this.testBytes = testBytes;
	}

	public Class<? extends Number> getStorageClass() {
		return storageClass;
	}

	public boolean storageClassIsSigned() {
		return !unsigned;
	}

	/**
	 * Returns false only when a map exists but holds values at no position; constants without a
	 * map report true.
	 */
	public boolean hasExpectedValue() {
		if (valueMap != null && !valueMap.hasExpectedValues()) {
			return false;
		}

		return true;
	}

	public String[] getExpectedValues(Byte pos) {
		if (valueMap != null) {
			return valueMap.getExpected(pos);
		}

		return null;
	}

	/**
	 * Clearing first lets clearValues pull start and end back before addValues widens them again
	 * to include pos.
	 */
	public void setExpectedValues(Byte pos, String... vals) {
		if (valueMap != null) {
			// clear old values
			valueMap.clearValues(pos);
			valueMap.addValues(pos, vals);
		}
	}

	public void addExpectedValues(Byte pos, String... vals) {
		if (valueMap != null) {
			valueMap.addValues(pos, vals);
		}
	}

	public void removeExpectedValue(Byte pos, String... vals) {
		if (valueMap != null) {
			valueMap.removeValues(pos, vals);
		}
	}

	/**
	 * Without a map every value is accepted.
	 */
	public boolean isExpectedValue(Byte pos, String val) {
		if (valueMap != null) {
			return valueMap.isExpected(pos, val);
		}

		return true;
	}

	public Byte getExpectedValuesStartingPos() {
		if (valueMap != null) {
			return valueMap.getStartByte();
		}

		return null;
	}

	public Byte getExpectedValuesEndingPos() {
		if (valueMap != null) {
			return valueMap.getEndByte();
		}

		return null;
	}

	/**
	 * Catch-all positions are collected in index order, so when several exist the lowest-indexed
	 * one is returned.
	 */
	public Byte getCatchAllByte() {
		if (valueMap != null) {
			Byte[] catchers = valueMap.getCatchAllBytes();

			if (catchers.length > 0) {
				if (catchers.length > 1) {
					System.out.println("More than one catch byte assigned for " + getVariable() + ". Returning first found instance!");
				}

				return catchers[0];
			}
		}

		return null;
	}

	/**
	 * Both lookups return the first constant in declaration order that matches, or null when none
	 * does.
	 */
	public static CompactConfiguration get(int id) {
		for (CompactConfiguration config : CompactConfiguration.values()) {
			if (config.getID() == id) {
				return config;
			}
		}

		return null;
	}

	public static CompactConfiguration get(String var) {
		for (CompactConfiguration config : CompactConfiguration.values()) {
			if (config.getVariable().equals(var)) {
				return config;
			}
		}

		return null;
	}

	/**
	 * Returns a fresh list so callers cannot alter the shared index; a class with no registered
	 * constants yields an empty list.
	 */
	public static List<CompactConfiguration> getForStorageClass(Class<?> clazz) {
		if (class2config.containsKey(clazz)) {
			return new ArrayList<>(class2config.get(clazz));
		}

		return new ArrayList<>();
	}

	private static void mapClassToConfig(Class<?> clazz, CompactConfiguration config) {
		if (clazz == null || config == null) {
			return;
		}

		if (class2config == null) {
			class2config = new HashMap<>();
		}

		if (!class2config.containsKey(clazz)) {
			class2config.put(clazz, new ArrayList<>());
		}

		class2config.get(clazz).add(config);
	}

	/**
	 * Holds the strings expected at each byte position and tracks start and end; start begins at
	 * the bottom of the range, so addValues never lowers it and only clearValues moves it.
	 */
	private static class ByteValueMap {
		private final static String[] EMPTY_STRING_ARRAY = new String[0];

		String[][] map;
		private byte start;
		private byte end;
		private boolean signed;

		public ByteValueMap(boolean signed) {
			// A signed map has 255 slots for positions -128 to 126; an unsigned map has 127 slots
			// for positions 0 to 126.
			int size = signed ? 127 + Math.abs(Byte.MIN_VALUE) : 127;

			this.signed = signed;
			// Every slot starts as an empty array rather than null, which the length checks in
			// clearValues depend on.
			map = new String[size][0];

			start = this.signed ? Byte.MIN_VALUE : 0;
			end = start;
		}

		public boolean hasExpectedValues() {
			for (String[] exps : map) {
				if (exps != null && exps.length > 0) {
					return true;
				}
			}

			return false;
		}

		public void addValues(Byte pos, String... vals) {
			int index = getIndex(pos);

			if (isValidIndex(index)) {
				// mark start
				if (pos < start) {
					start = pos;
				}

				// mark end
				if (pos > end) {
					end = pos;
				}

				map[index] = ArrayUtil.append(map[index], vals);
			}
		}

		public void removeValues(Byte pos, String... toRemove) {
			// clearValues runs first so start and end are recomputed, then addValues restores the
			// surviving values and widens start and end back to pos even when nothing survives.
			String[] old = clearValues(pos);
			// The result keeps every value in old that is not listed in toRemove.
			List<String> updated = new ArrayList<>();

			for (String oldEl : old) {
				if (!Arrays.asList(toRemove).contains(oldEl)) {
					updated.add(oldEl);
				}
			}

			addValues(pos, updated.toArray(EMPTY_STRING_ARRAY));
		}

		/**
		 * Returns the array that was removed, or null when pos has no slot.
		 */
		public String[] clearValues(Byte pos) {
			int index = getIndex(pos);

			if (isValidIndex(index)) {
				String[] value = map[index];
				map[index] = EMPTY_STRING_ARRAY;

				// Clearing at or below start advances start to the next non-empty slot, and clearing
				// at or above end moves end down the same way.
				if (pos <= start) {
					// find new starting position
					do {
						start += 1;
					} while (isValidIndex(getIndex(start)) && map[getIndex(start)].length == 0);
				}

				// Example with an unsigned map holding values at 2 and 5, start 0 and end 5:
				// clearing 5 walks end down to 2; clearing 2 then walks end to -1, whose index is
				// invalid, so the loop stops there.
				if (pos >= end) {
					// find new ending position
					do {
						end -= 1;
					} while (isValidIndex(getIndex(end)) && map[getIndex(end)].length == 0);
					return value;
				}

				return value;
			}

			return null;
		}

		public String[] getExpected(Byte pos) {
			int index = getIndex(pos);

			if (isValidIndex(index)) {
				return map[index];
			}

			return null;
		}

		public boolean isExpected(Byte pos, String val) {
			// An invalid position or an empty slot places no restriction, so any value is accepted
			// there.
			String[] expecteds = getExpected(pos);

			if (expecteds != null && expecteds.length > 0) {
				boolean result = Arrays.asList(expecteds).contains(val);

				// A catch-all byte accepts a value only if no other position lists it; this scan
				// checks the values listed at each other position.
				if (!result && expecteds[0] == CATCH_ALL_VALUE) {
					/*
					 * Check for existing assignments
					 */
					boolean found = false;

					for (int i = 0; i < map.length; ++i) {
						// Converting the index back to a position lets the scan skip the catch-all
						// slot itself.
						byte checkPos = getByte(i);

						if (!pos.equals(checkPos)) {
							found |= Arrays.asList(map[i]).contains(val);
						}

						if (found) {
							break;
						}
					}

					return !found;
				}

				return result;
			}

			return true;
		}

		public Byte[] getCatchAllBytes() {
			List<Byte> found = new ArrayList<>();

			for (int i = 0; i < map.length; ++i) {
				if (map[i] != null && map[i].length > 0) {
					if (map[i][0] == CATCH_ALL_VALUE) {
						found.add(getByte(i));
					}
				}
			}

			Byte[] rtn = new Byte[found.size()];
			return found.toArray(rtn);
		}

		public byte getStartByte() {
			return start;
		}

		public byte getEndByte() {
			return end;
		}

		private int getIndex(Byte pos) {
			// Unsigned maps index directly, so a negative position gives a negative, invalid
			// index; signed maps shift by 128, so -128 maps to 0 and 5 maps to 133.
			return !signed ? pos.byteValue() : pos - Byte.MIN_VALUE;
		}

		private byte getByte(int index) {
			// Inverse of getIndex: index 133 in a signed map gives position 5.
			return !signed ? NumberUtil.castToByte(index) : NumberUtil.castToByte(Byte.MIN_VALUE + index);
		}

		private boolean isValidIndex(int index) {
			if (index < map.length && index > -1) {
				return true;
			}

			return false;
		}
	}
}
