/*
 * Writes analysis results as plain-text files in an output directory, one key>>>>value line per
 * fact. writeProjectReport deletes and recreates res.txt and then writes dependency.txt, while
 * writeReflectReport, writeAnalyzeTimeReport and writeBloatedTypeReport only append sections to
 * res.txt, so they have to run after it and their call order sets the section order. Every public
 * writer except writeDependencyReport first stores its outDir argument in the static
 * OutputConfig.outDir, which later calls and other readers of OutputConfig see. IOExceptions are
 * logged and swallowed, so a report can be left partial without the caller being told.
 */
package org.example.analysis2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Set;

import org.apache.maven.project.MavenProject;
import org.example.callgraph.InheritanceGraph;
import org.example.model.report.BloatedType;
import org.example.model.timing.Timings;
import org.example.reflect.ReflectionCallPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportWriter {
    private static final Logger log = LoggerFactory.getLogger(ReportWriter.class);
    /**
     * Takes dependency sets the caller has already classified. For most of them it writes only the
     * size to res.txt; the skipped* sets are also listed member by member, and the four unused
     * sub-sets are listed in dependency.txt. originalSize and bloatedSize are treated as byte
     * counts.
     */
    public void writeProjectReport(MavenProject initiatorProject, MavenProject mavenProject, Set<String> allDependencies, Set<String> usedDependencies,
                            Set<String> usedSelfDirectDependencies, Set<String> usedSelfIndirectDependencies,
                            Set<String> usedInheritDirectDependencies, Set<String> usedInheritIndirectDependencies,
                            Set<String> unusedDependencies,
                            Set<String> unusedSelfDirectDependencies, Set<String> unusedSelfIndirectDependencies,
                            Set<String> unusedInheritDirectDependencies, Set<String> unusedInheritIndirectDependencies,
                            long originalSize, long bloatedSize, int checkBloated, int realBloated, String outDir, Set<String> skippedSelfDirectDependencies,
                            Set<String> skippedSelfIndirectDependencies,Set<String> skippedInheritDirectDependencies,Set<String> skippedInheritIndirectDependencies) {
        // The static field is overwritten on each call, so the writer that ran last decides
        // OutputConfig.outDir for any later reader.
        OutputConfig.outDir=outDir;
        if(!(new File(OutputConfig.getOutputDir())).exists()){
            (new File(OutputConfig.getOutputDir())).mkdirs();
        }
        String project=mavenProject.getGroupId()+":"+mavenProject.getArtifactId()+":"+mavenProject.getVersion();
        // The name is joined to outDir without a separator, so outDir is expected to end with one:
        // out/ gives out/res.txt, but out gives outres.txt.
        String resFilename =OutputConfig.outDir+"res.txt";
        File resFile=new File(resFilename);
        // 删除之前存在res.txt文件并重新生成
        if(resFile.exists()){
            resFile.delete();
        }
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(resFilename, true )))) {

            // initiatorProject may have no base directory, in which case the Top Project line is
            // left out. getCanonicalPath can throw IOException, which ends the report there;
            // try-with-resources still closes the writer, so the earlier lines are kept.
            File topProjectBaseDir = initiatorProject.getBasedir();
            if(topProjectBaseDir!=null){
                pw.println("Top Project info>>>>" +topProjectBaseDir.getCanonicalPath());
            }
            pw.println("Project info>>>>" + mavenProject.getBasedir().getCanonicalPath());
            pw.println("Project Name>>>>" + project);
            // Integer division truncates: 1536 bytes prints 1KB, and 1023 prints 0KB.
            pw.println("OriginalSize>>>>" + originalSize / 1024 + "KB");
            pw.println("BloatedSize>>>>" + bloatedSize / 1024 + "KB");
            pw.println("All Dependencies>>>>"+allDependencies.size());
            pw.println("Used Dependencies>>>>"+usedDependencies.size());
            pw.println("Used Self Direct Dependency>>>>"+usedSelfDirectDependencies.size());
            pw.println("Used Self Indirect Dependency>>>>"+usedSelfIndirectDependencies.size());
            pw.println("Used Inherit Direct Dependency>>>>"+usedInheritDirectDependencies.size());
            pw.println("Used Inherit indirect Dependency>>>>"+usedInheritIndirectDependencies.size());
            pw.println("Unused Dependencies>>>>" + unusedDependencies.size());
            pw.println("Unused Self Direct Dependency>>>>"+unusedSelfDirectDependencies.size());
            pw.println("Unused Self Indirect Dependency>>>>"+unusedSelfIndirectDependencies.size());
            pw.println("Unused Inherit Direct Dependency>>>>"+unusedInheritDirectDependencies.size());
            pw.println("Unused Inherit Indirect Dependency>>>>"+unusedInheritIndirectDependencies.size());

            pw.println("checkBloated>>>>" + checkBloated);
            pw.println("realBloated>>>>" + realBloated);
            // The unDelete counts and lists come from the skipped* sets, not from the unused* sets
            // printed above.
            pw.println("unDeleteSelfDirectDependencies>>>>" + skippedSelfDirectDependencies.size());
            pw.println("unDeleteSelfIndirectDependencies>>>>" +skippedSelfIndirectDependencies.size());
            pw.println("unDeleteUnusedInheritDirectDependencies>>>>" +skippedInheritDirectDependencies.size());
            pw.println("unDeleteUnusedInheritIndirectDependencies>>>>" +skippedInheritIndirectDependencies.size());

            // The isEmpty checks only skip empty loops. Entries print in each set's own iteration
            // order, and the four lists follow the same order as the four counts above.
            if(!skippedSelfDirectDependencies.isEmpty()) {
                for (String s : skippedSelfDirectDependencies) {
                    pw.println("unDeleteSelfDirectDependency>>>>" + s);
                }

            }
            if(!skippedSelfIndirectDependencies.isEmpty()) {
                for (String s : skippedSelfIndirectDependencies) {
                    pw.println("unDeleteSelfIndirectDependency>>>>" + s);
                }

            }
            if(!skippedInheritDirectDependencies.isEmpty()) {
                for (String s : skippedInheritDirectDependencies) {
                    pw.println("unDeleteUnusedInheritDirectDependency>>>>" +s);
                }
            }
            if(!skippedInheritIndirectDependencies.isEmpty()) {
                for (String s : skippedInheritIndirectDependencies) {
                    pw.println("unDeleteUnusedInheritIndirectDependency>>>>" + s);
                }

            }
        } catch (IOException e) {
            log.error("IOException");
        }

        // Runs even if writing res.txt failed. dependency.txt receives the unused sets, not the
        // skipped ones, in the directory just stored in OutputConfig.outDir.
        String projectPath=mavenProject.getBasedir().getAbsolutePath();
        writeDependencyReport(projectPath, OutputConfig.outDir, unusedSelfDirectDependencies, unusedSelfIndirectDependencies, unusedInheritDirectDependencies, unusedInheritIndirectDependencies);


    }
    /**
     * Appends a reflection section: the counts as given, then the Spring and Tomcat API names,
     * then one line for each unresolved reflection call path.
     */
    public void writeReflectReport(int springReflectNum, int tomcatReflectNum, int dotClassNum,
                                 int forNameNum, int loadClassNum, int getClassNum,
                                 int reflectNum, int unresolvedReflectNum, String outDir, Set<String> springReflectAPISet,
                                 Set<String> tomcatReflectAPISet, Set<ReflectionCallPath> reflectionCallPathSet) {
        OutputConfig.outDir=outDir;
        PrintWriter pw = null ;
        String outputDir=OutputConfig.getOutputDir();
        if(!new File(outputDir).exists()){
            new File(outputDir).mkdirs();
        }
        String resFilename =outputDir+"res.txt";
        try  {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(resFilename, true )));
            pw.println("====================Java Reflect=========================");
            pw.println("SpringAPI>>>>" + springReflectNum);
            pw.println("TomcatAPI>>>>" + tomcatReflectNum);
            pw.println(".class>>>>" + dotClassNum);
            pw.println("forName>>>>" + forNameNum);
            pw.println("loadClass>>>>" + loadClassNum);
            pw.println("getClass>>>>" + getClassNum);
            pw.println("reflectEdges>>>>" + reflectNum);
            pw.println("unReflectEdges>>>>" + unresolvedReflectNum);
            if(!springReflectAPISet.isEmpty()) {
                for (String s : springReflectAPISet) {
                    pw.println("springReflectAPI>>>>" + s);
                }
            }
            if(!tomcatReflectAPISet.isEmpty()) {
                for (String s : tomcatReflectAPISet) {
                    pw.println("tomcatReflectAPI>>>>" + s);
                }
            }
            if(!reflectionCallPathSet.isEmpty()) {
                for (ReflectionCallPath reflectionCallPath : reflectionCallPathSet) {
                    // Only the method signature is printed, so several unresolved paths in the
                    // same method produce repeated lines.
                    pw.println("unSolvedReflect>>>>" + reflectionCallPath.getMethod().getSignature());
                }
            }
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            // pw is null only if opening the file failed. Closing it here also flushes the
            // buffered lines.
            if (pw != null) {

                pw.close();
            }
        }


    }
    /**
     * Appends one line per timing getter under a header that states milliseconds; the values are
     * printed without conversion.
     */
    public void writeAnalyzeTimeReport(Timings timings, String outDir) {
        OutputConfig.outDir=outDir;
        PrintWriter pw = null ;
        String outputDir=OutputConfig.getOutputDir();
        if(!new File(outputDir).exists()){
            new File(outputDir).mkdirs();
        }
        String resFilename =outputDir+"res.txt";
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(resFilename, true )));
            pw.println("====================Analyze Time(unit:ms)=========================");
            pw.println("configSootTime>>>>"+timings.getConfigSootTime());
            pw.println("buildClassExtendGraphTime>>>>"+timings.getBuildClassExtendGraphTime());
            pw.println("buildCallGraphTime>>>>"+timings.getBuildCallGraphTime());
            pw.println("levelTime>>>>"+timings.getLevelTime());
            pw.println("stringTime>>>>"+timings.getStringTime());
            pw.println("licenseCheckTime>>>>"+timings.getLicenseCheckTime());
            pw.println("bugCheckTime>>>>"+timings.getBugCheckTime());
            pw.println("maintenanceTimeCheckTime>>>>"+timings.getMaintenanceTimeCheckTime());
            pw.println("checkTime>>>>"+timings.getCheckTime());
            pw.println("repairTime>>>>"+timings.getRepairTime());
            pw.println("mvnTestTime>>>>"+timings.getMvnTestTime());
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            if (pw != null) {

                pw.close();
            }
        }
    }
    /**
     * Writes counts for all five categories to res.txt, but lists the members of only the reflect
     * and dependency-conflict categories, in a separate res2.txt.
     */
    public void writeBloatedTypeReport(BloatedType bloatedType, String outDir) {
        OutputConfig.outDir=outDir;
        PrintWriter pw = null ;
        String outputDir=OutputConfig.getOutputDir();

        if(!new File(outputDir).exists()){
            new File(outputDir).mkdirs();
        }
        String resFilename =outputDir+"res.txt";
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(resFilename, true )));
            pw.println("====================BloatedType=========================");
            pw.println("java Reflect>>>>"+bloatedType.getReflect().size());
            pw.println("outdated>>>>"+bloatedType.getOutDated().size());
            pw.println("vulnerable>>>>"+bloatedType.getVulnerable().size());
            pw.println("licenseConflict>>>>"+bloatedType.getLicenseConflict().size());
            pw.println("dependencyConflict>>>>"+bloatedType.getDependencyConflict().size());
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            if (pw != null) {

                pw.close();
            }
        }
        // res2.txt is appended to and never deleted here, so output from earlier runs stays ahead
        // of this section. pw still refers to the closed first writer until the reassignment
        // succeeds; if opening res2.txt fails, the finally block closes that writer again, which
        // PrintWriter allows.
        String resFilename2 =outputDir+"res2.txt";
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(resFilename2, true )));
            pw.println("====================JavaReflect=========================");
            for (String s : bloatedType.getReflect()) {
                pw.println("java Reflect>>>>" + s);
            }
            pw.println("====================dependencyConflict=========================");
            for (String s : bloatedType.getDependencyConflict()) {
                pw.println("dependencyConflict>>>>" + s);
            }
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            if (pw != null) {

                pw.close();
            }
        }

    }

    /**
     * projectPath is the project's base directory path and is written as the header line. Sections
     * follow in the order self direct, self indirect, inherit direct, inherit indirect.
     */
    public void writeDependencyReport(String projectPath, String outDir, Set<String> unusedSelfDirectDependencies, Set<String> unusedSelfIndirectDependencies, Set<String> unusedInheritDirectDependencies, Set<String> unusedInheritIndirectDependencies) {
        // Does not touch OutputConfig: outDir is used as passed and must end with a separator. The
        // file is deleted and reopened so it holds only this run's lists, and an empty set adds no
        // lines.
        String fileName= outDir+"dependency.txt";
        //Initialize output file
        File dependencyFile = new File(fileName);
        if (dependencyFile.exists()) {
            dependencyFile.delete();
        }
        try (PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(fileName, true)))) {
            writer.println("project info>>>>" + projectPath);
            for (String unusedDependency : unusedSelfDirectDependencies) {
                writer.println("Unused Self Direct Dependency>>>>" + unusedDependency);
            }
            for (String unusedDependency : unusedSelfIndirectDependencies) {
                writer.println("Unused Self Indirect Dependency>>>>" + unusedDependency);
            }
            for (String unusedDependency : unusedInheritDirectDependencies) {

                writer.println("Unused Inherit Direct Dependency>>>>" + unusedDependency);
            }
            for (String unusedDependency : unusedInheritIndirectDependencies) {
                writer.println("Unused Inherit Indirect Dependency>>>>" + unusedDependency);
            }

        } catch (IOException e) {
            log.error("IOException");
        }
    }
    /**
     * Appends the name of every vertex of the static InheritanceGraph, one per line. The file is
     * not cleared, so repeated calls add the names again.
     */
    public void writeClassNames(String outDir) {
        OutputConfig.outDir = outDir;
        PrintWriter pw = null;
        String outputDir = OutputConfig.getOutputDir();

        if (!new File(outputDir).exists()) {
            new File(outputDir).mkdirs();
        }

        String className = outputDir + "className.txt";

        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(className, true)));
            for (String clazz : InheritanceGraph.getVertices()) {
                pw.println(clazz);
            }
        } catch (IOException e) {
            log.error("IOException");
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }
}
