/*
 * Reads an XML resources document of string-array entries and returns, as Vulnerability objects,
 * those whose API range includes the given api. parse configures a pull parser, moves it to the
 * root tag and delegates to readVulnerabilities. That method walks the root's children: readEntry
 * collects the item texts of each string-array, readString reads one item, and skip consumes any
 * unwanted subtree. The input stream is closed in every case.
 */
package com.zaltedor.antivirus.security.android.helper;

import android.util.Log;
import android.util.Xml;

import com.zaltedor.antivirus.security.android.utils.Vulnerability;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlParserVulnerabilities {

    /**
     * A null namespace makes each require call match the tag by name alone.
     */
    private static final String ns = null;
    private static String TAG = "XML_PARSER";

    public List<Vulnerability> parse(InputStream in,int api) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser detect the encoding from the stream.
            parser.setInput(in, null);
            // Moves to the root start tag; readVulnerabilities then requires it to be resources,
            // or it throws.
            parser.nextTag();
            return readVulnerabilities(parser,api);
        } finally {
            in.close();
        }
    }

    private List<Vulnerability> readVulnerabilities(XmlPullParser parser,int api) throws XmlPullParserException, IOException {
        List<String> items = new ArrayList<String>();
        List<Vulnerability> vulnerabilities = new ArrayList<>();

        String title = null;

        parser.require(XmlPullParser.START_TAG, ns, "resources");
        // Stops at the root's end tag, because each child subtree is fully consumed by readEntry
        // or skip.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();


            if (name.equals("string-array")) {
                title = parser.getAttributeValue(null,"name");
                Log.d(TAG,"Read string-array: "+title);
                items =  readEntry(parser);
            } else {
                skip(parser);
                continue;
            }
            // Each string-array is expected to hold the minimum API, the maximum API and the
            // description as its first three items; an entry with fewer is skipped.
            try {
                Integer minApi = Integer.parseInt(items.get(0));
                Integer maxApi = Integer.parseInt(items.get(1));
                String desc = items.get(2);

                Vulnerability vuln = new Vulnerability(title,desc,minApi, maxApi);
                // Both bounds are inclusive: with minApi 16 and maxApi 19, api 19 is kept and api
                // 20 is dropped.
                if (api >= minApi && api <= maxApi) {
                    vulnerabilities.add(vuln);
                }
            } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                // An empty item reads as null and fails parseInt here; missing items fail the get,
                // and in both cases only this entry is dropped.
                System.out.println("Could not parse " + nfe);
            }

        }
        return vulnerabilities;
    }


    private List<String> readEntry(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "string-array");
        List<String> items = new ArrayList<String>();
        // Ends at the string-array's own end tag; non-item children are skipped whole.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("item")) {
                String item = readString(parser);
                items.add(item);

            } else {
                skip(parser);
            }
        }
        return items;
    }

    private String readString(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "item");
        String string = null;
        // An item with no text yields null; otherwise nextTag moves past the text to the item's
        // end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            string = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, ns, "item");
        return string;
    }


    /**
     * Tracks depth until the start tag's matching end tag: for a, b and /b then /a, depth goes 1,
     * 2, 1 and then 0.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
