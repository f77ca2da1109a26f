/*
 * Supplies a LocationManager to Dagger from the ManagersModule it holds. get() asks the module
 * anew on each call and throws a NullPointerException with the message shown if the module returns
 * null.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.managers.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagersModule_ProvideLocationManagerFactory implements Factory<LocationManager> {
  private final ManagersModule module;

  public ManagersModule_ProvideLocationManagerFactory(ManagersModule module) {
    this.module = module;
  }

  @Override
  public LocationManager get() {
    return Preconditions.checkNotNull(module.provideLocationManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(ManagersModule module) {
    return new ManagersModule_ProvideLocationManagerFactory(module);
  }

  /**
   * Calls the module directly and skips the null check that get() applies.
   */
  public static LocationManager proxyProvideLocationManager(ManagersModule instance) {
    return instance.provideLocationManager();
  }
}
