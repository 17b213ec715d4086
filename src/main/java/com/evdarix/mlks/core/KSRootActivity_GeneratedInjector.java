/*
 * Declares the Hilt entry point through which the activity component injects a KSRootActivity's
 * dependencies.
 */
package com.evdarix.mlks.core;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = KSRootActivity.class)
@GeneratedEntryPoint
@InstallIn(ActivityComponent.class)
public interface KSRootActivity_GeneratedInjector {
  void injectKSRootActivity(KSRootActivity kSRootActivity);
}
