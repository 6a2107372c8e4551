package com.zaltedor.antivirus.security.android.utils;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Checks files against the signatures, the MD5 digests of known malicious files, kept in the
 * internal storage.
 */
public class FileScan {

    private static final String BLACKLIST_FILES_FILE = "blacklist_files.xml";

    public static boolean isBlackListed(Context context, File file) {
        String md5 = getMd5(file);
        // A file that cannot be read is never reported as blacklisted.
        return md5 != null && Utils.isListedInInternalFile(context, BLACKLIST_FILES_FILE, md5);
    }

    /** The MD5 digest of the file in lower-case hex, or null when it cannot be read. */
    private static String getMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // Read in 8 KB blocks, so large files are hashed without being loaded whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            // %032x keeps the leading zeros that BigInteger drops. A digest whose first byte is
            // 0x0f still gives 32 characters, starting with "0f".
            return String.format("%032x", new BigInteger(1, digest.digest()));
        } catch (IOException | NoSuchAlgorithmException e) {
            Log.d("FILESCAN", "Error reading " + file + ": " + e);
            return null;
        } finally {
            // Also reached when opening failed and in is still null.
            IOUtils.closeQuietly(in);
        }
    }
}
