/*
 * Lombok-generated data holder pairing an artifact string with two string sets; the no-argument
 * constructor leaves both sets empty and mutable.
 */
package org.example.bloat.model;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class SingleModule {
    private String artifact;
    private Set<String> inheritDirectBloated = new HashSet<>();
    private Set<String> inheritIndirectBloated = new HashSet<>();

    public SingleModule(){

    }
    /**
     * Stores the given sets as passed, so a null argument leaves that field null instead of an
     * empty set.
     */
    public SingleModule(String artifact, Set<String> inheritDirectBloated, Set<String> inheritIndirectBloated){
        this.artifact = artifact;
        this.inheritDirectBloated = inheritDirectBloated;
        this.inheritIndirectBloated = inheritIndirectBloated;
    }

}
