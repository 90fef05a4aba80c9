// Stand-in for the library interface with prepare/cleanup hooks that the merged TypefaceCompat implements.
package hooks;

public interface ReflectionProvider {
    void prepare();

    void cleanup();
}
