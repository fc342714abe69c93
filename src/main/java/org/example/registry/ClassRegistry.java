/*
 * Keeps two static sets of ClassTree objects shared by every instance. The getters return the live
 * sets themselves, while getAllClasses builds a new set with the union of both.
 */
package org.example.registry;

import java.util.HashSet;
import java.util.Set;

import org.example.tree.ClassTree;

public class ClassRegistry {

    public static Set<ClassTree>primaryClasses = new HashSet<>();
    public static Set<ClassTree> secondaryClasses = new HashSet<>();

    public Set<ClassTree> getPrimaryClasses() {
        return primaryClasses;
    }

    public Set<ClassTree> getSecondaryClasses() {
        return secondaryClasses;
    }

    public Set<ClassTree> getAllClasses(){
        Set<ClassTree> allClasses = new HashSet<>();
        allClasses.addAll(primaryClasses);
        allClasses.addAll(secondaryClasses);
        return allClasses;
    }
}
