/*
 * Groups static helpers for fonts, files, streams, permissions, tooltips, text and media requests,
 * alongside abstract hooks for subclasses. The font helpers map a content Uri into memory, create
 * and fill a temporary cache file, and find a metadata block through a font's table directory.
 * closeQuietly and closeSuppressed set the closing rules other code builds on, such as the text
 * reader: the first ignores IO errors, the second attaches close errors to an earlier failure. The
 * remaining helpers stand alone: an app-op aware permission check, a tooltip setter with a
 * pre-API-26 path, value appending, a byte-prefix test and a DataSpec builder.
 */
package app.errorreport;

import hooks.ReflectionProvider;

import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.TooltipCompatApi26;
import androidx.appcompat.widget.TooltipCompatHandler;

import app.maps.EnumMapWrapper;

import kotlin.ExceptionsKt;

import com.google.common.collect.ImmutableMap;

import fonts.TypefaceMetadata;

import bytes.OutputBuffer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import compat.AppOpsCompat;
import compat.PermissionHelper;

import util.Preconditions;

import data.DataSpec;

import kotlin.jvm.functions.Function1;

import manifest.DataRequest;
import manifest.Representation;
import manifest.BaseUrl;

public abstract class TypefaceCompat implements ReflectionProvider {
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        // The cast is erased at run time, so e is thrown as is; the RuntimeException return type
        // only lets callers write throw sneakyThrow(e).
        throw (T) e;
    }

    public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        // Opened read-only; try-with-resources closes the descriptor and stream, and a mapping
        // stays valid after its channel is closed.
        try (ParcelFileDescriptor openFileDescriptor = contentResolver.openFileDescriptor(uri, "r", null)) {
            // A null descriptor gives null, as does any IOException below.
            if (openFileDescriptor == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(openFileDescriptor.getFileDescriptor())) {
                FileChannel channel = fileInputStream.getChannel();
                long size = channel.size();
                // Maps the whole file, from offset 0 to its current size.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException e) {
            return null;
        }
    }

    public static Map unmodifiableEnumMap(EnumMap enumMap) {
        return new EnumMapWrapper(enumMap);
    }

    public abstract TransformationMethod applyTransformation(TransformationMethod transformationMethod);

    public abstract InputFilter[] filters(InputFilter[] inputFilterArr);

    public abstract Constructor getHiddenConstructor(Class cls);

    public abstract Method getHiddenMethod(Class cls, Field field);

    public abstract String[] getFieldNames(Class cls);

    public abstract boolean isSupported();

    public abstract boolean isSupportedClass(Class cls);

    public abstract void setDebugMode(boolean z);

    public abstract void setVerbose(boolean z);

    @Override
    public void prepare() {
    }

    @Override
    public void cleanup() {
    }

    public static void setTooltipText(View view, CharSequence charSequence) {
        // API 26 and later delegate to the platform tooltip; older levels manage handler objects
        // by hand below.
        if (Build.VERSION.SDK_INT >= 26) {
            TooltipCompatApi26.setTooltipText(view, charSequence);
            return;
        }
        TooltipCompatHandler pendingHandler = TooltipCompatHandler.pendingHandler;
        // A pending handler tied to this same view is cleared before the text changes.
        if (pendingHandler != null && pendingHandler.anchor == view) {
            TooltipCompatHandler.setPendingHandler(null);
        }
        // Null or empty text removes the tooltip: it hides the one showing for this view and
        // clears long-click and hover handling.
        if (TextUtils.isEmpty(charSequence)) {
            TooltipCompatHandler activeHandler = TooltipCompatHandler.activeHandler;
            if (activeHandler != null && activeHandler.anchor == view) {
                activeHandler.hide();
            }
            view.setOnLongClickListener(null);
            view.setLongClickable(false);
            view.setOnHoverListener(null);
            return;
        }
        // The new handler is not stored here.
        new TooltipCompatHandler(view, charSequence);
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        // Names follow .font<pid>-<tid>-<attempt>; for example pid 1234 and tid 56 give
        // .font1234-56-0, then .font1234-56-1.
        StringBuilder sb = new StringBuilder();
        sb.append(".font");
        sb.append(android.os.Process.myPid());
        sb.append("-");
        sb.append(android.os.Process.myTid());
        sb.append("-");
        String sb2 = sb.toString();
        // Up to 100 names are tried; an existing name makes createNewFile return false and an
        // IOException also moves on, so null means all failed.
        for (int attempt = 0; attempt < 100; attempt++) {
            File file = new File(cacheDir, sb2 + attempt);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException e) {
            }
        }
        return null;
    }

    public static boolean copyToFile(File file, InputStream inputStream) {
        // Disk writes are allowed on this thread for the copy, and the previous policy is restored
        // in finally, even on error.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        FileOutputStream outputStream = null;
        try {
            // false truncates any existing content instead of appending.
            outputStream = new FileOutputStream(file, false);
            byte[] buffer = new byte[1024];
            while (true) {
                // Copies in 1024-byte chunks until read returns -1; the input stream is left open
                // for the caller to close.
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            // An IOException is logged and reported as false; the file may hold a partial copy.
            return false;
        } finally {
            closeQuietly(outputStream);
            StrictMode.setThreadPolicy(policy);
        }
    }

    public static boolean copyRawResource(File file, Resources resources, int resId) {
        InputStream inputStream = null;
        try {
            // The raw resource stream is owned here and closed in finally whether or not the copy
            // worked.
            inputStream = resources.openRawResource(resId);
            return copyToFile(file, inputStream);
        } finally {
            closeQuietly(inputStream);
        }
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            // Null is ignored and only IOException from close is swallowed; other exceptions
            // propagate.
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    public static final void closeSuppressed(Closeable closeable, Throwable th) {
        try {
            if (closeable != null) {
                // With no earlier failure, a close error is the main error and propagates; the
                // outer catch rethrows an IOException unchecked.
                if (th == null) {
                    closeable.close();
                    return;
                }
                try {
                    // With an earlier failure th, a close error of any type is added to th as
                    // suppressed and not thrown, so the caller can rethrow th.
                    closeable.close();
                } catch (Throwable th2) {
                    ExceptionsKt.addSuppressed(th, th2);
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public static TypefaceMetadata findTypefaceMetadata(MappedByteBuffer byteBuffer) throws IOException {
        // A duplicate keeps the caller's position and byte order unchanged; the table directory is
        // read big-endian.
        ByteBuffer duplicate = byteBuffer.duplicate();
        duplicate.order(ByteOrder.BIG_ENDIAN);
        ((Buffer) duplicate).position(duplicate.position() + 4);
        // Skips 4 bytes, then reads the table count as unsigned 16-bit; more than 100 tables is
        // rejected.
        int tableCount = duplicate.getShort() & 0xffff;
        if (tableCount > 100) {
            throw new IOException("Cannot read metadata.");
        }
        ((Buffer) duplicate).position(duplicate.position() + 6);
        int mapIndex = 0;
        int tableIndex = 0;
        long pos;
        // Look up the offset of the 'meta' table
        while (true) {
            if (tableIndex >= tableCount) {
                pos = -1L;
                break;
            }
            // Each 16-byte record is read as tag, 4 skipped bytes, unsigned 32-bit offset, 4
            // skipped bytes.
            int tag = duplicate.getInt();
            ((Buffer) duplicate).position(duplicate.position() + 4);
            pos = duplicate.getInt() & 0xffffffffL;
            ((Buffer) duplicate).position(duplicate.position() + 4);
            if (1835365473 == tag) {
                break;
            }
            tableIndex++;
        }
        // With no matching record pos stays -1 and the IOException at the end is thrown.
        if (pos != -1L) {
            // Moves to absolute offset pos by relative steps, then past 12 header bytes to the
            // unsigned entry count.
            int skip = (int) (pos - duplicate.position());
            ((Buffer) duplicate).position(duplicate.position() + skip);
            ((Buffer) duplicate).position(duplicate.position() + 12);
            long mapCount = duplicate.getInt() & 0xffffffffL;
            while (mapIndex < mapCount) {
                // Each 12-byte entry holds a tag, an unsigned offset from pos and a length that is
                // read and ignored; only the two tags tested below end the search.
                int tag = duplicate.getInt();
                long dataOffset = duplicate.getInt() & 0xffffffffL;
                duplicate.getInt();
                if (1164798569 != tag && 1701669481 != tag) {
                    mapIndex++;
                    continue;
                }
                ((Buffer) duplicate).position((int) (dataOffset + pos));
                TypefaceMetadata metadata = new TypefaceMetadata();
                // The data block is read little-endian, and the duplicate keeps this order when
                // handed over as metadata.buffer.
                duplicate.order(ByteOrder.LITTLE_ENDIAN);
                // The int at the block start is the distance to start; the int at start is
                // subtracted to get offset, whose 16-bit value becomes count. E.g. position 1000
                // and root 16 give start 1016; an int 8 there gives offset 1008.
                int rootOffset = duplicate.getInt(duplicate.position());
                int start = duplicate.position() + rootOffset;
                metadata.buffer = duplicate;
                metadata.start = start;
                int vtableOffset = metadata.offset = start - duplicate.getInt(start);
                metadata.count = ((ByteBuffer) metadata.buffer).getShort(vtableOffset);
                return metadata;
            }
        }
        // Reached when there is no 'meta' table or none of its entries has a matching tag.
        throw new IOException("Cannot read metadata.");
    }

    public static int checkPermission(Context context, String str) {
        int myPid = android.os.Process.myPid();
        int myUid = android.os.Process.myUid();
        String packageName = context.getPackageName();
        // Returns -1 when the permission is not granted, 0 when it is and no app op is tied to it,
        // and otherwise 0 or -2 from the app-op check.
        if (context.checkPermission(str, myPid, myUid) != -1) {
            String permissionToOp = PermissionHelper.permissionToOp(str);
            if (permissionToOp != null) {
                // With no package name the first package for this uid is used; no packages gives
                // -1.
                if (packageName == null) {
                    String[] packagesForUid = context.getPackageManager().getPackagesForUid(myUid);
                    if (packagesForUid != null && packagesForUid.length > 0) {
                        packageName = packagesForUid[0];
                    } else {
                        return -1;
                    }
                }
                int currentUid = android.os.Process.myUid();
                String currentPackageName = context.getPackageName();
                int i10;
                // Both uids come from Process.myUid(), so this branch turns on whether packageName
                // is still the context's own package.
                if (currentUid == myUid && Objects.equals(currentPackageName, packageName)) {
                    // On API 29 and later the op is checked for the calling uid first, then, only
                    // if that gave 0, for this uid with the context's attribution tag.
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppOpsManager appOpsManager = AppOpsCompat.getAppOpsManager(context);
                        i10 = AppOpsCompat.checkOpNoThrowPackage(appOpsManager, permissionToOp, Binder.getCallingUid(), packageName);
                        if (i10 == 0) {
                            i10 = AppOpsCompat.checkOpNoThrowPackage(appOpsManager, permissionToOp, myUid, AppOpsCompat.getAttributionTag(context));
                        }
                    } else {
                        i10 = PermissionHelper.checkOpNoThrow(PermissionHelper.getSystemService(context, AppOpsManager.class), permissionToOp, packageName);
                    }
                } else {
                    i10 = PermissionHelper.checkOpNoThrow(PermissionHelper.getSystemService(context, AppOpsManager.class), permissionToOp, packageName);
                }
                // Any app-op result other than 0 maps to -2.
                return i10 != 0 ? -2 : 0;
            }
            return 0;
        }
        return -1;
    }

    public static void appendValue(StringBuilder builder, Object obj, Function1 formatter) throws IOException {
        // A formatter, when given, decides all of the appended text.
        if (formatter != null) {
            ((Appendable) builder).append((CharSequence) formatter.invoke(obj));
            return;
        }
        // Null goes through the CharSequence path, which StringBuilder writes as the text null.
        if (obj == null ? true : obj instanceof CharSequence) {
            ((Appendable) builder).append((CharSequence) obj);
            return;
        }
        // A Character is appended as one char; any other object uses String.valueOf.
        if (obj instanceof Character) {
            ((Appendable) builder).append(((Character) obj).charValue());
            return;
        }
        ((Appendable) builder).append((CharSequence) String.valueOf(obj));
    }

    // When z is set, the first byte holds the string's length
    public static boolean startsWith(OutputBuffer outputBuffer, String str, boolean z) {
        int length = str.length();
        // Needs length bytes plus one for the length byte when z is set; "ab" with z needs 3
        // remaining.
        if (outputBuffer.remaining() < length + (z ? 1 : 0)) {
            return false;
        }
        // Indices are absolute from 0, not from the buffer's position.
        ByteBuffer byteBuffer = outputBuffer.data;
        boolean matches;
        // The length byte is read unsigned and must equal the string length.
        if (z && length != (byteBuffer.get(0) & 0xff)) {
            matches = false;
        } else {
            matches = true;
        }
        if (matches) {
            for (int i = z ? 1 : 0; i < length + (z ? 1 : 0); i++) {
                // A signed byte is compared with a char, so only characters below 128 can match;
                // the first mismatch returns false.
                if (byteBuffer.get(i) == str.charAt(i - (z ? 1 : 0))) {
                    matches = true;
                } else {
                    matches = false;
                }
                if (!matches) {
                    return matches;
                }
            }
        }
        // An empty str without z matches any buffer.
        return matches;
    }

    /**
     * The cache key is representation's cache key. When that is null, the first base URL is resolved
     * against baseUri instead. Offset and size come from dataRequest.
     */
    public static DataSpec createRequest(Representation representation, String str, DataRequest dataRequest, int i10, ImmutableMap immutableMap) {
        Map emptyMap = Collections.EMPTY_MAP;
        // The request uri is str resolved against the base uri and must not be null.
        Uri resolve = Preconditions.resolve(str, dataRequest.baseUri);
        String name = representation.getCacheKey();
        // With no cache key, baseUrls must hold at least one entry, since the first is read.
        String resolve2 = name == null ? Preconditions.resolve(((BaseUrl) representation.baseUrls.get(0)).url, dataRequest.baseUri).toString() : name;
        Preconditions.checkNotNull("The uri must be set.", resolve);
        // i10 and immutableMap are passed straight through to the DataSpec.
        return new DataSpec(resolve, 1, null, immutableMap, dataRequest.offset, dataRequest.size, resolve2, i10);
    }
}
