/*
 * Reads the classpath resource excludeDependency.yml as a YAML list of strings and returns those
 * strings as a set of dependencies to leave out of the analysis. When reading fails with
 * IOException, the error is logged and an empty set comes back.
 */
package org.example.analysis2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcludeListLoader {
    private static final Logger log = LoggerFactory.getLogger(ExcludeListLoader.class);
    public Set<String> loadExcludedDependencies() {
        Set<String> excludedDependencies = new HashSet<>();
        ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());
        CollectionType collectionType = yamlMapper.getTypeFactory().constructCollectionType(List.class, String.class);

        try {
            List<String> yamlList =
                    yamlMapper.readValue(ExcludeListLoader.class.getClassLoader().getResourceAsStream("excludeDependency.yml"), collectionType);
            // Duplicate entries in the YAML list collapse into one set element.
            excludedDependencies.addAll(yamlList);
        } catch (IOException e) {
            log.error("Failure to add dependencies not involved in the analysis");
        }

        return excludedDependencies;
    }
}
