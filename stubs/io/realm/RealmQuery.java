// Stand-in for Realm's io.realm.RealmQuery: equality filters on a model's fields (see the Realm
// stand-in).
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class RealmQuery<E extends RealmObject> {
    private final List<E> table;
    private final List<E> rows;

    RealmQuery(List<E> table) {
        this.table = table;
        // Rows are copied and filtered at once, unlike Realm, which evaluates the query on
        // findAll, so rows written after the query is made are not seen.
        this.rows = new ArrayList<>(table);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return filter(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return filter(fieldName, value);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(table, rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> filter(String fieldName, Object value) {
        rows.removeIf(row -> !Objects.equals(read(row, fieldName), value));
        return this;
    }

    private static Object read(Object row, String fieldName) {
        for (Class<?> type = row.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(row);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + fieldName + " in " + row.getClass().getSimpleName());
    }
}
