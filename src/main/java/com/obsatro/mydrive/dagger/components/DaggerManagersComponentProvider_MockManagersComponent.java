/*
 * Implements MockManagersComponent the same way as the real managers component, but from a
 * MockManagersModule, and here the module is optional. build() makes a default MockManagersModule
 * when none was set, which is what lets create() take no arguments. Each manager is still wrapped
 * in DoubleCheck, so repeated getter calls on one component return the same instance.
 */
package com.obsatro.mydrive.dagger.components;

import com.obsatro.mydrive.dagger.modules.MockManagersModule;
import com.obsatro.mydrive.dagger.modules.MockManagersModule_ProvideLocationManagerFactory;
import com.obsatro.mydrive.dagger.modules.MockManagersModule_ProvideRouteManagerFactory;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerManagersComponentProvider_MockManagersComponent implements ManagersComponentProvider.MockManagersComponent {
  private Provider<RouteManager> provideRouteManagerProvider;
  private Provider<LocationManager> provideLocationManagerProvider;

  private DaggerManagersComponentProvider_MockManagersComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Shortcut for builder().build() that relies on the default module made in build().
   */
  public static ManagersComponentProvider.MockManagersComponent create() {
    return new Builder().build();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Both providers share the one module instance settled in build().
    this.provideRouteManagerProvider =
        DoubleCheck.provider(MockManagersModule_ProvideRouteManagerFactory.create(builder.mockManagersModule));

    this.provideLocationManagerProvider =
        DoubleCheck.provider(
            MockManagersModule_ProvideLocationManagerFactory.create(builder.mockManagersModule));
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
    private MockManagersModule mockManagersModule;

    private Builder() {}

    public ManagersComponentProvider.MockManagersComponent build() {
      if (mockManagersModule == null) {
        // A default is only made when no module was passed; a module set through
        // mockManagersModule() is kept.
        this.mockManagersModule = new MockManagersModule();
      }
      return new DaggerManagersComponentProvider_MockManagersComponent(this);
    }

    public Builder mockManagersModule(MockManagersModule mockManagersModule) {
      // Null is rejected here, so the only way to get the default module is to not call this
      // method.
      this.mockManagersModule = Preconditions.checkNotNull(mockManagersModule);
      return this;
    }
  }
}
