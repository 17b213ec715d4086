// Stand-in for the Realm Java SDK (io.realm): the settings of one Realm file. The model classes
// come from the modules' @RealmModule(classes = ...).
package io.realm;

import io.realm.annotations.RealmModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RealmConfiguration {

    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;
    private final Set<Class<? extends RealmModel>> classes;

    private RealmConfiguration(Builder builder) {
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
        classes = Collections.unmodifiableSet(builder.classes);
    }

    public String getRealmFileName() {
        return name;
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public RealmMigration getMigration() {
        return migration;
    }

    public Set<Class<? extends RealmModel>> getRealmObjectClasses() {
        return classes;
    }

    public static class Builder {

        private String name = "default.realm";
        private long schemaVersion;
        private RealmMigration migration;
        private final Set<Class<? extends RealmModel>> classes = new LinkedHashSet<>();

        /**
         * Any name is accepted here, null or empty included; the SDK's builder throws
         * IllegalArgumentException for either.
         */
        public Builder name(String filename) {
            name = filename;
            return this;
        }

        /**
         * A negative version is accepted here, while the SDK throws IllegalArgumentException for
         * it.
         */
        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        /**
         * A null migration is accepted here, while the SDK throws IllegalArgumentException for it.
         */
        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Builder modules(Object baseModule, Object... additionalModules) {
            classes.clear();
            List<Object> modules = new ArrayList<>(Arrays.asList(additionalModules));
            modules.add(0, baseModule);
            for (Object module : modules) {
                RealmModule annotation = module.getClass().getAnnotation(RealmModule.class);
                if (annotation == null) {
                    throw new IllegalArgumentException(module.getClass().getName() + " is not a RealmModule.");
                }
                for (Class<?> c : annotation.classes()) {
                    classes.add((Class<? extends RealmModel>) c);
                }
            }
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
