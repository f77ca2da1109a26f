// Stand-in for android.arch.core.util.Function (Android architecture components, core-common): the mapping
// function Transformations.map takes.
package android.arch.core.util;

public interface Function<I, O> {
    O apply(I input);
}
