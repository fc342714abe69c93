/*
 * Holds pass and fail counts with the matching name sets, exposed only through getters.
 */
package org.example.model.stats;

import java.util.Set;

public class Summary {
    int passed;
    int failed;
    Set<String> passedNames;
    Set<String> failedNames;

    /**
     * failedNames comes before passedNames, the reverse of the field order; the sets are kept by
     * reference, so caller changes show through the getters.
     */
    public Summary(int passed, int failed, Set<String> failedNames, Set<String> passedNames){
        this.passed = passed;
        this.failed = failed;
        this.failedNames = failedNames;
        this.passedNames = passedNames;
    }


    public int getPassed() {
        return passed;
    }

    public int getFailed() {
        return failed;
    }

    public Set<String> getPassedNames() {
        return passedNames;
    }

    public Set<String> getFailedNames() {
        return failedNames;
    }

}
