/*
 * Stand-in for Realm Java (io.realm), which needs native libraries and a bytecode plug-in that
 * this JVM cannot run: a small in-memory object store for the process, with the calls the app
 * makes (init, default configuration and instance, where/equalTo/findFirst, createObject,
 * transactions, close).
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> store = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm() {
    }

    /**
     * A no-op; Realm loads its native library here.
     */
    public static void init(Context context) {
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) and set a default configuration first");
        }
        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (store) {
            return new RealmQuery<>(new ArrayList<>((List<E>) (List<?>) objectsOf(clazz)));
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        try {
            // No transaction check, unlike Realm, which throws IllegalStateException outside a
            // write transaction.
            E object = clazz.newInstance();
            synchronized (store) {
                objectsOf(clazz).add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            // Changes stay when execute throws, unlike Realm, which cancels the transaction.
            transaction.execute(this);
        }
    }

    public void close() {
    }

    private static List<RealmObject> objectsOf(Class<?> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }
}
