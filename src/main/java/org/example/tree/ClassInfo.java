/*
 * Pairs a class name with its SootUp SootClass; both fields can be replaced through setters, and
 * nothing ties the name to the class.
 */
package org.example.tree;

import sootup.core.model.SootClass;

public class ClassInfo {

    private String name;
    private SootClass sootClass;

    public ClassInfo(String name, SootClass sootClass) {
        this.name = name;
        this.sootClass = sootClass;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SootClass getSootClass(){
        return sootClass;
    }

    public void setSootClass(SootClass sootClass) {
        this.sootClass = sootClass;
    }

}
