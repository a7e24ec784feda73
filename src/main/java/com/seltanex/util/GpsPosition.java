package com.seltanex.util;

import java.io.Serializable;

import org.mongodb.morphia.annotations.Embedded;

/**
 * Class for reading in and operating on GPS position and estimated point of view for position data.
 */
@Embedded
public final class GpsPosition implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Sentence type identifier (e.g. $GPGGA)
     */
    private static final int FIELD_LINE_TYPE_ID = 0;
    
    /**
     * Time, in UTC-time (hhmmss.ss)
     */
    private static final int FIELD_TIME = 1;
    /**
     * Latitude (ddmm.mm)
     */
    private static final int FIELD_LATITUDE = 2;

    /**
     * Direction of latitude (N or S)
     */
    private static final int FIELD_LAT_DIR = 3;

    /**
     * Longitude (dddmm.mm)
     */
    private static final int FIELD_LONGITUDE = 4;

    /**
     * Direction of longitude (E or W)
     */
    private static final int FIELD_LON_DIR = 5;

    /**
     * GPS Quality indicator (0=no fix, 1=GPS fix, 2=Diff GPS fix)
     */
    private static final int FIELD_QUALITY = 6;

    /**
     * Number of satellites in use.
     */
    private static final int FIELD_SAT_COUNT = 7;

    /**
     * Horizontal Dilution of Precision.
     */
    private static final int FIELD_H_DOP = 8;
    
    /**
     *  Altitude above mean sea level.
     */
    private static final int FIELD_ALTITUDE = 9;
    
    /**
     * Units of the altitude.
     */
    private static final int FIELD_ALT_UNITS = 10;

    /**
     * Geoidal separation between mean sea level and WGS 84 ellipsoid.
     */
    private static final int FIELD_GEOIDAL_SEPARATION = 11;
    
    /**
     * Units of the geoidal separation.
     */
    private static final int FIELD_GEOIDAL_SEP_UNITS = 12;
    
    /**
     *  Age of differential GPS data in seconds.
     */
    private static final int FIELD_DGPS_AGE = 13;
    
    /**
     * NMEA checksum
     */
    private static final int FIELD_CHECKSUM = 14;

    private static final double RADIUS_OF_EARTH = 6371000;
    
    // Half the circumference of the earth, in meters.
    public static final double MAX_UNCERTAINTY = 2.001508679602057E07;
    
    private static final double DEGREE_TO_RADIAN = Math.PI / 180.0;

    /**
     * Maximum variance that is deemed acceptable for a position to be considered a fix.  Anything over this is
     * considered probably spurious.
     */
    public static final double UNCERTAINTY_THRESHOLD = 5000;

    public static final int QUALITY_OVERRIDE = -1;
    
    /**
     * No fix available.
     */
    public static final int QUALITY_NO_FIX = 0;
    
    /**
     * GPS fix.
     */
    public static final int QUALITY_NORMAL = 1;
    
    /**
     * Differential GPS fix (WAAS).
     */
    public static final int QUALITY_WAAS = 2;
    
    /**
     * This is a shared, zero-length array, so it can be handed out without allocating.
     */
    public static final GpsPosition[] NULL_ARRAY = new GpsPosition[0];
    
    // see documentation on the individual fields from parsing code above.
    // Lat and Long are in signed decimal degrees. 
    public double lat;
    public double lon;
    public double alt;
    public double uncertainty;
    // hdop, sat_count and lockQuality are kept around for the uncertainty calculation.
    public double hdop;
    public int sat_count;
    public int lockQuality;
    public long lockTime;

    /**
     * Default constructor.
     */
    public GpsPosition() {}

    /**
     * Constructs a GpsPosition for when the only position information we have is latitude/longitude
     * and some kind of error.
     * 
     * @param lat
     * @param lon
     * @param uncertainty
     */
    public GpsPosition(double lat, double lon, double uncertainty) {
        this.lat = lat;
        this.lon = lon;
        this.alt = -1.0d;
        // A floor of 0.1 m keeps later divisions and weightings away from zero uncertainty.
        this.uncertainty = Math.max(0.1, uncertainty);
        hdop = Double.NaN;
        sat_count = -1;
        // A fix is assumed only for coordinates within ±400 and uncertainty under 50 km;
        // out-of-range placeholder coordinates therefore become no-fix.
        this.lockQuality = (lat > -400 && lat < 400 && lon > -400 && lon < 400 && this.uncertainty < 50000.0d? QUALITY_NORMAL: QUALITY_NO_FIX);
        this.lockTime = System.currentTimeMillis();
    }
    
	/**
	 * Instantiates a GPS Position where all parameters are known.
	 * 
	 * @param lat
	 * @param lon
	 * @param alt
	 * @param uncertainty
	 * @param hdop
	 * @param sat_count
	 * @param lockQuality
	 * @param lockTime
	 */
	public GpsPosition(double lat, double lon, double alt, double uncertainty, double hdop, int sat_count,
			int lockQuality, long lockTime) {
		this.lat = lat;
		this.lon = lon;
		this.alt = alt;
		this.uncertainty = Math.max(0.1, uncertainty);
		this.hdop = hdop;
		this.sat_count = sat_count;
		this.lockQuality = lockQuality;
		this.lockTime = lockTime;
	}
	
	/**
	 * Instantiates a GPSPosition copied from another.
	 * @param p
	 */
	public GpsPosition(GpsPosition p) {
		this.lat = p.lat;
		this.lon = p.lon;
		this.alt = p.alt;
		this.uncertainty = p.uncertainty;
		this.hdop = p.hdop;
		this.sat_count = p.sat_count;
		this.lockQuality = p.lockQuality;
		this.lockTime = p.lockTime;
	}
	
	/**
	 * @param line
	 * @param fixIs3D
	 */
	public GpsPosition(String line, boolean fixIs3D) {
        // Parse the latitude and longitude information from the line using the NMEA comma-separated
        // format.
        // We assume that the line is a GPGGA sentence.
		int str_pos = line.indexOf(',', 0);
        // Searching from the first comma finds that same comma, so next_str_pos equals str_pos
        // here and the next step lands on the start of the time field.
        int next_str_pos = line.indexOf(',', str_pos);

        // Each step moves str_pos one past the previous comma and next_str_pos to the comma ending
        // that field, so a field is the span [str_pos, next_str_pos).
        str_pos = next_str_pos + 1; // Skip the time
        next_str_pos = line.indexOf(',', str_pos);

        str_pos = next_str_pos + 1; // Get pointer to the latitude.
        next_str_pos = line.indexOf(',', str_pos);

        // Convert the latitude value.
        lat = Utilities.parseDouble(line, str_pos, 2)
                + (Utilities.parseDouble(line, str_pos + 2, next_str_pos - (str_pos + 2)) / 60.0);

        str_pos = next_str_pos + 1; // Get pointer to the latitude direction.
        next_str_pos = line.indexOf(',', str_pos);
        // Any character other than 'N', including the next comma when the field is empty, is taken
        // as south.
        if (line.charAt(str_pos) != 'N') {
            // South is negative.
            lat *= -1.0d;
        }

        str_pos = next_str_pos + 1; // Get pointer to the longitude.
        next_str_pos = line.indexOf(',', str_pos);

        // Convert the longitude data.
        lon = Utilities.parseDouble(line, str_pos, 3)
                + (Utilities.parseDouble(line, str_pos + 3, next_str_pos - (str_pos + 3)) / 60.0);

        str_pos = next_str_pos + 1; // Get pointer to the longitude direction.
        next_str_pos = line.indexOf(',', str_pos);
        // Any character other than 'E' is taken as west.
        if (line.charAt(str_pos) != 'E') {
            // Positive is all north and east.
            lon *= -1.0d;
        }
        
        str_pos = next_str_pos + 1;
        next_str_pos = line.indexOf(',', str_pos);
        // Read the position lock quality.
        lockQuality = Utilities.parseInt(line, str_pos, next_str_pos - str_pos);
        
        str_pos = next_str_pos + 1;
        next_str_pos = line.indexOf(',', str_pos);
        // Read the satellite count
        sat_count = Utilities.parseInt(line, str_pos, next_str_pos - str_pos);
        
        str_pos = next_str_pos + 1;
        next_str_pos = line.indexOf(',', str_pos);
        // Read the HDOP
        hdop = Utilities.parseDouble(line, str_pos, next_str_pos - str_pos);
        
        // Estimate the uncertainty from the lock quality, satellite count and HDOP.
        uncertainty = calculateUncertainty(lockQuality, sat_count, hdop, fixIs3D);
        
        lockTime = System.currentTimeMillis();
	}
	
    // Calculate a measure uncertainty based on dilution of precision, lock quality, and satellite count.
    private double calculateUncertainty(int lockQuality, int sat_count, double hdop, boolean fixIs3D) {
        // If we have no lock, then return the max uncertainty.
        if (lockQuality == GpsPosition.QUALITY_NO_FIX) {
            // A no-fix reading gets half the earth's circumference, the largest distance two
            // surface points can be apart.
            return GpsPosition.MAX_UNCERTAINTY;
        }

        double dop_uncertainty = calculateUncertaintyFromDilutionOfPrecision(hdop);
        double sat_uncertainty = calculateUncertaintyFromSatelliteCount(sat_count);
        
        // USe a multiplier for our WAAS quality lock.
        double waas_multiplier = 1.0;
        if (lockQuality == QUALITY_WAAS) {
        	waas_multiplier = 0.2;
        }
        
        // Include the dimensional correction.  If the fix is 2D only, then the 3rd dimension is estimated
        // and will raise the uncertainty.
        double dimension_multiplier = 1.0;
        if (!fixIs3D) {
        	dimension_multiplier = 10.0d * 2.0d;
        }
        
        // Figure out which is smaller, the DOP uncertainty or the sat_uncertainty, then weight the smaller
        // number more heavily.
        if (sat_uncertainty < dop_uncertainty) {
        	// The smaller estimate gets three quarters of the weight. With 8 satellites (2000) and
        	// HDOP 1.0 (100) on a normal 3D fix: (3*100 + 2000)/4 = 575 m; a 2D fix multiplies
        	// that by 20 to 11500, and WAAS by 0.2 to 115.
        	return (dimension_multiplier * waas_multiplier * ((3.0d * sat_uncertainty) + (1.0d * dop_uncertainty)) / 4.0d);
        }
        return (dimension_multiplier * waas_multiplier * ((3.0d * dop_uncertainty) + (1.0d * sat_uncertainty)) / 4.0d);
    }
    
    private double calculateUncertaintyFromDilutionOfPrecision(double hdop) {
    	// The bands are checked in ascending order, so each return covers HDOP from the previous
    	// bound up to this one. Above 1.5 the result keeps growing with HDOP; 2.0 gives 40000.
    	if (hdop <= 0.8) return 35.0d;
    	if (hdop <= 0.9) return 60.0d;
    	if (hdop <= 1) return 100.0d;
    	if (hdop <= 1.1) return 300.0d;
    	if (hdop <= 1.2) return 1000.0d;
    	if (hdop <= 1.3) return UNCERTAINTY_THRESHOLD;
    	if (hdop <= 1.4) return 10000.0d;
    	if (hdop <= 1.5) return (10000.0d + (hdop * 10000d));
    	return (20000.0d + (hdop * 10000.0d));
    }
    
    private double calculateUncertaintyFromSatelliteCount(int count) {
    	// Counts of 12 or more, and negative counts, fall through to the final 10 m.
    	switch(count) {
    	case 0:
    	case 1:
    		return GpsPosition.MAX_UNCERTAINTY;
    	case 2:
    		return 60000.0d;
    	case 3:
    		return 30000.0d;
    	case 4:
    		return 25000.0d;
    	case 5:
    		return 16000.0d;
    	case 6:
    		return 12000.0d;
    	case 7:
    		return 6000.0d;
    	case 8:
    		return 2000.0d;
    	case 9:
    		return 100.0d;
    	case 10:
    		return 20.0d;
    	case 11:
    		return 16.0d;
    	}
    	return 10.0d;
    }
    
    // Haversine distance between two points on the earth, in meters.
    public double distance(GpsPosition pos) {
        double delta_lat = DEGREE_TO_RADIAN * (pos.lat - this.lat);
        double delta_lon = DEGREE_TO_RADIAN * (pos.lon - this.lon);

        double lat1 = DEGREE_TO_RADIAN * this.lat;
        double lat2 = DEGREE_TO_RADIAN * pos.lat;

        double a1 = Math.sin((delta_lat)/2.0d);
        double a2 = Math.sin(delta_lon/2.0d);

        // This is the haversine term a = sin^2(dlat/2) + cos(lat1) cos(lat2) sin^2(dlon/2), which
        // lies in [0, 1] for exact arithmetic.
        double a = ((a1 * a1) + ((a2 * a2) * Math.cos(lat1) * Math.cos(lat2)));
        double ai = 1.0d - a;
        
        // Rounding can push a or 1 - a slightly below zero; taking the magnitude keeps both square
        // roots from returning NaN.
        if (ai < 0.0d) ai = -ai;
        if (a < 0.0d) a = -a;
        
        double c = 2.0d * Math.atan2(Math.sqrt(a), Math.sqrt(ai));

        // The result uses the mean earth radius of 6371 km, so it is a spherical approximation.
        return RADIUS_OF_EARTH * c;
    }

    /**
     * Estimates position from an array including longer-term data. This estimator uses an algorithm modified
     * from the more complex short-term estimator -- but as with the short-term estimator, it strives to be fast.
     * But like all heuristics, you can cause the estimator to do poorly by throwing nasty values at it.
     * 
     * The assumption here is that positions do not always move -- we don't have a path state model.  Therefore this
     * is an estimator that works well when the position is not moving, but badly if the position is moving.
     *  
     * @param positions
     * @return null if positions has no entries.
     */
    public static GpsPosition estimatePositionFromLongTermData(final GpsPosition[] positions) {
    	// Empty array case.
    	if (positions.length == 0)
    		return null;
    	
    	// Only one element case.
    	if (positions.length == 1)
    		return positions[0];
    	
    	// Get the most recent entry, which is the last element in the array since we assume
    	// that are remain sorted.
    	final GpsPosition e = positions[positions.length - 1];
    	
    	// If the most recent entry has no lock, return it.
    	if (e.lockQuality == GpsPosition.QUALITY_NO_FIX || e.uncertainty > (UNCERTAINTY_THRESHOLD * 6.0d) || e.lat < -400.0d
    			|| ((Math.abs(e.lat) < 0.001d) && (Math.abs(e.lon) < 0.001d)))
    		return e;
    	
    	// The basic idea is that the estimate is reset when location information indicates that the sign has moved. 
    	// This heuristic is used to track the moving sign and is looking for the most accurate estimate, with noise 
    	// filtering, at the current position. It attempts to remove sign motion and position jumps from the positioning 
    	// impression.
    	
    	final boolean[] valid = new boolean[positions.length];

    	boolean moved = false; // A flag to indicate that the location is moving.
    	
    	// Look backwards through this (ascending ordered position array, then calculate the distance between positions.
    	GpsPosition most_recent_valid_position = null;
    	double most_recent_valid_position_uncertainty = 0;
    	// --- Phase 1: Remove motioning and faulty nodes. ---
    	// Step 1: Eliminate the entries from the array that are invalid because they indicate significant motion.
        for (int i = positions.length - 1; i >= 0; --i) {

        	// If the entry is a no-lock event or too uncertain, ignore/invalidate it.
            if (!moved && !(positions[i].lockQuality == GpsPosition.QUALITY_NO_FIX) && !(positions[i].uncertainty > (UNCERTAINTY_THRESHOLD * 6.0d)) && !(positions[i].lat < -400.0d)
            		&& !((Math.abs(positions[i].lat) < 0.001d) && (Math.abs(positions[i].lon) < 0.001d))) {
                if (most_recent_valid_position == null) {
                	// If the most recent position is null, then set the most recent position to this entry.
                	most_recent_valid_position = positions[i];
                	most_recent_valid_position_uncertainty = most_recent_valid_position.uncertainty;
                	valid[i] = true;
                } else {
                	// Otherwise we must check to see if the entry is far away.
                    double distance = most_recent_valid_position.distance(positions[i]);
                    double threshold = Math.max(most_recent_valid_position_uncertainty + positions[i].uncertainty, 10.0d);
                	if (distance > threshold) {
                		moved = true;
                		valid[i] = false;
                	} else {
                		// It's good, so keep this information. But we're going to deflate the most recent
                		// valid position uncertainty so that we can pull in a chain of positions.
                        valid[i] = true;
                        // Each accepted entry shrinks the newest position's share of the threshold
                        // by 10%, so after five accepts it counts at about 59%. Far-back entries
                        // must agree ever more tightly to join the chain.
                        most_recent_valid_position_uncertainty *= 0.90d;
                	}
                }
            } else {
                // The entry was gibberish, invalidate it.
                valid[i] = false;
            }

        }
        
    	// Step 2. Examine what's left of the record to tune it up to get out bad valid noise.
        
        // -- Step 2a: Evaluate the remaining sane entries --
        double min_uncertainty = Double.MAX_VALUE;
        double second_lowest_uncertainty = Double.MAX_VALUE;
        // This is a single pass, so second_lowest_uncertainty only takes values that are above the
        // minimum seen at the time they are read.
        for (int i = 0; i < positions.length; i++) {
        	if (valid[i]) {
        		double uncert = positions[i].uncertainty;
        		if (uncert < min_uncertainty) {
        			min_uncertainty = uncert;
        		}
        		
        		if (uncert < second_lowest_uncertainty && uncert > min_uncertainty) {
        			second_lowest_uncertainty = uncert;
        		}
        	}
        }
        
        // If we have no valid entries (no min uncertainty), just return the last event.
        if (min_uncertainty == Double.MAX_VALUE) {
        	// When no entry survived Step 1, the newest entry is returned as is, even though it
        	// passed the check above.
        	return positions[positions.length - 1];
        }
        
        // If we have a second lowest value, invalidate anything that's more than four times that value
        if (second_lowest_uncertainty != Double.MAX_VALUE) {
        	// The cutoff is at least 4 m. A second lowest of 50 drops every valid entry above 200.
        	double uncertainty_cutoff = 4.0 * Math.max(1.0d, second_lowest_uncertainty);
        	for (int i = 0; i < positions.length; ++i) {
        		if (valid[i]) {
        			if (positions[i].uncertainty > uncertainty_cutoff) {
        				valid[i] = false;
        			}
        		}
        	}
        }
        
        int count = 0;
        for (boolean v: valid) {
        	if (v) {
        		count++;
        	}
        }
        
        // If we ended up with a single valid record after Step 2, then use it.
        if (count == 1) {
        	// A lone survivor is returned as the same object, not a copy.
        	for (int i = 0; i < positions.length; ++i) {
        		if (valid[i]) {
        			return positions[i];
        		}
        	}
        }
                
        // Now we calculate a weighted average based on accuracy for what's left. 
        double total_uncertainty = 0;
        // Double.MIN_VALUE is the smallest positive double, not the most negative one. Every
        // uncertainty here is at least 0.1, so the first valid entry always replaces it.
        double max_valid_uncertainty = Double.MIN_VALUE;
        double min_valid_uncertainty = Double.MAX_VALUE;
        for (int i = 0; i < positions.length; i++) {
        	if (valid[i]) {
        		double corrected_uncertainty = Math.max(0.1d, positions[i].uncertainty);
        		max_valid_uncertainty = Math.max(max_valid_uncertainty, corrected_uncertainty);
        		min_valid_uncertainty = Math.min(min_valid_uncertainty, corrected_uncertainty);
        	}
        }
                
        for (int i = 0; i < positions.length; i++) {
        	if (valid[i]) {
        		// Uncertainties are mirrored around the valid range so the most precise entry
        		// weighs most. With 10 and 30 the corrected values are 30 and 10, which gives
        		// weights 0.75 and 0.25.
        		double corrected_uncertainty = max_valid_uncertainty - Math.max(0.1d, positions[i].uncertainty) + min_valid_uncertainty;
        		total_uncertainty += corrected_uncertainty;
        	}
        }
                
        double[] weights = new double[positions.length];
        
        if (min_valid_uncertainty < max_valid_uncertainty && max_valid_uncertainty > Double.MIN_VALUE && min_valid_uncertainty < Double.MAX_VALUE) {
        	for (int i = 0; i < positions.length; i++) {
        		// Weights are filled for every index, but only the valid ones are read below.
        		weights[i] = (max_valid_uncertainty - Math.max(0.1d, positions[i].uncertainty) + min_valid_uncertainty) / total_uncertainty;
        	}
        } else {
        	// All valid entries have the same uncertainty.
        	for (int i = 0; i < positions.length; i++) {
        		// When all valid uncertainties are equal to u, each weight is u/(n*u) = 1/n, a
        		// plain average.
        		weights[i] = Math.max(0.1d, positions[i].uncertainty) / total_uncertainty;
        	}
        }
        
        double weight_summation = 0.0d;
        for (int i = 0; i < positions.length; i++) {
        	if (valid[i]) {
        		weight_summation += weights[i];
        	}
        }
                        
        double lat = 0.0;
        double lon = 0.0;
        double alt = 0.0;
        double sat_count = 0.0;
        double hdop = 0.0;
        double uncertainty = 0.0;
        
        // Count-derived averages such as satellite count, HDOP and uncertainty use equal weights,
        // not the accuracy weights.
        double uncertainty_weight = 1.0 / Math.max(1, count);
        
        for (int i = 0; i < positions.length; i++) {
        	if (valid[i]) {
            	GpsPosition p = positions[i];

            	double weight = weights[i];

            	if (!Double.isNaN(weight)) {
            		lat += (p.lat * weight);
            		lon += (p.lon * weight);
            		alt += (p.alt * weight);
            	}
            	
            	// Entries built from lat/lon/uncertainty alone carry sat_count -1 and pull this
            	// average down.
            	sat_count += (p.sat_count * uncertainty_weight);
            	
            	// Skipped NaN HDOPs still take up a share of the divisor, so the mean is biased
            	// toward zero. All-NaN input gives 0 here.
            	if (!Double.isNaN(p.hdop)) {
            		hdop += (p.hdop * uncertainty_weight);
            	}

            	if (!Double.isNaN(p.uncertainty)) {
            		uncertainty += (p.uncertainty * uncertainty_weight);
            	}        		
        	}
        }
        
        long oldest_lock_time = -1;
        for (int i = 0; i < positions.length; ++i) {
        	if (valid[i]) {
        		oldest_lock_time = positions[i].lockTime;
        		break;
        	}
        }
        
        long time_period;
        if (oldest_lock_time != -1) {
            // Time span covered by the valid entries, in seconds (rounded).
        	time_period = Math.max(1l, ((most_recent_valid_position.lockTime + 500l - oldest_lock_time) / 1000l));
        } else {
        	time_period = 1l;
        }

        // This is only applied when it shrinks the uncertainty, so a long, low-HDOP history
        // tightens the estimate but a poor HDOP never inflates it. With HDOP unknown (0) over 400
        // s, the multiplier is 10/20 = 0.5.
        double count_multiplier = ((hdop * hdop * hdop) / Math.sqrt(time_period));
        if (Double.isNaN(count_multiplier) || Double.isInfinite(count_multiplier) || count_multiplier == 0.0) {
        	count_multiplier = 10.0 / Math.sqrt(time_period);
        }
        
        if (count_multiplier < 1.0) {
            uncertainty *= count_multiplier;
        }		
        
        int lockQuality = count > 0? QUALITY_NORMAL: QUALITY_NO_FIX;
        
        // In case we get a very high uncertainty here, we must override the quality.
        if (uncertainty > UNCERTAINTY_THRESHOLD) {
        	lockQuality = QUALITY_NO_FIX;
        }
        
        // Adding 0.2 before rint rounds slightly upward: 7.3 becomes 8, while 7.29 stays 7.
        return new GpsPosition(lat, lon, alt, uncertainty, hdop, (int)(Math.rint(sat_count + 0.2)), lockQuality, System.currentTimeMillis());
    }

    public static GpsPosition estimatePosition(GpsPosition[] positions, int samplePeriod) {
        if (positions.length == 0)
            return null;

        int len = positions.length;
        long latest_time = positions[positions.length - 1].lockTime;
        GpsPosition cluster_anchor = positions[0];
        int break_point = 0;
        int count = 0;
        int recent_no_fix_count = 0;
        // cluster_anchor marks the current cluster. A fix farther from it than both uncertainties combined
        // (at least 10 m) starts a new cluster at that index, so only the newest cluster is
        // averaged.
        for (int i = 1; i < len; ++i) {
            GpsPosition p = positions[i];
            if (p.lockQuality > 0) {
                double threshold = cluster_anchor.uncertainty + p.uncertainty;
                if (threshold < 10)
                    threshold = 10;
                if (cluster_anchor.distance(p) > threshold) {
                    cluster_anchor = p;
                    break_point = i;
                    count = 1;
                } else {
                    count++;
                }
            } else if (latest_time - p.lockTime < (1000l * 60l * 60l * 8l /* This comparison is hard wired to 8 hours */)) {
                recent_no_fix_count++;
            } else {
                cluster_anchor = positions[i + 1];
                break_point = i;
                count = 1;
            }
        }
        
        double [] weights = new double[len];
        double total_uncertainty = 0;
        for (int i = break_point; i < len; i++) {
            // If our point has a lock...
            if (positions[i].lockQuality > 0 && !Double.isNaN(positions[i].uncertainty)) {
                total_uncertainty += positions[i].uncertainty;
            }
        }
        for (int i = break_point; i < len; i++) {
            // Weights here grow with uncertainty, unlike the inverted weighting in the long-term
            // estimator.
            weights[i] = positions[i].uncertainty / total_uncertainty;
        }
        
        double lat = 0.0;
        double lon = 0.0;
        double alt = 0.0;
        double sat_count = 0.0;
        double hdop = 0.0;
        double uncertainty = 0.0;
        
        // count is the number of fixes counted since the last restart, and zero makes this weight
        // infinite.
        double uncertainty_weight = 1.0 / count;
        
        for (int i = break_point; i < len; i++) {
            GpsPosition p = positions[i];
            // if our point has a fix...
            if (p.lockQuality > 0) {

                double weight = weights[i];

                if (!Double.isNaN(weight)) {
                    lat += (p.lat * weight);
                    lon += (p.lon * weight);
                    alt += (p.alt * weight);
                }
                
                sat_count += (p.sat_count * uncertainty_weight);
                if (!Double.isNaN(p.hdop)) {
                    hdop += (p.hdop * uncertainty_weight);
                }
                if (!Double.isNaN(p.uncertainty)) {
                    uncertainty += (p.uncertainty * uncertainty_weight);
                }
            }
        }

        // Each recent no-fix adds 100000 m to the uncertainty and 1 to the HDOP, which also raises
        // count_multiplier by the cube of that HDOP.
        uncertainty += (recent_no_fix_count * UNCERTAINTY_THRESHOLD * 20);
        hdop += recent_no_fix_count;

        double count_multiplier = ((hdop * hdop * hdop) / Math.sqrt(samplePeriod * count));
        if (Double.isNaN(count_multiplier) || count_multiplier == 0.0) {
        	count_multiplier = 10.0 / Math.sqrt(samplePeriod * count);
        }

        // This multiplier is applied whether it is above or below 1.
        uncertainty *= count_multiplier;
        if(Double.isNaN(uncertainty))
        {
        	uncertainty=MAX_UNCERTAINTY;
        }

        // The lock quality is only 1 or 0 here and is not checked against UNCERTAINTY_THRESHOLD.
        return new GpsPosition(lat, lon, alt, uncertainty, hdop, (int)(Math.rint(sat_count + 0.2)), count > 0 ? 1 : 0, System.currentTimeMillis());
    }
	public static GpsPosition parseInfoDaemonVariable(String variable) {
		String[] parts = variable.split(",");
		// Fewer than 3 fields yield a placeholder at -1234 with 500 km uncertainty. This falls
		// outside the ±400 bound, so its quality is QUALITY_NO_FIX.
		if(parts.length < 3 ) {
			return new GpsPosition(-1234,-1234,500000);
		} else if(parts.length == 3) {
			return new GpsPosition(Double.parseDouble(parts[0]),Double.parseDouble(parts[1]),Double.parseDouble(parts[2]));
		} else {
			// Five or more fields are read in the order written by toInfoVariableFormat: lat, lon,
			// uncertainty, lockTime, lockQuality. A fourth field with no fifth causes an index
			// exception.
			return new GpsPosition(Double.parseDouble(parts[0]),Double.parseDouble(parts[1]),Double.NaN, Double.parseDouble(parts[2]),Double.NaN,-1,Integer.parseInt(parts[4]),Long.parseLong(parts[3]));
		}
	}
	public String toInfoVariableFormat() {
		return lat + "," + lon+","+uncertainty+","+lockTime+","+lockQuality;
	}
	public static String toInfoVariable(double lat, double lon,int uncertainty,int lockQuality) {
		return lat + "," + lon+","+uncertainty+","+System.currentTimeMillis()+","+lockQuality;
	}
	
	public String toOldInfoVariableFormat() {
		if(uncertainty < GpsPosition.UNCERTAINTY_THRESHOLD) {
			// Coordinates are scaled to micro-degrees and truncated toward zero, so 40.5602539
			// becomes 40560253.
			return String.format("%d, %d, 0", (int) (lat * 1000000), (int) (lon * 1000000));
		} else {
			return "No Fix";
		}
	}
	@Override
	public String toString() {
		return String.format("%f, %f, [%d] (+/- %1.1fm) at %d", lat, lon, lockQuality, uncertainty, lockTime);
	}

	@Override
	public boolean equals(Object o) {
        if (o == null || !(o instanceof GpsPosition))
            return false;
	    
        final GpsPosition pos = (GpsPosition) o;

        // Fields are compared with ==, so a position holding NaN in alt or hdop is never equal to
        // another position, not even to a copy of itself.
        return lat == pos.lat && lon == pos.lon && alt == pos.alt && uncertainty == pos.uncertainty &&
               hdop == pos.hdop && sat_count == pos.sat_count && lockQuality == pos.lockQuality &&
               lockTime == pos.lockTime;
        }
        
    
    public static void test(){
    	// The expected values follow from ddmm.mmmm: 40 + 33.6152/60 and -(80 + 0.8328/60).
    	String nmea = "$GPGGA,201808.000,4033.6152,N,08000.8328,W,1,08,1.0,364.2,M,-44.8,M,,0000*6F";
    	GpsPosition parsed = new GpsPosition(nmea,true);
    	// rounding out to just 4 decimal places because it gets messy enough doing it that way.
    	if(Math.abs(parsed.lat - 40.560253) > 0.0001d || Math.abs(parsed.lon - -80.013880) > 0.0001d) {
    		throw new RuntimeException("Mis-parsed the GPS data"); 
    	}
    	GpsPosition one = new GpsPosition(40.443601, -80.018927, 0.0);
    	GpsPosition two = new GpsPosition(40.443625, -80.017753, 0.0);
    	System.out.println("Distance of two points 100m apart: "+one.distance(two));
    	GpsPosition positions[] = {
    	        new GpsPosition(40.55322585, -75.6066442, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NO_FIX, System.currentTimeMillis()),
    	        new GpsPosition(40.55322585, -75.6066442, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NO_FIX, System.currentTimeMillis()),
    	        new GpsPosition(40.55323585, -75.6066542, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NO_FIX, System.currentTimeMillis()+1),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NO_FIX, System.currentTimeMillis()+2),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+3),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+4),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+5),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+6),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+7),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+8),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+9),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+10),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+11),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+12),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+13),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+14),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+15),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+16),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+17),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+18),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+19),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+20),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+21),
    	        new GpsPosition(40.55321585, -75.6066342, Double.NaN, 1000.0d, Double.NaN, -1, QUALITY_NORMAL, System.currentTimeMillis()+22)
    	};
    	
        // With one-millisecond spacing, every no-fix entry counts as recent and adds to the
        // uncertainty.
        GpsPosition pos = estimatePosition(positions, 60);
        System.out.println("Estimated position: " + pos);
        
        GpsPosition [] longterm = new GpsPosition [] {
        		new GpsPosition(41.7240723364831,-83.51068589777402,Double.NaN,0.12761262327070635d,Double.NaN,-1,QUALITY_NORMAL,1368062931755L),
        		new GpsPosition(41.64245030304019, -83.5394540608461, Double.NaN, 0.6975160274658996d, Double.NaN, -1, QUALITY_NORMAL, 1368109809151L),
        		new GpsPosition(41.64245030304019, -83.5394540608461, Double.NaN, 0.6975160274658996d, Double.NaN, -1, QUALITY_NORMAL, 1368109832322L)
        };
        
        System.out.println("Long-term estimated postiion: "+ estimatePositionFromLongTermData(longterm));
        
    }

	public static void main(String[] args) {
		try {
			GpsPosition.test();
			System.out.println("Test was successful.");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
}
