/*
 * Stand-in for Realm Java (io.realm): a query over the objects of one class in the in-memory
 * store.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmObject> {

    private final List<E> objects;

    RealmQuery(List<E> objects) {
        this.objects = objects;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        List<E> matching = new ArrayList<>();
        for (E object : objects) {
            try {
                // Only public fields match here; Realm queries model fields whatever their access
                // modifier.
                Field field = object.getClass().getField(fieldName);
                if (value == null ? field.get(object) == null : value.equals(field.get(object))) {
                    matching.add(object);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no field " + fieldName, e);
            }
        }
        return new RealmQuery<>(matching);
    }

    public E findFirst() {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
