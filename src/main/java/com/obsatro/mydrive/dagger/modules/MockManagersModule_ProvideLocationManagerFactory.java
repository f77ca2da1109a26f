/*
 * Supplies a LocationManager to Dagger from the MockManagersModule it holds, mirroring the
 * ManagersModule factory. get() calls the module each time and rejects a null result with a
 * NullPointerException.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.managers.LocationManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MockManagersModule_ProvideLocationManagerFactory implements Factory<LocationManager> {
  private final MockManagersModule module;

  public MockManagersModule_ProvideLocationManagerFactory(MockManagersModule module) {
    this.module = module;
  }

  @Override
  public LocationManager get() {
    return Preconditions.checkNotNull(module.provideLocationManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<LocationManager> create(MockManagersModule module) {
    return new MockManagersModule_ProvideLocationManagerFactory(module);
  }

  /**
   * Returns whatever the module gives, null included, because no check is made here.
   */
  public static LocationManager proxyProvideLocationManager(MockManagersModule instance) {
    return instance.provideLocationManager();
  }
}
