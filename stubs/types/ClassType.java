// Stand-in for Kotlin's kotlin.reflect.KClass.
package types;

public interface ClassType {
}
