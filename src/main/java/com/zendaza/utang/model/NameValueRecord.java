package com.zendaza.utang.model;

import io.realm.RealmObject;

/**
 * The name a user gave a sensor, by sensor id.
 */
public class NameValueRecord extends RealmObject {
    public String sensorID;
    public String name;

    public String getSensorID() {
        return this.sensorID;
    }

    public void setSensorID(String sensorID) {
        this.sensorID = sensorID;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
