/*
 * The application's entry point in the singleton component; DependencyApplication casts the
 * component to this and calls it once to set the application's fields.
 */
package com.evdarix.app;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = AppApplication.class)
@GeneratedEntryPoint
@InstallIn(SingletonComponent.class)
public interface AppApplication_GeneratedInjector {
  void injectAppApplication(AppApplication appApplication);
}
