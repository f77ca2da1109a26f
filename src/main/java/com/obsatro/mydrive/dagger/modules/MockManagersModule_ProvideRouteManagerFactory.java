/*
 * Adapts MockManagersModule to Dagger's Factory interface in the same way as the ManagersModule
 * route factory: each get() calls provideRouteManager on the wrapped module.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.managers.RouteManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class MockManagersModule_ProvideRouteManagerFactory implements Factory<RouteManager> {
  private final MockManagersModule module;

  public MockManagersModule_ProvideRouteManagerFactory(MockManagersModule module) {
    this.module = module;
  }

  @Override
  public RouteManager get() {
    // Fails with NullPointerException rather than handing null to an injection site.
    return Preconditions.checkNotNull(module.provideRouteManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RouteManager> create(MockManagersModule module) {
    return new MockManagersModule_ProvideRouteManagerFactory(module);
  }

  /**
   * Returns the module's result without the null check done in get().
   */
  public static RouteManager proxyProvideRouteManager(MockManagersModule instance) {
    return instance.provideRouteManager();
  }
}
