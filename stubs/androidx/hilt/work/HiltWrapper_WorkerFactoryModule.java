// Stand-in for the module of androidx.hilt:hilt-work (not served on Maven Central) that the given
// Hilt component lists. The app has no worker, so the module binds nothing.
package androidx.hilt.work;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

@Module
@InstallIn(SingletonComponent.class)
public final class HiltWrapper_WorkerFactoryModule {
}
