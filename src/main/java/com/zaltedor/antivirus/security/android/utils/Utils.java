package com.zaltedor.antivirus.security.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Xml;

import com.zaltedor.antivirus.security.android.helper.XmlParserVulnerabilities;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static final String TAG = "UTILS";

    /**
     * Copies every file of the assets folder into the internal storage, replacing the copy that
     * is there; folders such as fonts are skipped.
     */
    public static void copyAssets(Context context) {
        AssetManager assets = context.getAssets();
        try {
            for (String file : assets.list("")) {
                // Folders are skipped, and so are the files in them, which some asset managers
                // list at the top too.
                if (file.contains("/") || assets.list(file).length > 0) {
                    continue;
                }
                InputStream in = assets.open(file);
                // openFileOutput takes a plain name and rejects one with a path separator, which
                // the check above also keeps out.
                OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
                IOUtils.copy(in, out);
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // An error stops the copy, and files copied before it stay in place.
            Log.d(TAG, "Error copying assets: " + e);
        }
    }

    /**
     * Reads the vulnerabilities of the given API level from a file of the internal storage; the
     * list is empty when the file is missing or cannot be parsed.
     */
    public static List<Vulnerability> loadVulnerabilitiesFromInternalStorage(Context context,
                                                                             String file, int api) {
        try {
            return new XmlParserVulnerabilities().parse(context.openFileInput(file), api);
        } catch (IOException | XmlPullParserException e) {
            Log.d(TAG, "Error reading " + file + ": " + e);
            // A fresh empty list, never null, so callers can iterate without a check.
            return new ArrayList<Vulnerability>();
        }
    }

    /**
     * Returns true when one of the items of a string-array file of the internal storage equals the
     * given entry. A missing or unreadable file lists nothing.
     */
    static boolean isListedInInternalFile(Context context, String file, String entry) {
        InputStream in = null;
        try {
            in = context.openFileInput(file);
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                // Any element named item counts, whatever array it is in. The text is trimmed, so
                // whitespace around it in the file does not matter.
                if (event == XmlPullParser.START_TAG && parser.getName().equals("item")
                        && parser.nextText().trim().equals(entry)) {
                    // Stops at the first match. The finally block still closes the stream.
                    return true;
                }
            }
        } catch (IOException | XmlPullParserException e) {
            Log.d(TAG, "Error reading " + file + ": " + e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // Reached when no item matched or the file could not be read.
        return false;
    }
}
