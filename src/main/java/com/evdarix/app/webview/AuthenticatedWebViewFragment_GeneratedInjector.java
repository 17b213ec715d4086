/*
 * Entry point installed in the fragment component. Hilt_AuthenticatedWebViewFragment casts its
 * component to this interface and calls the inject method to fill the fragment's injected fields.
 */
package com.evdarix.app.webview;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@GeneratedEntryPoint
@InstallIn(FragmentComponent.class)
@OriginatingElement(
    topLevelClass = AuthenticatedWebViewFragment.class
)
public interface AuthenticatedWebViewFragment_GeneratedInjector {
  void injectAuthenticatedWebViewFragment(
      AuthenticatedWebViewFragment authenticatedWebViewFragment);
}
