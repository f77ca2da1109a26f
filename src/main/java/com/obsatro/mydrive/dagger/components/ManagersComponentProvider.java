package com.obsatro.mydrive.dagger.components;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.obsatro.mydrive.ManagersProvider;
import com.obsatro.mydrive.dagger.modules.ManagersModule;
import com.obsatro.mydrive.dagger.modules.MockManagersModule;
import com.obsatro.mydrive.dagger.scopes.PerManagerProvider;
import com.obsatro.mydrive.managers.LocationManager;
import com.obsatro.mydrive.managers.RouteManager;

import dagger.Component;

import javax.inject.Singleton;

@SuppressWarnings({"unused", "TypeMayBeWeakened"})
public class ManagersComponentProvider {
	@Singleton
	@Component(
			modules = {ManagersModule.class}
	)
	public interface ManagersComponent {
		RouteManager routeManager();
		LocationManager locationManager();
	}

	// Depends on the ManagersComponent interface rather than its modules, so managers come from
	// whichever component instance is supplied, real or mock.
	@PerManagerProvider
	@Component(
			dependencies = ManagersComponent.class
	)
	public interface ManagersProviderComponent {
		void inject(ManagersProvider managersProvider);
	}

	@Singleton
	@Component(
			modules = {MockManagersModule.class}
	)
	public interface MockManagersComponent extends ManagersComponent {}

	/**
	 * Dependency providing the {@code routeManager} and {@code locationManager}.
	 */
	@Nullable
	private static ManagersComponent mManagersComponent;

	/**
	 * Creates the {@code managersComponent} if it is null.
	 * @param context the {@link Context}
	 * @return the dependency {@code managerComponent}.
	 */
	@NonNull
	private static synchronized ManagersComponent getManagersComponent(@NonNull Context context) {
		// Built lazily once and then reused, and the context given on later calls is ignored. The
		// synchronized keyword keeps two threads from each building one.
		if (mManagersComponent == null) {
			mManagersComponent = DaggerManagersComponentProvider_ManagersComponent.builder()
					.managersModule(new ManagersModule(context))
					.build();
		}
		return mManagersComponent;
	}

	/**
	 * Method to set the {@link ManagersComponent}.
	 * @param managersComponent the {@link ManagersComponent}.
	 */
	public static synchronized void setManagersComponent(@NonNull ManagersComponent managersComponent) {
		// Replaces the shared component, for example with a MockManagersComponent. Only
		// ManagersProviderComponents created after this call see the new one.
		mManagersComponent = managersComponent;
	}

	/**
	 * Creates the {@link ManagersProviderComponent} used to inject the {@link ManagersProvider}.
	 * @param context the {@link Context}.
	 */
	@NonNull
	public static ManagersProviderComponent getManagersProviderComponent(@NonNull Context context) {
		// A new ManagersProviderComponent is built on every call, but all of them draw from the
		// one cached ManagersComponent.
		return DaggerManagersComponentProvider_ManagersProviderComponent.builder()
				.managersComponent(getManagersComponent(context))
				.build();
	}
}
