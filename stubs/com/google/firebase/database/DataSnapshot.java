// In-process stand-in for Firebase's Realtime Database SDK: the value of a node when it was read.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.at(value, FirebaseDatabase.split(path)));
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    // Numbers come back as the class asked for, as the SDK converts them.
    public <T> T getValue(Class<T> valueType) {
        Object v = value;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (valueType == Long.class) v = n.longValue();
            else if (valueType == Integer.class) v = n.intValue();
            else if (valueType == Double.class) v = n.doubleValue();
        }
        return valueType.cast(v);
    }
}
