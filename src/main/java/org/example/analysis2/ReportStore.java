/*
 * Keeps a process-wide set of SingleModule records, each holding an artifact's string form and its
 * added and removed sets, and writes them as a JSON array to singleModule.json. addAndSave adds
 * one record, then saveRecords merges any records already in the file into the given set and
 * rewrites the whole file from it.
 */
package org.example.analysis2;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.maven.artifact.Artifact;
import org.example.bloat.model.SingleModule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportStore {
    private static final Logger log = LoggerFactory.getLogger(ReportStore.class);
    /**
     * Static, so records gather across all instances; duplicates are decided by SingleModule's
     * equals.
     */
    public static Set<SingleModule> artifactRecords = new HashSet<>();

    public void addRecord(Artifact artifact,
                          Set<String> newAdd,
                          Set<String> removed){
        artifactRecords.add(new SingleModule(artifact.toString(),
                newAdd, removed));
    }

    public void saveRecords(Set<SingleModule> artifactRecords, String buildDirPath) {
        Gson gson = new GsonBuilder().create();

        File buildDir = new File(buildDirPath);
        // When the directory is missing it is only created and nothing is written, so a call made
        // before the directory exists saves no records.
        if(!buildDir.exists()){
            buildDir.mkdirs();
        } else {
            // The file name is appended with no separator, so buildDirPath must end with one for
            // the file to land inside the directory.
            String bloatDirPath = buildDirPath + "singleModule.json";
            FileWriter writer = null;
            try {
                File file = new File(bloatDirPath);
                if (file.exists()) {
                    try (BufferedReader bufferedReader = new BufferedReader(new FileReader(bloatDirPath));
                         JsonReader jsonReader = new JsonReader(bufferedReader)) {
                        SingleModule[] modules = gson.fromJson(jsonReader, SingleModule[].class);
                        // Adds to the set passed in. From addAndSave, that set is the static
                        // artifactRecords. An empty file holds no modules.
                        if (modules != null) {
                            artifactRecords.addAll(Arrays.asList(modules));
                        }
                    }
                }

                // FileWriter truncates the file, so afterward it holds exactly the merged set.
                writer = new FileWriter(bloatDirPath);
                gson.toJson(artifactRecords, writer);

            } catch (IOException e) {
                log.error("IOException", e);
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (IOException e) {
                    log.error("IOException", e);
                }
            }
        }
    }

    public void addAndSave(Artifact artifact,
                            Set<String> newAdd,
                            Set<String> removed,
                            String buildDirPath) {
        this.addRecord(artifact, newAdd, removed);
        this.saveRecords(artifactRecords, buildDirPath);
    }
}
