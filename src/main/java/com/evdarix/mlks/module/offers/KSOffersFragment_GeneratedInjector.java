/*
 * Hilt entry point in the fragment component: calling its one method with a KSOffersFragment fills
 * that fragment's injected members from the component's bindings.
 */
package com.evdarix.mlks.module.offers;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = KSOffersFragment.class
)
public interface KSOffersFragment_GeneratedInjector {
  void injectKSOffersFragment(
      KSOffersFragment ksOffersFragment);
}
