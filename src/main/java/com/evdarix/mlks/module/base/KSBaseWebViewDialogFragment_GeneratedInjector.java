/*
 * Hilt entry point in the fragment component: Hilt_KSBaseWebViewDialogFragment casts its generated
 * component to this type and calls its one method, on first attach, to inject the fragment.
 */
package com.evdarix.mlks.module.base;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = KSBaseWebViewDialogFragment.class)
@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
public interface KSBaseWebViewDialogFragment_GeneratedInjector {
  void injectKSBaseWebViewDialogFragment(KSBaseWebViewDialogFragment kSBaseWebViewDialogFragment);
}
