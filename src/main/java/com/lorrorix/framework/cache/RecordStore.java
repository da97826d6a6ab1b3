/*
 * Adapts a RecordDb to interface m: one a method reads the store's list for r, and the other adds
 * records one by one.
 */
package com.lorrorix.framework.cache;

import android.content.Context;

import c.l;
import c.m;
import c.r;

import java.util.List;

public class RecordStore implements m {

    private final RecordDb store;

    public RecordStore(Context context) {
        this.store = new RecordDb(context);
    }

    @Override
    public List<l> a(r cfg) {
        return store.read(cfg);
    }

    @Override
    public void a(r cfg, List<l> records) {
        // A null or empty list writes nothing.
        if(records != null && records.size() > 0)
            for(l record : records)
                store.add(cfg, record);
    }

}
