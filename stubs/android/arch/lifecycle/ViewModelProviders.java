// Stand-in for android.arch.lifecycle.ViewModelProviders (Android architecture components, lifecycle-extensions):
// the ViewModelProvider of a support Fragment, one view model store per fragment.
package android.arch.lifecycle;

import android.support.v4.app.Fragment;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewModelProviders {

    private static final Map<Fragment, Map<Class<?>, ViewModel>> STORES = new WeakHashMap<>();

    private ViewModelProviders() {
    }

    public static ViewModelProvider of(Fragment fragment) {
        if (fragment.getActivity() == null) {
            throw new IllegalStateException("Can't create ViewModelProvider for detached fragment");
        }
        Map<Class<?>, ViewModel> store = STORES.get(fragment);
        if (store == null) {
            store = ViewModelProvider.newStore(fragment);
            STORES.put(fragment, store);
        }
        return new ViewModelProvider(fragment.getActivity().getApplication(), store);
    }
}
