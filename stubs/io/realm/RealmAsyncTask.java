// Stand-in for the Realm Java SDK (io.realm): handle of an async transaction. The stand-in runs
// such transactions on the calling thread, so the task is always finished.
package io.realm;

public interface RealmAsyncTask {

    boolean isCancelled();
}
