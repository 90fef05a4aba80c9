/*
 * Pairs a file with a read-only flag fixed at construction, and carries opened and closed flags
 * that outside code sets.
 */
package app.files;

import java.io.File;

import y4.Checks;

public final class FileHandle {
    public final File file;
    public final boolean readOnly;

    public boolean opened;
    public boolean closed;

    public FileHandle(File file, boolean readOnly) {
        super();
        Checks.checkNotNull("file", file);
        this.file = file;
        this.readOnly = readOnly;
    }
}
