/*
 * Builds AuthenticatedViewModel instances for dependency injection. get asks the provider for a
 * FetchMemberUseCase on each call and passes it to newInstance, while create only wraps the
 * provider. Nothing is cached, so each get call returns a new view model.
 */
package com.evdarix.app.webview;

import com.evdarix.mlks.module.offers.usecase.FetchMemberUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Provider;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AuthenticatedViewModel_Factory implements Factory<AuthenticatedViewModel> {
    public final Provider<FetchMemberUseCase> fetchMemberUseCaseProvider;

    public AuthenticatedViewModel_Factory(Provider<FetchMemberUseCase> fetchMemberUseCaseProvider) {
        this.fetchMemberUseCaseProvider = fetchMemberUseCaseProvider;
    }

    @Override
    public AuthenticatedViewModel get() {
        // The provider is queried when get runs, not when the factory is built.
        return newInstance(fetchMemberUseCaseProvider.get());
    }

    public static AuthenticatedViewModel_Factory create(
            Provider<FetchMemberUseCase> fetchMemberUseCaseProvider) {
        return new AuthenticatedViewModel_Factory(fetchMemberUseCaseProvider);
    }

    public static AuthenticatedViewModel newInstance(FetchMemberUseCase fetchMemberUseCase) {
        return new AuthenticatedViewModel(fetchMemberUseCase);
    }
}
