// Stand-in for Realm's io.realm.RealmSchema: the model classes of the store, by simple name, each
// with the fields a migration gave it (see the Realm stand-in).
package io.realm;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class RealmSchema {
    private final Realm realm;

    RealmSchema(Realm realm) {
        this.realm = realm;
    }

    /** The class's schema, or null when the store has no such class. */
    public RealmObjectSchema get(String className) {
        return realm.saved.containsKey(className) ? objectSchema(className) : null;
    }

    public RealmObjectSchema create(String className) {
        realm.saved.put(className, new JsonArray());
        return objectSchema(className);
    }

    private RealmObjectSchema objectSchema(String className) {
        return new RealmObjectSchema(realm.fields.computeIfAbsent(className, name -> new JsonObject()));
    }
}
