package app.core;

import android.content.Context;

import com.google.common.base.Strings;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import app.events.LibraryPathChangedEvent;
import app.widgets.WidgetDataException;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.HashUtil;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.WidgetData;

/**
 * The player's library: the folder that holds layouts, media, widget pages and the schedule, and
 * an index of the files the CMS (or the ad exchange) delivered with their checksum and size. A
 * file is valid when it is in the index and still has the size it was stored with.
 *
 * <p>The index is kept in "library.index" in the app's own files folder. Play-state tables
 * (durations, sequence positions, play counts, layout codes) live in memory.
 */
public final class FileStorage {
    public static final String TAG = "XFA:FileStorage";
    public static final String INDEX_FILE = "library.index";

    public static FileStorage instance;

    /** Names of the files in the index. */
    public static final ArrayList entries = new ArrayList();

    /** Widgets known from the last required files, by widget id. */
    public static final Hashtable<Integer, WidgetData> widgets = new Hashtable<>();

    /** Layout id to the seconds it last ran. */
    public final Hashtable durations = new Hashtable();
    /** Interrupt group tag to the position within the group. */
    public final Hashtable sequencePositions = new Hashtable();
    /** Interrupt group tag to the plays at the current position. */
    public final Hashtable playCounts = new Hashtable();
    /** Layout code (from the required files) to layout id. */
    public final Hashtable layoutCodes = new Hashtable();

    public final Context context;
    /** name to "md5|size" */
    public final Properties index = new Properties();
    /** Assets copied into the library, copied again after a purge. */
    public final HashSet<String> assets = new HashSet<>();
    public boolean initialised = false;

    public FileStorage(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized FileStorage getInstance(Context context) {
        if (instance == null) {
            instance = new FileStorage(context);
            try {
                EventBus.getDefault().register(instance);
            } catch (Exception e) {
                Log2.setTag(TAG).error("getInstance: unable to subscribe, e = %s", e.getMessage());
            }
        }
        return instance;
    }

    public static FileStorage from(Context context) {
        return getInstance(context);
    }

    /**
     * Creates the library folder and reads the index. Throws when no storage instance exists yet
     * or the folder cannot be made.
     */
    public static void initialise() throws IOException {
        FileStorage storage = instance;
        if (storage == null) {
            throw new IOException("FileStorage has no context yet");
        }
        storage.ensureInitialised();
    }

    public synchronized void ensureInitialised() throws IOException {
        File dir = new File(getLibraryPath(context));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create the library at " + dir.getAbsolutePath());
        }
        if (!initialised) {
            File indexFile = new File(context.getFilesDir(), INDEX_FILE);
            if (indexFile.exists()) {
                try (InputStream in = new FileInputStream(indexFile)) {
                    index.load(in);
                }
            }
            refreshEntries();
            initialised = true;
        }
    }

    public static String getLibraryPath(Context context) {
        String path = PlayerSettings.libraryPath;
        if (Strings.isNullOrEmpty(path)) {
            path = context.getFilesDir().getAbsolutePath();
        }
        return path;
    }

    public static File getFile(Context context, String name) {
        return new File(getLibraryPath(context), name);
    }

    public static WidgetData getWidgetData(int widgetId) throws WidgetDataException {
        WidgetData data = widgets.get(widgetId);
        if (data == null) {
            throw new WidgetDataException("Unknown widget " + widgetId);
        }
        return data;
    }

    /** The file is on disk and not empty. */
    public boolean hasFile(Context context, String name) {
        if (Strings.isNullOrEmpty(name)) {
            return false;
        }
        File file = getFile(context, name);
        return file.isFile() && file.length() > 0;
    }

    public boolean isCached(Context context, String name) {
        return hasFile(context, name);
    }

    public boolean isAvailable(Context context, String name) {
        return hasFile(context, name);
    }

    public boolean isFileAvailable(Context context, String name) {
        return hasFile(context, name);
    }

    /** The file is in the index and still has the size it was stored with. */
    public synchronized boolean isValid(Context context, String name) {
        if (!hasFile(context, name)) {
            return false;
        }
        try {
            ensureInitialised();
        } catch (IOException e) {
            return false;
        }
        String record = index.getProperty(name);
        if (record == null) {
            return false;
        }
        return record.endsWith("|" + getFile(context, name).length());
    }

    /** The checksum recorded for a file, or null when it is not in the index. */
    public synchronized String getHash(String name) {
        String record = index.getProperty(name);
        return record == null ? null : record.substring(0, record.indexOf('|'));
    }

    public FileInputStream openStream(Context context, String name) throws FileNotFoundException {
        return new FileInputStream(getFile(context, name));
    }

    public FileInputStream openInputStream(Context context, String name) throws FileNotFoundException {
        return openStream(context, name);
    }

    /** Records a stored file under its checksum. */
    public synchronized void addFile(String name, String hash) {
        try {
            ensureInitialised();
        } catch (IOException e) {
            Log2.setTag(TAG).error("addFile: %s", e.getMessage());
        }
        index.setProperty(name, hash + "|" + getFile(context, name).length());
        saveIndex();
    }

    /** Deletes a file and its index entry. */
    public synchronized void remove(String name) {
        File file = getFile(context, name);
        if (file.exists() && !file.delete()) {
            Log2.setTag(TAG).error("remove: unable to delete %s", name);
        }
        if (index.remove(name) != null) {
            saveIndex();
        }
    }

    public void removeFile(String name) {
        remove(name);
    }

    public synchronized void saveIndex() {
        refreshEntries();
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), INDEX_FILE))) {
            index.store(out, "library index: name = md5|size");
        } catch (IOException e) {
            Log2.setTag(TAG).error("saveIndex: %s", e.getMessage());
        }
    }

    public void refreshEntries() {
        synchronized (entries) {
            entries.clear();
            entries.addAll(index.stringPropertyNames());
        }
    }

    /**
     * Copies an asset of the app into the library when the library copy is missing or differs.
     */
    public synchronized void copyAsset(Context context, String name) {
        assets.add(name);
        try {
            ensureInitialised();
            byte[] data;
            try (InputStream in = context.getAssets().open(name)) {
                data = readAll(in);
            }
            String hash = HashUtil.bytesHash(data);
            File target = getFile(context, name);
            if (target.isFile() && hash.equals(getHash(name)) && target.length() == data.length) {
                return;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                out.write(data);
            }
            addFile(name, hash);
        } catch (Exception e) {
            Log2.setTag(TAG).error("copyAsset: %s, e = %s", name, e.getMessage());
        }
    }

    public void setSequencePosition(int position, String tag) {
        sequencePositions.put(tag, position);
        // The play that moves the position is the first at the new one.
        playCounts.put(tag, 1);
    }

    public void incrementPlayCount(String tag) {
        Integer count = (Integer) playCounts.get(tag);
        playCounts.put(tag, count == null ? 1 : count + 1);
    }

    /**
     * Deletes library files. With purgeAll every file in the library goes; otherwise only indexed
     * files that are neither required nor kept. The app's assets are copied back afterwards.
     */
    public static void purgeLibrary(Context context, List required, List keep, boolean purgeAll) {
        FileStorage storage = getInstance(context);
        synchronized (storage) {
            File dir = new File(getLibraryPath(context));
            if (purgeAll) {
                deleteTree(dir, false);
                storage.index.clear();
            } else {
                for (String name : new ArrayList<>(storage.index.stringPropertyNames())) {
                    if ((required == null || !required.contains(name)) && (keep == null || !keep.contains(name))
                            && !storage.assets.contains(name)) {
                        storage.remove(name);
                    }
                }
            }
            storage.saveIndex();
            for (String asset : new ArrayList<>(storage.assets)) {
                storage.copyAsset(context, asset);
            }
        }
        Log2.setTag(TAG).info("purgeLibrary: done, purgeAll = %s", purgeAll);
    }

    public static void deleteTree(File dir, boolean self) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child, true);
            }
        }
        if (self) {
            dir.delete();
        }
    }

    /** Extracts a zip archive into a folder; entries that would land outside it are refused. */
    public static void unzip(File archive, File target) throws IOException {
        if (!target.isDirectory() && !target.mkdirs()) {
            throw new IOException("Unable to create " + target);
        }
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive))) {
            ZipEntry entry;
            byte[] buffer = new byte[65536];
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Zip entry outside the target: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                File parent = out.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (OutputStream os = new FileOutputStream(out)) {
                    int read;
                    while ((read = zip.read(buffer)) != -1) {
                        os.write(buffer, 0, read);
                    }
                }
            }
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * The library moved: files at the old place are moved to the new one.
     */
    public void onEventAsync(LibraryPathChangedEvent event) {
        if (Strings.isNullOrEmpty(event.oldPath) || Strings.isNullOrEmpty(event.newPath)) {
            return;
        }
        synchronized (this) {
            File from = new File(event.oldPath);
            File to = new File(event.newPath);
            to.mkdirs();
            File[] files = from.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                // The index stays in the app's own files folder, where it is read at start.
                if (file.getName().equals(INDEX_FILE)) {
                    continue;
                }
                if (file.isFile() && !file.renameTo(new File(to, file.getName()))) {
                    try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(new File(to, file.getName()))) {
                        out.write(readAll(in));
                        file.delete();
                    } catch (IOException e) {
                        Log2.setTag(TAG).error("LibraryPathChanged: unable to move %s, e = %s", file.getName(), e.getMessage());
                    }
                }
            }
            Log2.setTag(TAG).info("LibraryPathChanged: moved the library from %s to %s", event.oldPath, event.newPath);
        }
    }
}
