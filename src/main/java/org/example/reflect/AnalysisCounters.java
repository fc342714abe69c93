package org.example.reflect;

/**
 * Process-wide counters of the reflective calls that ReflectionCallGraphBuilder meets and resolves.
 */
public class AnalysisCounters {
    /** Reflective targets added to the call graph, whatever the API that named them. */
    public static int reflectiveTargetCount = 0;
    /** Class constants taken as reflective targets. */
    public static int classConstantHits = 0;
    /** Constant arguments taken as reflective targets. */
    public static int constantArgHits = 0;
    /** Calls of Class.forName(String). */
    public static int forNameCallCount = 0;
    /** Class names of forName and loadClass calls that were resolved. */
    public static int nameResolvedCount = 0;
    /** Calls of ClassLoader.loadClass(String). */
    public static int loadClassCallCount = 0;
    /** Calls of Object.getClass(). */
    public static int getClassCallCount = 0;
    /** getClass calls whose receiver type was resolved. */
    public static int getClassResolvedCount = 0;
    /** Targets added for resolved getClass calls. */
    public static int getClassTargetCount = 0;
}
