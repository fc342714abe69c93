/*
 * Runs AnnotationScanVisitor, with no delegate, over class bytes taken from a file path, a byte
 * array, or the stored path of each InheritanceGraph vertex. Each scan skips debug data and stack
 * map frames, which annotations do not need.
 */
package org.example.scan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Set;

import org.example.analysis2.JarExtractor;
import org.example.callgraph.InheritanceGraph;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassScanner{
    private static final Logger log = LoggerFactory.getLogger(ClassScanner.class);

    /**
     * A path that does not exist is skipped without any message. Read errors are logged and not
     * thrown.
     */
    public void scanFile(String path){
        try {
            if (new File(path).exists()){
                try (FileInputStream fs = new FileInputStream(path)) {
                    ClassReader cr = new ClassReader(fs);
                    AnnotationScanVisitor visitor = new AnnotationScanVisitor(Opcodes.ASM9, null,path);
                    cr.accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
                }
            }
        }  catch (IOException e){
            log.error("IOException");
        }
    }

    public void scanBytes(byte[] bytes){
        ClassReader cr = new ClassReader(bytes);
        AnnotationScanVisitor visitor = new AnnotationScanVisitor(Opcodes.ASM9, null,null);
        cr.accept(visitor, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /**
     * Rescans only vertices that JarExtractor.classPathsByName maps to a class file path. Other
     * vertices are skipped.
     */
    public void scanRegisteredClasses(){
        Set<String> vertices = InheritanceGraph.getVertices();
        ClassScanner classScanner = new ClassScanner();
        for (String vertex:vertices){
            if (JarExtractor.classPathsByName.containsKey(vertex)){
                classScanner.scanFile(JarExtractor.classPathsByName.get(vertex));
            }
        }
    }
}
