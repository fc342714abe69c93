/*
 * Writes the dependency analysis result to the log, one method per category, and keeps the unused
 * categories for later reading. Callers pass each computed set to the matching method. Each method
 * prints a header with the set's size. All except logAll, logUsed and logUnused also print one
 * tabbed line per name. The four logUnused list methods also add "name [size]" strings to the
 * matching static sets, which every instance shares and nothing here clears.
 */
package org.example.report;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.example.analysis2.DependencyModelUtils;
import org.example.model.GlobalCounters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs dependency sets grouped as used or unused, direct or transitive, and inherited. Each entry
 * is tagged with a display size looked up in sizes under modelUtils.stripLastSegment of its name.
 * A name whose stripped key is missing is tagged "unknow".
 */
public class DependencyReport {
    private static final Logger log = LoggerFactory.getLogger(DependencyReport.class);
    /**
     * Supplies stripLastSegment, which turns each dependency name into the key looked up in sizes.
     */
    private DependencyModelUtils modelUtils;
    /**
     * Byte counts keyed by stripped name. The values go to FileUtils.byteCountToDisplaySize, which
     * truncates to whole units, so 1,500,000 becomes "1 MB" and 2,048 becomes "2 KB".
     */
    private final Map<String, Long> sizes;

    /**
     * These sets are static and final: every instance shares them, the reference never changes,
     * and the contents only grow as the unused methods run.
     */
    public static final Set<String> unusedDirect = new HashSet<>();
    public static final Set<String> unusedTransitive = new HashSet<>();
    public static final Set<String> unusedInheritDirect = new HashSet<>();
    public static final Set<String> unusedInheritTransitive = new HashSet<>();

    public DependencyReport(DependencyModelUtils modelUtils, Map<String, Long> sizes) {
        this.modelUtils = modelUtils;
        // Both references are kept as given. sizes is read only when a log method runs, so entries
        // put into the map later show up in later calls.
        this.sizes = sizes;
    }

    /**
     * Logs only the count, not the names, and adds each known size to GlobalCounters.originalSize.
     * The counter is never reset here, so calling this twice doubles the total. Two names that
     * strip to the same key are both counted.
     */
    public void logAll(Set<String> all){
        // An empty set logs the header with a zero count and adds nothing to the counter.
        if(!all.isEmpty()){
            log.info("ALL DEPENDENCIES[{}]:",all.size());
            for (String d : all) {
                if(sizes.containsKey(modelUtils.stripLastSegment(d))){
                    GlobalCounters.originalSize+=sizes.get(modelUtils.stripLastSegment(d));
                }
            }
        }else{
            log.info("ALL DEPENDENCIES[0]:");
        }
    }

    //+----------------------------USED------------------------------------+
    public void logUsed(Set<String> used){
        // Prints only the count and no names. The per-name lines come from the direct, transitive
        // and inherit variants.
        if(!used.isEmpty()){
            log.info(" USED DEPENDENCIES[{}]:",used.size());
        }else{
            log.info(" USED DEPENDENCIES[0]:");
        }
    }

    public void logUsedDirect(Set<String> usedDirect){
        if(!usedDirect.isEmpty()){
            log.info("  USED DIRECT DEPENDENCIES[{}]:",usedDirect.size());
            for(String directDependency : usedDirect){
                // For a stripped key mapped to 2,048, the line reads "name [2 KB]" after two tabs,
                // indenting names under their header.
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(directDependency))
                        ? FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(directDependency)))
                        : "unknow";
                log.info("\t\t{} [{}]",directDependency,readableSize);
            }
        }else{
            log.info("  USED DIRECT DEPENDENCIES[0]:");
        }
    }

    public void logUsedTransitive(Set<String> usedTransitive){
        if(!usedTransitive.isEmpty()){
            log.info("  USED TRANSITIVE DEPENDENCIES[{}]:",usedTransitive.size());
            for(String transitiveDependency : usedTransitive){
                // This uses the same lookup as the direct list. The tag only affects the log line,
                // and nothing is stored.
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(transitiveDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(transitiveDependency))):"unknow";
                log.info("\t\t{} [{}]",transitiveDependency,readableSize);
            }
        }else{
            log.info("  USED TRANSITIVE DEPENDENCIES[0]:");
        }
    }

    public void logUsedInheritDirect(Set<String> usedInheritDirect){
        if(!usedInheritDirect.isEmpty()){
            log.info("  USED INHERIT DIRECT DEPENDENCIES[{}]:",usedInheritDirect.size());
            for(String directDependency : usedInheritDirect){
                // The size tag matches the other used lists, and these inherit sets are logged but
                // not kept.
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(directDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(directDependency))):"unknow";
                log.info("\t\t{} [{}]",directDependency,readableSize);
            }
        }else{
            log.info("  USED INHERIT DIRECT DEPENDENCIES[0]:");
        }
    }

    public void logUsedInheritTransitive(Set<String> usedInheritTransitive){
        if(!usedInheritTransitive.isEmpty()){
            log.info("  USED INHERIT TRANSITIVE DEPENDENCIES[{}]:",usedInheritTransitive.size());
            for(String transitiveDependency : usedInheritTransitive){
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(transitiveDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(transitiveDependency))):"unknow";
                log.info("\t\t{} [{}]",transitiveDependency,readableSize);
            }
        }else{
            log.info("  USED INHERIT TRANSITIVE DEPENDENCIES[0]:");
        }
    }

    //+----------------------------UNUSED------------------------------------+

    public void logUnused(Set<String> unused){
        // Logs only the total. The unused names themselves are listed and stored by the four
        // methods that follow.
        if(!unused.isEmpty()){
            log.info(" UNUSED DEPENDENCIES[{}]:",unused.size());
        }else{
            log.info(" UNUSED DEPENDENCIES[0]:");
        }
    }

    public void logUnusedDirect(Set<String> unusedDirect){
        if(!unusedDirect.isEmpty()){
            log.info("  UNUSED DIRECT DEPENDENCIES[{}]:",unusedDirect.size());
            for(String directDependency : unusedDirect){
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(directDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(directDependency))):"unknow";
                log.info("\t\t{} [{}]",directDependency,readableSize);
                // Stores the tagged text, not the bare name, so readers of unusedDirect see
                // entries such as "name [2 KB]" or "name [unknow]".
                DependencyReport.unusedDirect.add(directDependency+" ["+readableSize+"]");
            }
        }else{
            log.info("  UNUSED DIRECT DEPENDENCIES[0]:");
        }
    }

    public void logUnusedTransitive(Set<String> unusedTransitive){
        if(!unusedTransitive.isEmpty()){
            log.info("  UNUSED TRANSITIVE DEPENDENCIES[{}]:",unusedTransitive.size());
            for(String transitiveDependency : unusedTransitive){
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(transitiveDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(transitiveDependency))):"unknow";
                log.info("\t\t{} [{}]",transitiveDependency,readableSize);
                // Entries take the same tagged form as unusedDirect. A name seen in an earlier
                // call with the same size is not added again, because the set holds identical
                // strings once.
                DependencyReport.unusedTransitive.add(transitiveDependency+" ["+readableSize+"]");
            }
        }else{
            log.info("  UNUSED TRANSITIVE DEPENDENCIES[0]:");
        }
    }

    public void logUnusedInheritDirect(Set<String> unusedInheritDirect){
        if(!unusedInheritDirect.isEmpty()){
            log.info("  UNUSED INHERIT DIRECT DEPENDENCIES[{}]:",unusedInheritDirect.size());
            for(String directDependency : unusedInheritDirect){
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(directDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(directDependency))):"unknow";
                log.info("\t\t{} [{}]",directDependency,readableSize);
                // Inherit entries go to their own static set, kept apart from unusedDirect even
                // for the same name.
                DependencyReport.unusedInheritDirect.add(directDependency+" ["+readableSize+"]");
            }
        }else{
            log.info("  UNUSED INHERIT DIRECT DEPENDENCIES[0]:");
        }
    }

    public void logUnusedInheritTransitive(Set<String> unusedInheritTransitive){
        if(!unusedInheritTransitive.isEmpty()){
            log.info("  UNUSED INHERIT TRANSITIVE DEPENDENCIES[{}]:",unusedInheritTransitive.size());
            for(String transitiveDependency : unusedInheritTransitive){
                String readableSize = sizes.containsKey(modelUtils.stripLastSegment(transitiveDependency))?FileUtils.byteCountToDisplaySize(sizes.get(modelUtils.stripLastSegment(transitiveDependency))):"unknow";
                log.info("\t\t{} [{}]",transitiveDependency,readableSize);
                // Each of the four static unused sets holds only what its matching method was
                // given, so a category that is never passed in stays empty.
                DependencyReport.unusedInheritTransitive.add(transitiveDependency+" ["+readableSize+"]");
            }
        }else{
            log.info("  UNUSED INHERIT TRANSITIVE DEPENDENCIES[0]:");
        }
    }

}
