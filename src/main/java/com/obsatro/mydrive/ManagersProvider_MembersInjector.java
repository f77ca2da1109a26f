/*
 * Fills the two injected fields of ManagersProvider. It keeps one Provider per field, and
 * injectMembers pulls a value from each provider and writes it directly into the package-visible
 * field.
 */
package com.obsatro.mydrive;

import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManagersProvider_MembersInjector implements MembersInjector<ManagersProvider> {
  private final Provider<RouteManager> mRouteManagerProvider;

  private final Provider<LocationManager> mLocationManagerProvider;

  public ManagersProvider_MembersInjector(
      Provider<RouteManager> mRouteManagerProvider,
      Provider<LocationManager> mLocationManagerProvider) {
    this.mRouteManagerProvider = mRouteManagerProvider;
    this.mLocationManagerProvider = mLocationManagerProvider;
  }

  public static MembersInjector<ManagersProvider> create(
      Provider<RouteManager> mRouteManagerProvider,
      Provider<LocationManager> mLocationManagerProvider) {
    return new ManagersProvider_MembersInjector(mRouteManagerProvider, mLocationManagerProvider);
  }

  @Override
  public void injectMembers(ManagersProvider instance) {
    // RouteManager is requested before LocationManager; whether each get() returns a shared or a
    // new instance depends on the providers passed to create.
    injectMRouteManager(instance, mRouteManagerProvider.get());
    injectMLocationManager(instance, mLocationManagerProvider.get());
  }

  /**
   * These static setters let a component assign one field without an injector instance; they rely
   * on the fields being package-visible.
   */
  public static void injectMRouteManager(
      ManagersProvider instance, RouteManager mRouteManager) {
    instance.mRouteManager = mRouteManager;
  }

  public static void injectMLocationManager(
      ManagersProvider instance, LocationManager mLocationManager) {
    instance.mLocationManager = mLocationManager;
  }
}
