/*
 * Implements RoutingNavKitWorkerComponent, which sets the RoutingNavkitWorkerHelper field of a
 * RouteManagerImpl. The helper comes from the RoutingNavKitWorkerModule that the builder requires,
 * and it is wrapped in DoubleCheck. So every RouteManagerImpl injected through one component
 * instance receives the same helper, while separate component instances each make their own.
 */
package com.obsatro.mydrive.dagger.components;

import com.obsatro.mydrive.dagger.modules.RoutingNavKitWorkerModule;
import com.obsatro.mydrive.dagger.modules.RoutingNavKitWorkerModule_ProvideRoutingNavkitWorkerHelperFactory;
import com.obsatro.mydrive.managers.RouteManagerImpl;
import com.obsatro.mydrive.managers.RouteManagerImpl_MembersInjector;
import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerRoutingNavKitWorkerComponent implements RoutingNavKitWorkerComponent {
  private Provider<RoutingNavkitWorkerHelper> provideRoutingNavkitWorkerHelperProvider;

  private DaggerRoutingNavKitWorkerComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // DoubleCheck makes the module's factory run at most once per component, on the first get()
    // rather than at construction.
    this.provideRoutingNavkitWorkerHelperProvider =
        DoubleCheck.provider(
            RoutingNavKitWorkerModule_ProvideRoutingNavkitWorkerHelperFactory.create(
                builder.routingNavKitWorkerModule));
  }

  @Override
  public void inject(RouteManagerImpl routeManagerImpl) {
    // The helper's return value is dropped because injection writes into the passed object in
    // place.
    injectRouteManagerImpl(routeManagerImpl);
  }

  private RouteManagerImpl injectRouteManagerImpl(RouteManagerImpl instance) {
    RouteManagerImpl_MembersInjector.injectMRoutingNavkitWorkerHelper(
        instance, provideRoutingNavkitWorkerHelperProvider.get());
    return instance;
  }

  public static final class Builder {
    private RoutingNavKitWorkerModule routingNavKitWorkerModule;

    private Builder() {}

    public RoutingNavKitWorkerComponent build() {
      // There is no default module here, so calling build() without routingNavKitWorkerModule()
      // always throws.
      if (routingNavKitWorkerModule == null) {
        throw new IllegalStateException(
            RoutingNavKitWorkerModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerRoutingNavKitWorkerComponent(this);
    }

    public Builder routingNavKitWorkerModule(RoutingNavKitWorkerModule routingNavKitWorkerModule) {
      this.routingNavKitWorkerModule = Preconditions.checkNotNull(routingNavKitWorkerModule);
      return this;
    }
  }
}
