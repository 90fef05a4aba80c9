/*
 * Accepts every file name except those starting with a dot; dir is ignored.
 */
package app.core;

import java.io.File;
import java.io.FilenameFilter;

/**
 * 隐藏文件过滤器：排除以 "." 开头的文件。
 */
public final class HiddenFileFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String filename) {
        return !filename.startsWith(".");
    }
}
