/*
 * Scope annotation under which the RoutingNavkitWorkerHelper from RoutingNavKitWorkerModule is
 * shared within one component.
 */
package com.obsatro.mydrive.dagger.scopes;

import javax.inject.Scope;

@Scope
public @interface PerRouteManager { }
