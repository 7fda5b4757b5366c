// Stand-in (DepSurgeon stubs/gradle): the one Kotlin-DSL helper that dependency-analysis calls at run time.
package org.gradle.kotlin.dsl;
import org.gradle.api.NamedDomainObjectCollection;
public final class NamedDomainObjectCollectionExtensionsKt {
  private NamedDomainObjectCollectionExtensionsKt() {}
  public static <T> T get(NamedDomainObjectCollection<T> c, String name) { return c.getByName(name); }
}
