/*
 * Turns abstract getters that carry a configurable annotation into private fields that carry
 * another annotation, and drops the matching abstract setters. The visitor runs only on sources
 * where the precondition finds the source annotation type. Each class declaration is walked twice.
 * The first pass collects the names derived from matching getters. The second pass rewrites the
 * body: each matching getter becomes a hand-built field, and each abstract setter whose derived
 * name is in that set is removed. MethodInfo carries the derived name, the return-type tree and
 * the annotation arguments from detection to field construction.
 */
package org.dorlerio.tapestry;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Option;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.Tree;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.Expression;
import org.openrewrite.java.tree.Flag;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JContainer;
import org.openrewrite.java.tree.JRightPadded;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;
import org.openrewrite.marker.Markers;

/**
 * Converts abstract getter methods annotated with a configurable source annotation
 * to fields annotated with a configurable target annotation.
 *
 * <p>Also removes abstract setter methods corresponding to converted getters.</p>
 */
@EqualsAndHashCode(callSuper = false)
@Value
public class ConvertAnnotatedMethodToField extends Recipe {

    /**
     * Compared, by fully qualified name, with the resolved type of each leading annotation on a
     * method. It also drives the UsesType precondition, so sources that do not use this type are
     * never visited.
     */
    @Option(displayName = "Source annotation type",
            description = "The fully qualified name of the annotation to find on abstract getter methods.",
            example = "org.apache.tapestry.annotations.InjectObject")
    String sourceAnnotation;

    /**
     * Only the part after the last dot is printed on the new field; for example
     * "org.apache.tapestry5.ioc.annotations.Inject" prints as "Inject". The full name is used for
     * the import and for the annotation's shallow type.
     */
    @Option(displayName = "Target annotation type",
            description = "The fully qualified name of the annotation to add to the generated field.",
            example = "org.apache.tapestry5.ioc.annotations.Inject")
    String targetAnnotation;

    /**
     * Null counts as false, because copying happens only when Boolean.TRUE.equals holds.
     */
    @Option(displayName = "Preserve annotation arguments",
            description = "When true, copies the source annotation's arguments to the target annotation. " +
                    "Use this when the annotation arguments carry semantic meaning in the target framework " +
                    "(e.g., @Persist(\"session\"), @Parameter(required=true)).",
            example = "true",
            required = false)
    @Nullable
    Boolean preserveAnnotationArguments;

    String displayName = "Convert annotated abstract method to field";

    String description = "Converts abstract getter methods annotated with `sourceAnnotation` " +
            "to private fields annotated with `targetAnnotation`. Also removes corresponding abstract setter methods.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>(sourceAnnotation, true), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Visiting children first lets nested classes be rewritten before this body is
                // replaced.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                // Collect field names that will be converted
                Set<String> convertedFieldNames = new HashSet<>();
                // The names must all be known before any setter is judged, because a setter may
                // come before its getter in the body.
                for (Statement statement : cd.getBody().getStatements()) {
                    if (statement instanceof J.MethodDeclaration) {
                        MethodInfo info = extractMethodInfo((J.MethodDeclaration) statement);
                        if (info != null) {
                            convertedFieldNames.add(info.fieldName);
                        }
                    }
                }

                // Returning here leaves classes without matching getters, and their imports,
                // untouched.
                if (convertedFieldNames.isEmpty()) {
                    return cd;
                }

                // Process statements
                return cd.withBody(cd.getBody().withStatements(
                        ListUtils.map(cd.getBody().getStatements(), statement -> {
                            if (statement instanceof J.MethodDeclaration) {
                                J.MethodDeclaration method = (J.MethodDeclaration) statement;

                                // Check if this is an annotated abstract getter
                                MethodInfo methodInfo = extractMethodInfo(method);
                                if (methodInfo != null) {
                                    // Convert to field
                                    maybeRemoveImport(sourceAnnotation);
                                    maybeAddImport(targetAnnotation);
                                    return createAnnotatedField(methodInfo);
                                }

                                // Remove corresponding abstract setter
                                if (isAbstractSetter(method, convertedFieldNames)) {
                                    // ListUtils.map drops elements mapped to null, so the setter
                                    // vanishes from the body.
                                    return null;
                                }
                            }
                            return statement;
                        })
                ));
            }

            // Returns null in each of these cases: the method lacks the abstract modifier, no
            // leading annotation resolves to the source type, the name has no get/is prefix, or
            // the return type tree or its type is missing. Annotations whose type does not resolve
            // are skipped, and only the first matching annotation is used.
            private @Nullable MethodInfo extractMethodInfo(J.MethodDeclaration method) {
                // Must be abstract (no body)
                boolean isAbstract = method.getModifiers().stream()
                        .anyMatch(m -> m.getType() == J.Modifier.Type.Abstract);
                if (!isAbstract) {
                    return null;
                }

                // Check for source annotation
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                    if (annoType != null && sourceAnnotation.equals(annoType.getFullyQualifiedName())) {
                        // Extract field name from method name
                        String fieldName = extractFieldName(method.getSimpleName());
                        if (fieldName == null) {
                            return null;
                        }

                        // Get return type
                        TypeTree returnTypeExpr = method.getReturnTypeExpression();
                        if (returnTypeExpr == null || returnTypeExpr.getType() == null) {
                            return null;
                        }

                        return new MethodInfo(fieldName, returnTypeExpr, annotation.getArguments());
                    }
                }
                return null;
            }

            // The first character after the prefix is lowercased: "getUserName" gives "userName"
            // and "isActive" gives "active". A bare "get" or "is" fails the length check and gives
            // null. The "get" test comes first.
            private @Nullable String extractFieldName(String methodName) {
                if (methodName.startsWith("get") && methodName.length() > 3) {
                    return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                } else if (methodName.startsWith("is") && methodName.length() > 2) {
                    return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
                }
                return null;
            }

            // Only the abstract modifier and the name are checked; the parameters and annotations
            // are not. For example, "setUserName" gives "userName", which is then looked up in the
            // names collected in the first pass.
            private boolean isAbstractSetter(J.MethodDeclaration method, Set<String> fieldNames) {
                boolean isAbstract = method.getModifiers().stream()
                        .anyMatch(m -> m.getType() == J.Modifier.Type.Abstract);
                if (!isAbstract) {
                    return false;
                }

                String name = method.getSimpleName();
                if (name.startsWith("set") && name.length() > 3) {
                    String fieldName = Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    return fieldNames.contains(fieldName);
                }
                return false;
            }

            private Statement createAnnotatedField(MethodInfo methodInfo) {
                // Generate the annotation with optional arguments
                String simpleAnnotationName = targetAnnotation.substring(targetAnnotation.lastIndexOf('.') + 1);

                // A ShallowClass type gives the identifier the target's full name without
                // resolving it on a classpath.
                J.Identifier annotationIdent = new J.Identifier(
                        Tree.randomId(),
                        Space.EMPTY,
                        Markers.EMPTY,
                        Collections.emptyList(),
                        simpleAnnotationName,
                        JavaType.ShallowClass.build(targetAnnotation),
                        null
                );

                // Build annotation arguments if preserving them
                JContainer<Expression> arguments = null;
                // When arguments stays null, the annotation is built without an argument container
                // and so has no parentheses. The same happens when the source annotation had no
                // argument list.
                if (Boolean.TRUE.equals(preserveAnnotationArguments) && methodInfo.sourceAnnotationArguments != null) {
                    arguments = JContainer.build(
                            Space.EMPTY,
                            methodInfo.sourceAnnotationArguments.stream()
                                    .map(JRightPadded::build)
                                    .collect(Collectors.toList()),
                            Markers.EMPTY
                    );
                }

                J.Annotation annotation = new J.Annotation(
                        Tree.randomId(),
                        Space.EMPTY,
                        Markers.EMPTY,
                        annotationIdent,
                        arguments
                );

                // Create private modifier
                J.Modifier privateModifier = new J.Modifier(
                        Tree.randomId(),
                        Space.SINGLE_SPACE,
                        Markers.EMPTY,
                        null,
                        J.Modifier.Type.Private,
                        Collections.emptyList()
                );

                // Ensure type expression has a single space prefix (for spacing from annotation)
                TypeTree typeExpr = methodInfo.returnTypeExpr.withPrefix(Space.SINGLE_SPACE);

                // Get owner type from enclosing class for the field
                J.ClassDeclaration cd = getCursor().firstEnclosing(J.ClassDeclaration.class);
                JavaType.FullyQualified ownerType = cd != null ? TypeUtils.asFullyQualified(cd.getType()) : null;

                // Create variable declarations (the flag bits mark the field as private)
                JavaType.Variable varType = new JavaType.Variable(
                        null,
                        Flag.Private.getBitMask(),
                        methodInfo.fieldName,
                        ownerType,
                        methodInfo.returnTypeExpr.getType(),
                        Collections.emptyList()
                );

                // The single-space prefix separates the variable name from the type expression.
                J.Identifier varName = new J.Identifier(
                        Tree.randomId(),
                        Space.SINGLE_SPACE,
                        Markers.EMPTY,
                        Collections.emptyList(),
                        methodInfo.fieldName,
                        methodInfo.returnTypeExpr.getType(),
                        varType
                );

                // The named variable has no array dimensions and no initializer.
                J.VariableDeclarations.NamedVariable namedVar = new J.VariableDeclarations.NamedVariable(
                        Tree.randomId(),
                        Space.EMPTY,
                        Markers.EMPTY,
                        varName,
                        Collections.emptyList(),
                        null,
                        varType
                );

                // The newline plus four spaces puts the field on its own line at a fixed indent,
                // whatever indent the class body already uses. The varargs slot is null.
                return new J.VariableDeclarations(
                        Tree.randomId(),
                        Space.format("\n    "),
                        Markers.EMPTY,
                        Collections.singletonList(annotation),
                        Collections.singletonList(privateModifier),
                        typeExpr,
                        null,
                        Collections.singletonList(JRightPadded.build(namedVar))
                );
            }
        });
    }

    /**
     * Immutable holder passed from extractMethodInfo to createAnnotatedField. The field name is
     * already lowercased, and the argument list is whatever the source annotation returned, which
     * may be null.
     */
    @AllArgsConstructor
    private static class MethodInfo {
        final String fieldName;
        final TypeTree returnTypeExpr;
        final @Nullable List<Expression> sourceAnnotationArguments;
    }
}
