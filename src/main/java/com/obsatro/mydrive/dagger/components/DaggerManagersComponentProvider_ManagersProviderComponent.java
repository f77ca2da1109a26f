/*
 * Implements ManagersProviderComponent, which fills a ManagersProvider's route and location
 * manager fields from a ManagersComponent given to its builder. It holds no providers of its own:
 * each inject call asks that ManagersComponent again, so the instances are whatever it returns,
 * cached or not.
 */
package com.obsatro.mydrive.dagger.components;

import com.obsatro.mydrive.ManagersProvider;
import com.obsatro.mydrive.ManagersProvider_MembersInjector;

import dagger.internal.Preconditions;

public final class DaggerManagersComponentProvider_ManagersProviderComponent implements ManagersComponentProvider.ManagersProviderComponent {
  private ManagersComponentProvider.ManagersComponent managersComponent;

  private DaggerManagersComponentProvider_ManagersProviderComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {

    // Stored as given; build() has already rejected an unset component and the setter a null one.
    this.managersComponent = builder.managersComponent;
  }

  @Override
  public void inject(ManagersProvider managersProvider) {
    injectManagersProvider(managersProvider);
  }

  private ManagersProvider injectManagersProvider(ManagersProvider instance) {
    // The route manager is set before the location manager. A null from either getter stops
    // injection with an exception, and if only the location manager is null, the route manager
    // field has already been written.
    ManagersProvider_MembersInjector.injectMRouteManager(instance, Preconditions.checkNotNull(
                managersComponent.routeManager(),
                "Cannot return null from a non-@Nullable component method"));
    ManagersProvider_MembersInjector.injectMLocationManager(instance, Preconditions.checkNotNull(
                managersComponent.locationManager(),
                "Cannot return null from a non-@Nullable component method"));
    return instance;
  }

  public static final class Builder {
    private ManagersComponentProvider.ManagersComponent managersComponent;

    private Builder() {}

    public ManagersComponentProvider.ManagersProviderComponent build() {
      if (managersComponent == null) {
        // There is no default here, so the dependency component must always be supplied before
        // build().
        throw new IllegalStateException(ManagersComponentProvider.ManagersComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerManagersComponentProvider_ManagersProviderComponent(this);
    }

    public Builder managersComponent(ManagersComponentProvider.ManagersComponent managersComponent) {
      this.managersComponent = Preconditions.checkNotNull(managersComponent);
      return this;
    }
  }
}
