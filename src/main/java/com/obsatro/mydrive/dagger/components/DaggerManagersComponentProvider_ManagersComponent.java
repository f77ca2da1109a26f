/*
 * Implements ManagersComponent from one required ManagersModule, with a DoubleCheck-wrapped
 * provider for each manager, so routeManager() and locationManager() each return one cached
 * instance for the life of the component. Callers go through builder(), pass a module, then call
 * build(); the constructor runs initialize once, and the getters only read the providers it sets.
 */
package com.obsatro.mydrive.dagger.components;

import com.obsatro.mydrive.dagger.modules.ManagersModule;
import com.obsatro.mydrive.dagger.modules.ManagersModule_ProvideLocationManagerFactory;
import com.obsatro.mydrive.dagger.modules.ManagersModule_ProvideRouteManagerFactory;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerManagersComponentProvider_ManagersComponent implements ManagersComponentProvider.ManagersComponent {
  private Provider<RouteManager> provideRouteManagerProvider;
  private Provider<LocationManager> provideLocationManagerProvider;

  private DaggerManagersComponentProvider_ManagersComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    this.provideRouteManagerProvider =
        DoubleCheck.provider(ManagersModule_ProvideRouteManagerFactory.create(builder.managersModule));

    // Both factories take the same module instance, so both managers come from one shared module.
    this.provideLocationManagerProvider =
        DoubleCheck.provider(
            ManagersModule_ProvideLocationManagerFactory.create(builder.managersModule));
  }

  @Override
  public RouteManager routeManager() {
    return provideRouteManagerProvider.get();
  }

  @Override
  public LocationManager locationManager() {
    return provideLocationManagerProvider.get();
  }

  public static final class Builder {
    private ManagersModule managersModule;

    private Builder() {}

    public ManagersComponentProvider.ManagersComponent build() {
      // A missing module fails here with IllegalStateException rather than giving a component
      // whose factories hold null.
      if (managersModule == null) {
        throw new IllegalStateException(ManagersModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerManagersComponentProvider_ManagersComponent(this);
    }

    public Builder managersModule(ManagersModule managersModule) {
      // Null throws at once, so build() only has to catch a module that was never set.
      this.managersModule = Preconditions.checkNotNull(managersModule);
      return this;
    }
  }
}
