/*
 * Reads a whole input stream as UTF-8 text and can then trim it by lines. readText either reads to
 * end of stream or, when timeoutMillis is set, gathers bytes until end of stream or a deadline; in
 * both cases it closes the stream. When trimming applies, the text is split on LF or CRLF,
 * filtered by filter, cut to the first maxLines lines and rejoined with LF. Set the public fields
 * before calling readText, which consumes and closes the stream.
 */
package app.errorreport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.maps.ListUtils;

import kotlin.text.Charsets;
import kotlin.text.Regex;

import kotlin.io.TextStreamsKt;

import kotlin.jvm.functions.Function1;

import runtime.Checks;

public final class TextStreamReader {
    public static final Regex LINE_SEPARATOR = new Regex("\\r?\\n");
    public final InputStream inputStream;
    /**
     * -1 means no limit on lines; otherwise only the first maxLines lines are returned.
     */
    public int maxLines;
    /**
     * -1 means read to end of stream with no deadline; any other value is a budget in milliseconds
     * counted from the start of readText.
     */
    public int timeoutMillis;
    /**
     * Line predicate applied before maxLines, so maxLines counts kept lines; it must return a
     * non-null Boolean.
     */
    public Function1 filter;

    public TextStreamReader(InputStream inputStream) {
        Checks.checkParameterIsNotNull("inputStream", inputStream);
        this.inputStream = inputStream;
        this.maxLines = -1;
        this.timeoutMillis = -1;
        this.filter = null;
    }

    /**
     * The file is opened before the main constructor runs, so a missing or unreadable file throws
     * FileNotFoundException.
     */
    public TextStreamReader(File file) throws FileNotFoundException {
        this(openFile(file));
    }

    private static InputStream openFile(File file) throws FileNotFoundException {
        Checks.checkParameterIsNotNull("file", file);
        return new FileInputStream(file);
    }

    public final String readText() throws IOException {
        int timeout = this.timeoutMillis;
        InputStream inputStream = this.inputStream;
        String text;
        if (timeout == -1) {
            Charset utf8 = Charsets.UTF_8;
            InputStreamReader reader = new InputStreamReader(inputStream, utf8);
            BufferedReader bufferedReader = new BufferedReader(reader, 8192);
            try {
                // Reads to end of stream; closing the BufferedReader below also closes the wrapped
                // stream.
                text = TextStreamsKt.readText(bufferedReader);
            } catch (Throwable e) {
                // On failure the reader is still closed, and any close error is attached as
                // suppressed to the original one.
                TypefaceCompat.closeSuppressed(bufferedReader, e);
                throw e;
            }
            bufferedReader.close();
        } else {
            // End of stream or the deadline ends the outer loop; what was read by then is kept.
            long deadline = System.currentTimeMillis() + this.timeoutMillis;
            try {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[8192];
                while (true) {
                    int count;
                    int read;
                    // Fill the buffer with what is available until it is full or the deadline passes
                    for (count = 0; System.currentTimeMillis() < deadline && count < 8192; count += read) {
                        // Asks for what available() reports, at least one byte so that end of
                        // stream reads as -1, capped by the space left in the buffer.
                        read = inputStream.read(bArr, count, Math.max(1, Math.min(inputStream.available(), 8192 - count)));
                        // End of stream: keep the count bytes gathered so far and mark completion
                        // with -1.
                        if (read == -1) {
                            byteArrayOutputStream.write(bArr, 0, count);
                            count = -1;
                            break;
                        }
                    }
                    // The loop stopped on the deadline, not end of stream, so the partial buffer
                    // is kept and reading ends; the deadline is checked between reads, not during
                    // one.
                    if (count != -1 && System.currentTimeMillis() >= deadline) {
                        byteArrayOutputStream.write(bArr, 0, count);
                        count = -1;
                    }
                    if (count == -1) {
                        // Bytes are decoded once at the end, so a multi-byte character split
                        // across two buffer fills still decodes whole.
                        text = byteArrayOutputStream.toString(Charsets.UTF_8.name());
                        break;
                    }
                    // Buffer filled to 8192 with time left: save it and refill from index 0.
                    byteArrayOutputStream.write(bArr, 0, count);
                }
            } catch (Throwable e) {
                TypefaceCompat.closeSuppressed(inputStream, e);
                throw e;
            }
            // Normal close; a close error propagates unchecked through closeSuppressed.
            TypefaceCompat.closeSuppressed(inputStream, null);
            Checks.checkNotNullExpressionValue("use(...)", text);
        }
        Function1 filter = this.filter;
        Regex regex = LINE_SEPARATOR;
        if (filter != null) {
            Iterable split = regex.split(text, 0);
            ArrayList arrayList = new ArrayList<>();
            List lines = arrayList;
            for (Object line : split) {
                if ((Boolean) filter.invoke(line)) {
                    arrayList.add(line);
                }
            }
            int maxLines = this.maxLines;
            // Example: text "a\nb\nc\nd" with a filter rejecting "b" and maxLines 2 gives "a\nc".
            return ListUtils.joinToString(maxLines != -1 ? ListUtils.take(maxLines, lines) : lines, "\n", null, 62);
        }
        // With no filter and no line limit the text is returned exactly as read, so CRLF endings
        // survive; the other branches rejoin with LF only.
        if (this.maxLines == -1) {
            return text;
        }
        List split = regex.split(text, 0);
        // Example: "x\r\ny\nz" with maxLines 2 splits to x, y, z and returns "x\ny".
        return ListUtils.joinToString(ListUtils.take(this.maxLines, split), "\n", null, 62);
    }
}
