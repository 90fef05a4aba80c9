// Stand-in for Kotlin's kotlin.jvm.functions.Function1.
package app.functions;

public interface UnaryFunction {
    Object invoke(Object argument);
}
