/*
 * Builds the application's object graph by hand. A singleton component made from the application
 * context creates the configuration, KCContext, KC, Realm and trusted certificate store on first
 * use and then reuses them, and hands itself down to the builders of the retained-activity,
 * activity, fragment, view-model, view and service components. Injector methods copy those shared
 * instances into fields of the application, activities and fragments. View models come from maps
 * keyed by class name, whose providers build a new instance with fresh use cases on each call.
 * Every builder rejects null arguments and fails at build if its required argument was never set.
 */
package com.evdarix.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import com.evdarix.app.generated.BaseActivity;
import com.evdarix.app.webview.AuthenticatedViewModel_Factory;
import com.evdarix.app.webview.AuthenticatedViewModel_HiltModules_BindsModule_Binds_LazyMapKey;
import com.evdarix.app.webview.AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory;
import com.evdarix.app.webview.AuthenticatedWebViewFragment;
import com.evdarix.app.webview.AuthenticatedWebViewFragment_MembersInjector;
import com.evdarix.dependencyinjection.CommonModule_ProvideKCContextFactory;
import com.evdarix.dependencyinjection.CommonModule_ProvideKCFactory;
import com.evdarix.dependencyinjection.CommonModule_ProvideRealmFactory;
import com.evdarix.letsencrypt.CertificateTrustedStoreModule;
import com.evdarix.letsencrypt.rootstore.TrustedCertificateStore;
import com.evdarix.lib.mlkc.KC;
import com.evdarix.lib.mlkc.context.KCContext;
import com.evdarix.lib.mlkc.utilities.purchase.backend.googleplay.MyBillingImpl;
import com.evdarix.mlks.ApplicationModule;
import com.evdarix.mlks.config.KSConfiguration;
import com.evdarix.mlks.core.KSRootActivity;
import com.evdarix.mlks.module.base.KSBaseWebViewDialogFragment;
import com.evdarix.mlks.module.offers.KSOffersFragment;
import com.evdarix.mlks.module.offers.KSOffersViewModel;
import com.evdarix.mlks.module.offers.usecase.FetchMemberUseCaseImpl;
import com.evdarix.mlks.module.offers.usecase.FetchTermsUseCaseImpl;
import com.evdarix.mlks.module.offers.usecase.SubscribeUseCaseImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DaggerGenerated;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import io.realm.Realm;

/**
 * The app's component, written in the form dagger-compiler gives it (the build has no Hilt plugin
 * to generate it from AppApplication_HiltComponents): the singleton bindings of the modules are
 * double-checked providers, each child component is built by its builder, and the injectors set
 * the @Inject fields of the entry points.
 */
@DaggerGenerated
public final class DaggerAppApplication_HiltComponents_SingletonC {
  /**
   * Private, so a component can only be made through builder().
   */
  private DaggerAppApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call gives a fresh builder; the caller shown here is DependencyApplication's component
   * supplier.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    /**
     * The module carries the application context that contextProvider returns later; a null module
     * throws here, not at build.
     */
    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    /**
     * Throws IllegalStateException when applicationContextModule was never set; each call makes a
     * separate component with its own set of singletons.
     */
    public AppApplication_HiltComponents.SingletonC build() {
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Root component. Its DoubleCheck providers create each scoped object on the first get() and
   * return that same object afterwards, thread-safely; the unscoped helper methods below build new
   * objects on every call.
   */
  private static final class SingletonCImpl extends AppApplication_HiltComponents.SingletonC {
    /**
     * Handed to every child builder so that children reach the singleton providers directly.
     */
    private final SingletonCImpl singletonCImpl = this;

    /**
     * Not wrapped in DoubleCheck: each get() returns the module's application context.
     */
    private final Provider<Context> contextProvider;

    private final Provider<KSConfiguration> configurationProvider;

    private final Provider<KCContext> kcContextProvider;

    private final Provider<KC> kcProvider;

    private final Provider<Realm> realmProvider;

    private final Provider<TrustedCertificateStore> trustedCertificateStoreProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModule) {
      // A single module instance, captured by the trust-store lambda below, which only runs when
      // the store is first requested.
      CertificateTrustedStoreModule certificateTrustedStoreModule = new CertificateTrustedStoreModule();
      this.contextProvider = ApplicationContextModule_ProvideContextFactory.create(applicationContextModule);
      // The first get() calls ConfigurationModule.provideConfiguration; that one AppConfiguration
      // is shared by the application, the billing key and the offers view model.
      this.configurationProvider = DoubleCheck.provider(ConfigurationModule_ProvideConfigurationFactory.create());
      // Order matters: a provider must be assigned before it is passed to a later factory, as
      // contextProvider is here and kcContextProvider is on the next line.
      this.kcContextProvider = DoubleCheck.provider(CommonModule_ProvideKCContextFactory.create(contextProvider));
      // Built from kcContextProvider, so KC wraps the same KCContext instance that
      // injectAppApplication stores in the application.
      this.kcProvider = DoubleCheck.provider(CommonModule_ProvideKCFactory.create(kcContextProvider));
      // Opened by Utils.getRealmInstance on the first get() and kept for the component's life;
      // every FetchTermsUseCaseImpl receives this one Realm.
      this.realmProvider = DoubleCheck.provider(CommonModule_ProvideRealmFactory.create());
      // Built lazily from the application context: the module makes a certificate provider, then
      // the store from it, and both web-view fragment injectors get this same store.
      this.trustedCertificateStoreProvider = DoubleCheck.provider(() -> certificateTrustedStoreModule.trustedCertificateStore(
          certificateTrustedStoreModule.letsEncryptCertificateProvider(contextProvider.get())));
    }

    /**
     * Not cached: each call passes the application context through
     * ApplicationModule.provideContext.
     */
    Context context() {
      return ApplicationModule.INSTANCE.provideContext(contextProvider.get());
    }

    /**
     * Makes a new billing object on each call, keyed with the license public key taken from the
     * shared configuration; in this class only the offers view model's subscribe use case calls
     * it.
     */
    MyBillingImpl myBilling() {
      return new MyBillingImpl(context(), ApplicationModule.INSTANCE.provideLicensePublicKey(configurationProvider.get()));
    }

    /**
     * Makes a new use case on each call, over the member store of the application, so each view
     * model gets its own instance.
     */
    FetchMemberUseCaseImpl fetchMemberUseCase() {
      return new FetchMemberUseCaseImpl(ApplicationModule.INSTANCE.provideMemberStore(
          ApplicationModule.INSTANCE.provideApplication(contextProvider.get())));
    }

    /**
     * Called once, from DependencyApplication.hiltInternalInject before the superclass onCreate,
     * so both fields hold the singletons by the time the superclass starts.
     */
    @Override
    public void injectAppApplication(AppApplication appApplication) {
      appApplication.mConfiguration = configurationProvider.get();
      appApplication.mKCContext = kcContextProvider.get();
    }

    /**
     * No module adds to this multibound set, so Hilt's default fragment-context behaviour applies.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return java.util.Collections.emptySet();
    }

    /**
     * A new builder on each call, tied to this singleton component.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Needs no parent reference because the service component it builds has no bindings.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder();
    }
  }

  private static final class ActivityRetainedCBuilder implements ActivityRetainedComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(SavedStateHandleHolder savedStateHandleHolder) {
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.ActivityRetainedC build() {
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl);
    }
  }

  private static final class ActivityRetainedCImpl extends AppApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    /**
     * One lifecycle per retained component, created on first request and returned unchanged
     * afterwards.
     */
    private final Provider<ActivityRetainedLifecycle> lifecycleProvider =
        DoubleCheck.provider(ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.create());

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    /** The keys of the Hilt view models (KeyModules). */
    Map<Class<?>, Boolean> viewModelKeys() {
      // Rebuilt on every call. The keys are class names, and LazyClassKeyMap lets callers look
      // them up by Class; the same names are used as keys in ViewModelCImpl.getHiltViewModelMap.
      Map<String, Boolean> keys = new HashMap<>();
      // The AuthenticatedViewModel key name and flag come from its LazyMapKey and KeyModule
      // classes; KSOffersViewModel's are written out directly.
      keys.put(AuthenticatedViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName, AuthenticatedViewModel_HiltModules_KeyModule_ProvideFactory.provide());
      keys.put(KSOffersViewModel.class.getName(), true);
      return LazyClassKeyMap.of(keys);
    }

    /**
     * Each activity gets a builder carrying both parents, so its children reach the retained
     * view-model keys and the singletons.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return lifecycleProvider.get();
    }
  }

  /**
   * Like the other builders: activity() rejects null, and build() throws IllegalStateException if
   * it was never called.
   */
  private static final class ActivityCBuilder implements ActivityComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.ActivityC build() {
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl);
    }
  }

  private static final class ActivityCImpl extends AppApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    /**
     * BaseActivity is a KSRootActivity, so the only field it gets is the root activity's KC.
     */
    @Override
    public void injectBaseActivity(BaseActivity baseActivity) {
      injectKSRootActivity(baseActivity);
    }

    @Override
    public void injectKSRootActivity(KSRootActivity ksRootActivity) {
      // Every activity receives the same KC from the singleton's DoubleCheck provider.
      ksRootActivity.mKC = singletonCImpl.kcProvider.get();
    }

    /**
     * Each call makes a new factory from a freshly built key map and a new ViewModelCBuilder,
     * which later builds a ViewModelCImpl for each view model.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      // Delegates to the retained component, so every activity and fragment sees the same key set.
      return activityRetainedCImpl.viewModelKeys();
    }

    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      // Passes this activity component along so that fragments can reuse its view-model factory.
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder();
    }
  }

  /**
   * Like ActivityCBuilder: fragment() rejects null, and build() fails if it was never called.
   */
  private static final class FragmentCBuilder implements FragmentComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.FragmentC build() {
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }
  }

  private static final class FragmentCImpl extends AppApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private FragmentCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public void injectAuthenticatedWebViewFragment(AuthenticatedWebViewFragment fragment) {
      // Both web-view fragment types get the one trust store the singleton makes on first use;
      // this one is set through its MembersInjector, the dialog fragment below by a direct field
      // write.
      AuthenticatedWebViewFragment_MembersInjector.injectTrustedCertificateStore(fragment, singletonCImpl.trustedCertificateStoreProvider.get());
    }

    @Override
    public void injectKSBaseWebViewDialogFragment(KSBaseWebViewDialogFragment fragment) {
      // A direct assignment, so trustedCertificateStore has to stay a non-private field of
      // KSBaseWebViewDialogFragment.
      fragment.trustedCertificateStore = singletonCImpl.trustedCertificateStoreProvider.get();
    }

    @Override
    public void injectKSOffersFragment(KSOffersFragment fragment) {
      // KSOffersFragment has no @Inject field: its view model comes from the factory below.
    }

    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      // Fragments use their activity's factory, so a fragment's view models come from the same
      // keys and builder as its activity's.
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder();
    }
  }

  /**
   * Collects the state handle and lifecycle that build() requires; the component it makes needs
   * only the singleton to create view models.
   */
  private static final class ViewModelCBuilder implements ViewModelComponentBuilder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    /**
     * Both setters must have been called with non-null values, otherwise this throws
     * IllegalStateException.
     */
    @Override
    public AppApplication_HiltComponents.ViewModelC build() {
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      return new ViewModelCImpl(singletonCImpl);
    }
  }

  private static final class ViewModelCImpl extends AppApplication_HiltComponents.ViewModelC {
    private final SingletonCImpl singletonCImpl;

    private ViewModelCImpl(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      // Each value is a lambda, so nothing is built until a provider's get(); every get() makes a
      // new view model with new use cases, while the singleton's scoped objects are shared.
      Map<String, javax.inject.Provider<ViewModel>> map = new HashMap<>();
      map.put(AuthenticatedViewModel_HiltModules_BindsModule_Binds_LazyMapKey.lazyClassKeyName,
          () -> AuthenticatedViewModel_Factory.newInstance(singletonCImpl.fetchMemberUseCase()));
      // Example: one get() here reads contextProvider directly three times, reads the shared
      // configuration, KCContext and Realm, and builds a new FetchMemberUseCaseImpl,
      // MyBillingImpl, FetchTermsUseCaseImpl and SubscribeUseCaseImpl.
      map.put(KSOffersViewModel.class.getName(), () -> new KSOffersViewModel(
          singletonCImpl.contextProvider.get(),
          singletonCImpl.configurationProvider.get(),
          singletonCImpl.fetchMemberUseCase(),
          new FetchTermsUseCaseImpl(singletonCImpl.contextProvider.get(), singletonCImpl.realmProvider.get()),
          new SubscribeUseCaseImpl(singletonCImpl.myBilling(), singletonCImpl.kcContextProvider.get(),
              ApplicationModule.INSTANCE.provideApplication(singletonCImpl.contextProvider.get()))));
      return LazyClassKeyMap.of(map);
    }

    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      // No view model here takes assisted arguments, so the assisted map stays empty.
      return java.util.Collections.emptyMap();
    }
  }

  /**
   * View components have no bindings: build() only checks that view() received a non-null view,
   * then returns an empty component.
   */
  private static final class ViewCBuilder implements ViewComponentBuilder {
    private View view;

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.ViewC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new AppApplication_HiltComponents.ViewC() {
      };
    }
  }

  /**
   * Same as ViewCBuilder, for views hosted in fragments.
   */
  private static final class ViewWithFragmentCBuilder implements ViewWithFragmentComponentBuilder {
    private View view;

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.ViewWithFragmentC build() {
      Preconditions.checkBuilderRequirement(view, View.class);
      return new AppApplication_HiltComponents.ViewWithFragmentC() {
      };
    }
  }

  /**
   * Same pattern for services: the service is checked, but the component it returns is empty.
   */
  private static final class ServiceCBuilder implements ServiceComponentBuilder {
    private Service service;

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public AppApplication_HiltComponents.ServiceC build() {
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new AppApplication_HiltComponents.ServiceC() {
      };
    }
  }
}
