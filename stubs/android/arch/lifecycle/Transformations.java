// Stand-in for android.arch.lifecycle.Transformations (Android architecture components, lifecycle): derived LiveData.
package android.arch.lifecycle;

import android.arch.core.util.Function;

public class Transformations {

    private Transformations() {
    }

    /** LiveData holding func applied to each value of source, while it is observed. */
    public static <X, Y> LiveData<Y> map(LiveData<X> source, final Function<X, Y> func) {
        final MediatorLiveData<Y> result = new MediatorLiveData<>();
        result.addSource(source, x -> result.setValue(func.apply(x)));
        return result;
    }
}
