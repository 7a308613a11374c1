package com.lanveto.yassos.client.util;

import com.lanveto.relocation.yassos.org.apache.commons.codec.digest.DigestUtils;
import com.lanveto.yassos.client.error.ChecksumException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * {@link ChecksumUtil} provides helper methods to calculate the checksums in the
 * correct format used by yassos.
 *
 */
public final class ChecksumUtil {

    /**
     * Calculate a SHA-256 checksum for the given file.
     *
     * @param file
     *            the file
     * @return the SHA-256 checksum as hex
     * @throws ChecksumException
     *             if the checksum could not be calculated
     */
    public static String getSha256Hex(File file) throws ChecksumException {
        // A file that does not exist is rejected here with ChecksumException, before any stream is
        // opened.
        if (file == null || !file.exists()) {
            throw new ChecksumException("'file' cannot be null");
        }
        MessageDigest md = DigestUtils.getSha256Digest();
        try (InputStream fis = new FileInputStream(file);) {
            // Reads in 10 MiB chunks (10 * 1024 * 1024 = 10,485,760 bytes), so the whole file is
            // never held in memory at once.
            byte[] buffer = new byte[10 * 1024 * 1024];

            int nread;
            while ((nread = fis.read(buffer)) != -1) {
                // Only the bytes read in this pass are hashed, because the last chunk is usually
                // shorter than the buffer.
                md.update(buffer, 0, nread);
            }
        } catch (IOException e) {
            throw new ChecksumException("Could not ", e);
        }
        // The digest is taken once, after the stream is fully read and closed.
        byte[] messageDigest = md.digest();
        return convertToHex(messageDigest);
    }

    /**
     * Converts to SHA256 checksum hex lowercase string.
     *
     * @param messageDigest
     *            the message digest
     * @return the hex string
     * @throws ChecksumException
     *             if conversion failed
     */
    public static String convertToHex(byte[] messageDigest) throws ChecksumException {
        if (messageDigest == null) {
            throw new ChecksumException("'messageDigest' cannot be null");
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : messageDigest) {
            // Each byte becomes two upper-case hex digits, e.g. 0x0A becomes "0A", so a 32-byte
            // SHA-256 digest gives 64 characters.
            builder.append(String.format("%02X", b));
        }
        // The upper-case digits are lowercased so the result matches the lowercase format.
        return builder.toString().toLowerCase();
    }

    /**
     * Throws so that the class cannot be instantiated, not even through reflection.
     */
    private ChecksumUtil() {
        throw new IllegalStateException("Utility class");
    }
}
