// Stand-in for android.arch.lifecycle.ViewModelProvider (Android architecture components, lifecycle): gives the
// one view model of each class an owner has, making it on first request; clears them when the owner is destroyed.
package android.arch.lifecycle;

import android.app.Application;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds each missing model by reflection and caches it by class in the owner's store.
 */
public class ViewModelProvider {

    private final Application mApplication;
    private final Map<Class<?>, ViewModel> mStore;

    ViewModelProvider(Application application, Map<Class<?>, ViewModel> store) {
        mApplication = application;
        mStore = store;
    }

    static Map<Class<?>, ViewModel> newStore(LifecycleOwner owner) {
        final Map<Class<?>, ViewModel> store = new HashMap<>();
        owner.getLifecycle().addObserver(state -> {
            // Models are cleared on any destruction, whereas the library keeps the store across a
            // configuration change.
            if (state == Lifecycle.State.DESTROYED) {
                for (ViewModel model : store.values()) {
                    model.clear();
                }
                store.clear();
            }
        });
        return store;
    }

    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T get(Class<T> modelClass) {
        ViewModel model = mStore.get(modelClass);
        if (model == null) {
            try {
                if (AndroidViewModel.class.isAssignableFrom(modelClass)) {
                    model = modelClass.getConstructor(Application.class).newInstance(mApplication);
                } else {
                    model = modelClass.newInstance();
                }
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Cannot create an instance of " + modelClass, e.getCause());
            }
            mStore.put(modelClass, model);
        }
        return (T) model;
    }
}
