/*
 * Pairs an fj.Unit with a SootMethod. Both fields are package-visible, and only the constructor
 * shown assigns them.
 */
package org.example.reflect;

import fj.Unit;

import sootup.core.model.SootMethod;

public class UnitMethodPair {
    Unit unit;
    SootMethod method;
    public UnitMethodPair(Unit unit, SootMethod method) {
        this.unit = unit;
        this.method = method;
    }

    public Unit getUnit() {
        return unit;
    }

    public SootMethod getMethod() {
        return method;
    }
}
