// Stand-in for Realm's io.realm.RealmMigration (see the Realm stand-in).
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
