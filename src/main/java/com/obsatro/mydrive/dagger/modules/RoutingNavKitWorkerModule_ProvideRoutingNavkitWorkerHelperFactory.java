/*
 * Adapts RoutingNavKitWorkerModule to Dagger's Factory interface: each get() builds a helper
 * through the module, and create() is the static entry point that wraps a module instance.
 */
package com.obsatro.mydrive.dagger.modules;

import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RoutingNavKitWorkerModule_ProvideRoutingNavkitWorkerHelperFactory implements Factory<RoutingNavkitWorkerHelper> {
  private final RoutingNavKitWorkerModule module;

  public RoutingNavKitWorkerModule_ProvideRoutingNavkitWorkerHelperFactory(RoutingNavKitWorkerModule module) {
    this.module = module;
  }

  @Override
  public RoutingNavkitWorkerHelper get() {
    // A null helper from the module raises NullPointerException with this message.
    return Preconditions.checkNotNull(module.provideRoutingNavkitWorkerHelper(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<RoutingNavkitWorkerHelper> create(RoutingNavKitWorkerModule module) {
    return new RoutingNavKitWorkerModule_ProvideRoutingNavkitWorkerHelperFactory(module);
  }

  /**
   * Invokes the provide method straight on the given module and returns its result unchecked, even
   * if it is null.
   */
  public static RoutingNavkitWorkerHelper proxyProvideRoutingNavkitWorkerHelper(RoutingNavKitWorkerModule instance) {
    return instance.provideRoutingNavkitWorkerHelper();
  }
}
