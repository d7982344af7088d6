// Stand-in for Realm's io.realm.RealmConfiguration (see the Realm stand-in).
package io.realm;

public final class RealmConfiguration {
    /**
     * The file name is fixed here, unlike Realm, whose builder lets name() set it and uses
     * default.realm otherwise.
     */
    final String name = "default.realm";
    final long schemaVersion;
    final RealmMigration migration;
    final Realm.Transaction initialData;

    private RealmConfiguration(Builder builder) {
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        initialData = builder.initialData;
    }

    public static final class Builder {
        private long schemaVersion;
        private RealmMigration migration;
        private Realm.Transaction initialData;

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /** Writes on the UI thread are always allowed by this stand-in. */
        public Builder allowWritesOnUiThread(boolean allow) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public Builder initialData(Realm.Transaction transaction) {
            this.initialData = transaction;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
