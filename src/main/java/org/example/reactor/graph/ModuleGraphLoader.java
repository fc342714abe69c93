package org.example.reactor.graph;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.example.bloat.model.SingleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *Loads the module graph from a JSON file and constructs a Map of artifact IDs to SingleModule objects.
 */
public class ModuleGraphLoader  {


    private static final Logger log = LoggerFactory.getLogger(ModuleGraphLoader.class);


    /**
     * Expects a JSON array of modules keyed by artifact; a later duplicate artifact replaces the
     * earlier one. An empty file gives an empty map.
     */
    public Map<String, SingleModule> parseModules(Reader reader) {

        Map<String, SingleModule> result = new HashMap<>();
        Gson gson = new Gson();
        JsonReader jsonReader = new JsonReader(reader);
        SingleModule[] singleModules = gson.fromJson(jsonReader, SingleModule[].class);

        if (singleModules != null) {
            for (SingleModule single : singleModules) {
                result.put(single.getArtifact(), single);
            }
        }
        try {
            // Closing the JsonReader also closes the reader passed in.
            jsonReader.close();
        } catch (IOException e) {
            log.error("IOException");
        }

        return result;
    }



    public Map<String, SingleModule> loadModules(String path) {

        Map<String, SingleModule> result = new HashMap<>();
        // Closing again is harmless when parseModules has already closed the reader, and closes
        // the file when parsing throws.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(path))) {
            result.putAll(parseModules(bufferedReader));
        } catch (FileNotFoundException fileNotFoundException) {
            // A missing file is logged and an empty map is returned.
            log.error("{} class", ModuleGraphLoader.class, fileNotFoundException);
        } catch (IOException e) {
            log.error("IOException");
        }
        return result;
    }




    /**
     * Logs each artifact, then its direct and indirect entries without labels.
     */
    public void logModules(Map<String, SingleModule> singleModules) {
        for (Map.Entry<String, SingleModule> record : singleModules.entrySet()) {
            log.info(record.getKey());
            SingleModule module = record.getValue();
            Set<String> directBloated = module.getInheritDirectBloated();
            for (String dependency : directBloated) {
                log.info(dependency);
            }
            Set<String> indirectBloated = module.getInheritIndirectBloated();
            for (String dependency : indirectBloated) {
                log.info(dependency);
            }
        }
    }


}
