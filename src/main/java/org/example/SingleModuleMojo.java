/*
 * Analyzes one Maven module's dependencies, finds those its code never reaches, and writes a
 * pom-result.xml with them removed or rescoped, plus reports and timings. It builds the dependency
 * tree, loads classes from the derived classpath, and builds inheritance and call graphs that
 * include reflection sites. It then replaces most large static graph structures with empty ones.
 * Tree keys are split into the module's own direct and transitive dependencies and inherited
 * direct and transitive ones, and each group is intersected with the statically removable set. The
 * groups are processed in a fixed order, and every removal rewrites pom-result.xml and re-reads
 * it, so each step builds on the file the previous step left. License, vulnerability and staleness
 * results decide whether a dependency that still has non-removable children is removed anyway.
 */
package org.example;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.Profile;
import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.apache.maven.project.MavenProject;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilder;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilderException;
import org.example.analysis.ProjectDependencyAnalyzer;
import org.example.analysis2.ArtifactUtils;
import org.example.analysis2.ChecksRunner;
import org.example.analysis2.DependencyAnalyzer;
import org.example.analysis2.DependencyConverter;
import org.example.analysis2.DependencyHelper;
import org.example.analysis2.DependencyModelUtils;
import org.example.analysis2.PomFileHandler;
import org.example.analysis2.ProjectContext;
import org.example.analysis2.ReportBuilder;
import org.example.analysis2.ReportStore;
import org.example.analysis2.ReportWriter;
import org.example.analysis2.RootProjectLocator;
import org.example.bloat.BloatAnalyzer;
import org.example.callgraph.CallGraphStore;
import org.example.callgraph.FilteredCallGraphStore;
import org.example.callgraph.FilteredGraph;
import org.example.callgraph.GraphBuilder;
import org.example.callgraph.InheritanceGraph;
import org.example.callgraph.ReflectionCallGraphBuilder;
import org.example.callgraph.SafeGraph;
import org.example.callgraph.SimpleDependencyGraph;
import org.example.deps.DependencyRemover;
import org.example.license.DependencyLicenseAnalyzer;
import org.example.license.LicenseConflictDetector;
import org.example.loader.ProjectLoader;
import org.example.maintenance.MavenStaleChecker;
import org.example.model.GlobalCounters;
import org.example.model.report.BloatedType;
import org.example.model.timing.Timings;
import org.example.pom.DependencyTreeWalker;
import org.example.pom.PomRefactorer;
import org.example.pom.SetFilter;
import org.example.reflect.AnalysisCounters;
import org.example.reflect.ReflectionCallPath;
import org.example.reflect.ReflectionPathFinder;
import org.example.reflect.StringFlowAnalyzer;
import org.example.report.DependencyReport;
import org.example.vuln.DependencyScanner;
import org.jgrapht.graph.AbstractBaseGraph;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.concurrent.AsSynchronizedGraph;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requiring test-scope resolution and collection makes Maven resolve compile, runtime, provided,
 * system and test dependencies before execute runs, so project.getArtifacts and the dependency
 * tree include test dependencies too.
 */
@Mojo(
        name = "singleModuleCheck",
        defaultPhase = LifecyclePhase.VALIDATE,
        threadSafe = true,
        requiresDependencyResolution = ResolutionScope.TEST,
        requiresDependencyCollection = ResolutionScope.TEST
)
public class SingleModuleMojo extends AbstractMojo {
    private static final Logger log =
            LoggerFactory.getLogger(SingleModuleMojo.class);

    /**
     * The module under analysis. Its getOriginalModel holds the pom as the module declares it,
     * without parent inheritance, while getModel is the effective model; the difference between
     * the two is what separates the module's own dependencies from inherited ones.
     */
    @Parameter(defaultValue = "${project}", readonly = true, required = true)
    public MavenProject project;

    @Parameter(defaultValue = "${session}", readonly = true)
    public MavenSession session;

    @Parameter(property = "reactorProjects", required = true, readonly = true)
    public List<MavenProject> reactorProjects;

    /**
     * Handed to DependencyTreeBuilder as the repository against which the dependency tree is
     * built.
     */
    @Parameter(defaultValue = "${localRepository}", readonly = true)
    public ArtifactRepository localRepository;

    @Component
    private DependencyTreeBuilder dependencyTreeBuilder;

    @Parameter(defaultValue = "${project.build.outputDirectory}", required = true)
    public File buildDir;

    /**
     * Besides gating the success message for the first pom-result.xml write, this flag is passed
     * to every DependencyRemover call.
     */
    @Parameter(property = "verbose", defaultValue = "false")
    public boolean verbose;

    /**
     * Holds the tree after excluded nodes are pruned. It is read again by collectArtifactMap, the
     * exclusion collector, the tree walker and the tree graph writer, so it must be assigned
     * before any of them runs.
     */
    DependencyNode root;

    // ── 各项分析开关 ──────────────────────────────────────────────────
    @Parameter(property = "Repair", defaultValue = "true")
    private boolean Repair;

    /**
     * Default-on switch for writing the dependency tree graph into the per-project output
     * directory; the Repair switch declared just above likewise gates the BloatAnalyzer repair
     * step at the end.
     */
    @Parameter(property = "TreeCallGraph", defaultValue = "true")
    private boolean TreeCallGraph;

    /**
     * When false, the inheritance graph and the class tables are replaced with empty instances
     * right after the reachable class set is computed; when true they are kept, so
     * writeClassCallGraph can use them.
     */
    @Parameter(property = "ClassCallGraph", defaultValue = "false")
    private boolean ClassCallGraph;

    /**
     * The same pattern applies to the method graph and the method-signature table, which only
     * writeMethodCallGraph reads afterwards in this method.
     */
    @Parameter(property = "MethodCallGraph", defaultValue = "false")
    private boolean MethodCallGraph;

    /**
     * The three reflection switches go straight into ReflectionCallGraphBuilder.analyze;
     * springReflectAPI and tomcatReflectAPI also decide which extra collection steps
     * ReflectionPathFinder runs before findPaths.
     */
    @Parameter(property = "reflect", defaultValue = "true")
    private boolean reflect;

    @Parameter(property = "springReflectAPI", defaultValue = "true")
    private boolean springReflectAPI;

    @Parameter(property = "tomcatReflectAPI", defaultValue = "false")
    private boolean tomcatReflectAPI;

    /**
     * Passed to ProjectLoader.loadClasses; when false, BloatAnalyzer.cleanUp runs near the end
     * with the module directory and the result pom path.
     */
    @Parameter(property = "jimple", defaultValue = "false")
    private boolean jimple;

    @Parameter(property = "threadCount", defaultValue = "false")
    public boolean threadCount;

    /**
     * The literal string "null", not a Java null, marks the option as unset; in that case output
     * goes under the module's bloatedOutput directory, otherwise under the given path.
     */
    @Parameter(property = "outDir", defaultValue = "null")
    public String outDir;

    /**
     * Kept as a string and parsed with Integer.parseInt each time it is used, so a non-numeric
     * value throws NumberFormatException, which the catch clause does not wrap; the finally block
     * still runs.
     */
    @Parameter(property = "level", defaultValue = "5")
    public String level;

    /**
     * Gates the string-flow pass over the reflection paths; when false, stringTime stays zero in
     * the timing report.
     */
    @Parameter(property = "stringMan", defaultValue = "true")
    private boolean stringMan;

    /**
     * Enables the final ReportBuilder summary, which reads static result fields of
     * DependencyScanner, MavenStaleChecker, LicenseConflictDetector and DependencyReport.
     */
    @Parameter(property = "bugReport", defaultValue = "false")
    private boolean bugReport;

    /**
     * Static, so its value carries over between executions in the same class loader. With the
     * default outDir it is set only while still null, so the first module's directory stays; an
     * explicit outDir overwrites it each time. ReportStore writes under this path rather than
     * under the per-project directory.
     */
    public static String singleModulePath = null;

    /**
     * Runs the whole pipeline in one pass. Packaging other than jar, war or maven-plugin returns
     * without doing anything, and in that case the finally block that resets GlobalCounters does
     * not run either.
     */
    @Override
    public void execute() throws MojoExecutionException {
        // Registers this instance in the ProjectContext singleton first; the same context is
        // queried later for the module's class and test-class directories.
        ProjectContext.getInstance().setMojo(this);

        // 获取项目的打包类型
        String packaging = project.getPackaging();
        // Sums the delete times reported by each DependencyRemover plus BloatAnalyzer's elapsed
        // time. It differs from repairTime, which is wall-clock time measured from repairStart.
        long totalRepairTime = 0;

        // 检查 JVM 是否以调试模式（jdwp）运行
        List<String> jvmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
        // A JVM argument starting with -Xrunjdwp or -agentlib:jdwp, e.g.
        // -agentlib:jdwp=transport=dt_socket, sets this to true. The flag skips the pom check
        // below and is passed to the loader and to every remover.
        boolean isRemoteDebug = false;
        for (String arg : jvmArgs) {
            if (arg.startsWith("-Xrunjdwp")
                    || arg.startsWith("-agentlib:jdwp")) {
                isRemoteDebug = true;
                break;
            }
        }

        // 非调试模式下需先通过 pom 文件检查
        if (!isRemoteDebug && !ArtifactUtils.isPresent(project.getModel().getPomFile())) {
            // Outside a debug session, a pom file that ArtifactUtils.isPresent rejects ends the
            // goal here, before the timer starts and before any analysis runs.
            return;
        }

        // Overall start time. checkTime later runs from here to the end of the removable
        // classification, so it includes class loading and graph building.
        long start = System.currentTimeMillis();

        // 只处理 jar、war 和 maven-plugin 项目
        if ("jar".equals(packaging) || "war".equals(packaging) || "maven-plugin".equals(packaging)) {
            // Everything up to the reports runs in one try block. Only
            // DependencyTreeBuilderException and IOException become a MojoExecutionException, and
            // the finally block runs either way.
            try {

                // 使用 Maven 依赖树组件构建项目的依赖树
                root = dependencyTreeBuilder.buildDependencyTree(project, localRepository, null);

                // This instance prunes excluded nodes from the tree and then collects its full
                // node set; the same instance is later asked for findConflicts and getOmittedKeys.
                DependencyAnalyzer dependencyAnalyzer = new DependencyAnalyzer();
                // 去除被排除的依赖
                root = dependencyAnalyzer.removeExcludedNodes(root);

                // 收集依赖树中的所有节点
                final Set<DependencyNode> allDependencyNode = dependencyAnalyzer.collectNodes(root);

                // 构建classpath
                ProjectDependencyAnalyzer analyzer = new ProjectDependencyAnalyzer();

                // The classpath derived from the tree nodes drives class loading and
                // addJarClasses. After the module's own class directories are removed from it, it
                // is also the input to findRemovableDependencies.
                List<String> classpath = analyzer.buildClasspath(allDependencyNode);

                // 解析类文件并收集信息
                long sootStart = System.currentTimeMillis();

                ProjectLoader projectLoader = new ProjectLoader();
                // 解析所有类
                projectLoader.loadClasses(classpath, isRemoteDebug, jimple);

                analyzer.addJarClasses(classpath);

                analyzer.collectLibraryClasses(analyzer.classpathJars);
                // After this assignment both static fields refer to the same set object, so the
                // later removeAll of rtClasses on excludedClasses also takes those entries out of
                // classesToKeep.
                ProjectDependencyAnalyzer.excludedClasses =
                        ProjectDependencyAnalyzer.classesToKeep;
                // processSourcePaths runs only after class loading and the library class
                // collection; sootTime spans all of these steps.
                projectLoader.processSourcePaths();

                long sootEnd = System.currentTimeMillis();
                long sootTime = sootEnd - sootStart;
                log.debug("sootUp Time{} ms", sootTime);


                // Test classes are added to the project class set, so the call graph builder and
                // the reachability query below treat test code as project code.
                Set<String> projectClasses = analyzer.getProjectClasses();
                projectClasses.addAll(analyzer.getTestClasses());

                // 加载rt包
                analyzer.loadRtClasses();
                ProjectDependencyAnalyzer.excludedClasses.removeAll(ProjectDependencyAnalyzer.rtClasses);

                long extendStart = System.currentTimeMillis();

                // Inheritance edges are added and isolated vertices pruned before the call graph
                // is built; extendTime covers only these two calls.
                GraphBuilder graphBuilder = new GraphBuilder();
                // 构建继承边
                graphBuilder.buildInheritanceEdges();

                graphBuilder.pruneIsolated();
                long extendsEnd = System.currentTimeMillis();
                long extendTime = extendsEnd - extendStart;
                log.debug("call classExtend and interface impls time{}", extendTime);


                long callGraphStart = System.currentTimeMillis();
                // 构建调用图并识别反射调用
                ReflectionCallGraphBuilder builder = new ReflectionCallGraphBuilder(projectClasses);
                // Works on every method collected by the loader together with the project classes
                // given to the constructor. Its results are then read from the static
                // FilteredGraph, SafeGraph and AnalysisCounters fields and from
                // getReflectionSites.
                builder.analyze(
                        projectLoader.collectAllMethods(),
                        reflect,
                        springReflectAPI,
                        tomcatReflectAPI
                );
                long callGraphEnd = System.currentTimeMillis();
                long callGraphTime = callGraphEnd - callGraphStart;
                // The log shows only the builder's time. callGraphTime is reassigned after path
                // finding and string analysis, so the timing report counts those steps as part of
                // the call graph phase.
                log.debug("call Graph time{}", callGraphEnd - callGraphStart);

                // 先复制边集合，原图随后被释放
                Set<DefaultEdge> edges = new HashSet<>(FilteredGraph.filteredGraph.edgeSet());
                Set<DefaultEdge> safeEdges = new HashSet<>(SafeGraph.safeGraph.edgeSet());
                // Sum of four reflection counters: e.g. 3 class-constant hits, 2 getClass calls, 4
                // forName calls and 1 loadClass call give 10. The reflection report also receives
                // the same counters one by one.
                int reflectCallEdges = AnalysisCounters.classConstantHits +
                        AnalysisCounters.getClassCallCount +
                        AnalysisCounters.forNameCallCount +
                        AnalysisCounters.loadClassCallCount;

                Set<ReflectionCallPath> reflectionSites =
                        builder.getReflectionSites();
                int reflectCallNodes = reflectionSites.size();
                // The parsed level is passed here and again to analyzeEntries, so both steps
                // receive the same integer.
                ReflectionPathFinder pathFinder = new
                        ReflectionPathFinder(reflectionSites, Integer.parseInt(level));

                // Each switch adds one collection step, and both steps must run before findPaths
                // is called.
                if (springReflectAPI) {
                    pathFinder.collectExcludedMethods(); //只影响 Spring Reflect API
                }
                if (tomcatReflectAPI) {
                    pathFinder.collectExcludedCallers();
                }

                long reflectStart;
                long reflectTime;
                long stringStart;
                // Starts at zero because the string-flow step is optional; reflectTime needs no
                // default because it is always assigned.
                long stringTime = 0;

                reflectStart = System.currentTimeMillis();

                StringFlowAnalyzer stringFlowAnalyzer = new StringFlowAnalyzer();

                // findPaths must finish before getPaths is read. The returned set is used only as
                // the entries of the string-flow analysis, and reflectTime also covers the
                // StringFlowAnalyzer constructor just above.
                pathFinder.findPaths();
                Set<ReflectionCallPath> paths = pathFinder.getPaths();

                reflectTime = System.currentTimeMillis() - reflectStart;

                if (stringMan) {
                    stringStart = System.currentTimeMillis();
                    stringFlowAnalyzer.setEntries(paths);
                    stringFlowAnalyzer.analyzeEntries(Integer.parseInt(level));
                    stringTime = System.currentTimeMillis() - stringStart;
                }

                // Reassigned from callGraphStart, so the reported time spans the builder, the
                // extra collection steps, path finding and the optional string-flow pass.
                callGraphTime = System.currentTimeMillis() - callGraphStart;

                // Computed from the inheritance graph before that graph may be replaced below.
                // This copied set of classes reachable from project classes is the input to
                // findRemovableDependencies.
                HashSet<String> classesInPackages = new HashSet<>(
                        InheritanceGraph.reachableFrom(projectClasses));

                // 核心数据结构清理与内存释放
                if (!MethodCallGraph) {
                    // With the switch off, the method graph and the signature table are replaced
                    // by empty instances, each synchronized view wrapping its own fresh base
                    // graph.
                    org.example.callgraph.MethodCallGraph.baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
                    org.example.callgraph.MethodCallGraph.methodGraph = new AsSynchronizedGraph<>(org.example.callgraph.MethodCallGraph.baseGraph);
                    ProjectLoader.methodsBySignature = new ConcurrentHashMap<>();
                }

                // Same replacement for the inheritance graph and the three class sets.
                // classesInPackages was already copied into its own HashSet, so it is unaffected.
                if (!ClassCallGraph) {
                    InheritanceGraph.baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
                    InheritanceGraph.syncGraph = new AsSynchronizedGraph<>(InheritanceGraph.baseGraph);
                    ProjectDependencyAnalyzer.classesToKeep = new HashSet<>();
                    ProjectDependencyAnalyzer.rtClasses = new HashSet<>();
                    ProjectDependencyAnalyzer.excludedClasses = new HashSet<>();
                    ProjectLoader.classesByName = new ConcurrentHashMap<>();
                }

                // These structures are always released, since nothing after this point reads them.
                // Fresh empty instances take their place, because Maven keeps these classes for the
                // next module of the reactor.
                ReflectionCallGraphBuilder.constantValues = new ConcurrentHashMap<>();
                StringFlowAnalyzer.stringApis = new HashSet<>();
                FilteredGraph.baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
                FilteredGraph.filteredGraph = new AsSynchronizedGraph<>(FilteredGraph.baseGraph);
                SafeGraph.baseGraph = new DefaultDirectedGraph<>(DefaultEdge.class);
                SafeGraph.safeGraph = new AsSynchronizedGraph<>(SafeGraph.baseGraph);
                CallGraphStore.graph = new DefaultDirectedGraph<>(DefaultEdge.class);
                CallGraphStore.syncGraph = new AsSynchronizedGraph<>(CallGraphStore.graph);
                FilteredCallGraphStore.graph = new DefaultDirectedGraph<>(DefaultEdge.class);
                FilteredCallGraphStore.syncGraph = new AsSynchronizedGraph<>(FilteredCallGraphStore.graph);

                // 从classpath中移除项目的类目录和测试类目录
                ProjectContext.getInstance().findClassesDirPath().ifPresent(classpath::remove);
                // Optional.ifPresent removes each directory only when the context finds it, so the
                // removability check does not see the module's own output directories on the
                // classpath.
                ProjectContext.getInstance().findTestClassesDirPath().ifPresent(classpath::remove);

                // 项目的artifact加上分析得到的artifact
                Set<Artifact> artifacts = project.getArtifacts();

                // The analyzer's artifacts are added to the set returned by project.getArtifacts
                // before excluded ones are filtered out; keptArtifacts then feeds the size map and
                // the key index.
                artifacts.addAll(analyzer.getArtifacts());
                DependencyAnalyzer artifactAnalyzer = new DependencyAnalyzer();
                Set<Artifact> keptArtifacts = artifactAnalyzer.filterExcluded(artifacts);

                // Sizes are keyed by string and passed to every remover and to DependencyReport.
                HashMap<String, Long> artifactSize =
                        new HashMap<>(analyzer.computeArtifactSizes(keptArtifacts));

                // Built from the project and the pruned tree; only the transitive removal calls
                // receive this map.
                HashMap<String, Artifact> artifactMap =
                        new HashMap<>(analyzer.collectArtifactMap(project, root));

                log.info("------------------------------------------------------------------------");
                log.info("---------------------------< START ANALYSE >----------------------------");
                log.info("------------------------------------------------------------------------");
                log.info("*************************** S L I M M I N G ****************************");
                log.info("------------------------------------------------------------------------");

                // 从依赖树中收集所有节点键
                Set<String> nodeKeys = artifactAnalyzer.collectNodeKeys(allDependencyNode);
                // 建立依赖键到Artifact的映射关系
                Map<String, Artifact> indexedArtifacts = artifactAnalyzer.indexArtifacts(keptArtifacts);

                // 获取模型中的依赖
                Set<Dependency> dependencies = new HashSet<>(project.getModel().getDependencies());
                // declaredKeys are the keys of kept artifacts that match the effective model's
                // dependencies, inherited ones included, and every other tree key counts as
                // transitive. Example: nodeKeys {a,b,c,d} with declaredKeys {a,b} leaves
                // transitiveKeys {c,d}.
                Set<String> declaredKeys =
                        artifactAnalyzer.matchArtifacts(indexedArtifacts, dependencies);

                Set<String> transitiveKeys = new HashSet<>(nodeKeys);
                transitiveKeys.removeAll(new HashSet<>(declaredKeys));

                // 找出冲突依赖
                Set<String> conflictDependency =
                        dependencyAnalyzer.findConflicts(allDependencyNode, transitiveKeys);

                // findConflicts returns strings with a '%' separator; the loop below reads the
                // part before it as a direct key and the part after it as one of that key's
                // transitive keys.
                Set<Dependency> originalDependencies =
                        new HashSet<>(project.getOriginalModel().getDependencies());

                // 兼容多profile
                Set<Dependency> profileDependencies = new HashSet<>();

                // Dependencies from active profiles are merged in only so that they match as
                // original direct dependencies. profileDependencies is kept and used again near the
                // end to strip them back out of the result model.
                if (!project.getActiveProfiles().isEmpty()) {
                    for (Profile profile : project.getActiveProfiles()) {
                        if (!profile.getDependencies().isEmpty()) {
                            profileDependencies.addAll(profile.getDependencies());
                        }
                    }
                    if (!profileDependencies.isEmpty()) {
                        originalDependencies.addAll(profileDependencies);
                    }
                }


                // 处理原始依赖中的冲突依赖
                Set<String> originalDirectKeys =
                        artifactAnalyzer.matchArtifacts(indexedArtifacts, originalDependencies);

                Set<String> originalTransitiveKeys = new HashSet<>();
                // 冲突项的前半部分属于原始依赖时，记录其后半部分
                for (String pair : conflictDependency) {
                    // For example, "g:lib%g:child" splits into "g:lib" and "g:child", and g:child
                    // is recorded as an own transitive key only when g:lib is one of the module's
                    // own direct keys.
                    String[] split = pair.split("%");
                    if (originalDirectKeys.contains(split[0])) {
                        originalTransitiveKeys.add(split[1]);
                    }
                }

                // Inherited direct keys are effective direct keys that the module's own pom does
                // not declare: declared {a,b,c} minus original {a,b} gives {c}. Inherited
                // transitive keys are then all transitive keys not reached through an own direct
                // key.
                Set<String> inheritedKeys = new HashSet<>(declaredKeys);
                Set<String> inheritTransitiveKeys = new HashSet<>();
                Set<String> inheritDirectKeys = new HashSet<>();


                inheritedKeys.removeAll(new HashSet<>(originalDirectKeys));
                // Both inherited sets stay empty unless at least one inherited direct key exists,
                // so such a module gets no inherited transitive removals either.
                if (!inheritedKeys.isEmpty()) {
                    inheritDirectKeys = new HashSet<>(inheritedKeys);
                    inheritTransitiveKeys = new HashSet<>(transitiveKeys);
                    inheritTransitiveKeys.removeAll(new HashSet<>(originalTransitiveKeys));
                }

                // 静态分析，获取可以剔除的依赖信息
                Set<String> removable = analyzer.findRemovableDependencies(classesInPackages, classpath);


                // Gathers the reflection-only, license-conflict, dependency-conflict, vulnerable
                // and outdated sets, and is written as a separate report near the end.
                BloatedType bloatedType = new BloatedType();

                // Read from the analyzer after findRemovableDependencies has run on it.
                bloatedType.setReflect(new HashSet<>(analyzer.getReflectOnlyDependencies()));


                long licenseStart = System.currentTimeMillis();

                DependencyLicenseAnalyzer dependencyLicenseAnalyzer = new
                        DependencyLicenseAnalyzer();

                Model model = project.getModel();

                DependencyModelUtils modelUtils = new DependencyModelUtils();

                DependencyHelper dependencyHelper = new DependencyHelper();

                // The license analyzer receives the removable set. Its getFilteredDependencies
                // result is reused for the conflict intersection, the vulnerability scan and the
                // staleness check, and the returned list is consulted again during removal.
                List<String> conflictingDependencies =
                        dependencyLicenseAnalyzer.findConflictingDependencies(model, modelUtils, removable,
                                project);

                bloatedType.setLicenseConflict(new HashSet<>(conflictingDependencies));

                long end = System.currentTimeMillis();

                // end is reused as the stop time for the license, vulnerability and maintenance
                // timers and for the final repair timer.
                long licenseCheckTime = end - licenseStart;

                DependencyConverter dependencyConverter = new DependencyConverter();

                // Both sides go through toGroupArtifactKeys, so the intersection compares keys of
                // the same form; getOmittedKeys is read after findConflicts has run on the same
                // analyzer.
                Set<String> omittedKeys = new HashSet<>(dependencyConverter.toGroupArtifactKeys(dependencyAnalyzer.getOmittedKeys()));
                Set<String> filteredKeys = dependencyConverter.toGroupArtifactKeys(dependencyLicenseAnalyzer.getFilteredDependencies());
                // Keeps only the group:artifact keys that appear both among the omitted
                // dependencies and the license-filtered dependencies.
                omittedKeys.retainAll(filteredKeys);

                bloatedType.setDependencyConflict(omittedKeys);

                long bugCheckTime;

                long bugCheckStart = System.currentTimeMillis();
                DependencyScanner scanner = new DependencyScanner();
                Map<String, String> vulnerable =
                        scanner.findVulnerable(dependencyLicenseAnalyzer.getFilteredDependencies());
                // The keys of this map become the vulnerable set, and containsKey on the same map
                // later decides whether a flagged dependency is removed despite non-removable
                // children.
                scanner.buildBloatedReport(vulnerable);
                bloatedType.setVulnerable(new HashSet<>(vulnerable.keySet()));
                end = System.currentTimeMillis();
                bugCheckTime = end - bugCheckStart;

                long maintenanceCheckTime;
                long maintenanceStart = System.currentTimeMillis();
                // Staleness follows the same pattern: the map's keys are stored as outdated and
                // consulted again during removal.
                MavenStaleChecker staleChecker = new MavenStaleChecker(1095);
                Map<String, String> outdated =
                        staleChecker.findStaleDependencies(dependencyLicenseAnalyzer.getFilteredDependencies());
                staleChecker.reportStale(outdated);

                bloatedType.setOutDated(new HashSet<>(outdated.keySet()));
                end = System.currentTimeMillis();
                maintenanceCheckTime = end - maintenanceStart;

                // This is the number of statically removable keys before the split into
                // categories; the project report records it as the checked bloat count.
                int checkBloated = removable.size();
                log.debug("static analysis check bloated {}", checkBloated);

                Set<String> inheritDirectRemovable = new HashSet<>();
                Set<String> inheritTransitiveRemovable = new HashSet<>();
                Set<String> directRemovable = new HashSet<>();
                Set<String> transitiveRemovable = new HashSet<>();
                // Each removable key lands in whichever of the four category sets contain it. A
                // removable key found in none of them is not handled by the four removal loops
                // below, and an empty removable set leaves all four empty.
                if (!removable.isEmpty()) {
                    SetFilter setFilter = new SetFilter(removable);
                    directRemovable.addAll(setFilter.intersectWith(originalDirectKeys));
                    transitiveRemovable.addAll(setFilter.intersectWith(originalTransitiveKeys));
                    inheritDirectRemovable.addAll(setFilter.intersectWith(inheritDirectKeys));
                    inheritTransitiveRemovable.addAll(setFilter.intersectWith(inheritTransitiveKeys));
                }
                // checkTime ends here, covering everything from the overall start through category
                // assignment.
                long checkTimeEnd = System.currentTimeMillis();
                long checkTime = checkTimeEnd - start;
                log.debug("check time{}", checkTime);

                long repairStart = System.currentTimeMillis();

                RootProjectLocator rootLocator = new RootProjectLocator();
                // locateRoot must run before getRootProject; the returned project is passed only
                // to the project report.
                rootLocator.locateRoot(project);

                MavenProject parent = rootLocator.getRootProject();

                // 获取所有原始依赖
                Map<String, Dependency> dependencyMap = artifactAnalyzer.getDependencyMap();

                // 从模型中移除继承的依赖
                if (!inheritDirectKeys.isEmpty()) {
                    // Inherited direct dependencies leave the effective model before
                    // applyExclusions builds resultModel from it; they are handled later by a
                    // scope change rather than a removal.
                    for (String key : inheritDirectKeys) {
                        Dependency dependency = dependencyMap.get(key);
                        // 从模型的依赖列表中移除
                        model.removeDependency(dependency);
                    }
                }

                // 更新项目文件操作
                PomFileHandler pomFileHandler = new PomFileHandler();

                // 读取项目模型
                Model modelAll = pomFileHandler.readPom(model.getPomFile());

                // 结果pom文件的路径
                String basePath = project.getBasedir().getAbsolutePath();
                // The result pom sits beside the module's pom as pom-result.xml. Every later
                // removal step rewrites this same file, and the cleanup step receives its path.
                String resultPomPath = basePath + File.separator + "pom-result.xml";
                File pomFile = new File(resultPomPath);

                // These sets are filled only from what each remover reports through
                // getRemovedArtifacts, and they drive the kept and unused reports.
                Set<String> directRemoved = new HashSet<>();
                Set<String> transitiveRemoved = new HashSet<>();
                Set<String> inheritDirectRemoved = new HashSet<>();
                Set<String> inheritTransitiveRemoved = new HashSet<>();

                // The refactorer receives every tree key and the removable set. collectExclusions
                // must walk root before applyExclusions turns the effective model and the
                // dependency map into resultModel.
                PomRefactorer pomRefactorer = new PomRefactorer(nodeKeys, removable);

                // 分析依赖树，收集需要排除的依赖项
                pomRefactorer.collectExclusions(root);

                // 应用收集到的排除规则到新的模型
                Model resultModel = pomRefactorer.applyExclusions(model, dependencyMap);

                // Only dependencyManagement and dependencies come from the refactored model. Every
                // other part of modelAll stays as read from the project's pom file. modelAll gets
                // its own copy of the dependencies, so that removals from resultModel leave it as
                // it is.
                modelAll.setDependencyManagement(resultModel.getDependencyManagement());
                modelAll.setDependencies(resultModel.clone().getDependencies());

                // Any older pom-result.xml is deleted first; a failed delete is only logged, and
                // the write still goes ahead.
                if (pomFile.exists()) {
                    if (!pomFile.delete()) {
                        log.info("delete file failed");
                    }
                }
                pomFileHandler.writePom(pomFile, modelAll);

                if (verbose) {
                    // Success is reported only outside a debug session and when the written file
                    // passes ArtifactUtils.isPresent; otherwise the failure message goes to the
                    // debug log.
                    if (!isRemoteDebug && ArtifactUtils.isPresent(pomFile)) {
                        log.info("Dependency conflict removal was successful!");
                    } else {
                        log.debug("Dependency conflict removal failed!");
                    }
                }

                // Collects removable direct dependencies left in place because they have
                // non-removable children and no license, vulnerability or staleness flag; the
                // project report lists them.
                Set<String> skippedGavUnused = new HashSet<>();

                // For each removable own direct key, conflictList gathers its transitive keys from
                // the '%' pairs. With pairs "g:a%x:y" and "g:a%p:q" and transitiveRemovable {x:y},
                // conflictList is {x:y,p:q}; p:q is not removable, so g:a is removed only if it is
                // flagged.
                if (!directRemovable.isEmpty()) {
                    for (String directKey : directRemovable) {
                        Set<String> conflictList = new HashSet<>();
                        for (String pair : conflictDependency) {
                            String[] split = pair.split("%");
                            if (directKey.equals(split[0])) {
                                conflictList.add(split[1]);
                            }
                        }

                        Dependency dependency = dependencyMap.get(directKey);

                        // An empty conflictList and a fully removable one lead to the same removal
                        // steps; only the mixed case needs the flag check.
                        if (conflictList.isEmpty()) {
                            Model withoutDependency = modelUtils.removeDependency(resultModel, dependency);

                            // 执行精细化的依赖项删除
                            DependencyRemover remover = new DependencyRemover();

                            // After each removal, the remover's model replaces resultModel and
                            // modelAll is re-read from pomFile. The next dependency is then worked
                            // on top of what was just written, so these three steps must stay in
                            // this order.
                            remover.deleteArtifactFile(modelAll, withoutDependency, pomFile, isRemoteDebug, directKey, dependency, artifactSize, modelUtils, verbose);

                            directRemoved.addAll(remover.getRemovedArtifacts());
                            resultModel = remover.getPomModel();
                            modelAll = pomFileHandler.readPom(pomFile);
                            totalRepairTime += remover.getDeleteTime();
                        } else if (transitiveRemovable.containsAll(conflictList)) {
                            Model withoutDependency = modelUtils.removeDependency(resultModel, dependency);
                            DependencyRemover remover = new DependencyRemover();

                            remover.deleteArtifactFile(modelAll, withoutDependency, pomFile, isRemoteDebug, directKey, dependency, artifactSize, modelUtils, verbose);

                            directRemoved.addAll(remover.getRemovedArtifacts());
                            resultModel = remover.getPomModel();
                            modelAll = pomFileHandler.readPom(pomFile);
                            totalRepairTime += remover.getDeleteTime();
                        } else {
                            // Flags are looked up by group:artifact:version, e.g. "org.x:lib:1.2",
                            // built from the dependency object rather than from directKey.
                            String curDep = dependency.getGroupId() + ":" + dependency.getArtifactId() + ":" + dependency.getVersion();
                            if (conflictingDependencies.contains(curDep)
                                    || vulnerable.containsKey(curDep)
                                    || outdated.containsKey(curDep)) {
                                // Before the flagged dependency is removed, each of its transitive
                                // dependencies that is not itself removable is added back to
                                // resultModel with excludeAll applied, but only when findDependency
                                // locates it in resultModel.
                                for (String childKey : conflictList) {
                                    if (!transitiveRemovable.contains(childKey)) {
                                        Dependency childDependency;
                                        // The child dependency is resolved in this order: a
                                        // coordinate-only form when resultModel manages the key,
                                        // then the original declaration from dependencyMap, then a
                                        // form parsed with its version from the key.
                                        if (dependencyHelper.isManaged(resultModel, childKey)) {
                                            childDependency = dependencyHelper.parseGroupArtifact(childKey);
                                        } else if (dependencyMap.containsKey(childKey)) {
                                            childDependency = dependencyMap.get(childKey);
                                        } else {
                                            childDependency = dependencyHelper.parseWithVersion(childKey);
                                        }

                                        Optional<Dependency> optionalDependency = modelUtils.findDependency(resultModel, childDependency);

                                        if (optionalDependency.isPresent()) {
                                            // excludeAll is applied to the child before it is
                                            // added, and the child is added only when
                                            // findDependency finds a match in resultModel.
                                            resultModel.addDependency(pomRefactorer.excludeAll(childDependency));
                                        }
                                    }
                                }
                                // The flagged dependency itself is removed only after its children
                                // are handled, so the model given to the remover already carries
                                // them.
                                Model withoutDependency = modelUtils.removeDependency(resultModel, dependency);
                                DependencyRemover remover = new DependencyRemover();
                                remover.deleteArtifactFile(modelAll, withoutDependency, pomFile, isRemoteDebug,
                                        directKey, dependency, artifactSize, modelUtils, verbose);

                                directRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                            } else {
                                log.warn("The current redundancy itself directly depends on {}, " +
                                        "not security vulnerabilities, open source licenses or outdated dependencies, and there are indirect dependencies. Indirect dependencies are not all redundant dependencies, so there is no redundant dependency resolution", curDep);
                                // The skipped entry is stored as group:artifact:version, not as
                                // the direct key.
                                skippedGavUnused.add(curDep);
                            }
                        }
                    }
                }
                Set<String> skippedGavUnusedTrans = new HashSet<>();
                DependencyTreeWalker treeWalker = new DependencyTreeWalker();
                // walkTree runs on root before the transitive loop reads
                // SimpleDependencyGraph.getGraph(); each transitive key is then looked up there in
                // the form returned by toGav.
                treeWalker.walkTree(root);
                if (!transitiveRemovable.isEmpty()) {
                    // gavKeys holds the removable transitive keys in the same form as the graph
                    // vertices, so outgoing-edge targets can be compared with it directly.
                    Set<String> gavKeys = modelUtils.normalizeToGav(transitiveRemovable);
                    for (String transitiveKey : transitiveRemovable) {
                        String gav = modelUtils.toGav(transitiveKey);
                        AbstractBaseGraph<String, DefaultEdge> moduleGraph = SimpleDependencyGraph.getGraph();
                        // A key whose GAV is not a vertex of the graph is neither removed nor
                        // recorded as skipped.
                        if (moduleGraph.containsVertex(gav)) {
                            //获取节点的出度
                            int outDegree = moduleGraph.outDegreeOf(gav);
                            // A vertex with no outgoing edges has nothing beneath it to keep, so
                            // it is removed at once, and continue skips the edge checks.
                            if (outDegree == 0) {
                                DependencyRemover remover = new DependencyRemover();
                                // Passes false here, while the inherited transitive loop passes
                                // true; the other arguments match.
                                remover.removeDependencies(conflictDependency, transitiveKey,
                                            dependencyMap, artifactMap, resultModel, modelAll, modelUtils, pomFile,
                                            isRemoteDebug, artifactAnalyzer, artifactSize, false, verbose);

                                transitiveRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                                continue;
                            }

                            //获取该节点的出边
                            Set<DefaultEdge> outEdges = moduleGraph.outgoingEdgesOf(gav);
                            Set<String> outTargets = new HashSet<>();
                            // 遍历所有出边获取目标节点
                            for (DefaultEdge edge : outEdges) {
                                outTargets.add(moduleGraph.getEdgeTarget(edge));
                            }

                            // Removal goes ahead when every outgoing-edge target is itself
                            // removable, e.g. targets {x,y} with gavKeys {x,y,z}. A single
                            // non-removable target sends the key to the flag check.
                            if (gavKeys.containsAll(outTargets)) {
                                DependencyRemover remover = new DependencyRemover();

                                remover.removeDependencies(conflictDependency, transitiveKey,
                                            dependencyMap, artifactMap, resultModel, modelAll, modelUtils, pomFile,
                                            isRemoteDebug, artifactAnalyzer, artifactSize, false, verbose);

                                transitiveRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                            } else if (conflictingDependencies.contains(gav)
                                    || vulnerable.containsKey(gav)
                                    || outdated.containsKey(gav)) {
                                // groupAndArtifact is built from the own transitive keys and
                                // looked up with each target. When a target has no entry, its
                                // first three colon-separated parts form the lookup key, e.g.
                                // "g:a:jar:1.0" becomes "g:a:jar", which needs at least three
                                // parts.
                                Map<String, String> groupAndArtifact = modelUtils.mapGavToKey(originalTransitiveKeys);
                                for (String tranDep : outTargets) {
                                    if (!gavKeys.contains(tranDep)) {
                                        Dependency targetDependency;
                                        if (dependencyHelper.isManaged(resultModel, tranDep)) {
                                            targetDependency = dependencyHelper.parseGroupArtifact(tranDep);
                                        } else {
                                            String dep = groupAndArtifact.get(tranDep);
                                            if (dep == null) {
                                                String[] split = tranDep.split(":");

                                                String group = split[0] + ":" + split[1] + ":" + split[2];
                                                targetDependency = dependencyHelper.parseWithClassifier(groupAndArtifact.get(group));
                                            } else {
                                                if (dependencyMap.containsKey(dep)) {
                                                    targetDependency = dependencyMap.get(dep);
                                                } else {
                                                    targetDependency = dependencyHelper.parseWithVersion(dep);
                                                }
                                            }
                                        }
                                        Optional<Dependency> optionalDependency = modelUtils.findDependency(resultModel, targetDependency);
                                        if (optionalDependency.isPresent()) {
                                            // Unlike the direct case, the target is added as it
                                            // is, without excludeAll, and only when findDependency
                                            // finds it in resultModel.
                                            resultModel.addDependency(targetDependency);
                                        }
                                    }
                                }

                                DependencyRemover remover = new DependencyRemover();
                                remover.removeDependencies(conflictDependency, transitiveKey,
                                            dependencyMap, artifactMap, resultModel, modelAll, modelUtils, pomFile,
                                            isRemoteDebug, artifactAnalyzer, artifactSize, false, verbose);

                                transitiveRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                            } else {
                                log.warn("The current redundancy itself inDirectly depends on {}, " +
                                        "not security vulnerabilities, open source licenses or outdated dependencies, and there are indirect dependencies. Indirect dependencies are not all redundant dependencies, so there is no redundant dependency resolution", gav);
                                // Here the skipped entry is the GAV string; the inherited
                                // transitive loop records the original key instead.
                                skippedGavUnusedTrans.add(gav);
                            }
                        }
                    }
                }
                // Records inherited direct dependencies with non-removable children. Unlike own
                // direct dependencies, these get no exception for license, vulnerability or
                // staleness flags.
                Set<String> skippedGavAll = new HashSet<>();
                if (!inheritDirectRemovable.isEmpty()) {
                    for (String directKey : inheritDirectRemovable) {
                        Set<String> conflictList = new HashSet<>();
                        for (String pair : conflictDependency) {
                            String[] split = pair.split("%");
                            if (directKey.equals(split[0])) {
                                conflictList.add(split[1]);
                            }
                        }
                        Dependency dependency = dependencyMap.get(directKey);

                        // An inherited direct dependency is not deleted. Its scope is set to
                        // provided instead. This changes the same Dependency object held in
                        // dependencyMap, so later lookups through dependencyMap see the provided
                        // scope.
                        if (conflictList.isEmpty() || inheritTransitiveRemovable.containsAll(conflictList)) {
                            // 将依赖项的作用域设置为 provided
                            dependency.setScope("provided");
                            // 作用域修改后再检查模型中是否存在该依赖
                            Optional<Dependency> optional = modelUtils.findDependency(resultModel, dependency);
                            if (optional.isPresent()) {
                                resultModel.addDependency(dependency);
                            }

                            DependencyRemover remover = new DependencyRemover();
                            // Unlike the direct case, resultModel is passed as it is, without
                            // removeDependency, because the dependency stays in the model with its
                            // new scope.
                            remover.deleteArtifactFile(modelAll, resultModel, pomFile,
                                        isRemoteDebug, directKey, dependency,
                                        artifactSize, modelUtils, verbose);

                            // Inherited direct changes go into their own set, which is reported
                            // separately and, when not empty, stored through ReportStore.
                            inheritDirectRemoved.addAll(remover.getRemovedArtifacts());
                            resultModel = remover.getPomModel();
                            modelAll = pomFileHandler.readPom(pomFile);
                            totalRepairTime += remover.getDeleteTime();
                        } else {
                            log.warn("The inherited redundant direct dependency {} cannot be eliminated because not all its transitive dependencies are redundant",
                                    directKey);
                            skippedGavAll.add(directKey);
                        }
                    }
                }
                Set<String> skippedGavAllTrans = new HashSet<>();
                // Same structure as the own transitive loop, except that true is passed to the
                // remover, there is no flag-based exception, and skipped entries are recorded by
                // key.
                if (!inheritTransitiveRemovable.isEmpty()) {
                    Set<String> gavKeys = modelUtils.normalizeToGav(inheritTransitiveRemovable);
                    for (String transitiveKey : inheritTransitiveRemovable) {
                        String gav = modelUtils.toGav(transitiveKey);
                        AbstractBaseGraph<String, DefaultEdge> moduleGraph = SimpleDependencyGraph.getGraph();
                        if (moduleGraph.containsVertex(gav)) {
                            //获取节点的出度
                            int outDegree = moduleGraph.outDegreeOf(gav);
                            if (outDegree == 0) {
                                DependencyRemover remover = new DependencyRemover();
                                remover.removeDependencies(conflictDependency, transitiveKey,
                                            dependencyMap, artifactMap, resultModel, modelAll, modelUtils, pomFile,
                                            isRemoteDebug, artifactAnalyzer, artifactSize, true, verbose);

                                inheritTransitiveRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                                continue;
                            }

                            Set<DefaultEdge> outEdges = moduleGraph.outgoingEdgesOf(gav);
                            Set<String> outTargets = new HashSet<>();

                            // 遍历所有出边获取目标节点
                            for (DefaultEdge edge : outEdges) {
                                outTargets.add(moduleGraph.getEdgeTarget(edge));
                            }

                            if (gavKeys.containsAll(outTargets)) {
                                DependencyRemover remover = new DependencyRemover();

                                remover.removeDependencies(conflictDependency, transitiveKey,
                                            dependencyMap, artifactMap, resultModel, modelAll, modelUtils, pomFile,
                                            isRemoteDebug, artifactAnalyzer, artifactSize, true, verbose);

                                inheritTransitiveRemoved.addAll(remover.getRemovedArtifacts());
                                resultModel = remover.getPomModel();
                                modelAll = pomFileHandler.readPom(pomFile);
                                totalRepairTime += remover.getDeleteTime();
                            } else {
                                log.warn("The inherited redundant indirect dependency {} cannot be eliminated because not all its transitive dependencies are redundant", transitiveKey);
                                skippedGavAllTrans.add(transitiveKey);
                            }
                        }
                    }
                }
                // Profile dependencies were merged in only for matching. They are removed from
                // resultModel so they are not written as top-level dependencies, and then the
                // result file is rewritten.
                if (!profileDependencies.isEmpty()){
                    for (Dependency analysisDependency : profileDependencies){
                        resultModel = modelUtils.removeDependency(resultModel, analysisDependency);
                    }
                    // modelAll here is the copy last re-read from pom-result.xml, so only its
                    // dependency list changes before the rewrite.
                    modelAll.setDependencies(resultModel.getDependencies());
                    if(pomFile.exists()){
                        if(!pomFile.delete()){
                            log.info("delete file failed");
                        }
                    }
                    pomFileHandler.writePom(pomFile, modelAll);
                }

                // 计算所有相关的依赖集合
                Set<String> allDependencies = new HashSet<>(nodeKeys);
                // Unused sets are exactly what the removers reported. Kept sets are each category
                // minus its removed set: originalDirectKeys {a,b,c} with directRemoved {b} keeps
                // {a,c}. usedNotRemove is every tree key not in any removed set.
                HashSet<String> unusedDirect = new HashSet<>(directRemoved);
                HashSet<String> unusedTransitive = new HashSet<>(transitiveRemoved);
                Set<String> unusedInheritDirect = new HashSet<>(inheritDirectRemoved);
                Set<String> unusedInheritTransitive = new HashSet<>(inheritTransitiveRemoved);
                Set<String> resultAll = new HashSet<>();
                resultAll.addAll(unusedDirect);
                resultAll.addAll(unusedTransitive);
                resultAll.addAll(unusedInheritDirect);
                resultAll.addAll(unusedInheritTransitive);
                Set<String> keptDirect = new HashSet<>(originalDirectKeys);
                keptDirect.removeAll(directRemoved);
                Set<String> keptTransitive = new HashSet<>(originalTransitiveKeys);
                keptTransitive.removeAll(transitiveRemoved);
                Set<String> keptInheritDirect = new HashSet<>(inheritDirectKeys);
                keptInheritDirect.removeAll(inheritDirectRemoved);
                Set<String> keptInheritTransitive = new HashSet<>(inheritTransitiveKeys);
                keptInheritTransitive.removeAll(inheritTransitiveRemoved);
                // 未被移除的依赖集合
                Set<String> usedNotRemove = new HashSet<>(allDependencies);
                usedNotRemove.removeAll(resultAll);
                // 初始化依赖分类报告生成器
                DependencyReport report = new DependencyReport(modelUtils, artifactSize);
                // 生成各项分析报告
                report.logAll(allDependencies);

                // Each log call receives one of the sets computed above; the bug report later
                // reads DependencyReport's static unused fields.
                report.logUsed(usedNotRemove);
                report.logUsedDirect(keptDirect);
                report.logUsedTransitive(keptTransitive);
                report.logUsedInheritDirect(keptInheritDirect);
                report.logUsedInheritTransitive(keptInheritTransitive);

                report.logUnused(resultAll);

                report.logUnusedDirect(unusedDirect);
                report.logUnusedTransitive(unusedTransitive);
                report.logUnusedInheritDirect(unusedInheritDirect);
                report.logUnusedInheritTransitive(unusedInheritTransitive);

                // In either branch outDir ends with a separator before the project folder is
                // appended to it.
                if ("null".equals(outDir)) {
                    outDir =
                            project.getBasedir().getAbsolutePath() + File.separator + "bloatedOutput" + File.separator;
                    if (singleModulePath == null)
                        singleModulePath = outDir;
                } else {
                    outDir = outDir + File.separator;
                    singleModulePath = outDir;
                }
                if (!new File(outDir).exists()) {
                    new File(outDir).mkdirs();
                }
                String projectGav = project.getGroupId() + ":" +
                        project.getArtifactId() + ":" +
                        project.getVersion();

                // Removing punctuation turns "org.example:demo:1.0" into "orgexampledemo10". That
                // name is used for two nested levels, giving
                // .../orgexampledemo10/orgexampledemo10/, which receives all later reports.
                outDir = outDir + projectGav.replaceAll("\\p{Punct}", "") + File.separator +
                        projectGav.replaceAll("\\p{Punct}", "") + File.separator;
                if (!new File(outDir).exists()) {
                    new File(outDir).mkdirs();
                }

                // pruneExclusions and repairPom both work on pom-result.xml; repairPom also gets
                // every removed key and the per-project directory, and its elapsed time is added
                // to totalRepairTime.
                if (Repair) {
                    BloatAnalyzer bloatAnalyzer = new BloatAnalyzer();
                    bloatAnalyzer.pruneExclusions(pomFile, indexedArtifacts);
                    bloatAnalyzer.repairPom(resultAll, isRemoteDebug, pomFile, outDir);
                    totalRepairTime += bloatAnalyzer.getElapsedMillis();
                }
                // The graph writers run only when their switch is on, which is also the only case
                // where the static graphs were kept above.
                if (MethodCallGraph) {
                    BloatAnalyzer bloatAnalyzer = new BloatAnalyzer();
                    bloatAnalyzer.writeMethodCallGraph(project);
                }
                if (ClassCallGraph) {
                    BloatAnalyzer bloatAnalyzer = new BloatAnalyzer();
                    bloatAnalyzer.writeClassCallGraph(outDir, resultAll,
                            analyzer.getArtifactPaths(), analyzer.getClassArtifacts());
                }

                if (TreeCallGraph) {
                    BloatAnalyzer bloatAnalyzer = new BloatAnalyzer();
                    bloatAnalyzer.writeTreeCallGraph(outDir, root, resultAll);
                }

                // cleanUp receives the module directory and the result pom path whenever jimple is
                // off.
                if (!jimple) {
                    BloatAnalyzer bloatAnalyzer = new BloatAnalyzer();
                    bloatAnalyzer.cleanUp(project.getBasedir(), resultPomPath);
                }

                // Inherited changes are saved by ReportStore under singleModulePath, the shared
                // top directory, rather than under the per-project outDir.
                if (!unusedInheritDirect.isEmpty() || !unusedInheritTransitive.isEmpty()) {
                    ReportStore reportStore = new ReportStore();
                    reportStore.addAndSave(project.getArtifact(), unusedInheritDirect, unusedInheritTransitive, singleModulePath);
                }

                end = System.currentTimeMillis();
                // repairTime is wall-clock time from repairStart to here, covering all removal
                // loops, report logging and output writing.
                long repairTime = end - repairStart;

                int resultSize = resultAll.size();
                ReportWriter reportWriter = new ReportWriter();
                // A negative bloatedSize counter is reported as 0; both GlobalCounters values are
                // zeroed in the finally block.
                reportWriter.writeProjectReport(parent, project, allDependencies, usedNotRemove,
                        keptDirect, keptTransitive, keptInheritDirect, keptInheritTransitive, resultAll,
                        unusedDirect, unusedTransitive, unusedInheritDirect,
                        unusedInheritTransitive,
                        GlobalCounters.originalSize,
                        GlobalCounters.bloatedSize < 0L ? 0L : GlobalCounters.bloatedSize, checkBloated, resultSize, outDir,
                        skippedGavUnused,
                        skippedGavUnusedTrans,
                        skippedGavAll,
                        skippedGavAllTrans);

                // The timing report receives eleven durations, and stringTime is zero when the
                // string-flow pass is off.
                Timings timings = new Timings(sootTime, extendTime, callGraphTime, reflectTime, stringTime, licenseCheckTime, bugCheckTime, maintenanceCheckTime, checkTime, repairTime, totalRepairTime);
                reportWriter.writeAnalyzeTimeReport(timings, outDir);

                reportWriter.writeBloatedTypeReport(bloatedType, outDir);
                // The edge counts come from the copies taken before the static graphs were
                // replaced; the Spring and Tomcat target sets are read from static fields of
                // ReflectionCallGraphBuilder.
                reportWriter.writeReflectReport(edges.size(), safeEdges.size(),
                        AnalysisCounters.classConstantHits, AnalysisCounters.forNameCallCount,
                        AnalysisCounters.loadClassCallCount,
                        AnalysisCounters.getClassCallCount,
                        reflectCallEdges, reflectCallNodes, outDir,
                        ReflectionCallGraphBuilder.springReflectionTargets,
                        ReflectionCallGraphBuilder.tomcatReflectionTargets, reflectionSites);
                // The first license name in resultModel, or null when it has none, is passed along
                // with the static result sets.
                if (bugReport) {
                    log.info("Bug Report");
                    ReportBuilder reportBuilder = new ReportBuilder();
                    reportBuilder.buildReport(projectGav,
                            String.valueOf(allDependencies.size()), String.valueOf(resultAll.size()),
                            DependencyScanner.bloatedDependencies, MavenStaleChecker.staleDependencies,
                            LicenseConflictDetector.conflicts, !resultModel.getLicenses().isEmpty() ?
                            resultModel.getLicenses().get(0).getName() : null,
                            DependencyReport.unusedDirect, DependencyReport.unusedTransitive,
                            DependencyReport.unusedInheritDirect,
                            DependencyReport.unusedInheritTransitive);

                }
            } catch (DependencyTreeBuilderException | IOException e) {
                // Only these two exception types are wrapped; any other exception passes through
                // unchanged, and the finally block still runs.
                throw new MojoExecutionException("Dependency analysis failed", e);
            }finally {
                // 确保即使有异常也会执行检查逻辑
                ChecksRunner checksRunner = new ChecksRunner();
                // ChecksRunner receives the same two switches that decided whether the class and
                // method graphs were kept.
                checksRunner.run(ClassCallGraph, MethodCallGraph);

                // The size counters are static, so they are zeroed after every handled module,
                // whether it succeeded or failed, which keeps one module's totals out of the next.
                GlobalCounters.originalSize = 0;
                GlobalCounters.bloatedSize = 0;

            }
        }
    }
}
