/*
 * Base reading with an indexed date; both getValue overloads return UNKNOWN_VALUE for every
 * reading type and lane, and NULL_ARRAY is a shared empty array.
 */
package com.seltanex.solarnet;

import org.mongodb.morphia.annotations.Indexed;

public class ItsSensorReading
{
   public static final double UNKNOWN_VALUE = -22902290.0;


   @Indexed
   public long date;

   public double getValue(int readingType)
   {
      return UNKNOWN_VALUE;
   }

   public double getValue(int readingType, int lane)
   {
      return UNKNOWN_VALUE;
   }
   
   public static final ItsSensorReading[] NULL_ARRAY;
   static {
      NULL_ARRAY = new ItsSensorReading[0];
   }
}
