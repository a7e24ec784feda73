/*
 * Simulates traffic radar readings for demo units. run waits for SolarNetServer.transition_lock to
 * finish, loads the demo radar units and schedules one generator per unit on a two-thread
 * scheduled executor every 60 seconds. Doppler units (radarType 1) start at once and sidefire
 * units (radarType 0) after one second. Each generator keeps the previous reading's values, moves
 * the average speed up or down by a random 5–10, reflects it back when it reaches 55 or 15,
 * derives the other figures from it and saves a transient reading. tasks maps each unit ID to its
 * scheduled future so removeSimulator can cancel it.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

///
/// This class is used to simulate data for Radar units.


public class SmartZoneDemoRadarSimulator extends Thread {

    private static final String LOG_ID = "SmartZoneUnitSimulator";

    final boolean testing = true;

    volatile boolean running = true;
    int type;

    /**
     * These values match the radarType literals that addSimulator tests.
     */
    final int TYPE_SIDEFIRE = 0;
    final int TYPE_DOPPLER = 1;

    /**
     * This is assigned only in run, so addSimulator depends on run having created the executor
     * first.
     */
    ScheduledExecutorService packet_saving_executor_service;

    @Override
    public void run() {
	// It waits only if the transition is not yet finished. An interrupt ends the wait and setup
	// continues anyway.
	synchronized(SolarNetServer.transition_lock) {
	    try {
		if(!SolarNetServer.transition_lock.isFinished()) {
		    SolarNetServer.transition_lock.wait();
		}
	    } catch (InterruptedException e) {
	    }
	}
	
	// The two threads are shared by every unit's generator.
	ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
        packet_saving_executor_service = Executors.unconfigurableScheduledExecutorService(executor);
        // Cancelled futures are dropped from the work queue as soon as they are cancelled, instead
        // of waiting until their next due time.
        executor.setRemoveOnCancelPolicy(true);
	// find demo radar units
	List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnits();
	
	for(SmartZoneDemoRadarUnit unit : units) {
	    addSimulator(unit);
	}

	Log.info(LOG_ID, "Currently simulating data for " + units.size() + " demo radar units.");
    }

    /**
     * The key is the unit's id as a string, which is the form removeSimulator expects.
     */
    HashMap<String, ScheduledFuture<?>> tasks = new HashMap<String, ScheduledFuture<?>>();
    
    private void startDopplerGenerator(SmartZoneDemoRadarUnit unit) {
	DopplerDataGenerator dopplerDataGenerator = new DopplerDataGenerator(unit);
        tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(dopplerDataGenerator, 0, 60, TimeUnit.SECONDS));
    }

    private void startSidefireGenerator(SmartZoneDemoRadarUnit unit) {
	SidefireDataGenerator sidefireDataGenerator = new SidefireDataGenerator(unit);
        tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(sidefireDataGenerator, 1, 60, TimeUnit.SECONDS));
    }

    public void addSimulator(SmartZoneDemoRadarUnit unit) {
	// A radarType other than 0 or 1 schedules nothing.
	if ( unit.radarType == 1 ) {
	    startDopplerGenerator(unit);
	}
	
	else if ( unit.radarType == 0 ) {
		startSidefireGenerator(unit);
	}
	
    }

    public void removeSimulator(String demoRadarUnitID) {
        if(tasks.containsKey(demoRadarUnitID)) {
            // cancel(false) lets a generation that is already running finish. An unknown ID is
            // ignored, and the map entry is kept.
            tasks.get(demoRadarUnitID).cancel(false);
        }
    }

    /**
     * Each scheduled run produces one Doppler reading. prev_average carries the previous run's
     * average speed into the next run.
     */
    public class DopplerDataGenerator implements Runnable {
	int type;
	String unitID;
	double exponent = 2;
	int maxStep = 10;
	int average;
	int bottomQuartile;
	int topQuartile;
	int count;
	int minCount;
	int maxCount;
	int prevCount;
	int calculatedAverage;
	public int prev_average;

	public DopplerDataGenerator(SmartZoneDemoRadarUnit unit) {
	    type = unit.radarType;
	    unitID = unit.sensorID;
	    average = unit.average;
	    bottomQuartile = unit.bottomQ;
	    topQuartile = unit.topQ;
	    count = unit.count;
	    prev_average = average;
	}

	Random rand = new Random();
	@Override
	public void run() {

	    try {
	    TransientDopplerRadarReading r = new TransientDopplerRadarReading();
	    
	    r.timePeriod = 60;
	    r.unitID = unitID;
	    r.date = System.currentTimeMillis();

	    int new_average = 0;
	    boolean shouldDecrease = false;
	    int low;
	    int high;
	    
	    
	    // If the last average is at our upper boundary,
	    // generate a relatively small number to keep us from
	    // dropping right down.  Likewise if we're at the bottom
	    // boundary.
	    
	    if(prev_average >= 55){
		// Example: a previous average of 57 forces a drop into the range 45–50, and 12 forces a
		// rise into 20–25.
		shouldDecrease = true;
		low = 45;
		high = 50;
	    }
	    
	    else if(prev_average <= 15){
		shouldDecrease = false;
		low = 20;
		high = 25;
	    } else {
		shouldDecrease = shouldDecrease();
		
		if(shouldDecrease){
		    low = prev_average - 10;
		    high = prev_average - 5;
		} else {
		    low = prev_average + 5;
		    high = prev_average + 10;
		}
	    }
	    
	    // Both ends are inclusive: with low 35 and high 40, nextInt(6) + 35 gives 35 through 40.
	    new_average = rand.nextInt((high - low) + 1) + low;
	    prev_average = new_average;


	    int car_length = 17;
	    
	    
	    // new_average/20 is integer division, so Math.ceil gets a whole number already. For 47
	    // this gives (17 + 2·17) / (1.467·47) ≈ 0.74.
	    double max_cars_per_second = (car_length + Math.ceil(new_average/20) * car_length) / ( 1.467 * new_average );

	    double min_cars_per_second = .05;
	    
	    // count/60 is integer division too, so any count under 60 contributes 0 here.
	    exponent = ( ( (count / 60) - min_cars_per_second ) / (max_cars_per_second - min_cars_per_second) ) + .5;
	    if(shouldDecrease){
		// The compound assignment truncates the double step to an int before storing it in count.
		count -= Math.pow(Math.random(), exponent) * maxStep;
	    } else {
		count += Math.pow(Math.random(), exponent) * maxStep;
	    }
	    
	    if(count < 3) {
		count = 3;
	    }
	    
	    r.average = new_average;
	    calculatedAverage = r.average;
	    // prev_average was already set to new_average above, so the count is the new average plus
	    // or minus up to maxStep, with a floor of 3.
	    r.count = (int) randomize("count", prev_average, 0, 0, new_average, shouldDecrease);
	    // calculatedAverage must be assigned before these two calls, because the quartiles are 25%
	    // and 75% of it.
	    r.bottomQuartile = (int) randomize("bottomQuartile", 0, 0, 0, new_average, shouldDecrease); // 0 for val 1 and 2 b/c val is calculatedAverage which has already been calculated.
	    r.topQuartile = (int) randomize("topQuartile", 0, 0, 0, new_average, shouldDecrease);
	    
	    r.save();
	    } catch(Exception e){
		// Catching here stops an exception from escaping scheduleAtFixedRate, which would
		// otherwise suppress all later runs for this unit.
		Log.error(LOG_ID, "TRANSIENT DOPPLER PACKET DEBUG", e);
	    }
	}

	/**
	 * The result depends on the key. For "count" it is prev_average moved up or down by
	 * pow(random, exponent)·maxStep, truncated and kept at least 3; this also overwrites the
	 * exponent field. The quartile keys scale calculatedAverage, and any other key returns 0.
	 */
	public double randomize(String a, int prev_average, int min, int max, int new_average, boolean shouldDecrease) {
		
		double value = 0;
		
		if ( a.equals("count") ) {
		    int car_length = 17;
		    
		    
		    
		    double max_cars_per_second = (car_length + Math.ceil(new_average/20) * car_length) / ( 1.467 * new_average );
		    
		    double min_cars_per_second = .05;
		    
		    // For an average of 47 with a maximum of ≈0.74 cars per second: 47/60 is 0, so the
		    // exponent is (0 − 0.05)/0.69 + 0.5 ≈ 0.43. An exponent below 1 pushes pow(random,
		    // exponent) toward 1, which gives larger steps.
		    exponent = ( ( (prev_average / 60) - min_cars_per_second ) / (max_cars_per_second - min_cars_per_second) ) + .5;
		    
		    if(shouldDecrease){
			value = (int) (prev_average - (Math.pow(Math.random(), exponent) * maxStep));
		    } else {
			value = (int) (prev_average + (Math.pow(Math.random(), exponent) * maxStep));
		    }

		} else if ( a.equals("bottomQuartile") ) { 
		    value = calculatedAverage * .25;
		} else if ( a.equals("topQuartile") ) {
		    value = calculatedAverage * .75;
		}
		
		if(a.equals("count")) {
		    // artificial constraints
		    if(value < 3) {
			value = 3;
		    }
		}
		return value;
	}
    }
    
    /**
     * This is a fair coin flip shared by both generators.
     */
    public static boolean shouldDecrease(){
	return Math.random() < 0.5;
    }

    /**
     * Builds one sidefire reading per run, with a lane entry for every lane of the previous
     * reading. Each lane's speed evolves independently in the same bounded walk as the Doppler
     * generator.
     */
    public class SidefireDataGenerator implements Runnable {

	int type;
	String unitID;
	volatile CopyOnWriteArrayList<TransientSidefireRadarReading.Lane> prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
	double exponent = 2;
	int maxStep = 10;

	public SidefireDataGenerator(SmartZoneDemoRadarUnit unit) {
	    type = unit.radarType;
	    unitID = unit.sensorID;
	    // Without lane data the list stays empty, so each run saves a reading that has no lanes.
	    if ( unit.lanes != null) {
		prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
		prev_lane_data.addAll(unit.lanes);
	    }
	    else { // older demo radar units without lane data need to be converted
		Log.warn(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG We couldn't add any lanes for " + unitID + "!!! This is an older demo radar unit that needs to be converted!");
	    }
	}

	Random rand = new Random();
	@Override
	public void run() {

	    try {
		TransientSidefireRadarReading r = new TransientSidefireRadarReading();

		r.unitID = unitID;
		r.timePeriod = 60;
		r.date = System.currentTimeMillis();
		r.lanes = new ArrayList<TransientSidefireRadarReading.Lane>();

		for (TransientSidefireRadarReading.Lane last_lane : prev_lane_data) {

		    TransientSidefireRadarReading.Lane l = new TransientSidefireRadarReading.Lane();
		    l.num = last_lane.num;
		    
		    int new_average = 0;
		    boolean shouldDecrease = false;
		    int low;
		    int high;
		    
		    // If the last average is at our upper boundary,
		    // generate a relatively small number to keep us from
		    // dropping right down.  Likewise if we're at the bottom
		    // boundary.
		    
		    if(last_lane.speed_avg >= 55){
			shouldDecrease = true;
			low = 45;
			high = 50;
		    }
		    
		    else if(last_lane.speed_avg <= 15){
			shouldDecrease = false;
			low = 20;
			high = 25;
		    } else {
			shouldDecrease = shouldDecrease();
			
			if(shouldDecrease){
			    low = last_lane.speed_avg - 10;
			    high = last_lane.speed_avg - 5;
			} else {
			    low = last_lane.speed_avg + 5;
			    high = last_lane.speed_avg + 10;
			}
		    }

		    new_average = rand.nextInt((high - low) + 1) + low;

		    l.speed_avg = new_average;
		    
		    // The volume is the previous speed average moved by one random step, with a floor of
		    // 3. -1 is passed as new_volume because no volume exists yet.
		    l.volume = (int) randomize("volume", last_lane.speed_avg, 0, 0, new_average, -1, shouldDecrease); // last lane speed_avg is the same as lane speed_avg for the previous reading
		    
		    l.speed_85 = (int) randomize("eightyFiveSpeed", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    // Occupancy is the volume scaled by 0.9 when speed falls and by 1.1 when it rises,
		    // then truncated.
		    l.occupancy = (int) randomize("averageOccupancy", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    // Gap is 60000 / volume in integer division, so a volume of 40 gives 1500. Because the
		    // volume floor is 3, the divisor is never zero.
		    l.gap = randomize("gap", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    // The class shares of 12%, 55%, 31% and 1% add up to 99%, and each share is truncated.
		    // So the total usually falls short of the volume and the remainder goes to class 2.
		    // For volume 40 the counts are 4, 22, 12 and 0, and c2count becomes 24.
		    l.c1count = (int) randomize("class1Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    l.c2count = (int) randomize("class2Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    l.c3count = (int) randomize("class3Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
		    
		    l.c4count = (int) randomize("class4Count", 0, 0, 0, new_average, l.volume, shouldDecrease);		

		    // Check our volume count against the sum total of the class counts.
		    // The volume count should always be equal to or less than the sum total of class counts.
		    int total_count = (l.c1count + l.c2count + l.c3count + l.c4count);
		    if(total_count < l.volume){
			l.c2count += (l.volume - total_count);
		    }

		    r.lanes.add(l);
		}

		r.save();
		
		if(r.lanes != null){
		    // The next run builds on this reading only after save returns. If save throws, the
		    // previous lanes are kept for the next attempt.
		    prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
		    prev_lane_data.addAll(r.lanes);
		}
		
	    } catch(Exception | Error e){
		// Error is caught as well as Exception, so even a failure such as a failed assertion
		// cannot cancel the periodic task.
		Log.error(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG", e);
	    }
	}

	/**
	 * This works like the Doppler randomize for "volume". The other keys derive their value from
	 * new_average or new_volume, and each result is then clamped by the key-specific floors below.
	 */
	public double randomize(String a, int prev_average, int min, int max, int new_average, int new_volume, boolean shouldDecrease) {

		double value = 0;
		
		if ( a.equals("volume") ) {
		    int car_length = 17;
		    
		    double max_cars_per_second = (car_length + Math.ceil(new_average/20) * car_length) / ( 1.467 * new_average );

		    double min_cars_per_second = .05;
		    
		    exponent = ( ( (prev_average / 60) - min_cars_per_second ) / (max_cars_per_second - min_cars_per_second) ) + .5;

		    if(shouldDecrease){
			value = (int) (prev_average - (Math.pow(Math.random(), exponent) * maxStep));
		    } else {
			value = (int) (prev_average + (Math.pow(Math.random(), exponent) * maxStep));
		    }

		} else if ( a.equals("eightyFiveSpeed") ) { 
		    value = new_average * .85;
		} else if ( a.equals("averageOccupancy") ) {
		    
		    if(shouldDecrease){
			value = new_volume * .90;
		    } else {
			value = new_volume * 1.10;
		    }
		    
		} else if ( a.equals("gap") ) {
		    value = 60 * 1000 / new_volume;
		} else if ( a.equals("class1Count") ) {
		    value = (int) (new_volume * 0.12);
		} else if ( a.equals("class2Count") ) {
		    value = (int) (new_volume * 0.55);
		} else if ( a.equals("class3Count") ) {
		    value = (int) (new_volume * 0.31);
		} else if ( a.equals("class4Count") ) {
		    value = (int) (new_volume * 0.01); 
		}

		// These are artificial constraints to keep us from 
		// going negative.
		
		if(a.equals("volume")) {
		    if (value < 3.0){
			value = 3.0;
		    }
		} else if(a.equals("gap")) {
		    if (value < 0.0){
			// A negative gap is replaced with 500 rather than 0.
			value = 500.0;
		    }
		} else if(a.equals("class1Count")) {
		    if (value < 0.0){
			value = 0.0;
		    }
		} else if(a.equals("class2Count")) {
		    if (value < 0.0){
			value = 0.0;
		    }
		} else if(a.equals("class3Count")) {
		    if (value < 0.0){
			value = 0.0;
		    }
		} else if(a.equals("class4Count")) {
		    if (value < 0.0){
			value = 0.0;
		    }
		}

		return value;
	}
    }

    /**
     * This logs a message at info level under LOG_ID.
     */
    public void p(String s) {
	Log.info(LOG_ID, s);
    }

}
