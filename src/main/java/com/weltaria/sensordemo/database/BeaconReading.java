/*
 * Room entity for one row of the beacon_readings table: a reading tied to a device address and a
 * time, with nullable climate and location values and a sync flag.
 */
package com.weltaria.sensordemo.database;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

@Entity(tableName = "beacon_readings")
public class BeaconReading {
    @PrimaryKey(autoGenerate = true)
    public int id;
    public String mac;
    public long timestamp;
    public Float temperature;
    public Float humidity;
    public int battery;
    public String acceleration;
    public Double latitude;
    public Double longitude;

    public boolean isSynced = false;

    public BeaconReading() {}

    @Ignore
    public BeaconReading(String mac, long timestamp, Float temperature, Float humidity, int battery, String acceleration, Double latitude, Double longitude) {
        this.mac = mac;
        this.timestamp = timestamp;
        this.temperature = temperature;
        this.humidity = humidity;
        this.battery = battery;
        this.acceleration = acceleration;
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
