/*
 * Maps a presence-detection reading, holding one presence value plus the inherited unit and date,
 * to a MongoDB document with the same unit and date indexes as the other transient readings; save
 * writes it, or replaces it once its ObjectId is set.
 */
package com.seltanex.solarnet;

import org.bson.types.ObjectId;
import org.mongodb.morphia.annotations.Entity;
import org.mongodb.morphia.annotations.Field;
import org.mongodb.morphia.annotations.Id;
import org.mongodb.morphia.annotations.Index;
import org.mongodb.morphia.annotations.Indexes;
import org.mongodb.morphia.utils.IndexType;

@Entity(noClassnameStored = true)
@Indexes({@Index(fields = @Field("unitID"))                                                                ,
          @Index(fields = {@Field("unitID"), @Field(value="date", type=IndexType.DESC)})                   ,
          @Index(fields = @Field(value="date", type=IndexType.DESC))})
public class TransientPresenceDetectionReading extends ItsUnitSensorReading {
  
  @SuppressWarnings("unused")
  @Id
  ObjectId      id;
  
  public int    presence;

  public void save() {
    SolarNetServer.getSmartzoneMorphiaDS().save(this);
  }
  

}
