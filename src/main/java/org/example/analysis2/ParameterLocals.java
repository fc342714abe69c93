/*
 * Lists, by parameter index, the locals that a SootUp body's identity statements assign from a
 * JParameterRef; other identity statements, such as this, are skipped.
 */
package org.example.analysis2;

import java.util.ArrayList;
import java.util.List;

import sootup.core.jimple.basic.Local;
import sootup.core.jimple.common.ref.JParameterRef;
import sootup.core.jimple.common.stmt.JIdentityStmt;
import sootup.core.jimple.common.stmt.Stmt;
import sootup.core.model.Body;

public class ParameterLocals {
    public static List<Local> getParameterLocals(Body body){
        List<Local> parameterLocals = new ArrayList<>();

        for (Stmt stmt : body.getStmts()) {
            if (stmt instanceof JIdentityStmt) {
                JIdentityStmt identityStmt = (JIdentityStmt) stmt;
                if (identityStmt.getRightOp() instanceof JParameterRef) {
                    // add(index, element) inserts, so the indices must arrive in ascending order;
                    // index 1 before 0 throws IndexOutOfBoundsException.
                    parameterLocals.add(((JParameterRef)identityStmt.getRightOp()).getIndex(), (Local) identityStmt.getLeftOp());
                }
            }
        }

        return parameterLocals;
    }
}
