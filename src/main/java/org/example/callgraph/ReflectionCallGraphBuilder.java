/*
 * Walks the methods reachable from a set of entry methods over SootUp Jimple bodies, round by
 * round, adding method-to-method edges to MethodCallGraph and class-to-class edges to
 * InheritanceGraph, and recording reflective targets and unresolved reflection sites. analyze
 * seeds a worklist and runs processMethod on a thread pool for each method not yet visited.
 * processMethod scans statements in order, records local and field types in the string-keyed maps
 * constantValues and typeOverrides, and turns each call into new methods through resolveCallee and
 * resolveVirtualTarget, which also add the edges. resolveReflectiveCall interprets forName,
 * loadClass, getClass and class-constant arguments, while resolveDoPrivileged and
 * resolveThreadStart add the run() methods reached through privileged actions and Runnable
 * hand-offs. processMethod depends on the API lists and Runnable signatures that analyze loads
 * before the worklist starts.
 */
package org.example.callgraph;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.loader.ProjectLoader;
import org.example.reflect.AnalysisCounters;
import org.example.reflect.ReflectCallRegistry;
import org.example.reflect.ReflectionCallPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sootup.core.jimple.basic.Immediate;
import sootup.core.jimple.basic.Local;
import sootup.core.jimple.basic.Trap;
import sootup.core.jimple.basic.Value;
import sootup.core.jimple.common.constant.ClassConstant;
import sootup.core.jimple.common.constant.StringConstant;
import sootup.core.jimple.common.expr.AbstractInstanceInvokeExpr;
import sootup.core.jimple.common.expr.AbstractInvokeExpr;
import sootup.core.jimple.common.expr.JCastExpr;
import sootup.core.jimple.common.expr.JInterfaceInvokeExpr;
import sootup.core.jimple.common.expr.JNewArrayExpr;
import sootup.core.jimple.common.expr.JNewExpr;
import sootup.core.jimple.common.expr.JNewMultiArrayExpr;
import sootup.core.jimple.common.expr.JSpecialInvokeExpr;
import sootup.core.jimple.common.expr.JStaticInvokeExpr;
import sootup.core.jimple.common.expr.JVirtualInvokeExpr;
import sootup.core.jimple.common.ref.JFieldRef;
import sootup.core.jimple.common.ref.JInstanceFieldRef;
import sootup.core.jimple.common.ref.JStaticFieldRef;
import sootup.core.jimple.common.stmt.JAssignStmt;
import sootup.core.jimple.common.stmt.JIdentityStmt;
import sootup.core.jimple.common.stmt.JReturnVoidStmt;
import sootup.core.jimple.common.stmt.Stmt;
import sootup.core.model.Body;
import sootup.core.model.SootClass;
import sootup.core.model.SootMethod;
import sootup.core.signatures.MethodSignature;
import sootup.core.signatures.MethodSubSignature;
import sootup.core.types.ArrayType;
import sootup.core.types.ClassType;
import sootup.core.types.NullType;
import sootup.core.types.Type;
import sootup.core.types.UnknownType;
import sootup.java.bytecode.frontend.AsmUtil;

/**
 * The static call graph builder for the compiled Java artifact.
 * Builds call edges, inheritance edges, and reflection call points based on the application, frameworks, etc,
 * through reflection modeling.
 */
public class ReflectionCallGraphBuilder {

    private static final Logger log = LoggerFactory.getLogger(ReflectionCallGraphBuilder.class);

    public long count;

    /**
     * The method to be processed in the current worklist round.
     */
    Set<SootMethod> pendingMethods = new HashSet<>();
    /**
     * Globally visited methods (filter for the next round).
     */
    Set<String> visitedMethods = ConcurrentHashMap.newKeySet();

    /**
     * String constants assigned to instance fields in constructors, keyed by field signature.
     */
    Map<String, String> fieldConstants = new ConcurrentHashMap<>();

    /**
     * Maps a local's text, quotes removed, to the string literal that a constructor stored in the
     * field the local was read from. It is cleared at the start of each processMethod call, so it
     * only holds entries for the method being scanned, and it is read when forName or loadClass
     * takes such a local as its argument.
     */
    private final Map<String, String> localConstants = new ConcurrentHashMap<>();

    /**
     * Every method handed to the pool is added here before processing, including ones that
     * processMethod then returns from at once as non-concrete, built-in or without a loadable
     * body; collectSignatures reads this set.
     */
    Set<SootMethod> reachedMethods = new HashSet<>();

    /**
     * Method-level type override: methodSig + var -> Type
     */
    Map<String, String> typeOverrides = new ConcurrentHashMap<>();

    /**
     * First line numbers of unresolved reflection sites already reported, keyed by the method
     * signature and the number.
     */
    final Set<String> reportedLines = ConcurrentHashMap.newKeySet();

    /**
     * Set by analyze; reflect turns on resolveReflectiveCall inside processMethod, and the other
     * two turn on matching call signatures against the Spring and Tomcat API lists.
     */
    boolean reflect = false;
    boolean springReflectAPI = false;
    boolean tomcatReflectAPI = false;

    /**
     * Static, so entries gather across every builder: each set holds the signatures of wrapped
     * reflection API calls that received an argument naming a class in excludedClasses.
     */
    public static Set<String> springReflectionTargets = new HashSet<>();
    public static Set<String> tomcatReflectionTargets = new HashSet<>();

    /**
     * Full method signatures matched exactly by the switch in resolveReflectiveCall; being final
     * fields with literal initializers, they are constant expressions and can serve as case
     * labels.
     */
    final String FOR_NAME_SIGNATURE = "<java.lang.Class: java.lang.Class forName(java.lang.String)>";
    final String LOAD_CLASS_SIGNATURE = "<java.lang.ClassLoader: java.lang.Class loadClass(java.lang.String)>";
    final String GET_CLASS_SIGNATURE = "<java.lang.Object: java.lang.Class getClass()>";

    /**
     * Unresolved forName and loadClass call sites, at most one per method and first source line
     * because reportedLines filters duplicates; getReflectionSites hands out this same set.
     */
    Set<ReflectionCallPath> reflectionSites = ConcurrentHashMap.newKeySet();

    /**
     * Filled by analyze from springAPI.yml and tomcatAPI.yml; a call counts as a wrapped
     * reflection API only when its full signature string matches an entry exactly.
     */
    Set<String> springApiNames = ConcurrentHashMap.newKeySet();
    Set<String> tomcatApiNames = ConcurrentHashMap.newKeySet();

    /**
     * Sub-signatures whose first argument is a Runnable; resolveThreadStart maps calls with these
     * sub-signatures to the run() method of that argument's static type.
     */
    Set<String> runnableSubSignatures = new HashSet<>();

    /**
     * Recorded type or class name per key, where a key is a method signature followed directly by
     * a local's or operand's text, e.g. "<a.B: void m()>r0" mapped to "a.B". It is static, so all
     * builders share it, and this class writes it only through recordConstant, so the first value
     * stored for a key stays.
     */
    public static Map<String, String> constantValues = new ConcurrentHashMap<>();


    public ReflectionCallGraphBuilder(Set<String> projectClasses) {
    }

    /**
     * Runs the worklist traversal starting from the given entry methods.
     */
    public void analyze(Set<SootMethod> entrySet, boolean reflect, boolean springReflectAPI, boolean tomcatReflectAPI) {
        // The flags are stored before any work starts because processMethod reads them on the pool
        // threads.
        this.reflect = reflect;
        this.springReflectAPI = springReflectAPI;
        this.tomcatReflectAPI = tomcatReflectAPI;

        // Both resources are YAML documents holding a list of signature strings, read with one
        // mapper and one list type.
        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        CollectionType listType = mapper.getTypeFactory().constructCollectionType(List.class, String.class);
        InputStream input = null;
        try {
            // On a read failure the error is logged and springApiNames keeps what it had, so no
            // new Spring wrapper calls are recognised; the finally block closes the stream whether
            // or not reading succeeded.
            input = ProjectDependencyAnalyzer.class.getClassLoader().getResourceAsStream("springAPI.yml");
            List<String> list = mapper.readValue(input, listType);
            springApiNames.addAll(list);
        } catch (IOException e) {
            log.error("Failed to add the Spring frame-wrapped reflection API");
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("IOException");
                }
            }
        }

        // The same input variable is reused for the second resource; the first stream was already
        // closed by the previous finally block.
        try {
            input = ProjectDependencyAnalyzer.class.getClassLoader().getResourceAsStream("tomcatAPI.yml");
            List<String> list = mapper.readValue(input, listType);
            tomcatApiNames.addAll(list);
        } catch (IOException e) {
            log.error("Failed to add the reflection API encapsulated by the Tomcat framework", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    log.error("IOException");
                }
            }
        }

        // Filled before the worklist starts because resolveThreadStart reads the set while methods
        // are processed; the set ignores repeats if analyze runs again.
        initRunnableSubSignatures();

        // One thread per available processor. The queue holds up to 5,000,000 tasks, and
        // CallerRunsPolicy makes the submitting thread run a task itself when the queue is full,
        // so submission is never rejected.
        int threadNum = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = new ThreadPoolExecutor(threadNum, threadNum, 0L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(5000000),
                new ThreadPoolExecutor.CallerRunsPolicy());


        // Each round works on the methods found by the previous round; the loop ends when a round
        // yields no method whose signature is still unvisited.
        pendingMethods.addAll(entrySet);
        // Main circulation
        while (!pendingMethods.isEmpty()) {
            // ① Filtering: remove already visited methods
            Set<SootMethod> currentBatch = pendingMethods.stream()
                    .filter(m -> !visitedMethods.contains(m.getSignature().toString()))
                    .collect(Collectors.toSet());

            // ② Asynchronous processing + collection of new methods
            Set<SootMethod> nextMethods = currentBatch.stream()
                    .flatMap(m -> {
                        // ② Asynchronous processing methods
                        CompletableFuture<Set<SootMethod>> future =
                                CompletableFuture.supplyAsync(
                                        () -> {
                                            // Marking before processMethod runs means a method
                                            // that calls itself, or is found again in the same
                                            // round, is removed by the follow-up filter and by the
                                            // next round's filter instead of being processed
                                            // twice.
                                            visitedMethods.add(m.getSignature().toString()); // Procedure pre-mark
                                            // Records the method for collectSignatures whether or
                                            // not processMethod finds a body to scan.
                                            reachedMethods.add(m);
                                            // The set returned here is filtered once more after
                                            // processing, on the common pool, because other
                                            // methods may have been visited in the meantime.
                                            return processMethod(m);
                                        }, executor)
                                        // ③ Filter the reacquired methods that have been visited
                                        .thenCompose(newMethods ->
                                                CompletableFuture.supplyAsync(() -> // Secondary asynchronous filtering on the common pool
                                                        newMethods.stream()
                                                                .filter(nm -> nm != null && !visitedMethods.contains(nm.getSignature().toString()))
                                                                .collect(Collectors.toSet())));
                        // ④ Collect asynchronous filtering results (filter out the methods that have been over-visited during asynchronous intervals)
                        Set<SootMethod> validMethods = future.join();
                        // join blocks until this method's processing and its follow-up filter
                        // finish; since the batch stream is sequential, the next method is only
                        // submitted after that, so processMethod calls never overlap.
                        return validMethods.stream();
                    })
                    .collect(Collectors.toSet());

            // ⑤ Update task queue (discard any methods that have been visited during asynchronous processing)
            pendingMethods.clear();
            // The new batch replaces the old one outright; methods that were visited while it was
            // being built are removed by the filter at the start of the next round.
            pendingMethods.addAll(nextMethods);
        }

        // shutdown lets queued tasks finish but accepts no new ones; every future was already
        // joined above, so nothing is left running.
        executor.shutdown();

        // The count includes methods that processMethod returned from early, since they were
        // marked visited before processing.
        log.debug("The total number of methods traversed{}", visitedMethods.size());
    }

    /**
     * Processing the logic of static/class method calls in the method traversal phase
     */
    public Set<SootMethod> processMethod(SootMethod method) {

        // Collects the methods to explore next; it stays empty for non-concrete or built-in
        // methods and when the body can't be loaded.
        Set<SootMethod> addMethods = ConcurrentHashMap.newKeySet();

        // Clearing first keeps field-constant locals scoped to one method, since local names
        // repeat from method to method.
        localConstants.clear();
        if (!method.isConcrete() || method.isBuiltInMethod()) {
            return  addMethods;
        }
        // The signature string prefixes every constantValues and most typeOverrides keys written
        // below, so a local name only matches entries made while scanning this method.
        String methodSignature = method.getSignature().toString();
        Body body;
        // getBody can throw when a class can't be resolved; any Throwable is logged at debug level
        // and the method yields no successors.
        try {
            body = method.getBody();
        } catch (Throwable e) {
            log.debug("unresolved {}", method);
            return addMethods;
        }
        List<Stmt> stmts = body.getStmts();
        // Statements are visited in list order, so a type recorded by an earlier statement is
        // visible to every later one regardless of branches or loops.
        for (Stmt stmt : stmts) {
            // A return-void has nothing to record. The statements after it in list order may
            // still run on another branch, so scanning goes on to them and to the traps.
            if (stmt instanceof JReturnVoidStmt) {
                continue;
            }
            // Handling statements involving static Field
            if (stmt.containsFieldRef()) {
                // Any statement touching a static field links the method's declaring class to the
                // class that declares the field; instance field references add no edge here.
                JFieldRef fieldRef = stmt.getFieldRef();
                if (fieldRef instanceof JStaticFieldRef) {
                    ClassType classType = fieldRef.getFieldSignature().getDeclClassType();
                    InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), classType.toString());
                }
            }
            // Record the type of identity locals (parameters and this)
            if (stmt instanceof JIdentityStmt) {
                // Parameters and this get their declared type, e.g. the key method signature plus
                // "r0" gets the declaring class for this. Because recordConstant keeps the first
                // value, this type wins over later assignments to the same local.
                JIdentityStmt jIdentityStmt = (JIdentityStmt) stmt;
                Value leftOp = jIdentityStmt.getLeftOp();
                Value rightOp = jIdentityStmt.getRightOp();
                Type identityType = rightOp.getType();
                if (leftOp instanceof Local) {
                    Local local = (Local) leftOp;
                    recordConstant(methodSignature + local.getName(), identityType.toString());
                }
            }
            // Record the type assignment, the return value goes to the type assignment
            if (stmt instanceof JAssignStmt) {
                JAssignStmt assign = (JAssignStmt) stmt;
                Value leftOp     = assign.getLeftOp();
                Value rightOp    = assign.getRightOp();
                // leftType is the left operand's static type unless a type was already recorded
                // for it; when none was, the right operand's type is recorded so later statements
                // find it.
                String leftType = leftOp.getType().toString();

                String left = constantValues.get(methodSignature + leftOp);
                if (left != null) {
                    leftType = left;
                } else {
                    recordConstant(methodSignature + leftOp, rightOp.getType().toString());
                }

                // Every assignment links the method's declaring class to the left operand's type
                // name, recorded or static, whatever kind of type that is.
                InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), leftType);

                if (rightOp instanceof ClassConstant) {
                    String resource = ((ClassConstant) rightOp).getValue(); // L.../type.class；
                    // toQualifiedName turns the class constant's descriptor text into a dotted
                    // class name that can be looked up in excludedClasses and classesByName.
                    String qualified = AsmUtil.toQualifiedName(resource);
                    // Only classes in excludedClasses count as reflective targets. An interface
                    // fans out to every class CallGraphStore reaches from it, while a
                    // non-interface or unloaded class is recorded alone.
                    if (ProjectDependencyAnalyzer.excludedClasses.contains(qualified)) {
                        recordConstant(methodSignature + leftOp, qualified);
                        SootClass constantClass = ProjectLoader.classesByName.get(qualified);
                        if (constantClass != null && constantClass.isInterface()) {
                            // The reachable names are copied into a new set before iterating, and
                            // each one bumps three counters, so an interface with three reachable
                            // classes adds three to each counter.
                            Set<String> classNames = new HashSet<>(CallGraphStore.reachableFrom(constantClass.getName()));
                            classNames.forEach(ns -> {
                                InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), ns);
                                ReflectCallRegistry.reflectiveTargets.add(ns);
                                AnalysisCounters.reflectiveTargetCount++;
                                AnalysisCounters.classConstantHits++;
                                AnalysisCounters.constantArgHits++;
                            });
                        } else {
                            InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), qualified);
                            ReflectCallRegistry.reflectiveTargets.add(qualified);
                            AnalysisCounters.reflectiveTargetCount++;
                            AnalysisCounters.classConstantHits++;
                            AnalysisCounters.constantArgHits++;
                        }
                    }
                }

                //① Local l = (Cls) expr;
                if (leftOp instanceof Local && rightOp instanceof JCastExpr) {
                    Type castType = ((JCastExpr) rightOp).getType(); // inferred type
                    // Null and unknown cast types are not recorded, so they never occupy the key
                    // and a precise type can still be recorded for the local later.
                    if (castType instanceof NullType || castType instanceof UnknownType) {
                        //Interception forces a null/Unkown type
                    } else {
                        recordConstant(methodSignature + ((Local) leftOp).getName(), castType.toString());
                    }
                } else if (leftOp instanceof Local && rightOp instanceof Local) {
                    // Copy propagation: l1 = l2 gives l1 the type recorded for l2, or l2's static
                    // type if none was recorded, e.g. with r2 recorded as a.Impl, r3 = r2 records
                    // a.Impl for r3.
                    String recordedType = constantValues.get(methodSignature + ((Local) rightOp).getName());
                    if (recordedType == null){
                        recordConstant(methodSignature + ((Local) leftOp).getName(), rightOp.getType().toString());
                    } else {
                        recordConstant(methodSignature + ((Local) leftOp).getName(), recordedType);
                    }

                } else if (leftOp instanceof JInstanceFieldRef && rightOp instanceof JCastExpr) {
                    // A cast stored into an instance field records the cast type under the base
                    // local's key, so later calls on that base can see it.
                    JInstanceFieldRef ref = (JInstanceFieldRef) leftOp;
                    JCastExpr cast = (JCastExpr) rightOp;

                    Local base = ref.getBase();
                    Type castType = cast.getType();
                    if (castType instanceof NullType || castType instanceof UnknownType) {
                        //Interception forces a null/Unkown type
                    } else {
                        recordConstant(methodSignature + base, castType.toString());
                    }
                }
                //② Local l = a.f;
                else if (leftOp instanceof Local && rightOp instanceof JInstanceFieldRef) {
                    JInstanceFieldRef ref = (JInstanceFieldRef) rightOp;
                    Value base = ref.getBase();

                    // baseType is the base local's static type, replaced by the type recorded for
                    // the base when there is one.
                    String baseType = base.getType().toString();
                    String recordedBase = constantValues.get(methodSignature + base);
                    if (recordedBase != null) {
                        baseType = recordedBase;
                    }

                    String fieldSig = ref.getFieldSignature().toString();

                    //At the same time, record the type of field ref var override
                    String overrideType = typeOverrides.get(methodSignature + ": " + baseType);
                    if (overrideType != null) {
                        recordConstant(methodSignature + ((Local) leftOp).getName(), overrideType);
                    } else {
                        //Record the type of the left var (the right var if no)
                        recordConstant(methodSignature + ((Local) leftOp).getName(), baseType);
                        typeOverrides.put(methodSignature + ": " + leftOp, baseType);
                    }

                    // If a constructor stored a string literal in this field, the loaded local
                    // remembers it, which lets a later forName(local) or loadClass(local) in the
                    // same method resolve to that name.
                    String varConstant = fieldConstants.get(fieldSig);
                    if (varConstant != null) {
                        localConstants.put(leftOp.toString().replace("\"", ""), varConstant);
                    }
                }
                //③ a.f = Local l;
                else if (leftOp instanceof JInstanceFieldRef && rightOp instanceof Local) {
                    JInstanceFieldRef ref = (JInstanceFieldRef) leftOp;
                    Local rhs = (Local) rightOp;
                    Local base = ref.getBase();

                    // baseType starts as the base local's text and becomes its recorded type when
                    // one exists; rightType likewise prefers the stored value's recorded type over
                    // its static type.
                    String baseType = base.toString();
                    //If the left var already has constants, use the var directly
                    String leftBase = constantValues.get(methodSignature + base);
                    if (leftBase != null) {
                        baseType = leftBase;
                    }

                    String rightType = rhs.getType().toString();

                    String right = constantValues.get(methodSignature + rhs.getName());
                    if (right != null) {
                        rightType = right;
                    }

                    // When the stored value's type differs from the base's, the value's type is
                    // kept in typeOverrides under the method signature, ": " and the field
                    // reference text, e.g. r0 recorded as a.B and r1 as a.Impl stores a.Impl.
                    if (!baseType.equals(rightType)) {
                        typeOverrides.put(methodSignature + ": " + ref, rightType);
                    }

                    // The base is recorded only if it has no entry yet, since recordConstant never
                    // overwrites.
                    recordConstant(methodSignature + base, baseType);
                } else if (methodSignature.contains("<init>") && leftOp instanceof JInstanceFieldRef
                        && rightOp instanceof StringConstant) {
                    // Only in constructors: a string literal assigned to an instance field is kept
                    // by field signature with quotes removed, for the field-read branch of later
                    // methods; another constructor writing the same field replaces it, as this is
                    // a plain put.
                    JInstanceFieldRef ref = (JInstanceFieldRef) leftOp;
                    String fieldSig = ref.getFieldSignature().toString();
                    fieldConstants.put(fieldSig, rightOp.toString().replace("\"", ""));
                }
                else if (leftOp instanceof JInstanceFieldRef && assign.containsInvokeExpr()) {
                    AbstractInvokeExpr abstractInvokeExpr = assign.getInvokeExpr();
                    // When the call's sub-signature is one of the doPrivileged forms, the callee
                    // becomes run() on the action argument's static type.
                    Optional<String> privileged = resolveDoPrivileged(abstractInvokeExpr);
                    String calleeSig = abstractInvokeExpr.getMethodSignature().toString();
                    if (privileged.isPresent()) {
                        calleeSig = privileged.get();
                    }
                    // This reflective pass uses doDispatch false, so counters, edges and site
                    // reports are left to the dispatching pass over the same statement further
                    // down. The local Optional named reflect shadows the boolean field inside this
                    // block.
                    if (reflect) {
                        Optional<String> reflect = resolveReflectiveCall(stmt, method, method.getSignature().getDeclClassType().toString(), false);
                        if (reflect.isPresent()) {
                            recordConstant(methodSignature + ((JInstanceFieldRef) leftOp).getBase().getName(), reflect.get());
                            // A resolved class rewrites the callee to the same sub-signature
                            // declared on that class before the lookup below.
                            calleeSig = "<" + reflect.get() + ": " + abstractInvokeExpr.getMethodSignature().getSubSignature() + ">";
                        }
                    }
                    // Callees missing from methodsBySignature or built in are skipped entirely, so
                    // no type and no edge is recorded for them.
                    SootMethod calleeMethod = ProjectLoader.methodsBySignature.get(calleeSig);
                    if (calleeMethod != null && !calleeMethod.isBuiltInMethod()) {
                        // The type recorded for the base wins over the declared return type. A
                        // type other than java.lang.Object is also stored in typeOverrides under
                        // the callee's signature, ": " and the left operand's text.
                        String returnType = calleeMethod.getSignature().getSubSignature().getType().toString();
                        String leftBase = constantValues.get(methodSignature + ((JInstanceFieldRef) leftOp).getBase().getName());
                        if (leftBase != null) {
                            returnType = leftBase;
                        }
                        recordConstant(methodSignature + ((JInstanceFieldRef) leftOp).getBase().getName(), returnType);
                        if (!"java.lang.Object".equals(returnType)) {
                            typeOverrides.put(calleeMethod.getSignature() + ": " + leftOp, returnType);
                        }
                        // resolveCallee adds the call edge and returns the callee together with
                        // the rest of its class's methods when that class is an application class.
                        addMethods.addAll(resolveCallee(methodSignature, calleeMethod.getSignature().toString()).stream()
                                .filter(Objects::nonNull).collect(Collectors.toSet()));
                    }
                }
                else if (leftOp instanceof Local && assign.containsInvokeExpr()) {
                    // Same steps as the field case above, with the left local's name as the key
                    // for recorded types.
                    AbstractInvokeExpr abstractInvokeExpr = assign.getInvokeExpr();
                    Optional<String> privileged = resolveDoPrivileged(abstractInvokeExpr);
                    String calleeSig = abstractInvokeExpr.getMethodSignature().toString();
                    if (privileged.isPresent()) {
                        calleeSig = privileged.get();
                    }
                    if (reflect) {
                        Optional<String> reflect = resolveReflectiveCall(stmt, method, method.getSignature().getDeclClassType().toString(), false);
                        if (reflect.isPresent()) {
                            recordConstant(methodSignature + ((Local) leftOp).getName(), reflect.get());
                            calleeSig = "<" + reflect.get() + ": " + abstractInvokeExpr.getMethodSignature().getSubSignature() + ">";
                        }
                    }

                    SootMethod calleeMethod = ProjectLoader.methodsBySignature.get(calleeSig);
                    if (calleeMethod != null && !calleeMethod.isBuiltInMethod()) {
                        String returnType = calleeMethod.getSignature().getSubSignature().getType().toString();
                        String local = constantValues.get(methodSignature + ((Local) leftOp).getName());
                        if (local != null) {
                            returnType = local;
                        }
                        recordConstant(methodSignature + ((Local) leftOp).getName(), returnType);
                        if (!"java.lang.Object".equals(returnType)) {
                            typeOverrides.put(calleeMethod.getSignature() + ": " + leftOp, returnType);
                        }
                        addMethods.addAll(resolveCallee(methodSignature, calleeMethod.getSignature().toString()).stream()
                                .filter(Objects::nonNull).collect(Collectors.toSet()));
                    }
                }
                else if (rightOp instanceof JNewExpr) {
                    JNewExpr newExpr = (JNewExpr) rightOp;
                    if (leftOp instanceof Local) {
                        recordConstant(methodSignature + ((Local) leftOp).getName(), newExpr.getType().toString());
                    }
                    if (leftOp instanceof JStaticFieldRef) {
                        recordConstant(methodSignature + ((JStaticFieldRef) leftOp).getFieldSignature().getName(), newExpr.getType().toString());
                    }
                    InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), newExpr.getType().toString());
                }

                // Checked separately from the chain above: a new array offers its element base
                // type for the left operand, e.g. new a.B[3][2] offers a.B, which recordConstant
                // stores only if the key is still free.
                if (rightOp instanceof JNewArrayExpr || rightOp instanceof JNewMultiArrayExpr) {
                    Type indexType = rightOp.getType();
                    if (indexType instanceof ArrayType) {
                        ArrayType arrayType     = (ArrayType) indexType;
                        Type baseType = arrayType.getBaseType();

                        recordConstant(methodSignature + leftOp, baseType.toString());
                    }

                }
            }


            // Recording Reflected Calls
            // Structure: JInvocationStmt (method call statement)
            //            JAssignStmt (might have a call on the right)
            if (stmt.containsInvokeExpr()) {
                // Detect reflection call points first
                Optional<String> reflectionTarget = Optional.empty();
                // Every statement holding a call gets this dispatching pass, including assignments
                // already looked at above with doDispatch false, so counters and site reports
                // advance once per statement. A resolved target also joins the receiver candidates
                // for virtual and interface calls.
                if (reflect) {
                    reflectionTarget = resolveReflectiveCall(stmt, method,
                            method.getSignature().getDeclClassType().toString(), true);
                    if (reflectionTarget.isPresent()) {
                        InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), reflectionTarget.get());
                    }
                }

                AbstractInvokeExpr invokeExpr = stmt.getInvokeExpr();
                String calleeSignature = invokeExpr.getMethodSignature().toString();

                // 2) Spring/Tomcat wrap API interception
                if (springReflectAPI && springApiNames.contains(calleeSignature)) {
                    for (Value arg : invokeExpr.getArgs()) {
                        String className;
                        if (arg instanceof ClassConstant) {
                            String resource = ((ClassConstant) arg).getValue(); // L.../type.class
                            className = AsmUtil.toQualifiedName(resource);
                        }
                        else {
                            className = arg.toString();
                        }
                        if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                            // record callers
                            FilteredGraph.addFilteredEdge(method.getSignature().getDeclClassType().toString(), className);
                            ReflectCallRegistry.reflectiveTargets.add(className);
                            InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), className);
                            springReflectionTargets.add(calleeSignature);
                        }
                    }
                }

                // Same handling as the Spring case, except that the edge goes to SafeGraph and the
                // signature to tomcatReflectionTargets.
                if (tomcatReflectAPI && tomcatApiNames.contains(calleeSignature)) {
                    for (Value arg : invokeExpr.getArgs()) {
                        String className;
                        if (arg instanceof ClassConstant) {
                            String resource = ((ClassConstant) arg).getValue(); // "Ljava/lang/Object;"
                            className = AsmUtil.toQualifiedName(resource);
                        }
                        else {
                            className = arg.toString();
                        }

                        if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                            // record callers
                            SafeGraph.addSafeEdge(method.getSignature().getDeclClassType().toString(), className);
                            InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), className);
                            ReflectCallRegistry.reflectiveTargets.add(className);
                            tomcatReflectionTargets.add(calleeSignature);
                        }
                    }
                }

                // 3) Regular method calls (static/special / virtual / interface)
                // Static method calls
                if (invokeExpr instanceof JStaticInvokeExpr) {
                    // Static calls are followed only when the declaring class is loaded in
                    // classesByName; a doPrivileged call there also adds an edge to the action's
                    // run().
                    String declaredClass = invokeExpr.getMethodSignature().getDeclClassType().toString();
                    if (ProjectLoader.classesByName.containsKey(declaredClass)) {
                        addMethods.addAll(resolveCallee(methodSignature, calleeSignature).stream()
                                .filter(Objects::nonNull).collect(Collectors.toSet()));

                        Optional<String> r = resolveDoPrivileged(invokeExpr);
                        if (r.isPresent()) {
                            addMethods.addAll(resolveCallee(methodSignature, r.get()).stream()
                                    .filter(Objects::nonNull).collect(Collectors.toSet()));
                        }
                    }
                }
                // Special instance calls (<init>/private/super.xxx)
                else if (invokeExpr instanceof JSpecialInvokeExpr) {

                    // Special calls resolve from the declared class upward through
                    // resolveVirtualTarget; calls declared on java.lang.Object, such as its
                    // constructor, are dropped.
                    JSpecialInvokeExpr specialInvokeExpr = (JSpecialInvokeExpr) invokeExpr;
                    SootClass sc = ProjectLoader.classesByName.get(specialInvokeExpr.getMethodSignature().getDeclClassType().toString());
                    if (sc != null) {

                        String baseName = sc.getName();
                        MethodSubSignature subSignature = specialInvokeExpr.getMethodSignature().getSubSignature();

                        if (!"java.lang.Object".equals(baseName)) {
                            Optional<SootMethod> resolvedOpt = resolveVirtualTarget(methodSignature, sc, subSignature);
                            if (resolvedOpt.isPresent()) {
                                addMethods.add(resolvedOpt.get());
                                // For a start() call or a Runnable hand-off, the run() edge is
                                // drawn from the resolved callee, not from the method being
                                // scanned.
                                Optional<String> r = resolveThreadStart(specialInvokeExpr);
                                if (r.isPresent()){
                                    addMethods.addAll(resolveCallee(resolvedOpt.get().getSignature().toString(), r.get()).stream()
                                            .filter(Objects::nonNull).collect(Collectors.toSet()));
                                }
                            }
                        }
                    }
                }
                // Virtual method calls
                else if (invokeExpr instanceof JVirtualInvokeExpr) {

                    // The receiver's type is looked up under the method signature plus the local's
                    // name, the key that earlier identity and assignment statements fill.
                    JVirtualInvokeExpr virtualInvokeExpr = (JVirtualInvokeExpr) invokeExpr;
                    String baseType = virtualInvokeExpr.getBase().getName();
                    String recordedBase = constantValues.get(methodSignature + baseType);
                    if (recordedBase != null) {
                        baseType = recordedBase;
                    } else {
                        recordConstant(methodSignature + baseType, virtualInvokeExpr.getBase().getType().toString());
                    }

                    // Each argument's type, unless it is a runtime class, is linked from the
                    // receiver type in InheritanceGraph.
                    if (virtualInvokeExpr.getArgCount() > 0) {
                        for (Immediate arg : virtualInvokeExpr.getArgs()) {
                            String argType = arg.getType().toString();
                            String left = constantValues.get(methodSignature + arg);
                            if (left != null) {
                                argType = left;
                            } else {
                                recordConstant(methodSignature + baseType, virtualInvokeExpr.getBase().getType().toString());
                            }

                            if (ProjectDependencyAnalyzer.rtClasses.contains(argType)) {
                                continue;
                            }

                            InheritanceGraph.addInheritance(baseType, argType);
                        }
                    }
                    // Candidate receiver types: the recorded type, plus the reflective target
                    // found for this statement if any.
                    Set<String> baseTypes = ConcurrentHashMap.newKeySet();
                    baseTypes.add(baseType);

                    reflectionTarget.ifPresent(baseTypes::add);

                    // A call on a runtime class is skipped; continue moves to the next statement,
                    // since nothing else is done for this one after this branch.
                    if (ProjectDependencyAnalyzer.rtClasses.contains(baseType)) {
                        baseTypes.remove(baseType);
                        continue;
                    }
                    SootClass sootClass = ProjectLoader.classesByName.get(baseType);
                    if (sootClass != null) {
                        // When an override exists for this receiver, its own recorded or static
                        // type is added as another candidate if it differs from baseType, and the
                        // override is updated to that type.
                        if (!typeOverrides.isEmpty() && typeOverrides.containsKey(methodSignature + ": " + virtualInvokeExpr.getBase())) {
                            Value virtualBase = virtualInvokeExpr.getBase();
                            String typeName = virtualBase.getType().toString();
                            String type = constantValues.get(methodSignature + virtualBase);
                            if (type != null) {
                                typeName = type;
                            }
                            if (!baseType.equals(typeName)) {
                                typeOverrides.put(methodSignature + ": " + virtualInvokeExpr.getBase(), typeName);
                                baseTypes.add(typeName);
                            }
                        }

                        // The set still holds baseType here, so subtypes from FilteredCallGraphStore are
                        // added only when the receiver class is abstract.
                        if (baseTypes.isEmpty() || sootClass.isAbstract()) {
                            baseTypes.addAll(FilteredCallGraphStore.reachableFrom(baseType));
                        }
                        // With an abstract a.Base having subclasses a.X and a.Y, the candidates
                        // are a.Base, a.X and a.Y, each resolved separately; candidates not loaded
                        // in classesByName are skipped, and duplicate results collapse in the set.
                        for (String ty : baseTypes) {
                            SootClass tyClass = ProjectLoader.classesByName.get(ty);
                            if (tyClass == null) {
                                continue;
                            }
                            Optional<SootMethod> resolvedOpt = resolveVirtualTarget(methodSignature, tyClass, virtualInvokeExpr.getMethodSignature().getSubSignature());
                            if (resolvedOpt.isPresent()) {
                                addMethods.add(resolvedOpt.get());

                                Optional<String> r = resolveThreadStart(virtualInvokeExpr);
                                if (r.isPresent()){
                                    addMethods.addAll(resolveCallee(resolvedOpt.get().getSignature().toString(), r.get()).stream()
                                            .filter(Objects::nonNull).collect(Collectors.toSet()));
                                }
                            }
                        }
                    }
                }
                // Interface method calls
                else if (invokeExpr instanceof JInterfaceInvokeExpr) {

                    // Interface calls follow the virtual case with three differences: runtime
                    // receiver types are not skipped, a library receiver class is dropped from the
                    // candidates, and subtypes come from CallGraphStore rather than
                    // FilteredCallGraphStore.
                    JInterfaceInvokeExpr interfaceInvokeExpr = (JInterfaceInvokeExpr) invokeExpr;

                    String baseType = interfaceInvokeExpr.getBase().getName();
                    String left = constantValues.get(methodSignature + baseType);
                    if (left != null) {
                        baseType = left;
                    } else {
                        recordConstant(methodSignature + baseType, interfaceInvokeExpr.getBase().getType().toString());
                    }

                    if (interfaceInvokeExpr.getArgCount() > 0) {
                        for (Immediate arg : interfaceInvokeExpr.getArgs()) {
                            String argType = arg.getType().toString();
                            String recordedArgType = constantValues.get(methodSignature + arg);
                            if (recordedArgType != null) {
                                argType = recordedArgType;
                            } else {
                                recordConstant(methodSignature + baseType, interfaceInvokeExpr.getBase().getType().toString());
                            }

                            if (ProjectDependencyAnalyzer.rtClasses.contains(argType)) {
                                continue;
                            }

                            InheritanceGraph.addInheritance(baseType, argType);
                        }
                    }
                    Set<String> baseTypes = ConcurrentHashMap.newKeySet();
                    baseTypes.add(baseType);

                    reflectionTarget.ifPresent(baseTypes::add);

                    SootClass sootClass = ProjectLoader.classesByName.get(baseType);
                    if (sootClass != null) {
                        if (sootClass.isLibraryClass()) {
                            baseTypes.remove(baseType);
                        }
                        if (!typeOverrides.isEmpty() && typeOverrides.containsKey(methodSignature + ": " + interfaceInvokeExpr.getBase())) {
                            Value interfaceBase = interfaceInvokeExpr.getBase();
                            String typeName = interfaceBase.getType().toString();
                            String type = constantValues.get(methodSignature + interfaceBase);
                            if (type != null) {
                                typeName = type;
                            }
                            if (!baseType.equals(typeName)) {
                                typeOverrides.put(methodSignature + ": " + interfaceInvokeExpr.getBase(), typeName);
                                baseTypes.add(typeName);
                            }
                        }

                        // Here the set can be empty, when a library receiver was removed and no
                        // reflective or override type was added; then every type CallGraphStore
                        // reaches from the receiver is tried.
                        if (baseTypes.isEmpty() || sootClass.isAbstract()) {
                            baseTypes.addAll(CallGraphStore.reachableFrom(baseType));
                        }

                        for (String ty : baseTypes) {
                            SootClass tyClass = ProjectLoader.classesByName.get(ty);
                            if (tyClass == null) {
                                continue;
                            }
                            Optional<SootMethod> resolvedOpt = resolveVirtualTarget(methodSignature, tyClass, interfaceInvokeExpr.getMethodSignature().getSubSignature());
                            if (resolvedOpt.isPresent()) {
                                addMethods.add(resolvedOpt.get());

                                Optional<String> r = resolveThreadStart(interfaceInvokeExpr);
                                if (r.isPresent()){
                                    addMethods.addAll(resolveCallee(resolvedOpt.get().getSignature().toString(), r.get()).stream()
                                            .filter(Objects::nonNull).collect(Collectors.toSet()));
                                }
                            }
                        }
                    }
                }
            }
        }
        // process Trap
        List<Trap> traps = body.getTraps();
        // Traps are handled once, after all statements, so they are covered even when the scan
        // continued past return-void statements.
        for (Trap trap: traps) {
            // Record a dependency on each caught exception class
            SootClass sc = ProjectLoader.classesByName.get(trap.getExceptionType().toString());
            // Only exception classes loaded in classesByName are linked from the method's
            // declaring class.
            if (sc != null) {
                InheritanceGraph.addInheritance(method.getSignature().getDeclClassType().toString(), sc.getName());
            }
        }
        return addMethods;
    }

    public long getCount() {
        return this.count;
    }

    /**
     * Add a directed call edge <caller, callee> to the method call graph and return the newly reachable methods.
     * Linking: caller -----> callee
     *
     * @param callerSig caller signature
     * @param calleeSig callee signature
     * @return If the callee is from an application class, the callee and all methods of its class; otherwise an empty set.
     */
    public Set<SootMethod> resolveCallee(String callerSig, String calleeSig) {
        Set<SootMethod> addMethods = ConcurrentHashMap.newKeySet();
        SootMethod caller = ProjectLoader.methodsBySignature.get(callerSig);

        SootMethod callee = ProjectLoader.methodsBySignature.get(calleeSig);
        // A missing, built-in or non-concrete callee adds no edge and no successors.
        if (callee == null || callee.isBuiltInMethod() || !callee.isConcrete()) return addMethods;
        // Callees declared on java.lang.Object are skipped the same way.
        if (!"java.lang.Object".equals(callee.getSignature().getDeclClassType().toString())) {

            MethodCallGraph.addMethodEdge(callerSig, calleeSig);
            // The caller's class is cut from its signature text: "<a.B: void m()>" splits at the
            // first colon into "<a.B", and removing the bracket leaves "a.B".
            InheritanceGraph.addInheritance(callerSig.split(":")[0].replace("<", ""), callee.getSignature().getDeclClassType().toString());

            SootClass classCallee = ProjectLoader.classesByName.get(callee.getSignature().getDeclClassType().toString());
            if (classCallee == null || !classCallee.isApplicationClass()) {
                return addMethods;
            }
            // Returning every method of the callee's class queues all of them for the worklist, so
            // methods of that class that no call reaches are scanned too.
            addMethods.addAll(classCallee.getMethods());
            addMethods.add(callee);
        }
        return addMethods;
    }

    public void removeIsolatedVertices() {
        // Iterates over a copy so that removing vertices does not change the set being iterated;
        // only vertices with degree zero are removed.
        for (String isolate : new HashSet<>(MethodCallGraph.methodGraph.vertexSet())) {
            if (MethodCallGraph.methodGraph.degreeOf(isolate) == 0) {
                MethodCallGraph.methodGraph.removeVertex(isolate);
            }
        }
    }

    /**
     * Collect the signatures of the reached methods.
     *
     * @return methods' signatures
     */
    public Set<String> collectSignatures() {
        // Signatures come from reachedMethods, so methods handed to processMethod without a
        // scannable body are included.
        Set<String> methodSigs = new HashSet<>();
        for (SootMethod method : reachedMethods) {
            methodSigs.add(method.getSignature().toString());
        }
        return methodSigs;
    }

    public Optional<String> resolveDoPrivileged(AbstractInvokeExpr abstractInvokeExpr) {
        Optional<String> result = Optional.empty();
        // Only the sub-signature is compared, so a method of any class with one of these four
        // shapes qualifies.
        String subsignature = abstractInvokeExpr.getMethodSignature().getSubSignature().toString();
        if (!"java.lang.Object doPrivileged(java.security.PrivilegedAction)".equals(subsignature)
                && !"java.lang.Object doPrivileged(java.security.PrivilegedExceptionAction)".equals(subsignature)
                && !"java.lang.Object doPrivileged(java.security.PrivilegedAction,java.security.AccessControlContext)".equals(subsignature)
                && !"java.lang.Object doPrivileged(java.security.PrivilegedExceptionAction,java.security.AccessControlContext)".equals(subsignature)) {
            return result;
        }
        // The result names run() on the static type of the first argument, e.g. an argument of
        // type a.Act gives "<a.Act: java.lang.Object run()>"; it only leads somewhere if
        // methodsBySignature holds that exact string.
        Type type = abstractInvokeExpr.getArg(0).getType();
        return Optional.of("<" + type + ": java.lang.Object run()>");
    }

    public Optional<String> resolveThreadStart(AbstractInstanceInvokeExpr invokeExpr) {
        String subsignature = invokeExpr.getMethodSignature().getSubSignature().toString();
        // A start() call maps to run() on the class the invoked signature declares, e.g.
        // <a.Worker: void start()> gives "<a.Worker: void run()>".
        if ("void start()".equals(subsignature)) {
            return Optional.of("<" + invokeExpr.getMethodSignature().getDeclClassType() + ": void run()>");
        }

        // A call whose sub-signature is in runnableSubSignatures maps to run() on its first
        // argument's static type, but only when that type is a class type.
        if (runnableSubSignatures.contains(subsignature) && invokeExpr.getArgCount() > 0) {
            Type type = invokeExpr.getArg(0).getType();
            if (type instanceof ClassType) {
                return Optional.of("<" + type + ": void run()>");
            }
        }
        return Optional.empty();
    }

    public Optional<SootMethod> resolveVirtualTarget(String callerSig,
                                                     SootClass clazz,
                                                     MethodSubSignature subsignature) {
        // Only application classes are resolved, and only for a caller found in methodsBySignature
        // that is not built in.
        if (clazz == null || !clazz.isApplicationClass()) {
            return Optional.empty();
        }
        // Checking whether the caller is an application method
        SootMethod caller = ProjectLoader.methodsBySignature.get(callerSig);
        if (caller == null || caller.isBuiltInMethod()) {
            return Optional.empty();
        }
        // Start with the current class (to support the instance)
        SootClass currentClass = clazz;

        // The lookup starts at clazz itself, then climbs superclasses; the first concrete match
        // wins, e.g. a.Sub without m() that extends a.Base with m() resolves to a.Base's m().
        Optional<SootMethod> result = recordResolved(callerSig, currentClass.getMethod(subsignature));
        if (result.isPresent()) {
            return result;
        }

        // The climb stops at java.lang.Object or as soon as a superclass is not loaded in
        // classesByName; getSuperclass is present here because hasSuperclass was checked.
        while (currentClass.hasSuperclass() && !"java.lang.Object".equals(currentClass.getName())) {
            ClassType superClass = (ClassType) currentClass.getSuperclass().get();
            currentClass = ProjectLoader.classesByName.get(superClass.toString());
            if (currentClass == null) {
                return Optional.empty();
            }

            result = recordResolved(callerSig, currentClass.getMethod(subsignature));
            if (result.isPresent()) {
                return result;
            }
        }
        //Can't find implementation, return empty
        return Optional.empty();
    }

    private Optional<SootMethod> recordResolved(String callerSig, Optional<SootMethod> calleeOpt) {
        if (calleeOpt.isPresent()) {
            SootMethod resolved = calleeOpt.get();
            // An abstract or built-in match counts as no match, so resolveVirtualTarget keeps
            // climbing to the superclass.
            if (resolved.isAbstract() || resolved.isBuiltInMethod()) {
                return Optional.empty();
            }
            // A concrete match adds the call edge and a class edge from the caller's class, cut
            // from the signature text as in resolveCallee.
            MethodCallGraph.addMethodEdge(callerSig, resolved.getSignature().toString());
            InheritanceGraph.addInheritance(callerSig.split(":")[0].replace("<", ""), resolved.getSignature().getDeclClassType().toString());

            return Optional.of(resolved);
        }
        else {
            return Optional.empty();
        }
    }

    public Optional<String> resolveReflectiveCall(Stmt stmt, SootMethod sootMethod, String callSig, boolean doDispatch) {
        // doDispatch true records edges, targets and counters and may report unresolved sites;
        // false only computes the answer. callSig is used as the source class of the
        // InheritanceGraph edges added here.
        if (!stmt.containsInvokeExpr()) return Optional.empty();
        AbstractInvokeExpr invokeExpr = stmt.getInvokeExpr();
        // Class constants passed as call arguments
        if (doDispatch) {
            // Class-constant arguments are scanned only when dispatching, and the first one naming
            // a class in excludedClasses is returned before the switch is reached.
            if (invokeExpr.getArgCount() > 0) {
                for (Value arg : invokeExpr.getArgs()) {
                    if (!(arg instanceof ClassConstant)) {
                        continue;
                    }
                    String resource = ((ClassConstant)arg).getValue();
                    String className = AsmUtil.toQualifiedName(resource);
                    if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                        SootClass constantClass = ProjectLoader.classesByName.get(className);
                        if (constantClass != null && constantClass.isInterface()) {
                            Set<String> classNames = ConcurrentHashMap.newKeySet();
                            classNames.addAll(CallGraphStore.reachableFrom(constantClass.getName()));
                            for (String name : classNames) {
                                InheritanceGraph.addInheritance(callSig, name);
                                ReflectCallRegistry.reflectiveTargets.add(name);
                                AnalysisCounters.reflectiveTargetCount++;
                                AnalysisCounters.classConstantHits++;
                                AnalysisCounters.constantArgHits++;
                            }
                        }
                        else {
                            InheritanceGraph.addInheritance(callSig, className);
                            ReflectCallRegistry.reflectiveTargets.add(className);
                            AnalysisCounters.reflectiveTargetCount++;
                            AnalysisCounters.classConstantHits++;
                            AnalysisCounters.constantArgHits++;
                        }
                        return Optional.of(className);
                    }
                }
            }
        }

        String methodSignature = invokeExpr.getMethodSignature().toString();
        String className = null;
        if (invokeExpr.getArgCount() > 0)
            className = invokeExpr.getArg(0).toString().replaceAll("\"", "");
        switch (methodSignature) {
            case FOR_NAME_SIGNATURE: {
                // A runtime class name ends the case with no result, before the call is counted.
                if (ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                    break;
                }

                if (doDispatch){
                    AnalysisCounters.forNameCallCount++;
                }

                // A name already in excludedClasses resolves directly; recording happens only on
                // the dispatching pass, but both passes get the same answer.
                if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                    if(doDispatch){
                        InheritanceGraph.addInheritance(callSig, className);
                        ReflectCallRegistry.reflectiveTargets.add(className);
                        AnalysisCounters.nameResolvedCount++;
                        AnalysisCounters.reflectiveTargetCount++;
                    }
                    return Optional.of(className);
                }

                // Class constant passed explicitly as the parameter
                if (invokeExpr.getArg(0) instanceof ClassConstant) {
                    if(doDispatch){
                        InheritanceGraph.addInheritance(callSig, className);
                        ReflectCallRegistry.reflectiveTargets.add(className);
                        AnalysisCounters.nameResolvedCount++;
                        AnalysisCounters.reflectiveTargetCount++;
                    }
                    return Optional.of(className);
                }
                // Is the parameter a local constant in the method
                else if (localConstants.containsKey(invokeExpr.getArg(0).toString())) {
                    className = localConstants.get(invokeExpr.getArg(0).toString());
                    if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                        if(doDispatch){
                            InheritanceGraph.addInheritance(callSig, className);
                            ReflectCallRegistry.reflectiveTargets.add(className);
                            AnalysisCounters.nameResolvedCount++;
                            AnalysisCounters.reflectiveTargetCount++;
                        }
                        return Optional.ofNullable(className);
                    }
                    break;
                } else if (doDispatch) {
                    String resolvedClassName = null;
                    if (invokeExpr.getArg(0) instanceof StringConstant) {
                        resolvedClassName = className;
                    }

                    // Reached only when the argument is neither a class constant, a known local
                    // nor a string literal, so the target passed on is always null. A string
                    // literal outside excludedClasses is neither returned nor reported.
                    // reportedLines is keyed by method and first line number, so two such calls
                    // sharing both yield one report.
                    if (resolvedClassName == null) {
                        int lineNumber = stmt.getPositionInfo().getStmtPosition().getFirstLine();
                        if (reportedLines.add(sootMethod.getSignature() + ":" + lineNumber)) {
                            ReflectionCallPath site = new ReflectionCallPath(FOR_NAME_SIGNATURE,
                                    callSig, sootMethod, lineNumber, resolvedClassName, invokeExpr);
                            reflectionSites.add(site);
                        }
                    }
                }
                break;
            }
            // Same steps as the forName case, counted in loadClassCallCount and reported with
            // LOAD_CLASS_SIGNATURE.
            case LOAD_CLASS_SIGNATURE: {
                if (ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                    break;
                }

                if (doDispatch){
                    AnalysisCounters.loadClassCallCount++;
                }

                if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                    if(doDispatch){
                        InheritanceGraph.addInheritance(callSig, className);
                        ReflectCallRegistry.reflectiveTargets.add(className);
                        AnalysisCounters.nameResolvedCount++;
                        AnalysisCounters.reflectiveTargetCount++;
                    }
                    return Optional.of(className);
                }
                // Class constant passed explicitly as the parameter
                if (invokeExpr.getArg(0) instanceof ClassConstant) {
                    if(doDispatch){
                        InheritanceGraph.addInheritance(callSig, className);
                        ReflectCallRegistry.reflectiveTargets.add(className);
                        AnalysisCounters.nameResolvedCount++;
                        AnalysisCounters.reflectiveTargetCount++;
                    }
                    return Optional.of(className);
                }
                // Is the parameter a local constant in the method
                else if (localConstants.containsKey(invokeExpr.getArg(0).toString())) {
                    className = localConstants.get(invokeExpr.getArg(0).toString());
                    if (ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                        if(doDispatch){
                            InheritanceGraph.addInheritance(callSig, className);
                            ReflectCallRegistry.reflectiveTargets.add(className);
                            AnalysisCounters.nameResolvedCount++;
                            AnalysisCounters.reflectiveTargetCount++;
                        }
                        return Optional.ofNullable(className);
                    }
                    break;
                } else if (doDispatch) {
                    String resolvedClassName = null;
                    if (invokeExpr.getArg(0) instanceof StringConstant) {
                        resolvedClassName = className;
                    }

                    if (resolvedClassName == null) {
                        int lineNumber = stmt.getPositionInfo().getStmtPosition().getFirstLine();
                        if (reportedLines.add(sootMethod.getSignature() + ":" + lineNumber)) {
                            ReflectionCallPath site = new ReflectionCallPath(LOAD_CLASS_SIGNATURE,
                                    callSig, sootMethod,lineNumber, resolvedClassName, invokeExpr);
                            reflectionSites.add(site);
                        }
                    }
                }
                break;
            }

            case GET_CLASS_SIGNATURE: {
                // getClass() resolves only for virtual calls, to the receiver's recorded type or
                // else its static type, e.g. a receiver recorded as a.Impl yields a.Impl when
                // a.Impl is in excludedClasses.
                if (invokeExpr instanceof JVirtualInvokeExpr) {
                    JVirtualInvokeExpr virtualInvokeExpr = (JVirtualInvokeExpr) invokeExpr;
                    Value base = virtualInvokeExpr.getBase();
                    String baseType = base.getType().toString();
                    String recordedType = constantValues.get(sootMethod.getSignature().toString() + base);
                    if (recordedType != null) {
                        baseType = recordedType;
                    }

                    // Runtime receiver types end the case before the call is counted.
                    if (ProjectDependencyAnalyzer.rtClasses.contains(baseType)) {
                        break;
                    }

                    if(doDispatch){
                        AnalysisCounters.getClassCallCount++;
                    }

                    if (ProjectDependencyAnalyzer.excludedClasses.contains(baseType)) {
                        if(doDispatch){
                            InheritanceGraph.addInheritance(callSig, baseType);
                            ReflectCallRegistry.reflectiveTargets.add(baseType);
                            AnalysisCounters.getClassResolvedCount++;
                            AnalysisCounters.getClassTargetCount++;
                            AnalysisCounters.reflectiveTargetCount++;
                        }
                        return Optional.ofNullable(baseType);
                    }
                }
                break;
            }

        }
        // Any case that breaks without returning, and any other callee signature, yields an empty
        // result.
        return Optional.empty();
    }

    public Set<ReflectionCallPath> getReflectionSites() {
        // Returns the builder's own set, so further analyze calls on this builder add to the set
        // callers already hold.
        return this.reflectionSites;
    }

    private void initRunnableSubSignatures() {
        // Executor/Handler/View
        runnableSubSignatures.add("void execute(java.lang.Runnable)");
        // Each of these takes the Runnable as its first argument, the position resolveThreadStart
        // reads.
        runnableSubSignatures.add("boolean post(java.lang.Runnable)");
        runnableSubSignatures.add("boolean postAtFrontOfQueue(java.lang.Runnable)");
        runnableSubSignatures.add("boolean postAtTime(java.lang.Runnable,long)");
        runnableSubSignatures.add("boolean postAtTime(java.lang.Runnable,java.lang.Object,long)");
        runnableSubSignatures.add("boolean postDelayed(java.lang.Runnable,long)");
        runnableSubSignatures.add("void runOnUiThread(java.lang.Runnable)");
    }

    public void recordConstant(String key, String value) {
        // Keeps the first value per key: putIfAbsent never overwrites, and "unknown" as key or
        // value is ignored, e.g. recording "a.Base" then "a.Impl" for the same key leaves
        // "a.Base".
        if (!"unknown".equals(value) && !"unknown".equals(key)) {
            constantValues.putIfAbsent(key, value);
        }
    }

}
