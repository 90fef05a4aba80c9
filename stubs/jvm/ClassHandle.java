// Stand-in for Kotlin's kotlin.jvm.internal.ClassBasedDeclarationContainer / ClassReference.
package jvm;

import types.ClassType;

public final class ClassHandle implements ClassType {
    private final Class javaClass;

    public ClassHandle(Class javaClass) {
        this.javaClass = javaClass;
    }

    public Class getJavaClass() {
        return javaClass;
    }
}
