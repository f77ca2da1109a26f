// Stand-in for android.arch.lifecycle.ViewModel (Android architecture components, lifecycle): data kept for an
// owner, cleared when the owner is destroyed.
package android.arch.lifecycle;

public abstract class ViewModel {

    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}
