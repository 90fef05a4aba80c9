/*
 * MD5 digests of files, streams and byte arrays, all built on one digest factory and one hex
 * encoder, so equal bytes give equal 32-character hex text however they arrive.
 */
package uk.org.galrivio.xmds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums as lower-case hex, the form the CMS uses for its required files.
 */
public final class HashUtil
{
    public static String fileHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return streamHash(in);
        }
    }

    public static String streamHash(InputStream in) throws IOException {
        MessageDigest digest = newDigest();
        // Only the bytes actually read go into the digest, so a short last block is hashed
        // correctly.
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return toHex(digest.digest());
    }

    public static String bytesHash(byte[] data) {
        MessageDigest digest = newDigest();
        digest.update(data);
        return toHex(digest.digest());
    }

    public static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking with 0xff turns byte -1 into 255, written "ff"; padding writes 10 as "0a",
            // keeping two digits per byte.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
