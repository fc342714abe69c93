/*
 * Classifies the host by the lowercased os.name property, read once at class load; mac os counts
 * as Unix, and any name containing win counts as Windows.
 */
package org.example.analysis2;

public class OsUtils {
    private static final String osName = System.getProperty("os.name").toLowerCase();

    public static boolean isUnix()
    {
        return (osName.contains("nix") || osName.contains("nux") || osName.contains("mac os"));
    }
    public static boolean isWindows()
    {
        return osName.contains("win");
    }
}
