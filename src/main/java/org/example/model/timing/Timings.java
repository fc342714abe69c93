/*
 * Holds one long duration per analysis stage; Lombok @Data adds getters, setters, equals and
 * hashCode.
 */
package org.example.model.timing;

import lombok.Data;

/*
Record time information
 */
@Data
public class Timings {
    private long configSootTime;
    private long buildClassExtendGraphTime;
    private long buildCallGraphTime;
    private long levelTime;
    private long stringTime;
    private long licenseCheckTime;
    private long bugCheckTime;
    private long maintenanceTimeCheckTime;
    private long checkTime;
    private long repairTime;
    private long mvnTestTime;

    /**
     * Written by hand, so Lombok generates no toString; it uses the label Time and lists the
     * values through their getters in declaration order.
     */
    @Override
    public String toString() {
        return "Time(configSootTime=" + getConfigSootTime() + ", buildClassExtendGraphTime=" + getBuildClassExtendGraphTime()
                + ", buildCallGraphTime=" + getBuildCallGraphTime() + ", levelTime=" + getLevelTime()
                + ", stringTime=" + getStringTime() + ", licenseCheckTime=" + getLicenseCheckTime()
                + ", bugCheckTime=" + getBugCheckTime() + ", maintenanceTimeCheckTime=" + getMaintenanceTimeCheckTime()
                + ", checkTime=" + getCheckTime() + ", repairTime=" + getRepairTime()
                + ", mvnTestTime=" + getMvnTestTime() + ")";
    }

    /**
     * With this explicit constructor present, Lombok generates no other one, so every instance
     * must pass all eleven values in this positional order. Swapping two adjacent arguments still
     * compiles, since all are long.
     */
    public Timings(long configSootTime, long buildClassExtendGraphTime, long buildCallGraphTime, long levelTime, long stringTime, long licenseCheckTime, long bugCheckTime, long maintenanceTimeCheckTime, long checkTime, long repairTime, long mvnTestTime) {
        this.configSootTime = configSootTime;
        this.buildClassExtendGraphTime = buildClassExtendGraphTime;
        this.buildCallGraphTime = buildCallGraphTime;
        this.levelTime = levelTime;
        this.stringTime = stringTime;
        this.licenseCheckTime = licenseCheckTime;
        this.bugCheckTime = bugCheckTime;
        this.maintenanceTimeCheckTime = maintenanceTimeCheckTime;
        this.checkTime = checkTime;
        this.repairTime = repairTime;
        this.mvnTestTime = mvnTestTime;
    }
}
