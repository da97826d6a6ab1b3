package com.zendaza.utang.model;

import io.realm.RealmObject;
import io.realm.an;
import io.realm.internal.RealmObjectProxy;

/**
 * The a() pair maps to title and the b() pair to content; swapping them swaps the two stored
 * fields.
 */
public class NameValueRecord extends RealmObject implements an {
    public String title;
    public String content;

    /**
     * Only Realm proxy subclasses make the c() call; plain instances skip it.
     */
    public NameValueRecord() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).c();
        }
    }

    @Override
    public String a() {
        return this.title;
    }

    @Override
    public void a(String title) {
        this.title = title;
    }

    @Override
    public String b() {
        return this.content;
    }

    @Override
    public void b(String content) {
        this.content = content;
    }
}
