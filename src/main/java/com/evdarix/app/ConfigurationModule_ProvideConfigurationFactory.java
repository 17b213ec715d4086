/*
 * Dagger factory for the singleton KSConfiguration: get() and the static provideConfiguration()
 * both delegate to ConfigurationModule.INSTANCE, and checkNotNullFromProvides rejects a null
 * result. create() always returns one shared, stateless instance.
 */
package com.evdarix.app;

import com.evdarix.mlks.config.KSConfiguration;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@SuppressWarnings({
  "KotlinInternal",
  "KotlinInternalInJava"
})
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class ConfigurationModule_ProvideConfigurationFactory implements Factory<KSConfiguration> {
  @Override
  public KSConfiguration get() {
    return provideConfiguration();
  }

  public static ConfigurationModule_ProvideConfigurationFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static KSConfiguration provideConfiguration() {
    return Preconditions.checkNotNullFromProvides(ConfigurationModule.INSTANCE.provideConfiguration());
  }

  // Using a holder class delays building the factory until create() first touches it.
  public abstract static class InstanceHolder {
    public static final ConfigurationModule_ProvideConfigurationFactory INSTANCE = new ConfigurationModule_ProvideConfigurationFactory();
  }
}
