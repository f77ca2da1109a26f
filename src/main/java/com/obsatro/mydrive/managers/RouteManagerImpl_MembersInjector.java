/*
 * Fills the RouteManagerImpl helper field for Dagger. injectMembers fetches a
 * RoutingNavkitWorkerHelper from the provider on every call and writes it straight into the
 * package-private field, so this class must share that package. create only wraps the provider,
 * and the static inject method assigns a helper the caller already holds.
 */
package com.obsatro.mydrive.managers;

import com.obsatro.mydrive.ttcloud.navkitworker.RoutingNavkitWorkerHelper;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RouteManagerImpl_MembersInjector implements MembersInjector<RouteManagerImpl> {
  private final Provider<RoutingNavkitWorkerHelper> mRoutingNavkitWorkerHelperProvider;

  public RouteManagerImpl_MembersInjector(
      Provider<RoutingNavkitWorkerHelper> mRoutingNavkitWorkerHelperProvider) {
    this.mRoutingNavkitWorkerHelperProvider = mRoutingNavkitWorkerHelperProvider;
  }

  public static MembersInjector<RouteManagerImpl> create(
      Provider<RoutingNavkitWorkerHelper> mRoutingNavkitWorkerHelperProvider) {
    return new RouteManagerImpl_MembersInjector(mRoutingNavkitWorkerHelperProvider);
  }

  @Override
  public void injectMembers(RouteManagerImpl instance) {
    injectMRoutingNavkitWorkerHelper(instance, mRoutingNavkitWorkerHelperProvider.get());
  }

  public static void injectMRoutingNavkitWorkerHelper(
      RouteManagerImpl instance, RoutingNavkitWorkerHelper mRoutingNavkitWorkerHelper) {
    instance.mRoutingNavkitWorkerHelper = mRoutingNavkitWorkerHelper;
  }
}
