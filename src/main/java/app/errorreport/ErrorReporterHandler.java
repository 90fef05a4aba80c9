/*
 * Acts as a proxy handler that ignores every call: it logs a warning naming the invoked method,
 * gives a cause based on whether this is the sender process, and returns null.
 */
package app.errorreport;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import app.acra.AcraProcess;

import app.device.DeviceUtils;

public final class ErrorReporterHandler implements InvocationHandler {
    @Override
    public final Object invoke(Object obj, Method method, Object[] objArr) {
        String str = AcraProcess.isAcraProcess() ? "in SenderService process" : "before ACRA#init (if you did call #init, check if your configuration is valid)";
        DeviceUtils.logWarn("ErrorReporter#" + method.getName() + " called " + str + ". THIS CALL WILL BE IGNORED!");
        return null;
    }
}
