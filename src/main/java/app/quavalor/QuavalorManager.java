package app.quavalor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;


/**
 * Quavalor 框架主管理类
 *
 * 提供以下功能：
 * 1. AIDL 服务连接管理
 * 2. 服务状态监测
 */
public final class QuavalorManager
{
    /**
     * 单例实例。
     */
    public static volatile QuavalorManager instance;

    /**
     * 应用上下文。
     */
    public static Context appContext;

    /**
     * owner is the bound service (a RotationService) or null; delegate is the ServiceConnector,
     * or a ReentrantLock for mode 6. Each
     * method casts to one of these types, so it works only on instances built by the matching
     * constructor.
     */
    public Object owner;

    public Object delegate;

    public boolean bound;

    /**
     * Mode 6 gets only a lock. Every other mode gets the connection object that bindService passes
     * to the system.
     */
    public QuavalorManager(int mode) {
        switch (mode) {
            case 6:
                this.delegate = new ReentrantLock();
                return;
            default:
                this.bound = false;
                this.delegate = new ServiceConnector(this, 0);
                return;
        }
    }

    public QuavalorManager() {}

    public static void logRemoteException(String method, RemoteException e) {
        Log.e("QuavalorManager", "handleRemoteException: 调用 " + method + " 发生远程异常", e);

    }

    /**
     * 获取单例实例。
     */
    public static QuavalorManager getInstance(Context context)
    {
        // Double-checked locking on the volatile field. A null context or a failed setup returns
        // null without caching, so the next call tries again.
        if (instance != null) {
            return instance;
        }

        if (context == null) {
            Log.e("QuavalorManager", "init: context 不能为空");
            return null;
        }

        synchronized (QuavalorManager.class) {
            if (instance != null) {
                return instance;
            }

            try {
                // 保存 ApplicationContext
                appContext = context.getApplicationContext();
                instance = new QuavalorManager(0);
                instance.bindService();

            } catch (Exception e) {
                Log.e("QuavalorManager", "init: 初始化 QuavalorManager 失败", e);
                return null;
            }
        }

        return instance;
    }

    /**
     * bound becomes true only in the connection callback, so a second call made before that
     * callback issues another bind request.
     */
    public void bindService() {
        if (this.bound) {
            Log.d("QuavalorManager", "bindQuavalorService: 服务已绑定，无需重复绑定");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.quavalor.shadow.ACTION_QUAVALOR_SERVICE");
        intent.setPackage("com.quavalor.shadow");

        try {
            Context ctx = appContext;
            boolean result = ctx.bindService(intent, (ServiceConnector)delegate, Context.BIND_AUTO_CREATE);

            // A false result means no connection callback will arrive, and bound stays false.
            if (!result) {
                Log.e("QuavalorManager", "bindQuavalorService: 服务绑定失败！请确保 App A 已安装并启动");
                return;
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder("服务绑定异常：");
            sb.append(e.getMessage());
            String msg = sb.toString();
            Log.e("QuavalorManager", "bindQuavalorService: " + msg, e);
        }
    }

    /**
     * Acts only when bound. Unbinds the connection that bindService passed to the system.
     */
    public void unbindService()
    {
        if (this.bound) {
            appContext.unbindService((ServiceConnector) this.delegate);
            this.bound = false;
        }
    }

    /** Name the Quavalor tasks use for isServiceAvailable. */
    public boolean isBound() {
        return isServiceAvailable();
    }

    public boolean isServiceAvailable() {
        boolean isAvailable = false;

        // Requires both the bound flag and a non-null service.
        if (this.bound && this.owner != null) {
            isAvailable = true;
        }

        if (!isAvailable)
            Log.w("QuavalorManager", "isQuavalorServiceAvailable: 服务未绑定或代理对象为空");

        return isAvailable;
    }
}
