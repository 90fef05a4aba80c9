// Stand-in for the R8-merged Kotlin lambda class; kind 4 is CrashReportData.toMap's key -> (key, value) pair.
package app.lambdas;

import app.crash.CrashReportData;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;

public final class IndexedLambda implements Function1 {
    public final int kind;
    public final Object owner;
    public final boolean flag;

    public IndexedLambda(int kind, Object owner, boolean flag) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public Object invoke(Object argument) {
        switch (kind) {
            case 4:
                String key = (String) argument;
                return new Pair(key, ((CrashReportData) owner).json.opt(key));
            default:
                throw new UnsupportedOperationException("lambda kind " + kind);
        }
    }
}
