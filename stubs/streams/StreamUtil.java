// Stand-in for Kotlin's kotlin.io.TextStreamsKt.readText.
package streams;

import java.io.IOException;
import java.io.Reader;

public final class StreamUtil {
    private StreamUtil() {
    }

    public static String readAll(Reader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            builder.append(buffer, 0, read);
        }
        return builder.toString();
    }
}
