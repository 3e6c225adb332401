/*
 * Shared string values used as report flags and an event tag.
 */
package com.drarivik.kbatterydoctor.report;

public final class ReportConstants {
    public static String flagOn = "1";
    public static String flagOff = "2";
    public static String stayTag = "cmfl_main_stay";
}
