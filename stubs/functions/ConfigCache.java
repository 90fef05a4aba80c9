// Stand-in for Kotlin's kotlin.jvm.functions.Function1 (line filter / element formatter).
package functions;

public interface ConfigCache {
    Object invoke(Object argument);
}
