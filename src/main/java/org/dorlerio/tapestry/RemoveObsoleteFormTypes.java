/*
 * Deletes every variable declaration whose type is one of five listed form types. It matches by
 * resolved fully qualified name, or else by the printed text of the type expression when the type
 * does not resolve. Each deletion queues import removal for all five types, and
 * visitCompilationUnit queues the same removals again after the whole file has been visited. The
 * visitor runs only on files where UsesType finds a type from the form package glob.
 */
package org.dorlerio.tapestry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Removes obsolete Tapestry 4 form component types that don't exist in Tapestry 5.
 *
 * <pre>
 * // Before
 * private IPropertySelectionModel model;
 *
 * // After
 * (removed - developer must use SelectModel pattern)
 * </pre>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveObsoleteFormTypes extends Recipe {

    String displayName = "Remove obsolete Tapestry form types";
    String description = "Removes field declarations and imports for Tapestry 4 form component types " +
            "(`IPropertySelectionModel`, `StringPropertySelectionModel`, etc.) that don't exist in Tapestry 5. " +
            "Code using these types will need manual refactoring to use Tapestry 5's `SelectModel` pattern.";

    /**
     * Compared against resolved types by isObsoleteFormType.
     */
    private static final Set<String> OBSOLETE_FORM_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "org.apache.tapestry5.form.IPropertySelectionModel",
                    "org.apache.tapestry5.form.StringPropertySelectionModel",
                    "org.apache.tapestry5.form.IFormComponent",
                    "org.apache.tapestry5.form.AbstractFormComponent",
                    "org.apache.tapestry5.form.IPropertySelection"
            ))
    );

    /**
     * The simple names of the five types above, used by isObsoleteFormTypeByName when the type
     * cannot be resolved; the two sets have to list the same types.
     */
    private static final Set<String> OBSOLETE_SIMPLE_NAMES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "IPropertySelectionModel",
                    "StringPropertySelectionModel",
                    "IFormComponent",
                    "AbstractFormComponent",
                    "IPropertySelection"
            ))
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>("org.apache.tapestry5.form.*", true),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.@Nullable VariableDeclarations visitVariableDeclarations(
                            J.VariableDeclarations multiVariable, ExecutionContext ctx) {
                        // Calling super first visits initializers and any nested declarations
                        // before this declaration itself is judged.
                        J.VariableDeclarations v = super.visitVariableDeclarations(multiVariable, ctx);

                        // Check by type FQN first, then by simple name for unresolved types
                        if (isObsoleteFormType(v.getType()) || isObsoleteFormTypeByName(v.getTypeExpression())) {
                            // Remove the variable declaration
                            for (String typeFqn : OBSOLETE_FORM_TYPES) {
                                maybeRemoveImport(typeFqn);
                            }
                            // Returning null removes the whole statement, including every variable
                            // it declares and their initializers; for example, "IFormComponent a,
                            // b;" disappears entirely.
                            return null; // Remove the declaration
                        }

                        return v;
                    }

                    private boolean isObsoleteFormType(@Nullable JavaType type) {
                        // asFullyQualified gives null for primitives, arrays and unresolved types,
                        // so those fall through to the name check.
                        JavaType.FullyQualified fq = TypeUtils.asFullyQualified(type);
                        return fq != null && OBSOLETE_FORM_TYPES.contains(fq.getFullyQualifiedName());
                    }

                    private boolean isObsoleteFormTypeByName(@Nullable TypeTree typeExpression) {
                        if (typeExpression == null) {
                            return false;
                        }
                        // Relies on the printed form of the type expression. "IFormComponent"
                        // matches by equality and "org.apache.tapestry5.form.IFormComponent"
                        // matches by the "." suffix. Forms such as "IFormComponent[]" or
                        // "List<IFormComponent>" match neither test, and the package part is
                        // ignored, so a same-named type from another package also matches.
                        String typeName = typeExpression.toString();
                        for (String simpleName : OBSOLETE_SIMPLE_NAMES) {
                            if (typeName.equals(simpleName) || typeName.endsWith("." + simpleName)) {
                                return true;
                            }
                        }
                        return false;
                    }

                    @Override
                    public J.CompilationUnit visitCompilationUnit(J.CompilationUnit cu, ExecutionContext ctx) {
                        // Calling super first means every matching declaration has already been
                        // removed. The imports are then queued even if nothing was removed, so an
                        // import left unused only by other code also goes, while one that is still
                        // referenced stays.
                        J.CompilationUnit c = super.visitCompilationUnit(cu, ctx);

                        // Remove imports of the obsolete types if they are no longer used
                        for (String typeFqn : OBSOLETE_FORM_TYPES) {
                            maybeRemoveImport(typeFqn);
                        }

                        return c;
                    }
                }
        );
    }
}
