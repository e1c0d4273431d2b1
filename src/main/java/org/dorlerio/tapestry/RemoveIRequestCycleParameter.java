/*
 * Removes every method parameter whose resolved type is one of the two IRequestCycle names, in
 * files where UsesType finds a type matching the glob. Each method's parameter list is filtered,
 * the import of each removed type is queued for removal, and the leading whitespace of the new
 * first parameter is cleared so the list still starts right after the opening parenthesis.
 */
package org.dorlerio.tapestry;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Removes IRequestCycle parameters from methods.
 * In Tapestry 5, event handler methods don't receive the request cycle as a parameter.
 *
 * <pre>
 * // Before
 * public void onAction(IRequestCycle cycle) { ... }
 *
 * // After
 * public void onAction() { ... }
 * </pre>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class RemoveIRequestCycleParameter extends Recipe {

    String displayName = "Remove `IRequestCycle` parameters";
    String description = "Removes `IRequestCycle` parameters from methods. " +
            "In Tapestry 5, event handler methods don't receive the request cycle as a parameter.";

    /**
     * Each parameter's resolved fully qualified name is looked up here; both the Tapestry 4 and
     * the tapestry5 package names are covered.
     */
    private static final Set<String> REQUEST_CYCLE_TYPES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "org.apache.tapestry.IRequestCycle",
                    "org.apache.tapestry5.IRequestCycle"
            ))
    );

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(
                new UsesType<>("org.apache.tapestry*.IRequestCycle", true),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, ExecutionContext ctx) {
                        // Calling super first also processes methods declared in nested or
                        // anonymous classes inside this method's body.
                        J.MethodDeclaration md = super.visitMethodDeclaration(method, ctx);

                        if (md.getParameters().isEmpty()) {
                            return md;
                        }

                        // Filter out IRequestCycle parameters
                        List<Statement> newParams = ListUtils.map(md.getParameters(), param -> {
                            if (param instanceof J.VariableDeclarations) {
                                J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                                JavaType.FullyQualified paramType = TypeUtils.asFullyQualified(varDecl.getType());
                                if (paramType != null && REQUEST_CYCLE_TYPES.contains(paramType.getFullyQualifiedName())) {
                                    // Queued only when a parameter of that type is removed;
                                    // maybeRemoveImport keeps the import if other code in the file
                                    // still names the type.
                                    maybeRemoveImport(paramType.getFullyQualifiedName());
                                    return null; // Remove the parameter
                                }
                            }
                            return param;
                        });

                        if (newParams != md.getParameters()) {
                            // If first parameter was removed, ensure next parameter has proper spacing
                            // (should be empty since it's right after the opening paren)
                            newParams = ListUtils.mapFirst(newParams, param -> {
                                if (param instanceof J.VariableDeclarations) {
                                    J.VariableDeclarations vd = (J.VariableDeclarations) param;
                                    return vd.withPrefix(vd.getPrefix().withWhitespace(""));
                                }
                                return param;
                            });
                            md = md.withParameters(newParams);
                        }

                        return md;
                    }
                }
        );
    }
}
