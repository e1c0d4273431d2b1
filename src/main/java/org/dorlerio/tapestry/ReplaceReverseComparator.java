/*
 * Rewrites each construction of ReverseComparator, from the Tapestry 4 or Tapestry 5 contrib
 * package, as Collections.reverseOrder with the same first argument, in files that use either
 * type. Children are visited first, so an inner construction is replaced before the outer one. The
 * replacement is a JavaTemplate whose single any() slot takes the original first constructor
 * argument, and the imports are adjusted to match.
 */
package org.dorlerio.tapestry;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.JavaVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.TypeUtils;

@EqualsAndHashCode(callSuper = false)
@Value
public class ReplaceReverseComparator extends Recipe {

    /**
     * Both package names are matched, so sources already moved to the Tapestry 5 package are also
     * converted.
     */
    private static final String REVERSE_COMPARATOR_T4 = "org.apache.tapestry.contrib.table.model.common.ReverseComparator";
    private static final String REVERSE_COMPARATOR_T5 = "org.apache.tapestry5.contrib.table.model.common.ReverseComparator";

    String displayName = "Replace `ReverseComparator` with `Collections.reverseOrder()`";

    String description = "Replaces tapestry-contrib's `ReverseComparator` with the standard Java `Collections.reverseOrder()` method.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
            Preconditions.or(
                new UsesType<>(REVERSE_COMPARATOR_T4, true),
                new UsesType<>(REVERSE_COMPARATOR_T5, true)
            ),
            new JavaVisitor<ExecutionContext>() {
                @Override
                public J visitNewClass(J.NewClass newClass, ExecutionContext ctx) {
                    J.NewClass nc = (J.NewClass) super.visitNewClass(newClass, ctx);

                    // Only either ReverseComparator itself matches. A subclass, anonymous or not,
                    // keeps its own behaviour and its construction.
                    if (!(TypeUtils.isOfClassType(nc.getType(), REVERSE_COMPARATOR_T4) ||
                          TypeUtils.isOfClassType(nc.getType(), REVERSE_COMPARATOR_T5))) {
                        return nc;
                    }

                    // The template needs a comparator to reverse, so a construction with no
                    // arguments is left unchanged. Only the first argument is carried over.
                    if (nc.getArguments().isEmpty()) {
                        return nc;
                    }

                    // Remove imports
                    maybeRemoveImport(REVERSE_COMPARATOR_T4);
                    // Removal takes effect only if no other reference to the class remains in the
                    // file.
                    maybeRemoveImport(REVERSE_COMPARATOR_T5);

                    // Add Collections import
                    maybeAddImport("java.util.Collections");

                    // Replace: new ReverseComparator(comparator) -> Collections.reverseOrder(comparator)
                    return JavaTemplate.builder("Collections.reverseOrder(#{any()})")
                        .imports("java.util.Collections")
                        .javaParser(JavaParser.fromJavaVersion().classpath(JavaParser.runtimeClasspath()))
                        .build()
                        .apply(getCursor(), nc.getCoordinates().replace(), nc.getArguments().get(0));
                }
            }
        );
    }
}
