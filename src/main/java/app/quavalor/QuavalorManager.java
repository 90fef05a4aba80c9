package app.quavalor;

import audio.ProcessorChain;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import androidx.appcompat.widget.x_2;
import androidx.lifecycle.l_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.s_2;
import androidx.savedstate.Recreator;

import image.Defaults;
import image.ImageOutputRenderer;

import codec.CodecAdapterFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import audiosink.SinkBuilder;

import collection.EntryIterator;
import collection.ObserverMap;

import video.GeoManager;

import playback.FocusSession;
import playback.OutputRenderer;
import playback.StateReceiver;

import audiooutput.OutputSink;
import audiooutput.Region;

import audiocaps.CapabilitiesProvider;
import events.EventHolder;
import giadaaidl.RotationService;
import metadata.TagRenderer;
import motion.MotionRenderer;
import processing.Processor;
import state.AttachObserver;
import state.StateOwner;
import state.StateProvider;
import text.SubtitleRenderer;
import util.Preconditions;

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
     * Field types depend on the constructor used. owner may be a RotationService, StateOwner or
     * Context, and delegate a ServiceConnector, ReentrantLock, x_2 or CodecAdapterFactory. Each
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

    public QuavalorManager(StateOwner owner) {
        this.owner = owner;
        x_2 delegate = new x_2();
        this.delegate = delegate;
    }

    public QuavalorManager(Context context) {
        this.owner = context;
        this.delegate = new CodecAdapterFactory(context);
    }

    public QuavalorManager() {}

    public static void logRemoteException(String method, RemoteException e) {
        Log.e("QuavalorManager", "handleRemoteException: 调用 " + method + " 发生远程异常", e);

    }

    /**
     * Needs the Context constructor, since owner is cast to Context and delegate to
     * CodecAdapterFactory; bound is passed to two renderers as a flag. Renderer order is fixed:
     * geo, audio region, subtitle, tag, motion, image.
     */
    public OutputRenderer[] buildRenderers(Handler mainHandler, FocusSession baseFocus, FocusSession middleFocus, FocusSession topFocus, FocusSession highestFocus) {
        ArrayList renderers = new ArrayList();
        renderers.add(new GeoManager((Context)this.owner, (CodecAdapterFactory)this.delegate, this.bound, mainHandler, baseFocus));
        Context ctx = (Context)this.owner;
        SinkBuilder config = new SinkBuilder(ctx);
        // The builder is new here, so this check always passes. built is set before the empty
        // defaults are filled in.
        Preconditions.checkState(!config.built);
        config.built = true;
        if(config.processorChain == null) {
            ProcessorChain sink = new ProcessorChain(new Processor[0]);
            config.processorChain = sink;
        }
        if(config.capabilities == null) {
            CapabilitiesProvider filter = new CapabilitiesProvider(ctx);
            config.capabilities = filter;
        }
        OutputSink exoConfig = new OutputSink(config);
        renderers.add(new Region((Context)this.owner, (CodecAdapterFactory)this.delegate, this.bound, mainHandler, middleFocus, exoConfig));
        renderers.add(new SubtitleRenderer(topFocus, mainHandler.getLooper()));
        renderers.add(new TagRenderer(highestFocus, mainHandler.getLooper()));
        renderers.add(new MotionRenderer());
        EventHolder collector = Defaults.eventHolder;
        renderers.add(new ImageOutputRenderer(collector));
        return (OutputRenderer[])renderers.toArray(new OutputRenderer[0]);
    }

    /**
     * Allowed only while the owner is INITIALIZED and only once, guarded by x_2.c. The Recreator
     * observer is added before the attach observer. Setting bound stops performRestore from
     * attaching again.
     */
    public void performAttach() {
        // 使用 d() 获取 s_2
        q_2 owner = (q_2) this.owner;
        s_2 state = owner.d();

        if (state.c != l_2.INITIALIZED)
            throw new IllegalStateException("Restarter must be created only during owner's initialization stage");


        state.a(new Recreator((StateOwner) owner));

        x_2 _this = (x_2) this.delegate;

        if (_this.c)
            throw new IllegalStateException("SavedStateRegistry was already attached.");

        state.a(new AttachObserver(_this));

        _this.c = true;
        this.bound = true;
    }

    /**
     * Attaches on first use. Must run before the owner reaches STARTED and only once per registry.
     * Only the nested bundle under the registry key is kept, and a null input leaves it null.
     */
    public void performRestore(Bundle savedState) {
        if (!this.bound)
            performAttach();

        // 使用 d() 获取 s_2
        q_2 owner = (q_2) this.owner;
        s_2 state = owner.d();

        if (state.c.compareTo(l_2.STARTED) >= 0) {
            String errorMsg = "performRestore cannot be called when owner is " + state.c;
            throw new IllegalStateException(errorMsg.toString());
        }

        x_2 registry = (x_2) this.delegate;

        if (!registry.c)
            throw new IllegalStateException("You must call performAttach() before calling performRestore(Bundle).");


        if (registry.d)
            throw new IllegalStateException("SavedStateRegistry was already restored.");

        if (savedState != null)
            savedState = savedState.getBundle("androidx.lifecycle.BundlableSavedStateRegistry.key");
        else
            savedState = null;

        registry.a = savedState;
        registry.d = true;
    }

    /**
     * Unconsumed restored state is copied first, so a provider's fresh output replaces any entry
     * with the same key. If nothing is collected, outBundle is left untouched and a later restore
     * finds no entry.
     */
    public void performSave(Bundle outBundle) {
        x_2 registry = (x_2) this.delegate;
        Bundle saveState = new Bundle();
        Bundle restored = (Bundle) registry.a;

        if (restored != null)
            saveState.putAll(restored);

        ObserverMap table = (ObserverMap) registry.f_3;
        EntryIterator iterator = new EntryIterator(table);
        table.iterators.put(iterator, Boolean.FALSE);

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            saveState.putBundle(key, ((StateProvider) entry.getValue()).saveState());
        }

        if (!saveState.isEmpty()) {
            String bundleKey = "androidx.lifecycle.BundlableSavedStateRegistry.key";
            Bundle outState = outBundle;
            outState.putBundle(bundleKey, saveState);
        }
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
            int flags = 1; // BIND_AUTO_CREATE
            boolean result = ctx.bindService(intent, (ServiceConnector)delegate,flags);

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
     * Acts only when bound. Expects owner to be a Context and delegate a receiver registered on
     * it.
     */
    public void unbindService()
    {
        if (this.bound) {
            Context ctx = (Context)this.owner;
            StateReceiver receiver = (StateReceiver)this.delegate;
            ctx.unregisterReceiver(receiver);
            this.bound = false;
        }
    }

    public boolean isServiceAvailable() {
        boolean isAvailable = false;

        // Requires both the bound flag and a non-null service. Casting a null reference does not
        // throw.
        if (this.bound && (RotationService) this.owner != null) {
            isAvailable = true;
        }

        if (!isAvailable)
            Log.w("QuavalorManager", "isQuavalorServiceAvailable: 服务未绑定或代理对象为空");

        return isAvailable;
    }
}
