// Stand-in for Realm's io.realm.RealmSchema: the tables of the store, by model class simple name
// (see the Realm stand-in).
package io.realm;

import com.google.gson.JsonArray;

public final class RealmSchema {
    private final Realm realm;

    RealmSchema(Realm realm) {
        this.realm = realm;
    }

    public boolean contains(String className) {
        return realm.saved.containsKey(className);
    }

    public void create(String className) {
        realm.saved.put(className, new JsonArray());
    }
}
