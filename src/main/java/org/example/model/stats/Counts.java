/*
 * Holds measurements in public mutable fields, filled by one of two constructors: the
 * seven-argument one sets the size, depth, loop and duration values, the two-argument one only a
 * line range, leaving every other field at zero.
 */
package org.example.model.stats;

public class Counts {
    public int classCount;
    public int methodCount;
    public int fieldCount;
    public long codeSize;
    public int maxDepth;
    public int maxLoops;
    public long duration;

    public int startLine;
    public int endLine;

    // Constructor
    public Counts(int classCount, int methodCount, int fieldCount, long codeSize, int maxDepth, int maxLoops, long duration) {
        this.classCount = classCount;
        this.methodCount = methodCount;
        this.fieldCount = fieldCount;
        this.codeSize = codeSize;
        this.maxDepth = maxDepth;
        this.maxLoops = maxLoops;
        this.duration = duration;
    }

    public Counts(int startLine, int endLine) {
        this.startLine = startLine;
        this.endLine = endLine;
    }


}
