package com.dordato;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes the stream if there is one, ignoring any error.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // The error is only printed, never rethrown, so this can be called from finally
            // blocks.
            e.printStackTrace();
        }
    }
}
