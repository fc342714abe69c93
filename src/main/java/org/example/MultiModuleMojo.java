/*
 * Runs the multi-module stage once for the whole reactor. It reads the per-module dependency
 * results written earlier to singleModule.json and builds the reactor's artifact-to-project map.
 * It then looks for module groups under the root of the module inheritance tree. For each group it
 * collects the bloated dependencies its members share, directly and indirectly, keyed by the
 * group's first module. Those maps go to BloatedPomWriter, which writes merged and bloated POMs
 * into the output directory. The shared ProjectContext receives this mojo before any of these
 * steps run.
 */
package org.example;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.example.analysis2.ProjectContext;
import org.example.reactor.ReactorGraphBuilder;
import org.example.reactor.graph.ModuleGraphLoader;
import org.example.reactor.graph.ModuleGroupFinder;
import org.example.bloat.pom.BloatedPomWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * aggregator = true makes Maven run this goal once at the top of the reactor rather than once per
 * module, with compile-plus-runtime dependencies resolved before execute is called.
 */
@Mojo(
        name = "multiModuleCheck",
        defaultPhase = LifecyclePhase.VALIDATE,
        requiresDependencyCollection = ResolutionScope.COMPILE_PLUS_RUNTIME,
        requiresDependencyResolution = ResolutionScope.COMPILE_PLUS_RUNTIME,
        threadSafe = true,
        aggregator = true
)
public class MultiModuleMojo extends SingleModuleMojo {
    private final static Logger log = LoggerFactory.getLogger(MultiModuleMojo.class);

    @Override
    public void execute() throws MojoExecutionException {
        ProjectContext.getInstance().setMojo(this);
        // The literal string "null" marks an unset output directory, which then defaults to
        // <basedir>/bloatedOutput/; a given directory only gets a separator appended, e.g. "out"
        // becomes "out/" on Unix, so file names can be concatenated directly below.
        if ("null".equals(outDir)) {
            outDir = project.getBasedir().getAbsolutePath() + File.separator + "bloatedOutput" + File.separator;
        } else {
            outDir = outDir + File.separator;
        }

        // The input is read from the same directory the outputs go to, so with a custom outDir the
        // single-module file has to be there as well.
        String singleModuleDepFilePath = outDir + "singleModule.json";
        if (new File(singleModuleDepFilePath).exists()) {
            if (!new File(outDir).exists()) {
                new File(outDir).mkdirs();
            }

            // gavAndDependencies is a raw Map taken from the file; it is passed unchanged to the
            // group finder and to both common-bloat queries.
            ModuleGraphLoader moduleGraphLoader = new ModuleGraphLoader();
            // 加载单模块mvn dependency命令输出
            Map gavAndDependencies = moduleGraphLoader.loadModules(singleModuleDepFilePath);

            // 获取所有reactor model
            ReactorGraphBuilder reactorGraphBuilder = new ReactorGraphBuilder();
            // Projects are linked before projectsByArtifact is read; that map is later handed to
            // both writers.
            reactorGraphBuilder.linkProjects();
            Map projectsByArtifact = reactorGraphBuilder.projectsByArtifact();

            // 寻找模块分组
            ModuleGroupFinder groupFinder = new ModuleGroupFinder();
            // Without a root module the run only logs an error and writes nothing.
            Optional<String> root = groupFinder.findRootModule();
            if (root.isPresent()) {
                groupFinder.addModuleGroups(gavAndDependencies, root.get());
                // moduleGroups is a static list on ModuleGroupFinder filled by addModuleGroups
                // above; when it stays empty no POM is written.
                if (!ModuleGroupFinder.moduleGroups.isEmpty()) {
                    log.info("There is a case for refactoring pom");
                    Map groupToCommonDirect = new HashMap<>();
                    Map<String, Set<String>> groupToCommonIndirect = new HashMap<>();
                    // Each group is stored under its first module, e.g. [a, b, c] under a, and
                    // only when its common set is non-empty, so the maps hold just groups that
                    // have something to refactor.
                    for (List<String> group : ModuleGroupFinder.moduleGroups) {
                        Set commonDirect = groupFinder.commonDirectBloated(gavAndDependencies, group);
                        if (!commonDirect.isEmpty()) {
                            groupToCommonDirect.put(group.get(0), commonDirect);
                        }
                        Set<String> commonIndirect = groupFinder.commonIndirectBloated(gavAndDependencies, group);
                        if (!commonIndirect.isEmpty()) {
                            groupToCommonIndirect.put(group.get(0), commonIndirect);
                        }
                    }

                    // 合并pom文件
                    BloatedPomWriter bloatedPomWriter = new BloatedPomWriter();
                    // Merged poms are written before bloated poms, both into outDir.
                    // Both writers expect at least one entry, so an empty map writes nothing.
                    if (!groupToCommonDirect.isEmpty())
                        bloatedPomWriter.writeMergedPoms(groupToCommonDirect, projectsByArtifact, outDir);
                    if (!groupToCommonIndirect.isEmpty())
                        bloatedPomWriter.writeBloatedPoms(groupToCommonIndirect, projectsByArtifact, outDir);
                } else {
                    log.info("The case without refactoring pom");
                }
            } else {
                log.error("Module inheritance tree is unrooted");
            }
        } else {
            // A missing singleModule.json stops the run before any directory is created or file
            // written.
            log.error("singleModule.json file does not exist, please rerun single module plugin in project root");
        }
    }

}
