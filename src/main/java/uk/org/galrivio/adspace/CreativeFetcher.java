/*
 * Downloads one creative into FileStorage under a given key and records it there once its size
 * matches the server's. run first asks for length and etag with a HEAD request, then either
 * appends the missing tail with a Range request or fetches the whole file, and finally compares
 * lengths to keep or discard the result. The static inProgress list is shared by every instance so
 * the same key is not fetched by two threads at once; run releases the key on its failure return
 * and at its end. reporter must be set before run, because run locks on it.
 */
package uk.org.galrivio.adspace;

import app.core.FileStorage;
import app.download.FileInfo;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.MoreObjects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okio.BufferedSink;
import okio.Okio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.xmds.HashUtil;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

/**
 * A one-time task downloading a single creative. Keeps a list of the files being
 * downloaded, so that no creative gets downloaded twice at once.
 */
public final class CreativeFetcher implements Runnable {
    public final Context context;
    /**
     * Holds the keys currently downloading across all instances; every access to it is made while
     * synchronized on this list.
     */
    public static final ArrayList inProgress = new ArrayList<>();

    public final String url;

    public final String fileKey;

    public XmdsReporter reporter;

    public CreativeFetcher(Context context, String url, String fileKey) {
        this.context = context;
        this.url = url;
        this.fileKey = fileKey;
    }

    /**
     * Checks file info with a HEAD request.
     *
     * @return file info.
     * @throws IOException if there is an I / O error.
     */
    public final FileInfo fetchInfo() throws IOException {
        Log2.setTag("CreativeFetcher").verbose("downloadInfo: %s. ", url);

        // A builder copy of the shared XmdsClient.httpClient with connection-failure retries
        // turned on; the shared client itself is not altered.
        OkHttpClient httpClient = XmdsClient.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        Request request = new Request.Builder().url(url).head().header("Connection", "close").build();

        try (Response response = httpClient.newCall(request).execute()) {
            // A missing Content-Length becomes 0, so such a server reports length 0. A non-numeric
            // value throws NumberFormatException out of this method, past the IOException handler.
            return new FileInfo(
                Long.parseLong(MoreObjects.firstNonNull(response.header("Content-Length"), "0")),
                response.header("etag"));
        } catch (IOException e) {
            Log2.setTag("CreativeFetcher").debug("downloadInfo: %s. IOException: %s", url, e.getMessage());
            throw e;
        }
    }

    /**
     * Resumes the download.
     *
     * @param tempFile partly downloaded file to append to.
     * @param totalLength expected file length.
     * @throws Exception wrong resume result.
     */
    public final void resumeDownload(File tempFile, long totalLength) throws Exception {
        Log2.setTag("CreativeFetcher").verbose("resumeDownload: %s. ", url);

        OkHttpClient httpClient = XmdsClient.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        // The range starts at the current file length, so 4096 bytes on disk sends bytes=4096-.
        // Identity encoding keeps the body size comparable with Content-Length.
        Request request = new Request.Builder().url(url)
                .header("Range", "bytes=" + tempFile.length() + "-").header("Accept-Encoding", "identity")
                .header("Connection", "close").build();

        try (Response response = httpClient.newCall(request).execute()) {
            // Only 206 Partial Content is accepted. A 200 would carry the full body, and appending
            // it would duplicate the stored prefix.
            if (!response.isSuccessful() || response.code() != 206) {
                Log2.setTag("CreativeFetcher")
                        .debug("resumeDownload: %s. Not successful response code: %s", url, response.code());
                throw new Exception("Not successful: " + response.code());
            } else {
                Log2.setTag("CreativeFetcher")
                        .verbose("resumeDownload: %s. Successful response code: %s", url, response.code());
            }

            long receivedLength = Long.parseLong(
                MoreObjects.firstNonNull(response.header("Content-Length"), "0"));

            // Bytes are appended only when the stored part plus the announced remainder equals the
            // full length, for example 4096 + 6144 = 10240. Any other sum throws without touching
            // the file.
            if ((tempFile.length() + receivedLength) == totalLength) {
                try (ResponseBody body = response.body()) {
                    if (body == null) throw new Exception("Empty body");

                    // appendingSink keeps the bytes already downloaded and writes after them.
                    try (BufferedSink sink = Okio.buffer(Okio.appendingSink(tempFile))) {
                        sink.writeAll(body.source());
                    }
                }
            } else {
                Log2.setTag("CreativeFetcher").verbose(
                    "resumeDownload: %s. Incorrect size after resume: %s/%s",
                    url, (tempFile.length() + receivedLength),
                    totalLength);

                throw new Exception("Resume result too long.");
            }
        } catch (IOException e) {
            Log2.setTag("CreativeFetcher").debug("resumeDownload: %s. IOException: %s", url, e.getMessage());
            throw e;
        }
    }

    /**
     * Starts the download.
     *
     * @param tempFile target file.
     * @throws Exception any problems with getting response from the server or on write to file.
     */
    public final void startDownload(File tempFile) throws Exception {
        Log2.setTag("CreativeFetcher").verbose("startDownload: %s. ", url);

        OkHttpClient httpClient = XmdsClient.httpClient.newBuilder().retryOnConnectionFailure(true).build();

        Request request = new Request.Builder().url(url).header("Connection", "close").build();

        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log2.setTag("CreativeFetcher")
                        .debug("startDownload: %s. Not successful response code: %s", url, response.code());
                throw new Exception("Not successful: " + response.code());
            } else {
                Log2.setTag("CreativeFetcher")
                        .verbose("startDownload: %s. Successful response code: %s", url, response.code());
            }

            try (ResponseBody body = response.body()) {
                if (body == null) throw new Exception("Empty body");

                // Okio.sink truncates the file, so a fresh download replaces whatever the file
                // held.
                try (BufferedSink sink = Okio.buffer(Okio.sink(tempFile))) {
                    sink.writeAll(body.source());
                }
            }
        } catch (IOException e) {
            Log2.setTag("CreativeFetcher").debug("startDownload: %s. IOException: %s", url, e.getMessage());
            throw e;
        }
    }

    @Override
    public final void run() {
        Thread.currentThread();

        // Waits until the reporter's lock is free before starting.
        synchronized (reporter) {
        }

        // Checking and adding happen under one lock, so two fetchers for the same key cannot both
        // pass the contains test.
        synchronized (inProgress) {
            if (inProgress.contains(fileKey)) {
                Log2.setTag("CreativeFetcher").error("run: %s, already downloading", fileKey);
                return;
            }

            inProgress.add(fileKey);
        }

        FileInfo fileInfo;
        try {
            fileInfo = fetchInfo();
        } catch (Exception e) {
            Log2.setTag("CreativeFetcher").error("run: %s, cannot get file info: %s", url, e.getMessage());
            synchronized (inProgress) { inProgress.remove(fileKey); }
            return;
        }

        try {
            FileStorage storage = FileStorage.getInstance(context);
            File file = FileStorage.getFile(context, fileKey);
            try {
                if (file.exists()) {
                    // A file shorter than the server length is resumed, while one of equal or
                    // greater length is downloaded again from the start.
                    if (file.length() < fileInfo.length) {
                        resumeDownload(file, fileInfo.length);
                    } else {
                        startDownload(file);
                    }
                } else {
                    startDownload(file);
                }

                // A final length that differs from the HEAD length means an incomplete or changed
                // file, so the file is deleted and its storage record dropped.
                if (file.length() != fileInfo.length) {
                    file.delete();
                    storage.removeFile(fileKey);
                } else {
                    String id = fileInfo.etag;

                    // Without an etag, the stored identifier is a hash of the file contents from
                    // HashUtil.fileHash.
                    if (id == null || TextUtils.isEmpty(id)) {
                        id = HashUtil.fileHash(file);
                    }

                    storage.addFile(fileKey, id);
                }
            } catch (Exception e) {
                Log2.setTag("CreativeFetcher").error("run: %s", e.getMessage());
                // A download failure drops the storage record but leaves any partial file on disk,
                // which a later run may resume.
                storage.removeFile(fileKey);
            }
        } catch (Exception e) {
            // Catches failures from the FileStorage lookup itself, so the key is still released
            // below.
            Log2.setTag("CreativeFetcher").error("run: %s", e.getMessage());
        }

        synchronized (inProgress) { inProgress.remove(fileKey); }
    }
}
