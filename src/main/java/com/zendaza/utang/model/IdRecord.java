package com.zendaza.utang.model;

import io.realm.RealmObject;

public class IdRecord extends RealmObject {

    public long recordId;

    public long getInterval() {
        return recordId;
    }

    /**
     * @param id the id to set
     */
    public void setInterval(long id) {
        this.recordId = id;
    }
}
