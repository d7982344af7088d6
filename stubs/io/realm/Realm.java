// Stand-in for Realm's io.realm.Realm. Realm is served, but its native core is built only for
// Android devices and its models need a Gradle bytecode transformer, so it can't load here. This
// small store keeps each model class as a table of live objects, saved as JSON in the app's files
// folder after each transaction, with the fields a migration gave each class. The store is opened
// on the first getDefaultInstance: when its file is new, the configuration's initialData runs;
// when the file was made under a lower schema version, the configuration's migration runs.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Realm implements Closeable {
    private static final Gson GSON = new Gson();
    private static Context context;
    private static RealmConfiguration defaultConfiguration;
    private static Realm openStore;

    private final File file;
    private long schemaVersion;
    /** Tables as saved, by model class simple name; a table in use is read into {@link #live}. */
    final Map<String, JsonArray> saved = new LinkedHashMap<>();
    /** The fields a migration gave each model class, by name, with their type and attributes. */
    final Map<String, JsonObject> fields = new LinkedHashMap<>();
    private final Map<String, List<RealmObject>> live = new HashMap<>();

    private Realm(File file) {
        this.file = file;
    }

    public static void init(Context context) {
        Realm.context = context.getApplicationContext();
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
        openStore = null;
    }

    public static Realm getDefaultInstance() {
        if (openStore == null) {
            openStore = open(defaultConfiguration);
        }
        return openStore;
    }

    private static Realm open(RealmConfiguration configuration) {
        Realm realm = new Realm(new File(context.getFilesDir(), configuration.name));
        if (!realm.file.exists()) {
            realm.schemaVersion = configuration.schemaVersion;
            if (configuration.initialData != null) {
                configuration.initialData.execute(realm);
            }
        } else {
            JsonObject root = JsonParser.parseString(read(realm.file)).getAsJsonObject();
            realm.schemaVersion = root.get("schemaVersion").getAsLong();
            for (Map.Entry<String, JsonElement> table : root.getAsJsonObject("tables").entrySet()) {
                realm.saved.put(table.getKey(), table.getValue().getAsJsonArray());
            }
            if (root.has("fields")) {
                for (Map.Entry<String, JsonElement> model : root.getAsJsonObject("fields").entrySet()) {
                    realm.fields.put(model.getKey(), model.getValue().getAsJsonObject());
                }
            }
            if (realm.schemaVersion < configuration.schemaVersion && configuration.migration != null) {
                configuration.migration.migrate(new DynamicRealm(realm), realm.schemaVersion, configuration.schemaVersion);
                realm.schemaVersion = configuration.schemaVersion;
            }
        }
        realm.save();
        return realm;
    }

    public void executeTransaction(Transaction transaction) {
        transaction.execute(this);
        save();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>((List<E>) table(modelClass));
    }

    public void insert(RealmObject object) {
        table(object.getClass()).add(object);
    }

    /** Detached copies of the objects, which stay readable after the store is closed. */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add((E) GSON.fromJson(GSON.toJsonTree(object), object.getClass()));
        }
        return copies;
    }

    @Override
    public void close() {
    }

    private List<RealmObject> table(Class<? extends RealmObject> modelClass) {
        String name = modelClass.getSimpleName();
        List<RealmObject> rows = live.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            JsonArray stored = saved.get(name);
            if (stored != null) {
                for (JsonElement row : stored) {
                    rows.add(GSON.fromJson(row, modelClass));
                }
            }
            live.put(name, rows);
        }
        return rows;
    }

    private void save() {
        for (Map.Entry<String, List<RealmObject>> table : live.entrySet()) {
            saved.put(table.getKey(), GSON.toJsonTree(table.getValue()).getAsJsonArray());
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", schemaVersion);
        root.add("tables", GSON.toJsonTree(saved));
        root.add("fields", GSON.toJsonTree(fields));
        try {
            Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Can't write " + file, e);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Can't read " + file, e);
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }
}
