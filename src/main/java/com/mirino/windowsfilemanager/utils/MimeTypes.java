/*
 * Maps a file name to a MIME type by its last extension, through Android's MimeTypeMap. The
 * factory ignores its Context.
 */
package com.mirino.windowsfilemanager.utils;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.util.Locale;

public class MimeTypes {

    public static MimeTypes newInstance(Context context) {
        return new MimeTypes();
    }

    /**
     * Returns the MIME type for the extension of the file name, or null when it is not known.
     */
    public String getMimeType(String fileName) {
        // Only the text after the last dot counts, so "a.tar.gz" looks up "gz". A name with no dot
        // gives null without a lookup.
        int dot = fileName.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }
}
