/*
 * Creates the application's singleton component on demand through Hilt's
 * ApplicationComponentManager and injects this application into it once, before the superclass
 * onCreate runs.
 */
package com.evdarix.app;

import com.evdarix.app.generated.BaseApplication;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * The Hilt base of AppApplication: it creates the app's component and injects the application
 * before KSApplication.onCreate reads the injected configuration.
 */
public abstract class DependencyApplication extends BaseApplication implements GeneratedComponentManagerHolder {
  /**
   * Guards hiltInternalInject so that a second call, from a subclass or from onCreate, does not
   * inject again.
   */
  private boolean injected = false;

  /**
   * The supplier builds the component with this application as its context; the manager calls it
   * on the first generatedComponent() and keeps the result.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerAppApplication_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(DependencyApplication.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public void onCreate() {
    // Order matters: injecting after super.onCreate would leave the configuration and KCContext
    // fields unset while the superclass starts.
    hiltInternalInject();
    super.onCreate();
  }

  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((AppApplication_GeneratedInjector) generatedComponent()).injectAppApplication(UnsafeCasts.<AppApplication>unsafeCast(this));
    }
  }
}
