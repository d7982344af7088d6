// Stand-in for Realm's io.realm.RealmResults: the rows a query found (see the Realm stand-in).
package io.realm;

import java.util.AbstractList;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final List<E> table;
    private final List<E> rows;

    RealmResults(List<E> table, List<E> rows) {
        this.table = table;
        this.rows = rows;
    }

    @Override
    public E get(int index) {
        return rows.get(index);
    }

    @Override
    public int size() {
        return rows.size();
    }

    /**
     * No write transaction is checked here, while Realm throws outside one.
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = table.removeAll(rows);
        rows.clear();
        return deleted;
    }
}
