/*
 * Scans compiled classes with ASM and records, for each annotation found, a link from the
 * annotated class to the annotation type in InheritanceGraph and the type's name in
 * ReflectCallRegistry.reflectiveTargets. Class-level and field annotations are recorded, plus type
 * annotations and parameter annotations on methods. Each callback passes the event on to the
 * wrapped visitor, which can be null.
 */
package org.example.scan;

import org.example.analysis2.JarUtils;
import org.example.callgraph.InheritanceGraph;
import org.example.reflect.ReflectCallRegistry;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.TypePath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnnotationScanVisitor extends ClassVisitor {
    private static final Logger log = LoggerFactory.getLogger(AnnotationScanVisitor.class);
    String filePath;
    /**
     * Set in visit, which ClassReader calls before any annotation, field or method callback, so
     * the inner visitors always get the current class as owner.
     */
    String className;

    public AnnotationScanVisitor(int api, ClassVisitor cv,String path){
        super(api, cv);
        this.filePath = path;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        className = JarUtils.slashesToDots(name);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible){
        // The descriptor, in a form like "Lorg/x/Ann;", is turned into a class name by
        // JarUtils.descriptorToClassName.
        String annotated = JarUtils.descriptorToClassName(desc);
        InheritanceGraph.addInheritance(className, annotated);
        ReflectCallRegistry.reflectiveTargets.add(annotated);
        // When the delegate is null, ASM's base visitor returns null here, so the values inside
        // the annotation are not visited.
        return super.visitAnnotation(desc,visible);

    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value){
        FieldVisitor fieldVisitor = super.visitField(access,name,desc,signature,value);
        // A field visitor wraps every field, even when the delegate visitor is null, so field
        // annotations are recorded in both cases.
        return new FieldAnnotationVisitor(this.api,fieldVisitor, name,className);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions){
        MethodVisitor mv = super.visitMethod(access,name,desc,signature,exceptions);
        return new MethodAnnotationVisitor(this.api,mv,name,className);
    }

    /**
     * Records only type annotations and parameter annotations on a method. Plain annotations on
     * the method itself go to the base visitor and are not recorded.
     */
    private class MethodAnnotationVisitor extends MethodVisitor {
        private final String methodName;
        private final String owner;

        public MethodAnnotationVisitor(int api, MethodVisitor mv, String methodName, String owner){
            super(api, mv);
            this.methodName = methodName;
            this.owner = owner;
        }

        @Override
        public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible){
            String annotated = JarUtils.descriptorToClassName(descriptor);
            InheritanceGraph.addInheritance(owner,annotated);
            ReflectCallRegistry.reflectiveTargets.add(annotated);
            return super.visitTypeAnnotation(typeRef,typePath,descriptor,visible);
        }

        @Override
        public AnnotationVisitor visitParameterAnnotation(int parameter, String descriptor, boolean visible){
            String annotated = JarUtils.descriptorToClassName(descriptor);
            InheritanceGraph.addInheritance(owner,annotated);
            ReflectCallRegistry.reflectiveTargets.add(annotated);
            return super.visitParameterAnnotation(parameter,descriptor,visible);
        }

    }

    /**
     * Records declaration annotations on a field against the owning class, not against the field.
     */
    private class FieldAnnotationVisitor extends FieldVisitor {
        private final String fieldName;
        private final String owner;

        public FieldAnnotationVisitor(int api, FieldVisitor fv, String fieldName, String owner){
            super(api, fv);
            this.fieldName = fieldName;
            this.owner = owner;
        }

        @Override
        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible){
            String annotated = JarUtils.descriptorToClassName(descriptor);
            InheritanceGraph.addInheritance(owner,annotated);
            ReflectCallRegistry.reflectiveTargets.add(annotated);
            return super.visitAnnotation(descriptor,visible);
        }
    }


}
