package com.zendaza.utang.model;

import io.realm.RealmObject;
import io.realm.al;
import io.realm.internal.RealmObjectProxy;

public class IdRecord extends RealmObject implements al {

    public long recordId;

    /**
     * Only Realm proxy subclasses make the c() call; plain instances skip it.
     */
    public IdRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).c();
        }
    }

    /**
     * a() and a(long) read and write recordId directly.
     */
    @Override
    public long a() {
        return recordId;
    }

    /**
     * @param id the id to set
     */
    @Override
    public void a(long id) {
        this.recordId = id;
    }
}
