// Stand-in for the Realm Java SDK (io.realm): handle of an async transaction. The stand-in runs
// such transactions at once, so the task is always finished.
package io.realm;

public interface RealmAsyncTask {

    RealmAsyncTask DONE = new RealmAsyncTask() {
        @Override
        public void cancel() {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }
    };

    void cancel();

    boolean isCancelled();
}
