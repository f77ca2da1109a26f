/*
 * Adapts ManagersModule to Dagger's Factory interface: each get() calls provideRouteManager on the
 * wrapped module and rejects a null result.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.managers.RouteManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ManagersModule_ProvideRouteManagerFactory implements Factory<RouteManager> {
  private final ManagersModule module;

  public ManagersModule_ProvideRouteManagerFactory(ManagersModule module) {
    this.module = module;
  }

  @Override
  public RouteManager get() {
    // A null from the module throws NullPointerException with this message instead of being
    // injected.
    return Preconditions.checkNotNull(module.provideRouteManager(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RouteManager> create(ManagersModule module) {
    return new ManagersModule_ProvideRouteManagerFactory(module);
  }

  /**
   * Calls the module directly, without the null check that get() applies.
   */
  public static RouteManager proxyProvideRouteManager(ManagersModule instance) {
    return instance.provideRouteManager();
  }
}
