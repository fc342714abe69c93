/*
 * Traces the first argument of reflective calls back to a class name. findPaths runs a loop per
 * input, and each traceStep reads and rewrites the shared fields currentMethod, currentValue,
 * previousMethod and previousValue to move into a caller, into a callee's return value or along an
 * aliased local. A value found in ProjectDependencyAnalyzer.excludedClasses adds an edge from the
 * entry signature to that class in InheritanceGraph and goes into
 * ReflectCallRegistry.reflectiveTargets; a name in rtClasses ends the trace without recording it.
 * collectExcludedMethods and collectExcludedCallers must run before findPaths for their filters to
 * apply, and because walk state lives in fields, one instance serves one thread.
 */
package org.example.reflect;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.analysis2.ParameterLocals;
import org.example.callgraph.InheritanceGraph;
import org.example.callgraph.MethodCallGraph;
import org.example.callgraph.ReflectionCallGraphBuilder;
import org.example.loader.ProjectLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sootup.core.jimple.basic.Local;
import sootup.core.jimple.basic.Value;
import sootup.core.jimple.common.constant.StringConstant;
import sootup.core.jimple.common.expr.AbstractInstanceInvokeExpr;
import sootup.core.jimple.common.expr.AbstractInvokeExpr;
import sootup.core.jimple.common.stmt.JAssignStmt;
import sootup.core.jimple.common.stmt.JReturnStmt;
import sootup.core.jimple.common.stmt.Stmt;
import sootup.core.model.Body;
import sootup.core.model.SootMethod;
import sootup.core.signatures.MethodSignature;

public class ReflectionPathFinder {
    private static final Logger log = LoggerFactory.getLogger(ReflectionPathFinder.class);
    /**
     * Each input needs a non-null invokeExpr with at least one argument, because findPaths reads
     * getArg(0) from it. Paths built by the three-argument ReflectionCallPath constructor have a
     * null invokeExpr.
     */
    private final Set<ReflectionCallPath> inputs;
    /**
     * Cursor of the walk: findPaths seeds it for each input, and traceStep replaces it on each
     * move.
     */
    private SootMethod currentMethod;
    private String currentValue;
    /**
     * Filled only when the loop stops on the depth limit or on a repeated step. A step that
     * resolves a name before then breaks out without adding anything.
     */
    private final Set<ReflectionCallPath> results = new HashSet<>();
    private final int maxDepth;
    /**
     * Signatures reachable from springReflectionTargets. findPaths skips any input whose method is
     * here or in excludedCallers, so the two sets act as one filter.
     */
    private final Set<String> excludedMethods = new HashSet<>();
    private final Set<String> excludedCallers = new HashSet<>();
    /**
     * Where the walk was before its last move. traceStep sets these just before each move, and
     * they are not reset between inputs, so early steps of a new input are compared against the
     * previous input's last move.
     */
    private String previousMethod = null;
    private String previousValue = null;

    //遍历调用链
    public ReflectionPathFinder(Set<ReflectionCallPath> inputs, int maxDepth) {
        this.inputs = inputs;
        this.maxDepth = maxDepth;
    }

    //找路径
    public void findPaths() {

        for (ReflectionCallPath input : inputs) {
            if(excludedMethods.contains(input.getMethod().getSignature().toString()) || excludedCallers.contains(input.getMethod().getSignature().toString()))
                continue;

            //反射参数
            String reflectArg = input.getInvokeExpr().getArg(0).toString();

            //入度节点
            String source = input.getEntrySignature();

            //反射调用出度节点的最近直接调用者
            SootMethod sootMethod = input.getMethod();

            // Each pass makes one traceStep. The depth test comes before the success test, so the
            // loop runs at most maxDepth + 1 steps, and a step that succeeds on the last pass is
            // still recorded. Example: maxDepth 2 gives depths 1, 2, 3; at 3 the current method
            // and value go into results whatever traceStep returned.
            int depth = 0;
            currentMethod = sootMethod;
            currentValue = reflectArg;
            while (true) {
                boolean success = traceStep(currentMethod, currentValue, source);
                depth++;

                // && binds tighter than ||, so this reads as depth > maxDepth, or same method and
                // same value as before the last move. That catches a move that changes nothing,
                // such as a recursive caller passing the same local. A step that makes no move at
                // all leaves both pairs as they were, so it is not caught here unless they already
                // matched.
                if (depth > maxDepth || currentMethod.getSignature().toString().equals(previousMethod) && currentValue.equals(previousValue) ) {
                    ReflectionCallPath path = new ReflectionCallPath(source, currentMethod, currentValue);
                    results.add(path);
                    break;
                }
                if(success)
                    break;
            }

        }
    }

    /**
     * Takes one step from value v in sootMethod and returns true only when v resolves to a name in
     * excludedClasses or rtClasses. When v is a parameter, the step goes up to a caller; otherwise
     * it looks inside sootMethod's own body. A false return either moved the cursor fields or
     * found nothing, and only those fields tell the two apart.
     */
    public boolean traceStep (SootMethod sootMethod, String v, String entrySource) {
        Body body = sootMethod.getBody();
        //获取方法sootmethod的参数列表
        List<Local> parameterLocals = ParameterLocals.getParameterLocals(body);
        //获取参数v在sootmethod方法参数中的位置
        int indexOfParam = -1;
        // Matches v against parameter local names by string equality, first match winning; -1
        // sends the step to the body branch below.
        for (int i = 0; i < parameterLocals.size(); i++) {
            String name = parameterLocals.get(i).getName();
            if (v.equals(name)) {
                indexOfParam = i;
                break;
            }
        }
        if(indexOfParam != -1) {
            //sootmethod在调用图中的签名
            String methodSig = sootMethod.getSignature().toString();
            //sootmethod在调用图中的调用者
            Set<String> callers = MethodCallGraph.getCallers(methodSig);
            //遍历sootmethod的调用者
            for (String caller : callers) {
                //忽略jdk api
                if(!ProjectLoader.methodsBySignature.containsKey(caller))
                    continue;
                SootMethod sootMethodCaller = ProjectLoader.methodsBySignature.get(caller);
                //根据caller获取方法的body
                Body callerBody = sootMethodCaller.getBody();
                Map<String, String> lValueStringConstantMap = new HashMap<>();
                Map<String, AbstractInvokeExpr> lValueInvokeExprMap = new HashMap<>();
                Map<String, AbstractInvokeExpr> invokeStmtMap = new HashMap<>();
                // One pass over the caller fills three maps: locals assigned a string constant
                // (quotes stripped), locals assigned an invoke result, and every call keyed by
                // callee signature. A later call to the same signature overwrites an earlier one,
                // so only the last call site is used.
                List<Stmt> stmts = callerBody.getStmts();
                // 遍历方法体中的所有语句
                for (Stmt stmt : stmts) {
                    // 处理赋值语句
                    if (stmt instanceof JAssignStmt) {
                        JAssignStmt assignStmt = (JAssignStmt) stmt;
                        Value lValue = assignStmt.getLeftOp();
                        Value rValue = assignStmt.getRightOp();

                        // 处理右侧为字符串常量(StringConstant表示)
                        if (rValue instanceof StringConstant) {
                            lValueStringConstantMap.put(lValue.toString(),  rValue.toString().replace("\"", ""));
                        }
                        // 处理字符串方法的调用，如 "a".substring(1)
                        if (assignStmt.containsInvokeExpr()) {
                            AbstractInvokeExpr assignedInvoke = stmt.getInvokeExpr();
                            lValueInvokeExprMap.put(lValue.toString(), assignedInvoke);
                        }
                    }
                    // 处理调用语句
                    if (stmt.containsInvokeExpr()) {
                        AbstractInvokeExpr invokeExpr = stmt.getInvokeExpr();
                        MethodSignature methodSignature = invokeExpr.getMethodSignature();
                        invokeStmtMap.put(methodSignature.toString(), invokeExpr);
                    }
                }

                // Requires that the caller's calls include sootMethod's exact signature; the
                // argument at the parameter's index is then the value passed in.
                if (invokeStmtMap.containsKey(methodSig)) {
                    AbstractInvokeExpr invoke = invokeStmtMap.get(methodSig);
                    //sootmethod调用参数
                    String arg = invoke.getArg(indexOfParam).toString().replace("\"", "");
                    //过滤第三方的类名和jdk api自带的类名
                    if(ProjectDependencyAnalyzer.excludedClasses.contains(arg) || ProjectDependencyAnalyzer.rtClasses.contains(arg)) {
                        if(ProjectDependencyAnalyzer.excludedClasses.contains(arg)) {
                            log.debug("Reflect Call Path:{} -> {}", entrySource, arg);
                            InheritanceGraph.addInheritance(entrySource, arg);
                            ReflectCallRegistry.reflectiveTargets.add(arg);
                        }
                        return true;
                    } else {
                        //判断v是不是一个类名, caller中String a     b="xxx"  invoke.getArg(index)=b
                        if (lValueStringConstantMap.containsKey(arg)) {
                            String className = lValueStringConstantMap.get(arg);
                            if(ProjectDependencyAnalyzer.excludedClasses.contains(className) || ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                                if(ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                                    log.debug("Reflect Call Path:{} -> {}", entrySource, className);
                                    InheritanceGraph.addInheritance(entrySource, className);
                                    ReflectCallRegistry.reflectiveTargets.add(className);
                                }
                                return true;

                            }
                            previousMethod = currentMethod.getSignature().toString();
                            previousValue = currentValue;
                            currentMethod = sootMethodCaller;
                            currentValue = arg;
                            return false;
                        }//判断v是不是一个方法调用的返回值, caller中String a=foo()          param=a
                        else if (lValueInvokeExprMap.containsKey(arg)) {
                            AbstractInvokeExpr valueInvoke = lValueInvokeExprMap.get(arg);
                            SootMethod valueMethod = ProjectLoader.methodsBySignature.get(valueInvoke.getMethodSignature().toString());
                            if (valueMethod != null && valueMethod.isConcrete()) {
                                List<Stmt> valueStmts = valueMethod.getBody().getStmts();
                                Collections.reverse(valueStmts);
                                for (Stmt valueStmt : valueStmts) {
                                    if (valueStmt instanceof JReturnStmt) {
                                        String className = ((JReturnStmt) valueStmt).getOp().toString().replace("\"", "");
                                        if(ProjectDependencyAnalyzer.excludedClasses.contains(className) || ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                                            if(ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                                                log.debug("Reflect Call Path:{} -> {}", entrySource, className);
                                                InheritanceGraph.addInheritance(entrySource, className);
                                                ReflectCallRegistry.reflectiveTargets.add(className);
                                            }
                                            return true;
                                        }
                                        previousMethod = currentMethod.getSignature().toString();
                                        previousValue = currentValue;
                                        currentMethod = valueMethod;
                                        currentValue = className;
                                        return false;
                                    }
                                }
                            }
                        } else {
                            // 上一步不存在传递问题，直接换一个节点继续查找
                            previousMethod = currentMethod.getSignature().toString();
                            previousValue = currentValue;
                            currentMethod = sootMethodCaller;
                            currentValue = arg;
                            // 新方法，新参数，继续查找
                            return false;
                        }
                    }
                }
            }
        } else {
            Map<String, String> lValueStringConstantMap = new HashMap<>();
            Map<String, AbstractInvokeExpr> lValueInvokeExprMap = new HashMap<>();
            // In this branch lValueMap records local-to-local copies. invokeStmtMap is keyed by
            // the base local of string-API calls and holds their non-constant argument, not keyed
            // by callee signature as in the caller branch.
            Map<String, String> lValueMap = new HashMap<>();
            Map<String, String> invokeStmtMap = new HashMap<>();

            List<Stmt> stmts = body.getStmts();
            // 遍历方法体中的所有语句
            for (Stmt stmt : stmts) {
                // 处理赋值语句
                if (stmt instanceof JAssignStmt) {
                    JAssignStmt assignStmt = (JAssignStmt) stmt;
                    Value lValue = assignStmt.getLeftOp();
                    Value rValue = assignStmt.getRightOp();

                    //处理别名语句
                    if (lValue instanceof Local && rValue instanceof Local) {
                        // The copy's type is the right local's static type unless
                        // ReflectionCallGraphBuilder.constantValues has an entry under method
                        // signature plus local name. Copies typed "unknown" or "Throwable" are not
                        // recorded as aliases.
                        String type = rValue.getType().toString();
                        if (ReflectionCallGraphBuilder.constantValues.containsKey(sootMethod.getSignature() + ((Local) rValue).getName())) {
                            type = ReflectionCallGraphBuilder.constantValues.get(sootMethod.getSignature() + ((Local) rValue).getName());
                        }
                        if (!"unknown".equals(type) && !"Throwable".equals(type)) {
                            lValueMap.put(lValue.toString(), rValue.toString());
                        }
                    }

                    // 处理右侧为字符串常量(StringConstant表示)
                    if (rValue instanceof StringConstant) {
                        lValueStringConstantMap.put(lValue.toString(),  rValue.toString().replace("\"", ""));
                    }
                    // 处理字符串方法的调用，如 "a".substring(1)
                    if (assignStmt.containsInvokeExpr()) {
                        AbstractInvokeExpr assignedInvoke = stmt.getInvokeExpr();
                        lValueInvokeExprMap.put(lValue.toString(), assignedInvoke);
                    }
                }
                // 处理调用语句
                if (stmt.containsInvokeExpr()) {
                    AbstractInvokeExpr invokeExpr = stmt.getInvokeExpr();
                    MethodSignature methodSignature = invokeExpr.getMethodSignature();
                    // For a string-API call on an instance, e.g. r1.m(r3, "x"), invokeStmtMap gets
                    // r1 → r3. With several non-constant arguments the last one wins.
                    if(StringFlowAnalyzer.stringApis.contains(methodSignature.toString()) && invokeExpr instanceof AbstractInstanceInvokeExpr){
                        AbstractInstanceInvokeExpr abstractInstanceInvokeExpr = (AbstractInstanceInvokeExpr)invokeExpr;
                        String left = abstractInstanceInvokeExpr.getBase().toString();
                        int n = abstractInstanceInvokeExpr.getArgCount();
                        if (n > 0) {
                            List<? extends Value> args = abstractInstanceInvokeExpr.getArgs();
                            for (Value arg: args) {
                                if (!(arg instanceof StringConstant)) {
                                    invokeStmtMap.put(left, arg.toString());
                                }
                            }
                        }
                    }

                }
            }
            // Only one of these lookups runs, in this order. A constant that names no known class,
            // or a v found in neither map, ends at the false return below without moving.
            if(lValueStringConstantMap.containsKey(v)) {
                String className = lValueStringConstantMap.get(v);
                if(ProjectDependencyAnalyzer.excludedClasses.contains(className) || ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                    if(ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                        log.debug("Reflect Call Path:{} -> {}", entrySource, className);
                        InheritanceGraph.addInheritance(entrySource, className);
                        ReflectCallRegistry.reflectiveTargets.add(className);
                    }
                    return true;
                }
            }
            else if(lValueInvokeExprMap.containsKey(v)) {
                AbstractInvokeExpr invoke = lValueInvokeExprMap.get(v);
                MethodSignature methodSignature = invoke.getMethodSignature();
                SootMethod callee = ProjectLoader.methodsBySignature.get(methodSignature.toString());
                // When the callee is not loaded, the subsignature comes from the call site's
                // signature and feeds the refined lookup below.
                String method = "";
                if (callee == null) {
                    method = methodSignature.getSubSignature().toString();
                } else {
                    method = callee.getSignature().getSubSignature().toString();
                }

                //处理a.b.c的调用
                if (invoke instanceof AbstractInstanceInvokeExpr) {
                    AbstractInstanceInvokeExpr abstractInstanceInvokeExpr = (AbstractInstanceInvokeExpr) invoke;
                    Value base = abstractInstanceInvokeExpr.getBase();
                    String baseType = base.getType().toString();
                    String type = sootMethod.getSignature().toString() + base;
                    if(ReflectionCallGraphBuilder.constantValues.containsKey(type)) {
                        baseType = ReflectionCallGraphBuilder.constantValues.get(type);
                    }
                    String refinedSig = "<" + baseType + ": " +  method +">";
                    if(refinedSig.contains("annotation")) {
                        refinedSig = refinedSig.replaceAll("annotation", "'annotation'");
                    }
                    if(ProjectLoader.methodsBySignature.containsKey(refinedSig)) {
                        callee = ProjectLoader.methodsBySignature.get(refinedSig);
                    }
                }


                // String-API results are followed back through aliases in the same method. With v
                // = r2.m(), r2 = r1 as a copy and r1.n(r3) as another string-API call, the next
                // value is r3 in sootMethod. v becomes the base only for instance calls, and if
                // either lookup misses, control falls through to the callee's return below.
                if (StringFlowAnalyzer.stringApis.contains(invoke.getMethodSignature().toString())) {
                    if (invoke instanceof AbstractInstanceInvokeExpr) {
                        AbstractInstanceInvokeExpr abstractInstanceInvokeExpr = (AbstractInstanceInvokeExpr)invoke;
                        String left = abstractInstanceInvokeExpr.getBase().toString();
                        v = left;
                    }

                    if (lValueMap.containsKey(v) && invokeStmtMap.containsKey(lValueMap.get(v))) {
                        String param = invokeStmtMap.get(lValueMap.get(v));
                        previousMethod = currentMethod.getSignature().toString();
                        previousValue = currentValue;
                        currentMethod = sootMethod;
                        currentValue = param;
                        return false;
                    }
                }
                // Same last-return rule as in the caller branch, entered directly or after a
                // string-API lookup that found no alias.
                if(callee != null && callee.isConcrete()) {
                    List<Stmt> calleeStmts = callee.getBody().getStmts();
                    Collections.reverse(calleeStmts);
                    for (Stmt s : calleeStmts) {
                        if (s instanceof JReturnStmt) {
                            String className = ((JReturnStmt) s).getOp().toString().replace("\"", "");
                            if(ProjectDependencyAnalyzer.excludedClasses.contains(className) || ProjectDependencyAnalyzer.rtClasses.contains(className)) {
                                if(ProjectDependencyAnalyzer.excludedClasses.contains(className)) {
                                    log.debug("Reflect Call Path:{} -> {}", entrySource, className);
                                    InheritanceGraph.addInheritance(entrySource, className);
                                    ReflectCallRegistry.reflectiveTargets.add(className);
                                }
                                return true;

                            }
                            previousMethod = currentMethod.getSignature().toString();
                            previousValue = currentValue;
                            currentMethod = callee;
                            currentValue = className;
                            return false;
                        }
                    }
                }
            }
        }
        // Reached when no lookup applied; the cursor fields are left as they were.
        return false;
    }

    public Set<ReflectionCallPath> getPaths() {
        return results;
    }

    /**
     * Adds to excludedMethods every signature that MethodCallGraph.collectReachable returns for
     * the spring targets, skipping null results. The caller blocks in joinFutures until the single
     * task finishes, and the pool is shut down only afterwards. With no targets, nothing is
     * created and the set is left unchanged.
     */
    public void collectExcludedMethods() {
        //根据目标方法获取调用链收集方法
        if (!ReflectionCallGraphBuilder.springReflectionTargets.isEmpty()) {
            // 获取可用处理器的数量，用于确定线程池的最大和核心大小
            int processorCount = Runtime.getRuntime().availableProcessors();

            // 创建一个ThreadPoolExecutor的实例，核心和最大池大小均为可用处理器的数量
            ExecutorService executorService = new ThreadPoolExecutor(processorCount, processorCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(10000), new ThreadPoolExecutor.CallerRunsPolicy());

            // 创建一个集合来存储CompletableFuture对象
            Set<CompletableFuture<Set<String>>> completableFutures = new HashSet<>();
            HashSet<String> reachableMethods = new HashSet<>();
            // Only one task is submitted, so all targets are walked on a single pool thread, and
            // reachableMethods is written by that thread alone.
            completableFutures.add(CompletableFuture.supplyAsync(() -> {
                ReflectionCallGraphBuilder.springReflectionTargets.forEach(target -> {
                    Set<String> allReachable = MethodCallGraph.collectReachable(target);
                    if (allReachable != null) {
                        reachableMethods.addAll(allReachable);
                    }
                });
                return reachableMethods;
            }, executorService));
            Set<String> collected = joinFutures(completableFutures);
            excludedMethods.addAll(collected);

            // 关闭ExecutorService，释放资源
            executorService.shutdown();
        }
    }

    /**
     * Unions the sets in iteration order. join blocks until each future completes and throws
     * CompletionException if its task failed.
     */
    public Set<String> joinFutures(Collection<CompletableFuture<Set<String>>> futures) {
        Set<String> result = new HashSet<>();
        for (CompletableFuture<Set<String>> future : futures) {
            result.addAll(future.join());
        }
        return result;
    }

    /**
     * Mirror of collectExcludedMethods for tomcatReflectionTargets, filling excludedCallers.
     * findPaths checks the input method against this set exactly as against excludedMethods.
     */
    public void collectExcludedCallers() {
        //根据目标方法获取调用链收集方法
        if (!ReflectionCallGraphBuilder.tomcatReflectionTargets.isEmpty()) {
            // 获取可用处理器的数量，用于确定线程池的最大和核心大小
            int processorCount = Runtime.getRuntime().availableProcessors();

            // 创建一个ThreadPoolExecutor的实例，核心和最大池大小均为可用处理器的数量
            ExecutorService executorService = new ThreadPoolExecutor(processorCount, processorCount, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(10000), new ThreadPoolExecutor.CallerRunsPolicy());

            // 创建一个集合来存储CompletableFuture对象
            Set<CompletableFuture<Set<String>>> completableFutures = new HashSet<>();
            HashSet<String> reachableMethods = new HashSet<>();
            // As above, a single task walks all targets, so reachableMethods has one writer.
            completableFutures.add(CompletableFuture.supplyAsync(() -> {
                ReflectionCallGraphBuilder.tomcatReflectionTargets.forEach(target -> {
                    Set<String> allReachable = MethodCallGraph.collectReachable(target);
                    if (allReachable != null) {
                        reachableMethods.addAll(allReachable);
                    }
                });
                return reachableMethods;
            }, executorService));
            Set<String> collected = joinFutures(completableFutures);
            excludedCallers.addAll(collected);

            // 关闭ExecutorService，释放资源
            executorService.shutdown();
        }
    }
}
