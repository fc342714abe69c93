/*
 * Holds one reflective call being traced: the entry signature, the method containing the call, the
 * traced value, a depth and the invoke expression. ReflectionPathFinder reads getArg(0) from an
 * input's invokeExpr, so inputs need the six-argument constructor. The three-argument one, used
 * for result paths, leaves source and invokeExpr null and depth 0, so results carry the entry in
 * getEntrySignature and not in getSource.
 */
package org.example.reflect;

import sootup.core.jimple.common.expr.AbstractInvokeExpr;
import sootup.core.model.SootMethod;

public class ReflectionCallPath {
    private String source;
    private final String entrySignature; // 入度节点
    private final SootMethod method;  // 出度节点
    private int depth;
    private final String value;
    private AbstractInvokeExpr invokeExpr;

    public ReflectionCallPath(String source, String entrySignature, SootMethod method, int depth, String value, AbstractInvokeExpr invokeExpr) {
        this.source = source;
        this.entrySignature = entrySignature;
        this.method = method;
        this.depth = depth;
        this.value = value;
        this.invokeExpr = invokeExpr;
    }

    public ReflectionCallPath(String entrySignature, SootMethod method, String value) {
        this(null, entrySignature, method, 0, value, null);
    }

    public String getSource() {return source;}

    public String getEntrySignature() {return entrySignature;}

    public AbstractInvokeExpr getInvokeExpr() {
        return invokeExpr;
    }

    public SootMethod getMethod() {
        return method;
    }

    public int getDepth() {
        return depth;
    }

    public String getValue() {
        return value;
    }
}
