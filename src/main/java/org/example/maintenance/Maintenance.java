/*
 * Lombok data pair of a jar name and a timestamp string, both set by the constructor.
 */
package org.example.maintenance;

import lombok.Data;

@Data
public class Maintenance {
    private String JarName;

    private String timestamp;

    public Maintenance(String jarName, String timestamp) {
        this.JarName = jarName;
        this.timestamp = timestamp;
    }
}
