// Stand-in for the platform's API (com.mirino.api), which is not to be had here: the action the
// platform broadcasts when a file is dropped from Windows.
package com.mirino.api;

public class HCC {
    public static final String ACTION_FILE_DROP = "com.mirino.api.ACTION_FILE_DROP";
}
