/*
 * Evaluates string-building calls in Jimple bodies with the values known so far, so that text
 * assembled at run time can be matched against known class names, following one tracked local per
 * ReflectionCallPath entry. analyzeEntries starts each entry in the entry's method with the
 * entry's local and calls trackStringFlow pass after pass. A pass does one of three things: it
 * hops into a project method that receives the tracked local as an argument, it returns true when
 * the modelled StringBuilder or StringBuffer text equals a name in ProjectDependencyAnalyzer's
 * class sets, or it returns false after the whole body. Passes share folded ints in intConstants,
 * known strings in stringValues and stringConstants, and one modelled builder and buffer. Entries
 * stopped by the depth bound or by a repeated hop collect in results.
 */
package org.example.reflect;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.analysis2.ParameterLocals;
import org.example.callgraph.InheritanceGraph;
import org.example.loader.ProjectLoader;
import org.example.model.ClassRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sootup.core.jimple.basic.Immediate;
import sootup.core.jimple.basic.Local;
import sootup.core.jimple.basic.Value;
import sootup.core.jimple.common.constant.IntConstant;
import sootup.core.jimple.common.constant.StringConstant;
import sootup.core.jimple.common.expr.AbstractBinopExpr;
import sootup.core.jimple.common.expr.AbstractInstanceInvokeExpr;
import sootup.core.jimple.common.expr.AbstractInvokeExpr;
import sootup.core.jimple.common.expr.JAddExpr;
import sootup.core.jimple.common.expr.JDivExpr;
import sootup.core.jimple.common.expr.JMulExpr;
import sootup.core.jimple.common.expr.JSubExpr;
import sootup.core.jimple.common.stmt.JAssignStmt;
import sootup.core.jimple.common.stmt.Stmt;
import sootup.core.model.Body;
import sootup.core.model.SootMethod;
import sootup.core.signatures.MethodSignature;
import sootup.java.core.jimple.basic.JavaLocal;

/**
 * Instances hold per-run state, but stringApis and stringValues are static, so a second analyzer
 * shares both and keeps adding to them. A run needs setEntries before analyzeEntries, because the
 * loop iterates entries; getResults then reads what analyzeEntries added.
 */
public class StringFlowAnalyzer {
    private static final Logger log = LoggerFactory.getLogger(StringFlowAnalyzer.class);

    /**
     * Method signatures that the scan treats as string operations; each must match
     * MethodSignature.toString() text exactly, as in the switch cases, for example
     * <java.lang.String: int length()>. A call whose signature is absent here is never counted or
     * interpreted, even when the switch has a case for it. Each constructor adds the YAML list
     * again; because this is a set, repeated entries change nothing.
     */
    public static Set<String> stringApis = new HashSet<>();
    /**
     * Folded int values, keyed by the method signature text followed by the local's text, for
     * example "<a.B: void m()>$i0" mapped to 5. Binary expression folding and the int-returning
     * string calls fill it, and index arguments are read from it. Nothing here clears it, so
     * values stay across passes and entries, and a rescan of the same method overwrites the same
     * keys.
     */
    public Map<String, IntConstant> intConstants = new HashMap<>();

    /**
     * Set by setEntries. analyzeEntries iterates it, so it must be set first or the loop throws
     * NullPointerException.
     */
    private Set<ReflectionCallPath> entries;
    /**
     * Entries whose tracking loop ended through the depth bound or the repeated-hop check. An
     * entry whose loop ended only because a pass returned true is not added.
     */
    private final Set<ReflectionCallPath> results = new HashSet<>();

    /**
     * The method and local that the next pass scans. analyzeEntries seeds them from the entry, and
     * trackStringFlow moves them to the callee and its parameter local when it hops; this is how a
     * hop carries over to the next pass.
     */
    private SootMethod currentMethod;
    private String currentVar;
    /**
     * The caller's signature and tracked local, written just before a hop and compared in
     * analyzeEntries with the new current pair. They are not reset per entry, so they keep the
     * last hop of an earlier entry until the next hop. previousMethodSig starts as null, which no
     * signature text equals.
     */
    private String previousMethodSig = null;
    private String previousVar = null;

    /**
     * Keyed by the local's text alone, without a method signature. A local with the same name in
     * another method therefore reads and overwrites the same entry. Every base lookup in the
     * switch goes through this map. It is cleared at the start of each entry.
     */
    private final Map<String, String> stringConstants = new HashMap<>();
    /**
     * Only one builder and one buffer are modelled at a time. Both are cleared at the start of
     * each entry but not between hops, so text started in a caller keeps growing in a callee, and
     * a new <init> case replaces the previous object.
     */
    private StringBuilder builder = null;
    private StringBuffer buffer = null;

    /**
     * Loads stringApis from the YAML resource on every construction.
     */
    public StringFlowAnalyzer() {
        this.loadStringApis();
    }
    /**
     * Known string values, keyed like intConstants by method signature text plus local text. The
     * map is static and nothing here clears it, so values survive across passes, entries and
     * instances. String results of the switch are written here but not into stringConstants. For
     * example, r2 = r1.substring(1) with r1 known as "abc" stores "bc" under the signature plus
     * "r2". That value becomes readable as a receiver only when a later statement or a later pass
     * meets an assignment to r2 again.
     */
    private static final Map<String, String> stringValues = new HashMap<>();

    /**
     * Stores the given set itself. analyzeEntries iterates it, and results holds members of it.
     */
    public void setEntries(Set<ReflectionCallPath> entries) {
        this.entries = entries;
    }

    /**
     * Reads the classpath resource stringManipulation.yml through Jackson as a YAML list of
     * strings and adds every item to stringApis.
     */
    private void loadStringApis() {
        ObjectMapper objectMapper = new ObjectMapper(new YAMLFactory());
        try {
            CollectionType collectionType = objectMapper.getTypeFactory().constructCollectionType(List.class, String.class);
            List<String> methodSignatures = objectMapper.readValue(StringFlowAnalyzer.class.getClassLoader().getResourceAsStream("stringManipulation.yml"), collectionType);
            stringApis.addAll(methodSignatures);
        } catch (IOException e) {
            // Only IOException is caught here, and the log line carries no exception detail.
            // stringApis keeps whatever it held before, so if it stays empty, no call is counted
            // or interpreted.
            log.error("Add string manipulation Api failed");
        }
    }
    /**
     * Runs the tracking loop for each entry in turn, with each pass being one trackStringFlow call
     * on the current method and local. The loop ends when a pass returns true, when count exceeds
     * maxDepth, or when a hop lands on the same signature and local name it left; with maxDepth 3,
     * at most four passes run. A pass that returns false without hopping leaves the current pair
     * unchanged, so the next pass rescans the same body. That rescan is how values stored in
     * stringValues on the previous pass reach stringConstants.
     */
    public void analyzeEntries(int maxDepth) {
        for (ReflectionCallPath entry : entries) {
            int count = 0;
            String entryPoint = entry.getEntrySignature();
            currentMethod = entry.getMethod();
            currentVar = entry.getValue();
            // The builder, the buffer and the per-local string map start empty for each entry.
            // intConstants, stringValues and the previous pair carry over from earlier entries.
            builder = null;
            buffer = null;
            stringConstants.clear();

            boolean done;
            do {
                // trackStringFlow receives the field currentVar and may itself replace
                // currentMethod and currentVar before returning false. The next iteration
                // therefore follows the hop through the fields.
                done = trackStringFlow(currentMethod, currentVar, entryPoint);
                count++;

                // Checked after every pass, even one that returned true. Example of the second
                // test: a method f passes its tracked local r0 to f again, whose parameter local
                // is also r0; previous and current are then both f with r0, so the entry is added
                // and the loop stops. The && keeps previousVar from being read while
                // previousMethodSig differs, which covers its initial null.
                if (count > maxDepth || (currentMethod.getSignature().toString().equals(previousMethodSig) && previousVar.equals(currentVar))) {
                    results.add(entry);
                    break;
                }
            } while (!done);
        }
    }

    /**
     * Scans one body and updates the shared maps as it goes. It returns false and sets up a hop as
     * soon as a call passes the tracked local to a concrete project method. It returns true when
     * the builder or buffer text after a listed call equals a known class name, and otherwise
     * returns false after the last statement. entrySignature is used only for the log line and the
     * inheritance edge.
     */
    public boolean trackStringFlow(SootMethod method, String currentVar, String entrySignature) {
        Body body = method.getBody();
        String currentMethodSig = method.getSignature().toString();
        // lastVar keeps the name passed in for the whole scan; assignments to other locals never
        // change which argument text triggers a hop.
        String lastVar = currentVar;
        // Statements are visited in the body's list order, not along control flow. Both branches
        // of an if therefore contribute, and a loop body is seen once per pass.
        for (Stmt stmt : body.getStmts()) {
            if (stmt instanceof JAssignStmt) {
                JAssignStmt assignStmt = (JAssignStmt) stmt;
                Value leftOp = assignStmt.getLeftOp();
                Value rightOp = assignStmt.getRightOp();

                // Folds +, -, * and / when both operands have int values and stores the result
                // under the signature plus the left local. Example: with "<a.B: void m()>$i0"
                // mapped to 5 in intConstants, $i1 = $i0 + 3 stores 8 for $i1. Two literal
                // operands are not folded, because each branch below starts from a local operand.
                if (rightOp instanceof AbstractBinopExpr) {
                    AbstractBinopExpr binopExpr = (AbstractBinopExpr) rightOp;
                    Immediate op1 = binopExpr.getOp1();
                    Immediate op2 = binopExpr.getOp2();
                    IntConstant intConstant1 = null;
                    IntConstant intConstant2 = null;

                    // When op1 is a local, op2 may supply a literal. A local op1 without a stored
                    // value leaves intConstant1 null, and nothing is stored.
                    if (op1 instanceof JavaLocal) {
                        IntConstant intConstant = intConstants.get(currentMethodSig + op1);
                        if (intConstant != null) {
                            intConstant1 = intConstant;
                        }
                        if (op2 instanceof IntConstant) {
                            intConstant2 = (IntConstant) op2;
                        }
                    }

                    // When both operands are locals, each is looked up by its own key. A literal
                    // op1 counts only here, paired with a local op2.
                    if (op2 instanceof JavaLocal) {
                        IntConstant intConstant = intConstants.get(currentMethodSig + op2);
                        if (intConstant != null) {
                            intConstant2 = intConstant;
                        }
                        if (op1 instanceof IntConstant) {
                            intConstant1 = (IntConstant) op1;
                        }
                    }

                    // Any other binary operator, such as remainder, is ignored, and an earlier
                    // value stored for the left local stays.
                    if (rightOp instanceof JSubExpr) {
                        if (intConstant1 != null && intConstant2 != null) {
                            intConstants.put(currentMethodSig + leftOp, intConstant1.subtract(intConstant2));
                        }
                    } else if (rightOp instanceof JAddExpr) {
                        if (intConstant1 != null && intConstant2 != null) {
                            intConstants.put(currentMethodSig + leftOp, intConstant1.add(intConstant2));
                        }
                    } else if (rightOp instanceof JMulExpr) {
                        if (intConstant1 != null && intConstant2 != null) {
                            intConstants.put(currentMethodSig + leftOp, intConstant1.multiply(intConstant2));
                        }
                    } else if (rightOp instanceof JDivExpr) {
                        if (intConstant1 != null && intConstant2 != null) {
                            intConstants.put(currentMethodSig + leftOp, intConstant1.divide(intConstant2));
                        }
                    }
                }

                // 获取非invoke语句的字符串常量
                String value = stringValues.get(currentMethodSig + leftOp);
                // This check runs for every assignment, including ones whose right side is a call.
                // A result the switch stored under this signature and left local on an earlier
                // pass therefore reaches stringConstants here, before the call runs again. A
                // stored value also takes precedence over a literal: with r1 = "a" followed by r1
                // = "b" in one method, the second statement finds "a" and copies it again.
                if (value != null) {
                    stringConstants.put(leftOp.toString(), value);
                } else if (rightOp instanceof StringConstant) {
                    String constantValue = ((StringConstant) rightOp).getValue();
                    // A literal is recorded twice. It goes into stringValues under signature plus
                    // local, so later passes find it at the check above, and into stringConstants
                    // by local text alone, which the switch reads for receivers.
                    stringValues.put(currentMethodSig + leftOp, constantValue);
                    stringConstants.put(leftOp.toString(), constantValue);
                }
            }

            // Any statement that contains a call is handled here, whether the call stands alone or
            // is the right side of an assignment already handled above.
            if (stmt.containsInvokeExpr()) {
                AbstractInvokeExpr invokeExpr = stmt.getInvokeExpr();
                // 判断 invoke 的参数值是不是 之前提到的值，进行过程间追溯
                for (int i = 0; i < invokeExpr.getArgs().size(); i++) {
                    // The tracked local is matched by its printed name against each argument. The
                    // receiver of an instance call is not among the arguments, so a call on the
                    // tracked local itself is not followed. Only the first matching argument with
                    // a usable callee leads to a hop.
                    if (invokeExpr.getArg(i).toString().equals(lastVar)) {
                        SootMethod invokeMethod = ProjectLoader.methodsBySignature.get(invokeExpr.getMethodSignature().toString());
                        // Callees absent from ProjectLoader.methodsBySignature, non-concrete ones
                        // and ones reported as built-in are not followed. The remaining arguments
                        // are still checked, and the statement then goes on to the string API
                        // handling.
                        if (invokeMethod != null && invokeMethod.isConcrete() && !invokeMethod.isBuiltInMethod()) {
                            List<Local> paraLocals = ParameterLocals.getParameterLocals(invokeMethod.getBody());
                            // Argument position i maps to the callee's parameter local at the same
                            // position, whose name becomes the tracked name in the callee.
                            // Example: call(x, y) with y tracked and parameters a, b makes b
                            // tracked.
                            Local paraLocal = paraLocals.get(i);
                            // The caller pair is saved before the fields move, so analyzeEntries
                            // can detect a hop that lands on the same signature and name.
                            previousMethodSig = currentMethod.getSignature().toString();
                            previousVar = this.currentVar;
                            currentMethod = ProjectLoader.methodsBySignature.get(invokeExpr.getMethodSignature().toString());
                            this.currentVar = paraLocal.getName();
                            // Returning here skips the rest of this statement, including its
                            // string API handling, and every later statement of the caller. The
                            // next pass starts the callee's body from its first statement.
                            return false;
                        }
                    }
                }

                // 判断 caller 是 method signature 且在添入列表内
                if (stringApis.contains(invokeExpr.getMethodSignature().toString())) {
                    // 记录方法调用量
                    String methodSignature = invokeExpr.getMethodSignature().toString();
                    // Counts each interpreted call by signature in ClassRegistry.nameCounts,
                    // starting at 1 and adding 1 each time. A method rescanned on several passes
                    // counts its calls again on each pass. The count is taken before the try, so a
                    // call that then throws is still counted.
                    Integer count = ClassRegistry.nameCounts.get(methodSignature);
                    if (count != null) {
                        count++;
                        ClassRegistry.nameCounts.put(methodSignature, count);
                    } else {
                        ClassRegistry.nameCounts.put(methodSignature, 1);
                    }
                    // Integer.parseInt throws NumberFormatException when an argument is a local
                    // without a folded value, such as "$i0", and an index past the text known so
                    // far throws StringIndexOutOfBoundsException. The catch below then drops only
                    // the current statement, including the class-name check after the switch, and
                    // the scan goes on.
                    try {
                        // Each case evaluates one library call with the values known so far.
                        // Receivers of String calls come from stringConstants by local text, while
                        // builder and buffer calls act on the single modelled object. Argument
                        // text has double quotes removed. Some cases first look up an index
                        // argument in intConstants under signature plus that text and parse it
                        // otherwise; others parse it directly, so a literal 2 gives 2. Int results
                        // go to intConstants and String or char results to stringValues, under
                        // signature plus the left local; a call that is not the right side of an
                        // assignment stores nothing.
                        switch (methodSignature) {
                            // Example: with r1 known as "abc", $i0 = r1.length() stores 3 for $i0.
                            // An unknown receiver leaves no entry, so a later use of $i0 as an
                            // index falls back to parsing "$i0" and throws.
                            case "<java.lang.String: int length()>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int length = baseValue.length();
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(length));
                                        }
                                    }
                                }
                                break;
                            // Example: with r1 known as "hello", $c0 = r1.charAt(1) stores the
                            // one-character string "e" in stringValues. The character is later
                            // usable as string text, not as an int.
                            case "<java.lang.String: char charAt(int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar = invokeExpr.getArg(0).toString().replace("\"", "");
                                        char charAt;
                                        int index;
                                        IntConstant intConstant = intConstants.get(currentMethodSig + indexVar);
                                        if (intConstant != null) {
                                            index = intConstant.getValue();
                                        } else {
                                            index = Integer.parseInt(indexVar);
                                        }
                                        // An index outside the string throws
                                        // StringIndexOutOfBoundsException, and the catch below
                                        // drops the statement.
                                        charAt = baseValue.charAt(index);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), String.valueOf(charAt));
                                        }
                                    }
                                }
                                break;
                            // Stores the code point as an int, for example 101 for "hello" at
                            // index 1.
                            case "<java.lang.String: int codePointAt(int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar = invokeExpr.getArg(0).toString().replace("\"", "");
                                        int codePointAt;
                                        int index;
                                        IntConstant intConstant = intConstants.get(currentMethodSig + indexVar);
                                        if (intConstant != null) {
                                            index = intConstant.getValue();
                                        } else {
                                            index = Integer.parseInt(indexVar);
                                        }
                                        codePointAt = baseValue.codePointAt(index);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(codePointAt));
                                        }
                                    }
                                }
                                break;
                            // The argument is its printed text with double quotes removed. r1
                            // known as "b" compared with the literal "a" therefore stores 1, the
                            // difference of the first unequal characters.
                            case "<java.lang.String: int compareTo(java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int comparison = baseValue.compareTo(invokeExpr.getArg(0).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(comparison));
                                        }
                                    }
                                }
                                break;
                            // Same argument rule as compareTo; "ABC" against the literal "abc"
                            // stores 0.
                            case "<java.lang.String: int compareToIgnoreCase(java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int comparison = baseValue.compareToIgnoreCase(invokeExpr.getArg(0).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(comparison));
                                        }
                                    }
                                }
                                break;
                            // Char literals appear as int codes, so indexOf('.') arrives as 46.
                            // With r1 known as "a.b" the stored result is 1, and a character that
                            // does not occur stores -1, as the library call returns.
                            case "<java.lang.String: int indexOf(int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int indexOf = baseValue.indexOf(Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", "")));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(indexOf));
                                        }
                                    }
                                }
                                break;
                            // Both the char code and the start index may come from intConstants or
                            // be parsed. With "a.b.c", code 46 and start 2, the result is 3.
                            case "<java.lang.String: int indexOf(int,int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar1 = invokeExpr.getArg(0).toString().replace("\"", "");
                                        String indexVar2 = invokeExpr.getArg(1).toString().replace("\"", "");
                                        int index1;
                                        int index2;
                                        IntConstant intConstant1 = intConstants.get(currentMethodSig + indexVar1);
                                        if (intConstant1 != null) {
                                            index1 = intConstant1.getValue();
                                        } else {
                                            index1 = Integer.parseInt(indexVar1);
                                        }
                                        IntConstant intConstant2 = intConstants.get(currentMethodSig + indexVar2);
                                        if (intConstant2 != null) {
                                            index2 = intConstant2.getValue();
                                        } else {
                                            index2 = Integer.parseInt(indexVar2);
                                        }
                                        int indexOf = baseValue.indexOf(index1, index2);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(indexOf));
                                        }
                                    }
                                }
                                break;
                            // With "a.b.c" and code 46 this stores 3, the position of the last
                            // dot.
                            case "<java.lang.String: int lastIndexOf(int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int lastIndexOf = baseValue.lastIndexOf(Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", "")));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(lastIndexOf));
                                        }
                                    }
                                }
                                break;
                            // The second argument is the position to search backward from; with
                            // "a.b.c", 46 and 2 the result is 1.
                            case "<java.lang.String: int lastIndexOf(int,int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar1 = invokeExpr.getArg(0).toString().replace("\"", "");
                                        String indexVar2 = invokeExpr.getArg(1).toString().replace("\"", "");
                                        int index1;
                                        int index2;
                                        IntConstant intConstant1 = intConstants.get(currentMethodSig + indexVar1);
                                        if (intConstant1 != null) {
                                            index1 = intConstant1.getValue();
                                        } else {
                                            index1 = Integer.parseInt(indexVar1);
                                        }
                                        IntConstant intConstant2 = intConstants.get(currentMethodSig + indexVar2);
                                        if (intConstant2 != null) {
                                            index2 = intConstant2.getValue();
                                        } else {
                                            index2 = Integer.parseInt(indexVar2);
                                        }
                                        int lastIndexOf = baseValue.lastIndexOf(index1, index2);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(lastIndexOf));
                                        }
                                    }
                                }
                                break;
                            // The searched text is the argument's literal content; "a.b" searched
                            // for "b" gives 2.
                            case "<java.lang.String: int indexOf(java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int indexOf = baseValue.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(indexOf));
                                        }
                                    }
                                }
                                break;
                            // Unlike the int-code overloads, the start index here is parsed
                            // straight from its text without an intConstants lookup, so a local
                            // start throws NumberFormatException.
                            case "<java.lang.String: int indexOf(java.lang.String,int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int indexOf = baseValue.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""), Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", "")));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(indexOf));
                                        }
                                    }
                                }
                                break;
                            case "<java.lang.String: int lastIndexOf(java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int lastIndexOf = baseValue.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(lastIndexOf));
                                        }
                                    }
                                }
                                break;
                            // The from-index is parsed the same way as in indexOf(String,int), so
                            // only a literal works.
                            case "<java.lang.String: int lastIndexOf(java.lang.String,int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        int lastIndexOf = baseValue.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""), Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", "")));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(lastIndexOf));
                                        }
                                    }
                                }
                                break;
                            // Example: "hello" with start 1 stores "ello". A start beyond the
                            // length throws StringIndexOutOfBoundsException, which the catch
                            // handles.
                            case "<java.lang.String: java.lang.String substring(int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar = invokeExpr.getArg(0).toString().replace("\"", "");
                                        int index;
                                        IntConstant intConstant = intConstants.get(currentMethodSig + indexVar);
                                        if (intConstant != null) {
                                            index = intConstant.getValue();
                                        } else {
                                            index = Integer.parseInt(indexVar);
                                        }
                                        String substring = baseValue.substring(index);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), substring);
                                        }
                                    }
                                }
                                break;
                            // Only a start below the end is evaluated: "hello" with 1 and 3 stores
                            // "el". Equal bounds, which would give the empty string, and reversed
                            // bounds store nothing, and an end past the length still throws.
                            case "<java.lang.String: java.lang.String substring(int,int)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String indexVar1 = invokeExpr.getArg(0).toString().replace("\"", "");
                                        String indexVar2 = invokeExpr.getArg(1).toString().replace("\"", "");
                                        int start;
                                        int end;
                                        IntConstant intConstant1 = intConstants.get(currentMethodSig + indexVar1);
                                        if (intConstant1 != null) {
                                            start = intConstant1.getValue();
                                        } else {
                                            start = Integer.parseInt(indexVar1);
                                        }
                                        IntConstant intConstant2 = intConstants.get(currentMethodSig + indexVar2);
                                        if (intConstant2 != null) {
                                            end = intConstant2.getValue();
                                        } else {
                                            end = Integer.parseInt(indexVar2);
                                        }
                                        if (start < end) {
                                            String substring = baseValue.substring(start, end);
                                            if (stmt instanceof JAssignStmt) {
                                                JAssignStmt assignStmt = (JAssignStmt) stmt;
                                                stringValues.put(currentMethodSig + assignStmt.getLeftOp(), substring);
                                            }
                                        }
                                    }
                                }
                                break;
                            // The argument text with quotes removed is appended, so r1 known as
                            // "a." concatenated with the literal "b" stores "a.b".
                            case "<java.lang.String: java.lang.String concat(java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String concatenatedString = baseValue.concat(invokeExpr.getArg(0).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), concatenatedString);
                                        }
                                    }
                                }
                                break;
                            case "<java.lang.String: java.lang.String replace(char,char)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        // Char arguments are int constants holding the character codes.
                                        String replacedString = baseValue.replace((char) Integer.parseInt(invokeExpr.getArg(0).toString()), (char) Integer.parseInt(invokeExpr.getArg(1).toString()));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), replacedString);
                                        }
                                    }
                                }
                                break;
                            // Java regular expression rules apply to the first argument; "abab"
                            // with "b" and "x" gives "axab".
                            case "<java.lang.String: java.lang.String replaceFirst(java.lang.String,java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String replacedString = baseValue.replaceFirst(invokeExpr.getArg(0).toString().replace("\"", ""), invokeExpr.getArg(1).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), replacedString);
                                        }
                                    }
                                }
                                break;
                            // Same reading as replaceFirst, but every match is replaced; "abab"
                            // with "b" and "x" gives "axax".
                            case "<java.lang.String: java.lang.String replaceAll(java.lang.String,java.lang.String)>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String replacedString = baseValue.replaceAll(invokeExpr.getArg(0).toString().replace("\"", ""), invokeExpr.getArg(1).toString().replace("\"", ""));
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), replacedString);
                                        }
                                    }
                                }
                                break;
                            // Locale.ROOT makes the result independent of the default locale; for
                            // example "I" lowers to "i" even under a Turkish default.
                            case "<java.lang.String: java.lang.String toLowerCase()>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String lowerCaseString = baseValue.toLowerCase(Locale.ROOT);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), lowerCaseString);
                                        }
                                    }
                                }
                                break;
                            case "<java.lang.String: java.lang.String toUpperCase()>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String upperCaseString = baseValue.toUpperCase(Locale.ROOT);
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), upperCaseString);
                                        }
                                    }
                                }
                                break;
                            // Removes leading and trailing characters up to U+0020, so " a.b "
                            // stores "a.b".
                            case "<java.lang.String: java.lang.String trim()>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        String trimmedString = baseValue.trim();
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), trimmedString);
                                        }
                                    }
                                }
                                break;
                            // Copies the known receiver value to the left local unchanged.
                            case "<java.lang.String: java.lang.String toString()>":
                                if (invokeExpr instanceof AbstractInstanceInvokeExpr) {
                                    Local base = ((AbstractInstanceInvokeExpr) invokeExpr).getBase();
                                    String baseValue = stringConstants.get(base.toString());
                                    if (baseValue != null) {
                                        if (stmt instanceof JAssignStmt) {
                                            JAssignStmt assignStmt = (JAssignStmt) stmt;
                                            stringValues.put(currentMethodSig + assignStmt.getLeftOp(), baseValue);
                                        }
                                    }
                                }
                                break;
                            case "<java.lang.String: java.lang.String valueOf(boolean)>":
                            case "<java.lang.String: java.lang.String valueOf(char)>":
                            case "<java.lang.String: java.lang.String valueOf(java.lang.Object)>":
                                // A static call: the known value of the argument is the result.
                                String valueOfString = stringConstants.get(invokeExpr.getArg(0).toString());
                                if (valueOfString != null && stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), valueOfString);
                                }
                                break;
                            // When the argument has no known value, builder is left as it was,
                            // which may be null or a builder from earlier statements or from a
                            // caller.
                            case "<java.lang.StringBuilder: void <init>(java.lang.String)>":
                                Value value = invokeExpr.getArg(0);
                                // A literal argument is its own value; a local needs a known one.
                                String baseValue = value instanceof StringConstant ? ((StringConstant) value).getValue() : stringConstants.get(value.toString());
                                if (baseValue != null) {
                                    builder = new StringBuilder(baseValue);
                                }
                                break;
                            // Replaces any earlier builder with an empty one, dropping the text
                            // collected so far.
                            case "<java.lang.StringBuilder: void <init>()>":
                                builder = new StringBuilder();
                                break;
                            // Appends only text it can resolve, so an unresolved local adds
                            // nothing and the builder holds the other pieces joined without it. A
                            // literal's text comes from toString with quotes removed, whereas the
                            // constructor case uses getValue.
                            case "<java.lang.StringBuilder: java.lang.StringBuilder append(java.lang.String)>":
                                if (builder == null) {
                                    break;
                                }
                                value = invokeExpr.getArg(0);
                                if (value instanceof StringConstant) {
                                    builder.append(value.toString().replace("\"", ""));
                                } else {
                                    baseValue = stringConstants.get(value.toString());
                                    if (baseValue != null) {
                                        builder.append(baseValue);
                                    }
                                }
                                break;
                            case "<java.lang.StringBuilder: java.lang.StringBuilder append(char)>":
                                if (builder == null) {
                                    break;
                                }
                                value = invokeExpr.getArg(0);
                                // A literal char is an int constant holding the character code.
                                if (value instanceof IntConstant) {
                                    builder.append((char) ((IntConstant) value).getValue());
                                } else {
                                    baseValue = stringConstants.get(value.toString());
                                    if (baseValue != null) {
                                        builder.append(baseValue);
                                    }
                                }
                                break;
                            // The code point is parsed from the argument text, so only a literal
                            // works; 97 appends "a".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder appendCodePoint(int)>":
                                if (builder == null) {
                                    break;
                                }
                                builder.appendCodePoint(Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", "")));
                                break;
                            // Bounds come from intConstants or from literals; "abcde" with 1 and 3
                            // leaves "ade".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder delete(int,int)>":
                                if (builder == null) {
                                    break;
                                }
                                String startVar = invokeExpr.getArg(0).toString().replace("\"", "");
                                String endVar = invokeExpr.getArg(1).toString().replace("\"", "");
                                int start;
                                int end;
                                if (intConstants.get(currentMethodSig + startVar) != null) {
                                    start = intConstants.get(currentMethodSig + startVar).getValue();
                                } else {
                                    start = Integer.parseInt(startVar);
                                }
                                if (intConstants.get(currentMethodSig + endVar) != null) {
                                    end = intConstants.get(currentMethodSig + endVar).getValue();
                                } else {
                                    end = Integer.parseInt(endVar);
                                }
                                builder.delete(start, end);
                                break;
                            // The index is parsed from literal text only; "abc" with 1 leaves
                            // "ac".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder deleteCharAt(int)>":
                                if (builder == null) {
                                    break;
                                }
                                builder.deleteCharAt(Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", "")));
                                break;
                            // Bounds are parsed literals, and the replacement is the argument's
                            // text without quotes; "abcde" with 1, 3 and "X" gives "aXde".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder replace(int,int,java.lang.String)>":
                                if (builder == null) {
                                    break;
                                }
                                int start1 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                int end1 = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                String replacement = invokeExpr.getArg(2).toString().replace("\"", "");
                                builder.replace(start1, end1, replacement);
                                break;
                            // The offset is parsed from literal text, and the inserted text is the
                            // argument's printed form with quotes removed; inserting "x" at 1 in
                            // "ab" gives "axb".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder insert(int,java.lang.String)>":
                                if (builder == null) {
                                    break;
                                }
                                int offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                String str = invokeExpr.getArg(1).toString().replace("\"", "");
                                builder.insert(offset, str);
                                break;
                            // The char arrives as an int code and is parsed without quote removal;
                            // 46 at offset 1 turns "ab" into "a.b".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder insert(int,char)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char ch = (char) Integer.parseInt(invokeExpr.getArg(1).toString());
                                builder.insert(offset, ch);
                                break;
                            // Inserts the decimal text of the parsed int; 7 at offset 0 in "ab"
                            // gives "7ab".
                            case "<java.lang.StringBuilder: java.lang.StringBuilder insert(int,int)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                int anInt = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                builder.insert(offset, anInt);
                                break;
                            // Searches the modelled builder text and stores the int result for the
                            // left local, or -1 when the text does not occur.
                            case "<java.lang.StringBuilder: int indexOf(java.lang.String)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = builder.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(offset));
                                }
                                break;
                            // The from-index is parsed from literal text before the search, so a
                            // local index throws into the catch.
                            case "<java.lang.StringBuilder: int indexOf(java.lang.String,int)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                offset = builder.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""), offset);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(offset));
                                }
                                break;
                            case "<java.lang.StringBuilder: int lastIndexOf(java.lang.String)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = builder.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getRightOp(), String.valueOf(offset));
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(offset));
                                }
                                break;
                            // As in the forward search, the from-index must be a literal; "a.b.c"
                            // searched backward for "." from 2 gives 1.
                            case "<java.lang.StringBuilder: int lastIndexOf(java.lang.String,int)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                offset = builder.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""), offset);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(offset));
                                }
                                break;
                            // Reverses the modelled text in place, so "ab" becomes "ba" for every
                            // later builder call and for the class-name check.
                            case "<java.lang.StringBuilder: java.lang.StringBuilder reverse()>":
                                if (builder == null) {
                                    break;
                                }
                                builder.reverse();
                                break;
                            // Unlike the String cases, the result goes into both stringValues and
                            // stringConstants, so the left local is usable as a receiver or as an
                            // append argument within the same pass. Example: builder text
                            // "org.example.Plugin" and r5 = builder.toString() make r5 readable at
                            // once.
                            case "<java.lang.StringBuilder: java.lang.String toString()>":
                                if (builder == null) {
                                    break;
                                }
                                String resultStr = builder.toString();
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), resultStr);
                                    this.stringConstants.put(assignStmt.getLeftOp().toString(), resultStr);
                                }
                                break;
                            // The modelled builder is reset to the substring, so later builder
                            // calls and the class-name check see only the cut text. Example:
                            // "xorg.example.Plugin" cut with 1 and 19 leaves "org.example.Plugin".
                            // Equal or reversed bounds leave the builder and both maps as they
                            // were.
                            case "<java.lang.StringBuilder: java.lang.String substring(int,int)>":
                                if (builder == null) {
                                    break;
                                }
                                String start2 = invokeExpr.getArg(0).toString().replace("\"", "");
                                String end2 = invokeExpr.getArg(1).toString().replace("\"", "");
                                int start3;
                                int end3;
                                if (intConstants.get(currentMethodSig + start2) != null) {
                                    start3 = intConstants.get(currentMethodSig + start2).getValue();
                                } else {
                                    start3 = Integer.parseInt(start2);
                                }
                                if (intConstants.get(currentMethodSig + end2) != null) {
                                    end3 = intConstants.get(currentMethodSig + end2).getValue();
                                } else {
                                    end3 = Integer.parseInt(end2);
                                }
                                if (start3 < end3) {
                                    resultStr = builder.substring(start3, end3);
                                    builder.setLength(0);
                                    builder.append(resultStr);
                                    if (stmt instanceof JAssignStmt) {
                                        JAssignStmt assignStmt = (JAssignStmt) stmt;
                                        stringValues.put(currentMethodSig + assignStmt.getLeftOp(), resultStr);
                                        this.stringConstants.put(assignStmt.getLeftOp().toString(), resultStr);
                                    }
                                }
                                break;
                            // As in the two-argument case, the builder is reset to the result, and
                            // the left local gets it in both maps.
                            case "<java.lang.StringBuilder: java.lang.String substring(int)>":
                                if (builder == null) {
                                    break;
                                }
                                start2 = invokeExpr.getArg(0).toString().replace("\"", "");
                                int start4;
                                if (intConstants.get(currentMethodSig + start2) != null) {
                                    start4 = intConstants.get(currentMethodSig + start2).getValue();
                                } else {
                                    start4 = Integer.parseInt(start2);
                                }
                                // There is no start check here. A start past the length throws
                                // StringIndexOutOfBoundsException, which the catch below handles,
                                // and a start equal to the length empties the builder.
                                resultStr = builder.substring(start4);
                                builder.setLength(0);
                                builder.append(resultStr);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), resultStr);
                                    this.stringConstants.put(assignStmt.getLeftOp().toString(), resultStr);
                                }
                                break;
                            // Index and char code are parsed from literal text; setting 46 at
                            // index 1 turns "aXb" into "a.b".
                            case "<java.lang.StringBuilder: void setCharAt(int,char)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char charAt = (char) Integer.parseInt(invokeExpr.getArg(1).toString());
                                builder.setCharAt(offset, charAt);
                                break;
                            // Reads from the modelled text at a parsed index and stores an int for
                            // the left local.
                            case "<java.lang.StringBuilder: int codePointAt(int)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                int codePointAt = builder.codePointAt(offset);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(codePointAt));
                                }
                                break;
                            // Stores the character as a one-character string in stringValues only,
                            // not in stringConstants, so it reaches receivers only through the
                            // stringValues check on a later visit of that assignment.
                            case "<java.lang.StringBuilder: char charAt(int)>":
                                if (builder == null) {
                                    break;
                                }
                                offset = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char cha = builder.charAt(offset);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), String.valueOf(cha));
                                }
                                break;
                            // Stores the current length of the modelled text; an empty builder
                            // gives 0.
                            case "<java.lang.StringBuilder: int length()>":
                                if (builder == null) {
                                    break;
                                }
                                offset = builder.length();
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(offset));
                                }
                                break;
                            // Same rule as the builder constructor: an unresolved argument leaves
                            // buffer unchanged.
                            case "<java.lang.StringBuffer: void <init>(java.lang.String)>":
                                value = invokeExpr.getArg(0);
                                baseValue = value instanceof StringConstant ? ((StringConstant) value).getValue() : stringConstants.get(value.toString());
                                if (baseValue != null) {
                                    buffer = new StringBuffer(baseValue);
                                }
                                break;
                            // Replaces any earlier buffer with an empty one.
                            case "<java.lang.StringBuffer: void <init>()>":
                                buffer = new StringBuffer();
                                break;
                            // Resolves its argument like the builder append(String) case, so
                            // unresolved locals add nothing.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer append(java.lang.String)>":
                                if (buffer == null) {
                                    break;
                                }
                                value = invokeExpr.getArg(0);
                                if (value instanceof StringConstant) {
                                    buffer.append(value.toString().replace("\"", ""));
                                } else {
                                    if (stringConstants.get(value.toString()) != null) {
                                        buffer.append(stringConstants.get(value.toString()));
                                    }
                                }
                                break;
                            // Unlike the builder version, the char is parsed from the argument
                            // text in every case, so a char local throws NumberFormatException and
                            // only a literal code such as 46 appends ".".
                            case "<java.lang.StringBuffer: java.lang.StringBuffer append(char)>":
                                if (buffer == null) {
                                    break;
                                }
                                char cha1 = (char) Integer.parseInt(invokeExpr.getArg(0).toString());
                                buffer.append(cha1);
                                break;
                            // The code point is parsed from literal text, so 97 appends "a" and a
                            // local throws into the catch.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer appendCodePoint(int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int codePoint = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                buffer.appendCodePoint(codePoint);
                                break;
                            case "<java.lang.StringBuffer: java.lang.StringBuffer deleteCharAt(int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                buffer.deleteCharAt(index);
                                break;
                            // Bounds come from intConstants or from literals, as in the builder
                            // delete case; "abcde" with 1 and 3 leaves "ade".
                            case "<java.lang.StringBuffer: java.lang.StringBuffer delete(int,int)>":
                                if (buffer == null) {
                                    break;
                                }
                                String start5 = invokeExpr.getArg(0).toString().replace("\"", "");
                                String end5 = invokeExpr.getArg(1).toString().replace("\"", "");
                                int start6;
                                int end6;
                                if (intConstants.get(currentMethodSig + start5) != null) {
                                    start6 = intConstants.get(currentMethodSig + start5).getValue();
                                } else {
                                    start6 = Integer.parseInt(start5);
                                }
                                if (intConstants.get(currentMethodSig + end5) != null) {
                                    end6 = intConstants.get(currentMethodSig + end5).getValue();
                                } else {
                                    end6 = Integer.parseInt(end5);
                                }
                                buffer.delete(start6, end6);
                                break;
                            // Both bounds are parsed literals, and the replacement is the
                            // argument's text without quotes.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer replace(int,int,java.lang.String)>":
                                if (buffer == null) {
                                    break;
                                }
                                int start7 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                int end7 = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                String str1 = invokeExpr.getArg(2).toString().replace("\"", "");
                                buffer.replace(start7, end7, str1);
                                break;
                            // The offset is parsed from literal text, and the argument's text
                            // without quotes is inserted there.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer insert(int,java.lang.String)>":
                                if (buffer == null) {
                                    break;
                                }
                                int offset1 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                String str2 = invokeExpr.getArg(1).toString().replace("\"", "");
                                buffer.insert(offset1, str2);
                                break;
                            // The char is an int code parsed from literal text, so 46 inserts ".".
                            case "<java.lang.StringBuffer: java.lang.StringBuffer insert(int,char)>":
                                if (buffer == null) {
                                    break;
                                }
                                offset1 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char ch1 = (char) Integer.parseInt(invokeExpr.getArg(1).toString());
                                buffer.insert(offset1, ch1);
                                break;
                            // Both the offset and the inserted int may come from intConstants,
                            // unlike the builder insert(int,int) case, which parses them.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer insert(int,int)>":
                                if (buffer == null) {
                                    break;
                                }
                                String offsetVar = invokeExpr.getArg(0).toString().replace("\"", "");
                                String intVar = invokeExpr.getArg(1).toString().replace("\"", "");
                                int offset3;
                                int insertedInt;
                                if (intConstants.get(currentMethodSig + offsetVar) != null) {
                                    offset3 = intConstants.get(currentMethodSig + offsetVar).getValue();
                                } else {
                                    offset3 = Integer.parseInt(offsetVar);
                                }
                                if (intConstants.get(currentMethodSig + intVar) != null) {
                                    insertedInt = intConstants.get(currentMethodSig + intVar).getValue();
                                } else {
                                    insertedInt = Integer.parseInt(intVar);
                                }
                                buffer.insert(offset3, insertedInt);
                                break;
                            // Stores the int position for the left local, or -1 when the text does
                            // not occur.
                            case "<java.lang.StringBuffer: int indexOf(java.lang.String)>":
                                if (buffer == null) {
                                    break;
                                }
                                int result = buffer.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(result));
                                }
                                break;
                            // The from-index is parsed from literal text before the search.
                            case "<java.lang.StringBuffer: int indexOf(java.lang.String,int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index1 = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                int result1 = buffer.indexOf(invokeExpr.getArg(0).toString().replace("\"", ""), index1);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(result1));
                                }
                                break;
                            // Stores the last position of the argument text in the buffer, or -1
                            // when it does not occur.
                            case "<java.lang.StringBuffer: int lastIndexOf(java.lang.String)>":
                                if (buffer == null) {
                                    break;
                                }
                                int result2 = buffer.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""));
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(result2));
                                }
                                break;
                            // The backward search starts at a parsed literal index.
                            case "<java.lang.StringBuffer: int lastIndexOf(java.lang.String,int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index2 = Integer.parseInt(invokeExpr.getArg(1).toString().replace("\"", ""));
                                int result3 = buffer.lastIndexOf(invokeExpr.getArg(0).toString().replace("\"", ""), index2);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(result3));
                                }
                                break;
                            // Reverses the buffer text in place for every later buffer call and
                            // for the class-name check.
                            case "<java.lang.StringBuffer: java.lang.StringBuffer reverse()>":
                                if (buffer == null) {
                                    break;
                                }
                                buffer.reverse();
                                break;
                            // Writes the text to both maps at once, like the builder toString
                            // case, so the left local is usable in the same pass.
                            case "<java.lang.StringBuffer: java.lang.String toString()>":
                                if (buffer == null) {
                                    break;
                                }
                                String bufferString = buffer.toString();
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    Value left = assignStmt.getLeftOp();
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), bufferString);
                                    stringConstants.put(left.toString(), bufferString);
                                }
                                break;
                            // When start is below end, resets the buffer to the substring and
                            // gives it to the left local in both maps, as the builder case does.
                            case "<java.lang.StringBuffer: java.lang.String substring(int,int)>":
                                if (buffer == null) {
                                    break;
                                }
                                String start8 = invokeExpr.getArg(0).toString().replace("\"", "");
                                String end8 = invokeExpr.getArg(1).toString().replace("\"", "");
                                int start9;
                                int end9;
                                if (intConstants.get(currentMethodSig + start8) != null) {
                                    start9 = intConstants.get(currentMethodSig + start8).getValue();
                                } else {
                                    start9 = Integer.parseInt(start8);
                                }
                                if (intConstants.get(currentMethodSig + end8) != null) {
                                    end9 = intConstants.get(currentMethodSig + end8).getValue();
                                } else {
                                    end9 = Integer.parseInt(end8);
                                }
                                if (start9 < end9) {
                                    bufferString = buffer.substring(start9, end9);
                                    buffer.setLength(0);
                                    buffer.append(bufferString);
                                    if (stmt instanceof JAssignStmt) {
                                        JAssignStmt assignStmt = (JAssignStmt) stmt;
                                        stringValues.put(currentMethodSig + assignStmt.getLeftOp(), bufferString);
                                        Value left = assignStmt.getLeftOp();
                                        stringConstants.put(left.toString(), bufferString);
                                    }
                                }
                                break;
                            // Unlike the builder one-argument case, the buffer keeps its full text
                            // and only the left local receives the suffix, in both maps. A start
                            // past the length throws into the catch.
                            case "<java.lang.StringBuffer: java.lang.String substring(int)>":
                                if (buffer == null) {
                                    break;
                                }
                                start8 = invokeExpr.getArg(0).toString().replace("\"", "");
                                if (intConstants.get(currentMethodSig + start8) != null) {
                                    start9 = intConstants.get(currentMethodSig + start8).getValue();
                                } else {
                                    start9 = Integer.parseInt(start8);
                                }
                                bufferString = buffer.substring(start9);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), bufferString);
                                    Value left = assignStmt.getLeftOp();
                                    stringConstants.put(left.toString(), bufferString);
                                }
                                break;
                            // Index and char code are parsed from literal text before the
                            // character is replaced.
                            case "<java.lang.StringBuffer: void setCharAt(int,char)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index3 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char ch2 = (char) Integer.parseInt(invokeExpr.getArg(1).toString());
                                buffer.setCharAt(index3, ch2);
                                break;
                            // Reads the code point at a parsed literal index and stores it as an
                            // int.
                            case "<java.lang.StringBuffer: int codePointAt(int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index4 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                int result4 = buffer.codePointAt(index4);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(result4));
                                }
                                break;
                            // Unlike the builder charAt case, the one-character string also goes
                            // into stringConstants, so it is usable in the same pass.
                            case "<java.lang.StringBuffer: char charAt(int)>":
                                if (buffer == null) {
                                    break;
                                }
                                int index5 = Integer.parseInt(invokeExpr.getArg(0).toString().replace("\"", ""));
                                char ch3 = buffer.charAt(index5);
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    Value left = assignStmt.getLeftOp();
                                    stringValues.put(currentMethodSig + assignStmt.getLeftOp(), String.valueOf(ch3));
                                    stringConstants.put(left.toString(), String.valueOf(ch3));
                                }
                                break;
                            // Stores the buffer's current length for the left local; an empty
                            // buffer gives 0.
                            case "<java.lang.StringBuffer: int length()>":
                                if (buffer == null) {
                                    break;
                                }
                                int length1 = buffer.length();
                                if (stmt instanceof JAssignStmt) {
                                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                                    intConstants.put(currentMethodSig + assignStmt.getLeftOp(), IntConstant.getInstance(length1));
                                }
                                break;
                            // A listed signature with no case is counted and still leads to the
                            // class-name check below, without changing any value.
                            default:
                                break;
                        }

                        // Runs after every listed call that did not throw, so a name matches as
                        // soon as the text equals it exactly, not only at toString. Example: a
                        // builder holding "org.example." holds "org.example.Plugin" after
                        // append("Plugin"). If that name is in excludedClasses, the edge and the
                        // target are recorded, and the pass returns true before any later append.
                        if (builder != null) {
                            // A name in rtClasses ends tracking with true but records nothing.
                            // Only a name in excludedClasses adds an inheritance edge from the
                            // entry signature and a reflective target.
                            if (ProjectDependencyAnalyzer.excludedClasses.contains(builder.toString()) || ProjectDependencyAnalyzer.rtClasses.contains(builder.toString())) {
                                if (ProjectDependencyAnalyzer.excludedClasses.contains(builder.toString())) {
                                    log.debug("{} -> {}", entrySignature, builder);
                                    InheritanceGraph.addInheritance(entrySignature, builder.toString());
                                    ReflectCallRegistry.reflectiveTargets.add(builder.toString());
                                }
                                // The true return stops the loop, but the entry is added to
                                // results only if the depth check or the repeat check also holds
                                // after this pass.
                                return true;
                            }
                        }

                        // The builder is checked first, so when both texts would match, the buffer
                        // is not considered on this statement. A buffer match, like a builder
                        // match, also adds the name to ReflectCallRegistry.reflectiveTargets.
                        if (buffer != null) {
                            if (ProjectDependencyAnalyzer.excludedClasses.contains(buffer.toString()) || ProjectDependencyAnalyzer.rtClasses.contains(buffer.toString())) {
                                if (ProjectDependencyAnalyzer.excludedClasses.contains(buffer.toString())) {
                                    log.debug("{} -> {}", entrySignature, buffer);
                                    InheritanceGraph.addInheritance(entrySignature, buffer.toString());
                                    ReflectCallRegistry.reflectiveTargets.add(buffer.toString());
                                }
                                return true;
                            }
                        }
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        // Parse and index failures from the switch end up here. The call count
                        // already taken stays, and the scan moves on to the next statement.
                        log.debug("NumberFormatException | IndexOutOfBoundsException");
                    }
                }
            }
        }
        // Reached when no call hopped and no text matched. analyzeEntries then rescans this same
        // method on the next pass, until one of its stop conditions holds.
        return  false;
    }

    /**
     * Returns the set itself, not a copy. It keeps growing across analyzeEntries calls, since
     * nothing here clears it.
     */
    public Set<ReflectionCallPath> getResults() {
        return results;
    }
}
