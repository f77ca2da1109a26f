/*
 * Declares the PerRouteManager-scoped Dagger component that injects a RouteManagerImpl with
 * bindings from RoutingNavKitWorkerModule.
 */
package com.obsatro.mydrive.dagger.components;

import com.obsatro.mydrive.dagger.modules.RoutingNavKitWorkerModule;
import com.obsatro.mydrive.dagger.scopes.PerRouteManager;
import com.obsatro.mydrive.managers.RouteManagerImpl;

import dagger.Component;

@SuppressWarnings("unused")
@PerRouteManager
@Component(
		modules = {RoutingNavKitWorkerModule.class}
)
public interface RoutingNavKitWorkerComponent {
	void inject(RouteManagerImpl routeManager);
}
