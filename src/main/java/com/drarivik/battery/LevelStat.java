/*
 * Aggregate for one start level: how many samples merged and their averaged minutes.
 */
package com.drarivik.battery;

public final class LevelStat {
        byte startLevel;
        int count;
        float duration;
}
