// Stand-in for android.arch.lifecycle.Observer (Android architecture components, lifecycle): told of LiveData changes.
package android.arch.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}
