// Stand-in for Realm's io.realm.DynamicRealm: the store as a migration sees it (see the Realm
// stand-in).
package io.realm;

public final class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(Realm realm) {
        schema = new RealmSchema(realm);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
