package app.core;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.collection.CompactSet;
import app.collection.CompactSetIterator;
import app.data.DatabaseHelper;
import app.locale.LocaleListHolder;
import app.locale.LocaleListWrapper;
import app.prefs.LocaleStorage;
import app.tasks.Task;
import app.tasks.TaskDispatcher;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.player.PlayerApplication;

/**
 * Runs one job chosen by taskId. Every id other than 0, 1 or 2 dispatches a Task.
 */
public final class BackgroundTask implements Runnable {
    public final int taskId;

    public final Context context;

    public BackgroundTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        switch (this.taskId) {
            // Task 0 resets every row flagged as processing in stat and adspaceex to 0, so the
            // rows count as unprocessed again.
            case 0: {
                Date xiboStartTimestamp = PlayerApplication.startDate;
                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("processing", 0);
                    DatabaseHelper.getInstance(context).getWritableDatabase().update("stat", contentValues, "processing != 0", null);
                } catch (Exception e) {
                    Log.w("XFA:StatsDispatch", "resetOrphanProcessing: " + e.getMessage());
                }
                // Each table is reset in its own try, so a failure on stat still lets adspaceex be
                // reset.
                try {
                    ContentValues contentValues2 = new ContentValues();
                    contentValues2.put("processing", 0);
                    int updated = DatabaseHelper.getInstance(context).getWritableDatabase().update("adspaceex", contentValues2, "processing != 0", null);
                    if (updated > 0) {
                        Log2.setTag("ImpressionDispatch").debug("resetOrphanProcessing: recovered %s impressions", updated);
                    }
                } catch (Exception e2) {
                    Log2.setTag("ImpressionDispatch").error("resetOrphanProcessing: e = %s", e2.getMessage());
                }
                return;
            }
            case 1: {
                // On API 33+, hand any stored app locales to the system once, then enable the holder service
                Object localeManager = null;
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= 33) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    // 1 is the enabled state. Enabling the component at the end makes later runs
                    // skip this block.
                    if (context.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                        LocaleListWrapper currentApplicationLocales;
                        if (sdkInt >= 33) {
                            CompactSet delegates = AppCompatDelegate.m;
                            CompactSetIterator iterator = new CompactSetIterator(delegates);
                            // Takes the locale service from the first live delegate that has a
                            // context. Cleared weak references are skipped.
                            while (iterator.hasNext()) {
                                AppCompatDelegate appCompatDelegate = (AppCompatDelegate) ((WeakReference) iterator.next()).get();
                                if (appCompatDelegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((androidx.appcompat.app.g0_2) appCompatDelegate).q;
                                if (delegateContext != null) {
                                    localeManager = delegateContext.getSystemService("locale");
                                    break;
                                }
                            }
                            if (localeManager != null) {
                                LocaleList localeList = androidx.appcompat.app.m_2.a(localeManager);
                                currentApplicationLocales = new LocaleListWrapper(new LocaleListHolder(localeList));
                            } else {
                                // With no usable delegate context, the current locales count as
                                // empty.
                                currentApplicationLocales = LocaleListWrapper.EMPTY;
                            }
                        } else {
                            currentApplicationLocales = AppCompatDelegate.f_3;
                            if (currentApplicationLocales == null) {
                                currentApplicationLocales = LocaleListWrapper.EMPTY;
                            }
                        }
                        // Stored locales are pushed only when the system reports none, so an
                        // existing system setting is kept.
                        if (currentApplicationLocales.holder.localeList.isEmpty()) {
                            String locales = LocaleStorage.readLocales(context);
                            Object localeService = context.getSystemService("locale");
                            if (localeService != null) {
                                androidx.appcompat.app.m_2.b(localeService, androidx.appcompat.app.l_2.a(locales));
                            }
                        }
                        // Flags 1, 1 mean enabled and do not kill the app, which marks this
                        // hand-over as done.
                        context.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
                    }
                }
                AppCompatDelegate.j = true;
                return;
            }
            case 2:
                // Task 2 runs task 3 on a new single-thread executor. A core size of 0 with no
                // keep-alive lets its thread end once the work finishes.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue()).execute(new BackgroundTask(context, 3));
                return;
            // Task 3 and any other id end up here.
            default:
                TaskDispatcher.dispatch(context, new Task(0), TaskDispatcher.queue, false);
                return;
        }
    }
}
