/*
 * Builds each test class, then runs the event tests' runAllTests unless the first argument is
 * --specific, which prints a heading instead.
 */
package com.seltanex.test;

public class Testing
{
	static int errors = 0;
	static int total_packets = 0;
	
	public static void main(String[] args)
	{
		new TestDisplayDriver();
		new TestLibrarian();
		new TestInfo();
		TestEvents event_test = new TestEvents();
		new TestScheduler();
		
		if(args.length > 0 && "--specific".equals(args[0]))
		{
			System.out.println("Running specific test:");
		}
		else
		{
			event_test.runAllTests();
		}
		
		
	}
}
