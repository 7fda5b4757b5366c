// Stand-in (DepSurgeon stubs/gradle) for Gradle's gradle-java-compiler-plugin module, which JavaCompile needs.
package org.gradle.internal.compiler.java;
import com.sun.source.util.*;
import javax.annotation.processing.Processor;
import javax.lang.model.element.*;
import javax.tools.*;
import java.io.File;
import java.util.*;
import java.util.function.*;
/** Stand-in for Gradle's gradle-java-compiler-plugin: records source->class mapping and backs up class files;
 *  no constant-dependency analysis (incremental recompilation is coarser than real Gradle's). */
public class IncrementalCompileTask implements JavaCompiler.CompilationTask {
  private final JavaCompiler.CompilationTask delegate;
  private final Function<File, Optional<String>> relativize;
  private final Consumer<String> classBackup;
  private final Consumer<Map<String, Set<String>>> classNameConsumer;
  public IncrementalCompileTask(JavaCompiler.CompilationTask delegate, Function<File, Optional<String>> relativize,
      Consumer<String> classBackup, Consumer<Map<String, Set<String>>> classNameConsumer,
      BiConsumer<String, String> publicDependents, BiConsumer<String, String> privateDependents) {
    // publicDependents and privateDependents are accepted but never called, so no dependent pairs
    // reach the caller, unlike Gradle's own task.
    this.delegate = delegate; this.relativize = relativize; this.classBackup = classBackup; this.classNameConsumer = classNameConsumer;
  }
  @Override public void addModules(Iterable<String> m) { delegate.addModules(m); }
  @Override public void setProcessors(Iterable<? extends Processor> p) { delegate.setProcessors(p); }
  @Override public void setLocale(Locale l) { delegate.setLocale(l); }
  @Override public Boolean call() {
    Map<String, Set<String>> mapping = new HashMap<>();
    if (delegate instanceof JavacTask) {
      ((JavacTask) delegate).addTaskListener(new TaskListener() {
        @Override public void started(TaskEvent e) {
          if (e.getKind() != TaskEvent.Kind.GENERATE || e.getTypeElement() == null) return;
          String cls = binaryName(e.getTypeElement());
          classBackup.accept(cls);
          JavaFileObject src = e.getSourceFile();
          if (src != null && "file".equals(src.toUri().getScheme()))
            relativize.apply(new File(src.toUri())).ifPresent(r -> mapping.computeIfAbsent(r, k -> new LinkedHashSet<>()).add(cls));
        }
        @Override public void finished(TaskEvent e) { }
      });
    }
    try { return delegate.call(); } finally { classNameConsumer.accept(mapping); }
  }
  private static String binaryName(TypeElement te) {
    Element enc = te.getEnclosingElement();
    return enc instanceof TypeElement ? binaryName((TypeElement) enc) + "$" + te.getSimpleName() : te.getQualifiedName().toString();
  }
}
