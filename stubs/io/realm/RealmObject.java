// Stand-in for Realm's io.realm.RealmObject, the base of the models (see the Realm stand-in).
package io.realm;

public abstract class RealmObject {
}
