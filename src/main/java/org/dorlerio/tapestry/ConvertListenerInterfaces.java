/*
 * Rewrites Tapestry 4 page classes that implement the mapped listener interfaces from
 * org.apache.tapestry.event: it drops each mapped interface from the implements list and marks the
 * handler method of the same name with the matching Tapestry 5 lifecycle annotation. It also
 * strips PageEvent parameters that the method body never reads. The visitor runs only on files
 * where UsesType finds a type matching the listener glob. visitClassDeclaration collects the
 * mappings of the implemented interfaces, then addAnnotationsToMethods passes each matching method
 * through addAnnotationToMethod and removePageEventParameter. Import additions and removals are
 * only queued through maybeAddImport and maybeRemoveImport, and are applied after the visit.
 */
package org.dorlerio.tapestry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Converts Tapestry 4 page lifecycle listener interfaces to Tapestry 5 lifecycle annotations.
 *
 * <pre>
 * // Before
 * public class MyPage implements PageBeginRenderListener {
 *     public void pageBeginRender(PageEvent event) { ... }
 * }
 *
 * // After
 * public class MyPage {
 *     {@literal @}SetupRender public void pageBeginRender() { ... }
 * }
 * </pre>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ConvertListenerInterfaces extends Recipe {

    String displayName = "Convert Tapestry 4 listener interfaces to Tapestry 5 annotations";
    String description = "Converts Tapestry 4 page lifecycle listener interfaces " +
            "(`PageBeginRenderListener`, `PageEndRenderListener`, etc.) to Tapestry 5 lifecycle annotations " +
            "(`@SetupRender`, `@CleanupRender`, etc.) and removes the interface implementations.";

    /**
     * Keyed by the fully qualified interface name; each value gives the method name to look for
     * and the annotation that replaces the interface. It is filled once in the static block below
     * and then wrapped unmodifiable.
     */
    private static final Map<String, ListenerMapping> LISTENER_MAPPINGS;

    // Equality is based on the old method name only
    @EqualsAndHashCode(onlyExplicitlyIncluded = true)
    private static class ListenerMapping {
        @EqualsAndHashCode.Include
        final String oldMethodName;
        /**
         * Used as the identifier text of the generated annotation, while newAnnotationFqn supplies
         * its type, the duplicate check and the import to add.
         */
        final String newAnnotationSimpleName;
        final String newAnnotationFqn;
        // The event that the annotation names as its value, or null for none
        final @Nullable String eventType;

        ListenerMapping(String oldMethodName, String newAnnotationSimpleName, String newAnnotationFqn, @Nullable String eventType) {
            this.oldMethodName = oldMethodName;
            this.newAnnotationSimpleName = newAnnotationSimpleName;
            this.newAnnotationFqn = newAnnotationFqn;
            this.eventType = eventType;
        }
    }

    static {
        // A class that implements several of these five interfaces gets every matching method
        // annotated in one pass.
        Map<String, ListenerMapping> mappings = new HashMap<>();
        mappings.put("org.apache.tapestry.event.PageBeginRenderListener",
                new ListenerMapping("pageBeginRender", "SetupRender", "org.apache.tapestry5.annotations.SetupRender", null));
        mappings.put("org.apache.tapestry.event.PageEndRenderListener",
                new ListenerMapping("pageEndRender", "CleanupRender", "org.apache.tapestry5.annotations.CleanupRender", null));
        mappings.put("org.apache.tapestry.event.PageAttachListener",
                new ListenerMapping("pageAttached", "PageAttached", "org.apache.tapestry5.annotations.PageAttached", null));
        mappings.put("org.apache.tapestry.event.PageDetachListener",
                new ListenerMapping("pageDetached", "PageDetached", "org.apache.tapestry5.annotations.PageDetached", null));
        // pageValidate runs when the page is activated, so it handles the "activate" event.
        mappings.put("org.apache.tapestry.event.PageValidateListener",
                new ListenerMapping("pageValidate", "OnEvent", "org.apache.tapestry5.annotations.OnEvent", "activate"));
        LISTENER_MAPPINGS = Collections.unmodifiableMap(mappings);
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // The glob ends in *Listener, so it admits any type of that package with that suffix; the
        // class visitor still filters through LISTENER_MAPPINGS, so only the five mapped
        // interfaces are changed.
        return Preconditions.check(
                new UsesType<>("org.apache.tapestry.event.*Listener", true),
                new JavaIsoVisitor<ExecutionContext>() {

                    @Override
                    public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                        // Calling super first converts nested classes in the body before the
                        // enclosing class's own implements list is examined.
                        J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                        // Nothing to do if the class implements no interfaces
                        if (cd.getImplements() == null || cd.getImplements().isEmpty()) {
                            return cd;
                        }

                        List<TypeTree> interfacesToRemove = new ArrayList<>();
                        Set<ListenerMapping> mappingsToApply = new HashSet<>();

                        // Implemented types that do not resolve (asFullyQualified gives null) or
                        // are not in the map stay in place; for example, in "implements
                        // PageBeginRenderListener, Serializable" only the first is collected.
                        for (TypeTree iface : cd.getImplements()) {
                            JavaType.FullyQualified ifaceType = TypeUtils.asFullyQualified(iface.getType());
                            if (ifaceType != null) {
                                ListenerMapping mapping = LISTENER_MAPPINGS.get(ifaceType.getFullyQualifiedName());
                                if (mapping != null) {
                                    interfacesToRemove.add(iface);
                                    mappingsToApply.add(mapping);
                                }
                            }
                        }

                        if (interfacesToRemove.isEmpty()) {
                            return cd;
                        }

                        // Remove the interfaces
                        List<TypeTree> remainingInterfaces = new ArrayList<>(cd.getImplements());
                        // The trees in interfacesToRemove are the very instances taken from
                        // getImplements(), so removeAll takes out exactly the collected entries
                        // and keeps the rest in their order.
                        remainingInterfaces.removeAll(interfacesToRemove);

                        if (remainingInterfaces.isEmpty()) {
                            // Setting implements to null stops an empty implements clause from
                            // printing. The body's prefix is reset to one space so that the
                            // opening brace follows the class header as in "class MyPage {".
                            cd = cd.withImplements(null)
                                    .withBody(cd.getBody().withPrefix(Space.SINGLE_SPACE));
                        } else {
                            cd = cd.withImplements(remainingInterfaces);
                        }

                        // Add annotations to methods
                        cd = addAnnotationsToMethods(cd, mappingsToApply);

                        // Remove old imports
                        for (String ifaceFqn : LISTENER_MAPPINGS.keySet()) {
                            // All five interface imports are queued, not only those found on this
                            // class. maybeRemoveImport keeps an import that the file still
                            // references, so queueing an unused one does no harm.
                            maybeRemoveImport(ifaceFqn);
                        }
                        // Queued because the matching methods may have lost their PageEvent
                        // parameter; the import stays if a kept parameter or other code still
                        // names PageEvent.
                        maybeRemoveImport("org.apache.tapestry.event.PageEvent");

                        return cd;
                    }

                    private J.ClassDeclaration addAnnotationsToMethods(J.ClassDeclaration cd, Set<ListenerMapping> mappings) {
                        // Only direct members of this class body are checked, because nested
                        // classes get their own visit. ListUtils.map returns the original list
                        // when no statement changes, so a class with no matching method keeps its
                        // body untouched.
                        return cd.withBody(cd.getBody().withStatements(ListUtils.map(cd.getBody().getStatements(), statement -> {
                            if (statement instanceof J.MethodDeclaration) {
                                J.MethodDeclaration method = (J.MethodDeclaration) statement;

                                // A method matches by simple name alone, with no check of
                                // parameters or return type, so every overload named, say,
                                // pageBeginRender is annotated.
                                for (ListenerMapping mapping : mappings) {
                                    if (method.getSimpleName().equals(mapping.oldMethodName)) {
                                        // Add the new annotation
                                        method = addAnnotationToMethod(method, mapping);
                                        // Update the method signature if it has PageEvent parameter
                                        method = removePageEventParameter(method);
                                        // Add import for new annotation
                                        maybeAddImport(mapping.newAnnotationFqn);
                                    }
                                }
                                return method;
                            }
                            return statement;
                        })));
                    }

                    // If an annotation of the same fully qualified type is already present, the
                    // method is returned as is, so running the recipe again does not add a second
                    // annotation.
                    private J.MethodDeclaration addAnnotationToMethod(J.MethodDeclaration method, ListenerMapping mapping) {
                        // Check if annotation already exists
                        boolean hasAnnotation = method.getLeadingAnnotations().stream()
                                .anyMatch(a -> {
                                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(a.getType());
                                    return annoType != null && annoType.getFullyQualifiedName().equals(mapping.newAnnotationFqn);
                                });

                        if (hasAnnotation) {
                            return method;
                        }

                        // Create the annotation with the method's original prefix
                        J.Annotation annotation = createAnnotation(mapping.newAnnotationSimpleName, mapping.newAnnotationFqn);
                        // The annotation takes over the method's prefix, typically a newline plus
                        // indentation, so it starts where the declaration used to start. The
                        // method's own prefix is cleared on return so that this whitespace is not
                        // printed twice.
                        annotation = annotation.withPrefix(method.getPrefix());
                        if (mapping.eventType != null) {
                            // Only the OnEvent mapping has an eventType. Its value "activate"
                            // becomes a single String literal argument, whose source text is the
                            // value wrapped in double quotes, giving @OnEvent("activate").
                            annotation = annotation.withArguments(Collections.singletonList(new J.Literal(Tree.randomId(), Space.EMPTY,
                                    Markers.EMPTY, mapping.eventType, "\"" + mapping.eventType + "\"", null, JavaType.Primitive.String)));
                        }

                        // Add annotation as leading annotation
                        List<J.Annotation> annotations = new ArrayList<>(method.getLeadingAnnotations());
                        // @Override goes with the interface, whose method it marked.
                        annotations.removeIf(a -> TypeUtils.isOfClassType(a.getType(), "java.lang.Override"));
                        // Index 0 puts the new annotation before any annotations the method keeps,
                        // for example ahead of an existing @Deprecated.
                        annotations.add(0, annotation);

                        // Handle modifiers - if modifiers exist, first modifier should have the space
                        // Otherwise, the return type needs the space
                        List<J.Modifier> modifiers = method.getModifiers();
                        // The first modifier used to begin the declaration with an empty prefix.
                        // Now that the annotation sits in front of it, it needs one space, so
                        // "public void pageBeginRender()" prints as "@SetupRender public void
                        // pageBeginRender()".
                        if (!modifiers.isEmpty()) {
                            // First modifier gets a single space to separate it from the annotation
                            modifiers = new ArrayList<>(modifiers);
                            J.Modifier first = modifiers.get(0);
                            modifiers.set(0, first.withPrefix(Space.SINGLE_SPACE));
                            method = method.withModifiers(modifiers);
                        } else if (method.getReturnTypeExpression() != null) {
                            // No modifiers, return type needs the space
                            method = method.withReturnTypeExpression(
                                    method.getReturnTypeExpression().withPrefix(Space.SINGLE_SPACE));
                        }

                        // Set method prefix to empty (the whitespace is now on the annotation)
                        return method.withPrefix(Space.EMPTY).withLeadingAnnotations(annotations);
                    }

                    // Builds an annotation whose only content is the simple-name identifier. Its
                    // type is a ShallowClass that carries just the fully qualified name. Arguments
                    // are null, so no parentheses print unless the caller adds arguments.
                    private J.Annotation createAnnotation(String simpleName, String fullyQualifiedName) {
                        J.Identifier annotationIdent = new J.Identifier(
                                Tree.randomId(),
                                Space.EMPTY,
                                Markers.EMPTY,
                                Collections.emptyList(),
                                simpleName,
                                JavaType.ShallowClass.build(fullyQualifiedName),
                                null
                        );
                        return new J.Annotation(
                                Tree.randomId(),
                                Space.EMPTY,
                                Markers.EMPTY,
                                annotationIdent,
                                null
                        );
                    }

                    // Every PageEvent parameter that the body does not use is dropped, wherever it sits
                    // in the list. Parameters whose type does not resolve are kept.
                    private J.MethodDeclaration removePageEventParameter(J.MethodDeclaration method) {
                        // A method with no parameters has nothing to drop and is returned
                        // unchanged.
                        if (method.getParameters().isEmpty()) {
                            return method;
                        }

                        List<Statement> newParams = new ArrayList<>();
                        for (Statement param : method.getParameters()) {
                            if (param instanceof J.VariableDeclarations) {
                                J.VariableDeclarations varDecl = (J.VariableDeclarations) param;
                                JavaType.FullyQualified paramType = TypeUtils.asFullyQualified(varDecl.getType());
                                // Only the first named variable of each parameter declaration is
                                // tested, since a parameter declares a single variable. For
                                // example, "pageBeginRender(PageEvent event)" whose body never
                                // reads event becomes "pageBeginRender()".
                                if (paramType != null &&
                                        "org.apache.tapestry.event.PageEvent".equals(paramType.getFullyQualifiedName()) &&
                                        !isReferenced(method, varDecl.getVariables().get(0))) {
                                    // Skip PageEvent parameter
                                    continue;
                                }
                            }
                            // The remaining parameters keep their order and their original
                            // prefixes.
                            newParams.add(param);
                        }

                        // Only removals happen in the loop, so a size difference means at least
                        // one parameter was dropped; otherwise the original instance is returned
                        // and the tree stays unchanged.
                        if (newParams.size() != method.getParameters().size()) {
                            return method.withParameters(newParams);
                        }
                        return method;
                    }

                    // True when the body reads the parameter, e.g. event.getRequestCycle().
                    private boolean isReferenced(J.MethodDeclaration method, J.VariableDeclarations.NamedVariable parameter) {
                        // The flag is passed as the visitor's parameter and is set by any matching
                        // identifier. The scan does not stop at the first hit, so the whole body
                        // is walked, including lambdas and nested classes.
                        AtomicBoolean referenced = new AtomicBoolean();
                        new JavaIsoVisitor<AtomicBoolean>() {
                            @Override
                            public J.Identifier visitIdentifier(J.Identifier identifier, AtomicBoolean found) {
                                // An identifier counts when its resolved variable type is the
                                // parameter's variable type. Identifiers without attribution (null
                                // field type) are ignored, so a use that does not resolve leaves
                                // the parameter treated as unread.
                                if (identifier.getFieldType() != null && TypeUtils.isOfType(identifier.getFieldType(), parameter.getVariableType())) {
                                    found.set(true);
                                }
                                return identifier;
                            }
                        }.visit(method.getBody(), referenced);
                        return referenced.get();
                    }
                }
        );
    }
}
