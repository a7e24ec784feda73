/*
 * Generates simulated traffic radar readings for the stored demo units, one reading per unit per
 * minute. Once the server's transition lock reports finished, run loads the demo units and
 * schedules one repeating task per unit on a two-thread scheduler. Doppler units get a
 * DopplerDataGenerator and sidefire units a SidefireDataGenerator. Each generator keeps its own
 * last-minute state, random-walks it and saves a new reading on each run. The futures are kept by
 * unit id so removeSimulator can cancel a unit's task later.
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

public class SmartZoneDemoRadarSimulator extends Thread {

	private static final String LOG_ID = "SmartZoneUnitSimulator";
	final boolean testing = true;

	volatile boolean running = true;
	
	int type;
	
	/**
	 * These values match the radarType literals that addSimulator compares against.
	 */
	final int TYPE_SIDEFIRE = 0;
	final int TYPE_DOPPLER = 1;
	
	/**
	 * This is assigned only inside run(), so addSimulator cannot schedule anything until run() has
	 * created it.
	 */
	ScheduledExecutorService packet_saving_executor_service;

	@Override
	public void run() {
		// Wait until the server transition has finished before loading the demo radar units.
		synchronized(SolarNetServer.transition_lock) {
			try {
				// If the thread is interrupted, the wait ends and loading goes ahead anyway.
				if(!SolarNetServer.transition_lock.isFinished()) SolarNetServer.transition_lock.wait();
			} catch(InterruptedException e) {}
		}

		// Two threads serve every unit, so when many units are due at once their runs queue behind
		// each other.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
		packet_saving_executor_service = Executors.unconfigurableScheduledExecutorService(executor);
		// With this policy a cancelled future leaves the work queue immediately instead of waiting
		// there until its next delay expires.
		executor.setRemoveOnCancelPolicy(true);
		
		// Units whose radarType is neither 0 nor 1 get no task from addSimulator, but they are
		// still included in the count logged below.
		List<SmartZoneDemoRadarUnit> units = SmartZoneDemoRadarUnit.getRadarSimUnits();
		for (SmartZoneDemoRadarUnit unit : units) {
			addSimulator(unit);
		}
		
		Log.info(LOG_ID, "Currently simulating data for " + units.size() + " demo radar units.");
	}
	
	/**
	 * This is keyed by the unit's ObjectId string, which is the key removeSimulator expects.
	 */
	HashMap<String, ScheduledFuture<?>> tasks = new HashMap<String, ScheduledFuture<?>>();

	private void startDopplerGenerator(SmartZoneDemoRadarUnit unit) {
		DopplerDataGenerator dopplerDataGenerator = new DopplerDataGenerator(unit);
		// The first reading is saved at once, and after that every 60 seconds.
		tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(dopplerDataGenerator, 0, 60, TimeUnit.SECONDS)); //save a packet every 60s
	}
	
	private void startSidefireGenerator(SmartZoneDemoRadarUnit unit) {
		SidefireDataGenerator sidefireDataGenerator = new SidefireDataGenerator(unit);
		// The 1-second initial delay offsets sidefire runs from doppler runs that start at the
		// same moment.
		tasks.put(unit.id.toString(), packet_saving_executor_service.scheduleAtFixedRate(sidefireDataGenerator, 1, 60, TimeUnit.SECONDS)); //save a packet every 60s
	}
	
	public void addSimulator(SmartZoneDemoRadarUnit unit) {
		// Any other radarType value is ignored, and no task is scheduled.
		if (unit.radarType == 1) { //Doppler Radar
			startDopplerGenerator(unit);
		} else if (unit.radarType == 0) { //Sidefire Radar
			startSidefireGenerator(unit);
		}
	}
	
	public void removeSimulator(String demoRadarUnitID) {
		if(tasks.containsKey(demoRadarUnitID)) {
			// cancel(false) lets a run already in progress finish, while later runs stop.
			tasks.get(demoRadarUnitID).cancel(false);
		} 
	}
	
	/**
	 * Random-walks one doppler unit's average speed and derives count and quartiles from it. State
	 * carries across runs in prev_average and count.
	 */
	public class DopplerDataGenerator implements Runnable {
		
		int type;
		String unitID;
		/**
		 * This is overwritten on every run before it is used. It shapes how large each random
		 * count step is.
		 */
		double exponent = 2;
		/**
		 * Because Math.random() raised to a positive power stays in [0,1), each count step is
		 * below this value.
		 */
		int multiplier = 10;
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
			// Seeds the walk from the stored unit, so the first run steps away from the stored
			// average.
			prev_average = average;
		}
		
		Random rand = new Random();

		@Override
		public void run() {
			// Catching Exception and Error keeps the throwable from reaching the scheduler, which
			// would otherwise stop all future runs of this task.
			try {
			TransientDopplerRadarReading r = new TransientDopplerRadarReading();
			// Units are recording every 60 seconds.
			r.timePeriod = 60;
			r.unitID = unitID;
			r.date = System.currentTimeMillis();
			
			int new_average = 0;
			boolean shouldDecrease = false;
			int low = 0;
			int high = 0;
			
			// Speeds bounce between thresholds. For example, 60 forces a drop to 45–50, 12 forces
			// a rise to 20–25, and 30 moves to 20–25 or 35–40 with equal chance.
			if (prev_average >= 55) { 
				shouldDecrease = true; 
				low = 45; 
				high = 50; 
			}
			else if (prev_average <= 15) { 
				shouldDecrease = false; 
				low = 20; 
				high = 25; 
			}
			else { 
				//randomly pick whether the speed goes up or down
				shouldDecrease = SmartZoneDemoRadarSimulator.shouldDecrease();
				if (shouldDecrease) { low = prev_average - 10; high = prev_average - 5; }
				else { low = prev_average + 5; high = prev_average + 10; }
			}
			
			// nextInt is exclusive of its bound, so the +1 makes high reachable. For example, low
			// 45 and high 50 gives 45..50.
			new_average = rand.nextInt((high - low) + 1) + low;
			
			// This must happen before the randomize call below, because r.count is computed from
			// the field passed in, which is now the new speed.
			prev_average = new_average;
			
			//calculate min and max cpm based on some algorithm involving average speed 
			//average car length, we can figure out distance between cars 
			//if we know distance and rate we can find time between cars , which is what we want

			int car_length = 17;
			// For example, a speed of 40 gives (17 + 17·2) / (1.467·40) = 51 / 58.68 ≈ 0.87 cars
			// per second.
			double max_cars_per_second = ( car_length + 17 * (Math.ceil(new_average/20))) / (1.467 * new_average); //num cars per second
			//since car lengths are generally around 17 ft, every 20mph drivers have to keep an additional 17 ft between them and the car infront of them 
			
			double min_cars_per_second = .05; 

			// A larger ratio means a larger exponent, and since the random base is below 1 that
			// means smaller steps.
			exponent = (count/60 - min_cars_per_second) / (max_cars_per_second - min_cars_per_second) + .5;
			
			// This updates only the generator's internal count. The reading's count is set
			// separately below.
			if (shouldDecrease) { count = (int) (count - (Math.pow(Math.random(), exponent) * multiplier)); }
			else { count = (int) (count + (Math.pow(Math.random(), exponent) * multiplier)); }
			
			if (count < 3) { count = 3; }
			
			r.average = new_average;
			calculatedAverage = r.average;
			// The result is the new speed plus or minus a step under multiplier, floored at 3.
			r.count = (int) randomize("count", prev_average, 0, 0, new_average, shouldDecrease);
			// Both quartiles come from calculatedAverage, which equals the new speed. For example,
			// 40 gives 10 and 30.
			r.bottomQuartile = (int) randomize("bottomQuartile", 0, 0, 0, new_average, shouldDecrease);
			r.topQuartile = (int) randomize("topQuartile", 0, 0, 0, new_average, shouldDecrease);
			// If save throws, the error is logged, and prev_average has already advanced.
			r.save();
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "TRANSIENT DOPPLER PACKET DEBUG", e);
			}
		}

		/**
		 * Dispatches on name, so an unrecognised name returns 0.0. min and max are not read.
		 */
		public double randomize(String name, int prev_average, int min, int max, int new_average, boolean shouldDecrease) {
			
			double value = 0.0;
		
			if (name.equals("count")) {
				int car_length = 17;
				double max_cars_per_second = ( car_length + 17 * (Math.ceil(new_average/20))) / (1.467 * new_average); //num cars per second
				double min_cars_per_second = .05; 
				exponent = (prev_average/60 - min_cars_per_second) / (max_cars_per_second - min_cars_per_second) + .5;
				
				if (shouldDecrease) { value = (int) (prev_average - (Math.pow(Math.random(), exponent) * multiplier)); }
				else { value = (int) (prev_average + (Math.pow(Math.random(), exponent) * multiplier)); }
			}
			else if (name.equals("bottomQuartile")) { //bottom quartile is just some portion of the overall average
				value = calculatedAverage * .25;
			}
			else if (name.equals("topQuartile")) { //top quartile is another portion of the overall average
				value = calculatedAverage * .75;
			}
			
			//Handling 0 values 
			if (name.equals("count")) { if (value < 3) { value = 3; } }
		
			return value;

		}
	}
	
	/**
	 * Returns true or false with equal probability.
	 */
	public static boolean shouldDecrease() {
		if (Math.random() < .5) { return true; } 
		else { return false; }
	}
	
	/**
	 * Random-walks each lane of one sidefire unit and derives volume, 85th-percentile speed,
	 * occupancy, gap and class counts from it. The lanes from the last successful save become the
	 * starting state for the next run.
	 */
	public class SidefireDataGenerator implements Runnable {

		int type;
		String unitID;
		volatile CopyOnWriteArrayList<TransientSidefireRadarReading.Lane> prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
		double exponent = 2;
		int multiplier = 10;
		
		public SidefireDataGenerator(SmartZoneDemoRadarUnit unit) {
			type = unit.radarType;
			unitID = unit.sensorID;
			// When the unit has no lanes, prev_lane_data stays empty, and every reading is saved
			// with an empty lane list.
			if (unit.lanes != null) {
				prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
				prev_lane_data.addAll(unit.lanes);
			} else {
				Log.warn(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG We couldn't add any lanes for " + unitID + "!!! This is an older demo radar unit that needs to be converted!");
			}
		}
		
		Random rand = new Random();

		@Override
		public void run() {
			
			try {
				TransientSidefireRadarReading r = new TransientSidefireRadarReading();
				r.unitID = unitID;
				// Units are recording every 60 seconds.
				r.timePeriod = 60;
				r.date = System.currentTimeMillis();

				r.lanes = new ArrayList<>();
				// Each previous lane yields exactly one new lane with the same num, so the lane
				// set never changes across runs.
				for (TransientSidefireRadarReading.Lane last_lane : prev_lane_data) {
					TransientSidefireRadarReading.Lane l = new TransientSidefireRadarReading.Lane();
					l.num = last_lane.num;
					
					int new_average = 0;
					boolean shouldDecrease = false;
					int low = 0;
					int high = 0;
					if (last_lane.speed_avg >= 55) { 
						shouldDecrease = true; 
						low = 45; 
						high = 50; 
					}
					else if (last_lane.speed_avg <= 15) { 
						shouldDecrease = false; 
						low = 20; 
						high = 25; 
					}
					else { 
						//randomly pick whether the speed goes up or down
						shouldDecrease = SmartZoneDemoRadarSimulator.shouldDecrease();
						if (shouldDecrease) { low = last_lane.speed_avg - 10; high = last_lane.speed_avg - 5; }
						else { low = last_lane.speed_avg + 5; high = last_lane.speed_avg + 10; }
					}
					
					new_average = rand.nextInt((high - low) + 1) + low;
					
					l.speed_avg = new_average;
					// Volume is stepped from the previous lane's speed, not its previous volume,
					// and is floored at 3.
					l.volume = (int) randomize("volume", last_lane.speed_avg, 0, 0, new_average, -1, shouldDecrease);
					l.speed_85 = (int) randomize("eightyFiveSpeed", 0, 0, 0, new_average, l.volume, shouldDecrease);
					l.occupancy = (int) randomize("averageOccupancy", 0, 0, 0, new_average, l.volume, shouldDecrease);
					l.gap = randomize("gap", 0, 0, 0, new_average, l.volume, shouldDecrease);
					
					l.c1count = (int) randomize("class1Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
					l.c2count = (int) randomize("class2Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
					l.c3count = (int) randomize("class3Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
					l.c4count = (int) randomize("class4Count", 0, 0, 0, new_average, l.volume, shouldDecrease);
					
					// The shares 12+55+31+1 add up to 99%, and truncation loses more. For example,
					// volume 40 gives 4+22+12+0 = 38, so class 2 gets the missing 2 and ends at
					// 24.
					int total_count  = l.c1count + l.c2count + l.c3count + l.c4count;
					if (total_count < l.volume) {
						l.c2count += l.volume - total_count;
					}
					r.lanes.add(l);
				}
				r.save();

				// This is reached only if save did not throw. A failed save leaves the old lanes
				// in place, so the next run steps from the same state.
				if (r.lanes != null) {
					prev_lane_data = new CopyOnWriteArrayList<TransientSidefireRadarReading.Lane>();
					prev_lane_data.addAll(r.lanes);
				}
			} catch (Exception | Error e) {
				Log.error(LOG_ID, "TRANSIENT SIDEFIRE PACKET DEBUG", e);
				
			}
		}
		
		/**
		 * Dispatches on name. new_volume is read only by the derived fields, and the "volume" call
		 * passes -1 because it does not use it. min and max are not read.
		 */
		public double randomize(String name, int prev_average, int min, int max, int new_average, int new_volume, boolean shouldDecrease) {
		
			double value = 0.0;
			
			if (name.equals("volume")) {
				
				int car_length = 17;
				double max_cars_per_second = ( car_length + 17 * (Math.ceil(new_average/20))) / (1.467 * new_average); //num cars per second
				double min_cars_per_second = .05; 
				exponent = (prev_average/60 - min_cars_per_second) / (max_cars_per_second - min_cars_per_second) + .5;
				
				if (shouldDecrease) { value = (int) (prev_average - (Math.pow(Math.random(), exponent) * multiplier)); }
				else { value = (int) (prev_average + (Math.pow(Math.random(), exponent) * multiplier)); }
				
				//I am new_average * .85
			} else if (name.equals("eightyFiveSpeed")) {
				value = new_average * .85;
				
				//I am new_volume * .90 or 1.10
			} else if (name.equals("averageOccupancy")) {
				//occupancy is approximated from the volume
				if (shouldDecrease) { value = (new_volume * .90);  }
				else { value = (new_volume * 1.10); }
				
				//I am 60000 / new_volume
			} else if (name.equals("gap")) {
				// Integer division of milliseconds per minute by volume, so volume 40 gives 1500.
				// The volume floor of 3 keeps the divisor nonzero.
				value = 60000 / new_volume;
				
				//I am new_volume * .12
			} else if (name.equals("class1Count")) {
				value = (int) (new_volume * .12);
				
				//I am new_volume * .55
			} else if (name.equals("class2Count")) {
				value = (int) (new_volume * .55);
				
				//I am new_volume * .31
			} else if (name.equals("class3Count")) {
				value = (int) (new_volume * .31);
				
				//I am new_volume * .01
			} else if (name.equals("class4Count")) {
				value = (int) (new_volume * .01); 
			}
			
			//Handling 0 values 
			if (name.equals("volume")) {
				if (value < 3) { value = 3; }
			} else if (name.equals("gap")) {
				if (value < 0) { value = 500; }
			} else if (name.equals("class1Count")) {
				if (value < 0) { value = 0; }
			} else if (name.equals("class2Count")) {
				if (value < 0) { value = 0; }
			} else if (name.equals("class3Count")) {
				if (value < 0) { value = 0; }
			} else if (name.equals("class4Count")) {
				if (value < 0) { value = 0; }
			}
			
			return value;
		}
	}
	
	
	/**
	 * Logs the message at info level under this class's log id.
	 */
	public void p(String s) {
		Log.info(LOG_ID, s);
	}
}
