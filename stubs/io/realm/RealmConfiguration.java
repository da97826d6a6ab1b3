/*
 * Stand-in for Realm Java (io.realm): the configuration the app hands to Realm. The in-memory
 * store has no schema, so nothing here changes how it works.
 */
package io.realm;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
