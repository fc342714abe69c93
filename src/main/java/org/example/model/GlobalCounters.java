package org.example.model;

/**
 * Static counters shared process-wide; nothing here resets or synchronizes them.
 */
public class GlobalCounters {
    public static long classCount = 0;
    public static long methodCount = 0;
    public static long fieldCount = 0;

}
