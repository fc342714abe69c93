/*
 * Holds one dependency and the license that made it conflict; Lombok @Data gives field-based
 * equality, so a set of these drops repeated pairs.
 */
package org.example.license;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class LicenseConflict {

    private String conflictLicenseDependency;
    private String conflictLicense;

    @Override
    public String toString() {
        return "License(conflictLicenseDependency=" + getConflictLicenseDependency() + ", conflictLicense=" + getConflictLicense() + ")";
    }
}
