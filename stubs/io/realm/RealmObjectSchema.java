// Stand-in for Realm's io.realm.RealmObjectSchema: a model class's fields as the store records
// them, each name with its type and attributes (see the Realm stand-in).
package io.realm;

import com.google.gson.JsonObject;

public final class RealmObjectSchema {
    private final JsonObject fields;

    RealmObjectSchema(JsonObject fields) {
        this.fields = fields;
    }

    public boolean hasField(String fieldName) {
        return fields.has(fieldName);
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        StringBuilder field = new StringBuilder(fieldType.getSimpleName());
        for (FieldAttribute attribute : attributes) {
            field.append(' ').append(attribute);
        }
        fields.addProperty(fieldName, field.toString());
        return this;
    }
}
