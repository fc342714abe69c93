/*
 * Launches the plugin's singleModuleCheck goal on one project. runCheck writes a temporary script
 * (a batch file in the working directory on Windows, an sh script in the user's home elsewhere),
 * runs it synchronously through commons-exec and then deletes it. The script enters the project
 * directory and calls mvn; when an output directory was given, it also passes -DoutDir and appends
 * Maven's console output to singleModuleCheckResult.txt there.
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

public class SingleModuleChecker {
    private static final Logger log = LoggerFactory.getLogger(SingleModuleChecker.class);
    private String path;
    private String outDir=null;
    public SingleModuleChecker(String path, String outDir){
        // This is only logged: the check still runs later with whatever path was stored.
        if(path==null|| " ".equals(path)){
            log.error("The path of the item to be detected is wrong");
        }
        this.path=path;
        if(outDir!=null){
            this.outDir=outDir+File.separator;
        }
    }

    public void runCheck() {
        log.info("start check!");
        CommandLine commandLine = null;
        String fileName = null;
        try {
            if (OsUtils.isWindows() ) {
                fileName = System.getProperty("user.dir")+File.separator+"bloatedStart.bat";
                writeWindowsScript();
                // With handleQuoting set to false, commons-exec passes the script path unchanged
                // instead of wrapping it in quotes.
                commandLine = new CommandLine("cmd.exe").addArgument("/C").addArgument(fileName, false);
            } else {
                fileName = System.getProperty("user.home")+File.separator+"bloatedStart.sh";
                writeUnixScript();
                commandLine = new CommandLine("sh").addArgument(fileName, false);
            }
            DefaultExecutor defaultExecutor = new DefaultExecutor();
            // Blocks until mvn finishes. A failure to start and a non-zero exit both arrive as
            // IOException and are only logged.
            defaultExecutor.execute(commandLine);
        } catch (IOException e) {
            log.error("IOException", e);
        }
        // Cleanup runs after success or failure, because fileName is assigned before the script is
        // written.
        File file=new File(fileName);
        if(file.exists()){
            file.delete();
        }
        log.info("finish check!");
    }

    private void writeUnixScript() throws IOException {
        PrintWriter pw= new PrintWriter(new BufferedWriter(new FileWriter(System.getProperty("user.home")+File.separator+"bloatedStart.sh")));
        pw.println("#!/bin/bash");
        // Quoting keeps a path that contains spaces or shell characters as one word for cd.
        pw.println("cd " + shellQuote(path));

        // 目标是单模块项目，则执行singleModuleCheck命令进行检测
        StringBuilder goals=new StringBuilder("neu.lab:slimming:1.0:singleModuleCheck");
        // 有指定输出目录
        if(outDir != null&&!"".equals(outDir)){
            goals.append(" ");
            goals.append(shellQuote("-DoutDir=" + outDir));
            // >> appends, so output from earlier runs is kept in the result file.
            goals.append(">>");
            goals.append(shellQuote(outDir + File.separator + "singleModuleCheckResult.txt"));
        }
        pw.println("mvn "+goals);
        pw.close();
    }

    private static String shellQuote(String value) {
        // Single-quote wrapping with each ' rewritten as '\'', so the shell receives the exact
        // text.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    /**
     * Double-quotes the value for cmd. A value containing a double quote is refused with
     * IOException, % becomes %%, and trailing backslashes are doubled, e.g. a\b\ becomes "a\b\\".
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
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(System.getProperty("user.dir")+File.separator+"bloatedStart.bat")));
        pw.println("@echo off");
        // /d lets cd change the drive as well as the directory.
        pw.println("cd /d " + batchQuote(path));
        // 目标是单模块项目，则执行singleModuleCheck命令进行检测
        StringBuilder goals=new StringBuilder("neu.lab:slimming:1.0:singleModuleCheck");
        // 有指定输出目录
        if(outDir != null&& !"".equals(outDir)){
            goals.append(" ");
            goals.append(batchQuote("-DoutDir=" + outDir));
            goals.append(">>");
            goals.append(batchQuote(outDir + File.separator + "singleModuleCheckResult.txt"));
        }
        pw.println("mvn "+goals);
        pw.close();
    }
}
