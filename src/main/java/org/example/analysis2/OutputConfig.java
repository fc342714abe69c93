/*
 * Resolves the output directory: an outDir holding the text "null" selects a fixed default per
 * operating system, and any other value is returned as set.
 */
package org.example.analysis2;

public class OutputConfig {

    /**
     * The sentinel is the four-letter string, not a null reference; a real null is returned
     * unchanged by getOutputDir.
     */
    public static String outDir = "null";

    public static String getOutputDir() {
        if (OsUtils.isWindows()) {
            if ("null".equals(outDir)) {
                return "D:\\study\\workspace\\result\\res\\";
            } else {
                return outDir;
            }
        } else {
            if ("null".equals(outDir)) {
                return "/project/patternD2/bloated/res/";
            } else {
                return outDir;
            }
        }
    }
}
