/*
 * Declares the Hilt component tree: a singleton root with activity-retained, service, view-model,
 * activity, fragment, view and view-with-fragment subcomponents beneath it. Each abstract class
 * lists the modules whose bindings it holds and the injector and entry-point interfaces Dagger
 * must implement on it. A parent reaches its children through the empty builder modules at the
 * end, which appear in that parent's module list.
 */
package com.evdarix.app;

import androidx.hilt.work.HiltWrapper_WorkerFactoryModule;

import com.evdarix.app.generated.BaseActivity_GeneratedInjector;
import com.evdarix.app.webview.AuthenticatedViewModel_HiltModules;
import com.evdarix.app.webview.AuthenticatedWebViewFragment_GeneratedInjector;
import com.evdarix.dependencyinjection.CommonModule;
import com.evdarix.dependencyinjection.OperationModule;
import com.evdarix.letsencrypt.CertificateTrustedStoreModule;
import com.evdarix.mlks.ApplicationModule;
import com.evdarix.mlks.core.KSRootActivity_GeneratedInjector;
import com.evdarix.mlks.module.base.KSBaseWebViewDialogFragment_GeneratedInjector;
import com.evdarix.mlks.module.offers.KSOffersFragment_GeneratedInjector;
import com.evdarix.mlks.module.offers.KSOffersViewModel_HiltModules;
import com.evdarix.mlks.module.offers.usecase.UseCaseModule;

import dagger.Component;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_RetainedActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.android.scopes.ActivityRetainedScoped;
import dagger.hilt.android.scopes.ActivityScoped;
import dagger.hilt.android.scopes.FragmentScoped;
import dagger.hilt.android.scopes.ServiceScoped;
import dagger.hilt.android.scopes.ViewModelScoped;
import dagger.hilt.android.scopes.ViewScoped;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import javax.inject.Singleton;

/**
 * The Hilt component hierarchy of the application.
 */
public final class AppApplication_HiltComponents {
  /**
   * Child of FragmentC through ViewWithFragmentCBuilderModule, for views that live inside a
   * fragment; it installs no modules of its own.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent,
      GeneratedComponent {
  }

  /**
   * Injects AuthenticatedWebViewFragment, KSBaseWebViewDialogFragment and KSOffersFragment; its
   * entry points give fragments the default view-model factories and let them build
   * ViewWithFragmentC children.
   */
  @Subcomponent(
      modules = ViewWithFragmentCBuilderModule.class
  )
  @FragmentScoped
  public abstract static class FragmentC implements AuthenticatedWebViewFragment_GeneratedInjector,
      KSBaseWebViewDialogFragment_GeneratedInjector,
      KSOffersFragment_GeneratedInjector,
      FragmentComponent,
      DefaultViewModelFactories.FragmentEntryPoint,
      ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint,
      GeneratedComponent {
  }

  /**
   * Child of ActivityC for views attached directly to an activity; it installs no modules.
   */
  @Subcomponent
  @ViewScoped
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
  }

  /**
   * Built for each Hilt view model; the BindsModule entries bind AuthenticatedViewModel and
   * KSOffersViewModel into the factory, and UseCaseModule adds bindings from the offers use-case
   * package.
   */
  @Subcomponent(
      modules = {
          AuthenticatedViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class,
          KSOffersViewModel_HiltModules.BindsModule.class,
          UseCaseModule.class
      }
  )
  @ViewModelScoped
  public abstract static class ViewModelC implements ViewModelComponent,
      HiltViewModelFactory.ViewModelFactoriesEntryPoint,
      GeneratedComponent {
  }

  /**
   * Injects BaseActivity and KSRootActivity; through its two builder modules it is the parent of
   * FragmentC and ViewC, and its entry points supply the view-model factories that activities use.
   */
  @Subcomponent(
      modules = {
          FragmentCBuilderModule.class,
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_RetainedActivityModule.class
      }
  )
  @ActivityScoped
  public abstract static class ActivityC implements BaseActivity_GeneratedInjector,
      KSRootActivity_GeneratedInjector,
      ActivityComponent,
      DefaultViewModelFactories.ActivityEntryPoint,
      HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint,
      FragmentComponentManager.FragmentComponentBuilderEntryPoint,
      ViewComponentManager.ViewComponentBuilderEntryPoint,
      GeneratedComponent {
  }

  /**
   * Parent of ActivityC and ViewModelC, and it outlives configuration changes. Its KeyModule
   * entries declare which view models Hilt injects, so a new view model needs its KeyModule here
   * and its BindsModule in ViewModelC.
   */
  @Subcomponent(
      modules = {
          ActivityCBuilderModule.class,
          ViewModelCBuilderModule.class,
          AuthenticatedViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          KSOffersViewModel_HiltModules.KeyModule.class
      }
  )
  @ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent,
      ActivityComponentManager.ActivityComponentBuilderEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint,
      GeneratedComponent {
  }

  /**
   * Child of SingletonC for services; it lists no service injector interfaces.
   */
  @Subcomponent
  @ServiceScoped
  public abstract static class ServiceC implements ServiceComponent, GeneratedComponent {
  }

  /**
   * Root component with the application's lifetime; it injects AppApplication, and its modules
   * hold the app-wide bindings, including ConfigurationModule, CertificateTrustedStoreModule and
   * the WorkManager worker factory.
   */
  @Component(
      modules = {
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class,
          ApplicationContextModule.class,
          ApplicationModule.class,
          CertificateTrustedStoreModule.class,
          CommonModule.class,
          ConfigurationModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          HiltWrapper_WorkerFactoryModule.class,
          OperationModule.class
      }
  )
  @Singleton
  public abstract static class SingletonC implements AppApplication_GeneratedInjector,
      FragmentGetContextFix.FragmentGetContextFixEntryPoint,
      HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint,
      ServiceComponentManager.ServiceComponentBuilderEntryPoint,
      SingletonComponent,
      GeneratedComponent {
  }

  // Modules that attach each child component to its parent.
  public interface ViewWithFragmentCBuilderModule {
  }

  /**
   * Installed in ActivityC, making FragmentC its child.
   */
  public interface FragmentCBuilderModule {
  }

  /**
   * Installed in ActivityC for ViewC.
   */
  public interface ViewCBuilderModule {
  }

  /**
   * Installed in ActivityRetainedC for ViewModelC.
   */
  public interface ViewModelCBuilderModule {
  }

  /**
   * Installed in ActivityRetainedC for ActivityC.
   */
  public interface ActivityCBuilderModule {
  }

  /**
   * Installed in SingletonC for ActivityRetainedC.
   */
  public interface ActivityRetainedCBuilderModule {
  }

  /**
   * Installed in SingletonC for ServiceC.
   */
  public interface ServiceCBuilderModule {
  }
}
