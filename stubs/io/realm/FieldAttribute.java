// Stand-in for Realm's io.realm.FieldAttribute (see the Realm stand-in).
package io.realm;

public enum FieldAttribute {
    REQUIRED
}
