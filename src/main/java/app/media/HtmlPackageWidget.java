package app.media;

import java.io.File;

import app.core.DispatchRunnable;
import app.core.FileStorage;
import app.core.TaskRunnable;
import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.PlayerSettings;

/**
 * An HTML package: a zip from the library, extracted once into "package_<fileId>" in the library
 * and shown from the local web server at its nominated file. Extraction runs on a worker thread
 * (loadRunnable); the page is prepared when it has finished (prepareRunnable). A start that
 * arrives while extracting waits for the page, at most EXTRACT_WAIT_MS (timeoutRunnable).
 */
public final class HtmlPackageWidget extends WebViewWidget {
    public static final long EXTRACT_WAIT_MS = 5000L;

    public String packagePath;
    public String storedAs;
    public File packageFile;
    public boolean loaded;
    public volatile boolean extracting = false;
    public volatile boolean preparePending = false;
    public TaskRunnable loadRunnable;
    public DispatchRunnable timeoutRunnable;
    public final Runnable prepareRunnable = this::reload;

    public boolean startPending = false;
    public int startOffset = 0;

    @Override
    public void markExpired() {
        super.markExpired();
        // The stored archive name comes from the uri option, which then becomes the page url.
        if (storedAs == null) {
            storedAs = options.get("uri");
        }
        packagePath = "package_" + options.getOr("fileId", mediaId);
        packageFile = FileStorage.getFile(player, storedAs);
        options.put("uri", PlayerSettings.getLocalServerAddress() + packagePath + "/" + options.getOr("nominatedFile", "index.html"));
        setExpired(packageFile.exists() && packageFile.isFile());
    }

    @Override
    public boolean hasContent() {
        return isExpired2() && FileStorage.getInstance(player).hasFile(player, storedAs) && super.hasContent();
    }

    /**
     * Starts the extraction once, then preloads the page as any web view widget does.
     */
    @Override
    public void setReady() {
        if (!visible && !extracting && !loaded) {
            extracting = true;
            Thread thread = new Thread(loadRunnable, "PackagedHtml" + mediaId);
            thread.start();
        }
        super.setReady();
    }

    /**
     * Marks the package usable or not; a package that failed to extract is not initialised.
     */
    public final void setReady(boolean ok) {
        setExpired(ok);
    }

    /**
     * Builds the page, unless the package is still being extracted: the load task then posts
     * prepareRunnable, which comes back here.
     */
    @Override
    public void reload() {
        preparePending = true;
        if (extracting) {
            Log2.setTag("XFA:PackagedHtml").verbose("prepare: %s, waiting for extraction", describe());
            return;
        }
        preparePending = false;
        loaded = true;
        super.reload();
        if (isActive()) {
            begin(startOffset);
        }
    }

    @Override
    public void start2(int offset) {
        // Without a preload the page is prepared now.
        if (!initialising && !initialised) {
            setReady();
        }
        if (extracting) {
            Log2.setTag("XFA:PackagedHtml").verbose("start: %s, still extracting", describe());
            startPending = true;
            startOffset = offset;
            // the load task starts it as soon as the package is extracted
            preparePending = true;
            ensureHandler();
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, EXTRACT_WAIT_MS);
            return;
        }
        begin(offset);
    }

    /**
     * A start is waiting for extraction and the widget has not been stopped since.
     */
    public final boolean isActive() {
        return startPending && (initialising || initialised);
    }

    public final void begin(int offset) {
        startPending = false;
        if (handler != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        super.start2(offset);
    }
}
