/*
 * Lists writable external storage mount points. scanMounts reads /proc/mounts and keeps lines from
 * vold block devices, skipping secure, asec, obb, device-mapper and tmpfs paths. It reports
 * unusable points as errors and fills the shared storagePoints list with labelled StorageOption
 * entries.
 */
package app.core;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Scanner;

import app.quavalor.Utils;
import report.ErrorReport;
import app.storage.StorageOption;
import uk.org.galrivio.xmds.XmdsClient;
import uk.org.galrivio.xmds.XmdsReporter;

public abstract class StorageScanner {

    /**
     * Shared across calls; each scan clears it and lists the mounts afresh.
     */
    public static final ArrayList storagePoints = new ArrayList();

    public static void scanMounts(Context context) {
        // Cleared first so repeated scans don't pile up; the list is refilled one entry at a time
        // as lines are read.
        storagePoints.clear();
        // try-with-resources closes the scanner even when reading fails.
        try (Scanner scanner = new Scanner(new File("/proc/mounts"))) {
            while (scanner.hasNext()) {
                String nextLine = scanner.nextLine();
                if (nextLine.startsWith("/dev/block/vold/")) {
                    // The second whitespace-separated field of a mounts line is the mount point.
                    String path = nextLine.split("\\s+")[1];
                    if (!path.contains("/mnt/secure") && !path.contains("/mnt/asec") && !path.contains("/mnt/obb") && !path.contains("/dev/mapper") && !path.contains("tmpfs")) {
                        File file = new File(path);
                        // Checks run in the order exists, directory, writable; only the first
                        // failure is reported and the point is left out.
                        if (!file.exists()) {
                            XmdsReporter.report(new ErrorReport(context, 2, "XFA:StorageOptions", "Removing point that doesn't exist: " + file.getAbsolutePath()), true);
                        } else if (!file.isDirectory()) {
                            XmdsReporter.report(new ErrorReport(context, 2, "XFA:StorageOptions", "Removing point as it is not a directory: " + file.getAbsolutePath()), true);
                        } else if (!file.canWrite()) {
                            XmdsReporter.report(new ErrorReport(context, 2, "XFA:StorageOptions", "Removing un-writable point: " + file.getAbsolutePath()), true);
                        } else {
                            StringBuilder sb = new StringBuilder("External Storage ");
                            // Strips the app's own Android/data files suffix from the label, so it
                            // shows the path above it.
                            sb.append(file.getAbsolutePath().replace("/Android/data/" + XmdsClient.getPackageName(context) + "/files", ""));
                            sb.append(": ");
                            // Free share rounded to a whole percent: 30 GB free of 120 GB gives
                            // 0.25 × 100 = 25.
                            sb.append(Math.round(((double) file.getFreeSpace() / file.getTotalSpace()) * 100.0d));
                            sb.append("% free.");
                            StorageOption storageOption = new StorageOption();
                            storageOption.label = sb.toString();
                            storageOption.path = path;
                            // Skip mount points already covered by a listed one
                            Iterator it = storagePoints.iterator();
                            boolean alreadyListed = false;
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                } else if (storageOption.path.startsWith(((StorageOption) it.next()).path)) {
                                    alreadyListed = true;
                                    break;
                                }
                            }
                            if (!alreadyListed) {
                                storagePoints.add(storageOption);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the scan, keeping points added so far, and is reported with its
            // message appended.
            StringBuilder sb2 = new StringBuilder("Unable to Get Mount file: ");
            String message = Utils.appendExceptionMessage(e, sb2);
            XmdsReporter.report(new ErrorReport(context, 2, "XFA:StorageOptions", message), true);
        }
    }
}
