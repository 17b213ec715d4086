/*
 * Fills AuthenticatedWebViewFragment's injected field. injectMembers fetches a
 * TrustedCertificateStore from the provider at injection time and passes it to the static
 * injectTrustedCertificateStore, which assigns it straight to the fragment's field. create only
 * wraps the provider.
 */
package com.evdarix.app.webview;

import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;

import org.jetbrains.annotations.Nullable;

@DaggerGenerated
@QualifierMetadata
public final class AuthenticatedWebViewFragment_MembersInjector implements MembersInjector<AuthenticatedWebViewFragment> {
  /**
   * Queried once per injectMembers call.
   */
  public final Provider<TrustedCertificateStore> trustedCertificateStoreProvider;

  public AuthenticatedWebViewFragment_MembersInjector(
      Provider<TrustedCertificateStore> trustedCertificateStoreProvider) {
    this.trustedCertificateStoreProvider = trustedCertificateStoreProvider;
  }

  public static MembersInjector<AuthenticatedWebViewFragment> create(
      Provider<TrustedCertificateStore> trustedCertificateStoreProvider) {
    return new AuthenticatedWebViewFragment_MembersInjector(trustedCertificateStoreProvider);
  }

  @Override
  public void injectMembers(AuthenticatedWebViewFragment instance) {
    injectTrustedCertificateStore(instance, trustedCertificateStoreProvider.get());
  }

  /**
   * Assigns the field directly, so the field cannot be private. The parameter is nullable, and a
   * null store is stored as it is.
   */
  @InjectedFieldSignature("com.evdarix.app.webview.AuthenticatedWebViewFragment.trustedCertificateStore")
  public static void injectTrustedCertificateStore(AuthenticatedWebViewFragment instance,
      @Nullable TrustedCertificateStore trustedCertificateStore) {
    instance.trustedCertificateStore = trustedCertificateStore;
  }
}
