/*
 * Declares four named constants with no fields or behaviour of their own.
 */
package com.seltanex.scheduler;

public enum SchedulerReason
{
		DEFAULT,  OVERRIDE, TIME, EVENT; 
}
