// Stand-in for android.arch.lifecycle.LifecycleOwner (Android architecture components, lifecycle): something with a
// lifecycle (the support Fragment) that LiveData observers and view models are bound to.
package android.arch.lifecycle;

public interface LifecycleOwner {
    Lifecycle getLifecycle();
}
