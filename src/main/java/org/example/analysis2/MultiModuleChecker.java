/*
 * Runs the multi-module check of a Maven plugin on a project by writing a short shell or batch
 * script, executing it and then deleting it. The constructor fixes the project path and an
 * optional output directory, and runCheck picks the script flavour, writes it with the matching
 * quoting helper so each path stays one argument, and waits for it to finish. When an output
 * directory is given, the script passes it as -DoutDir and appends Maven's console output to
 * multiModuleCheckResult.txt there.
 */
package org.example.analysis2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiModuleChecker {
    private static final Logger log = LoggerFactory.getLogger(MultiModuleChecker.class);
    private String path=null;
    private String outDir=null;
    /**
     * A null or single-space path is only logged; construction still succeeds and the value is
     * stored as is.
     */
    public MultiModuleChecker(String path, String outDir){
        if(path==null||" ".equals(path)){
            log.error("The path of the item to be detected is wrong");
        }
        this.path=path;
        if(outDir!=null){
            // A trailing separator is added here, so the -DoutDir value in the script ends with
            // one, e.g. out becomes out/ on Unix.
            this.outDir=outDir+File.separator;
        }
    }
    public void runCheck(){
        log.info("start check!");
        String fileName=null;
        try {
            CommandLine commandLine = null;
            // Any OS that is not Windows takes the sh branch, including ones that OsUtils.isUnix
            // would not match.
            if (OsUtils.isWindows()) {
                fileName = System.getProperty("user.dir")+File.separator+"bloatedStart.bat";
                writeWindowsScript();
                commandLine = new CommandLine("cmd.exe").addArgument("/C").addArgument(fileName, false);

            } else {
                fileName=System.getProperty("user.home")+File.separator+"bloatedStart.sh";
                writeUnixScript();
                commandLine = new CommandLine("sh").addArgument(fileName, false);
            }
            DefaultExecutor defaultExecutor = new DefaultExecutor();
            // execute blocks until the script ends; commons-exec reports a non-zero exit as
            // ExecuteException, which is an IOException, so it is logged by the catch below.
            defaultExecutor.execute(commandLine);
        } catch (IOException e) {
            log.error("IOException", e);
        }
        // The script is removed after success or failure, because fileName is assigned before the
        // script is written.
        File file=new File(fileName);
        if(file.exists()){
            file.delete();
        }
        log.info("finish check!");
    }
    private void writeUnixScript() throws IOException {
        PrintWriter pw =null;
        pw = new PrintWriter(new BufferedWriter(new FileWriter(System.getProperty("user.home")+File.separator+"bloatedStart.sh")));
        pw.println("#!/bin/bash");
        pw.println("cd "+shellQuote(path));

        // 目标是多模块项目，则执行multiModuleCheck命令进行检测
        StringBuilder goals=new StringBuilder("neu.lab:slimming:1.0:multiModuleCheck");
        // 有指定输出目录
        if(outDir != null&&!" ".equals(outDir)){
            goals.append(" ");
            goals.append(shellQuote("-DoutDir=" + outDir));
            goals.append(">>");
            goals.append(shellQuote(outDir + File.separator + "multiModuleCheckResult.txt"));
        }
        pw.println("mvn "+goals.toString());
        pw.close();
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
     * quote, reopen), e.g. it's becomes 'it'\''s'.
     */
    private static String shellQuote(String value) {
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Builds a double-quoted cmd argument. A value containing a double quote is refused with
     * IOException, % is doubled so the batch file keeps it literal, and each trailing backslash is
     * doubled so it cannot escape the closing quote, e.g. C:\out\ becomes "C:\out\\".
     */
    private static String batchQuote(String value) throws IOException {
        if (value.indexOf('"') >= 0) {
            throw new IOException("Invalid character in path: " + value);
        }
        StringBuilder quoted = new StringBuilder("\"").append(value.replace("%", "%%"));
        for (int i = value.length() - 1; i >= 0 && value.charAt(i) == '\\'; i--) {
            quoted.append('\\');
        }
        return quoted.append('"').toString();
    }

    private void writeWindowsScript() throws IOException {
        PrintWriter pw = null;
        pw = new PrintWriter(new BufferedWriter(new FileWriter(System.getProperty("user.dir")+File.separator+"bloatedStart.bat")));
        pw.println("@echo off");
        pw.println("cd /d " + batchQuote(path));
        // 目标是多模块项目，则执行multiModuleCheck命令进行检测
        StringBuilder goals=new StringBuilder("neu.lab:slimming:1.0:multiModuleCheck");
        // 有指定输出目录
        if(outDir != null&&!" ".equals(outDir)){
            goals.append(" ");
            goals.append(batchQuote("-DoutDir=" + outDir));
            goals.append(">>");
            goals.append(batchQuote(outDir + File.separator + "multiModuleCheckResult.txt"));
        }
        pw.println("mvn "+goals);
        pw.close();

    }
}
