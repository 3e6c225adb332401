package com.ixvatra.security;

public final class StackTraceCleaner {

    /**
     * Only the first {...} span (the first { and the next } after it) and first @ are located,
     * but replace masks every copy of that text.
     */
    static String sanitize(String stackTrace) {
        // remove memory addresses
        int start = stackTrace.indexOf("{");
        int end = stackTrace.indexOf("}", start);
        if (start != -1 && end != -1) {
            end = end + 1 > stackTrace.length() ? stackTrace.length() : end + 1;
            stackTrace = stackTrace.replace(stackTrace.substring(start, end), " -ADDR- ").trim();
        }

        start = stackTrace.indexOf("@");
        if (start != -1) {
            // The @ plus up to eight following characters become -ADDR-.
            end = start + 9 > stackTrace.length() ? stackTrace.length() : start + 9;
            stackTrace = stackTrace.replace(stackTrace.substring(start, end), " -ADDR- ").trim();
        }

        // "at A.b(A.java:42)" becomes "at A.b(A.java".
        if (stackTrace.indexOf("(") != -1) {
            final int pos = stackTrace.lastIndexOf(":");
            if (pos != -1) {
                return stackTrace.substring(0, pos).trim(); // remove line info
            }
        }
        return stackTrace;
    }

}
