// Stand-in for android.arch.lifecycle.MediatorLiveData (Android architecture components, lifecycle): LiveData that
// follows other LiveData sources while it has active observers.
package android.arch.lifecycle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Follows its sources only while it has active observers.
 */
public class MediatorLiveData<T> extends MutableLiveData<T> {

    private final Map<LiveData<?>, Observer<?>> mSources = new LinkedHashMap<>();
    private boolean mActive;

    public <S> void addSource(LiveData<S> source, Observer<? super S> onChanged) {
        // A repeated source is ignored even with another observer; the library throws
        // IllegalArgumentException then.
        if (mSources.containsKey(source)) {
            return;
        }
        mSources.put(source, onChanged);
        if (mActive) {
            source.observeForever(onChanged);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActive() {
        mActive = true;
        for (Map.Entry<LiveData<?>, Observer<?>> e : mSources.entrySet()) {
            ((LiveData<Object>) e.getKey()).observeForever((Observer<Object>) e.getValue());
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onInactive() {
        mActive = false;
        for (Map.Entry<LiveData<?>, Observer<?>> e : mSources.entrySet()) {
            ((LiveData<Object>) e.getKey()).removeObserver((Observer<Object>) e.getValue());
        }
    }
}
