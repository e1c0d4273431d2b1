/*
 * Replaces abstract get/is methods annotated with Tapestry 4's Bean by fields written "@Property
 * private <type> <name>;". The visitor runs only on sources that use the Bean type. For each
 * qualifying method, a JavaTemplate appends the field to a copy of the class body, and the
 * appended declaration is taken out and put in the method's place. If no declaration comes back,
 * the method stays as it was. Setters are left alone, and the annotation's arguments are not
 * carried over.
 */
package org.dorlerio.tapestry;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.ListUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeTree;
import org.openrewrite.java.tree.TypeUtils;

/**
 * Converts Tapestry 4's {@code @Bean} annotation on abstract methods to
 * Tapestry 5's {@code @Property} on fields.
 *
 * <p>Main migration patterns:</p>
 * <ul>
 *   <li>{@code @Bean public abstract <T> getX()}
 *       &rarr; {@code @Property private <T> x;}</li>
 *   <li>{@code @Bean public abstract <T> getY()} (with initializer)
 *       &rarr; needs manual migration</li>
 * </ul>
 */
@Value
@EqualsAndHashCode(callSuper = false)
public class ConvertBeanAnnotation extends Recipe {

    String displayName = "Convert Tapestry 4 `@Bean` to `@Property`";

    String description = "Converts Tapestry 4's `@Bean` annotation to `@Property` fields. " +
            "Bean initialization with 'initializer' attribute requires manual migration.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        return Preconditions.check(new UsesType<>("org.apache.tapestry.annotations.Bean", true), new JavaIsoVisitor<ExecutionContext>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                // Nested classes are converted first, before this body is mapped.
                J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                return cd.withBody(cd.getBody().withStatements(
                        ListUtils.map(cd.getBody().getStatements(), statement -> {
                            if (statement instanceof J.MethodDeclaration) {
                                J.MethodDeclaration method = (J.MethodDeclaration) statement;

                                // Check if this is an abstract method with @Bean annotation
                                if (hasBeanAnnotation(method) && isAbstractGetter(method)) {
                                    String propertyName = extractPropertyName(method.getSimpleName());
                                    // Because isAbstractGetter applies the same prefix and length
                                    // tests as extractPropertyName, the name is never null here. A
                                    // missing return-type tree is what leaves the method
                                    // unchanged.
                                    if (propertyName != null && method.getReturnTypeExpression() != null) {
                                        // Convert to @Property field
                                        J.VariableDeclarations field = createPropertyField(
                                                propertyName, method.getReturnTypeExpression(), cd, ctx);
                                        if (field != null) {
                                            // Imports change only after a field has actually been
                                            // produced.
                                            maybeRemoveImport("org.apache.tapestry.annotations.Bean");
                                            maybeAddImport("org.apache.tapestry5.annotations.Property");
                                            return field;
                                        }
                                    }
                                }
                            }
                            return statement;
                        })
                ));
            }

            // An annotation is a match when its simple name is "Bean", written either bare or
            // qualified, and its type either resolves to the Tapestry 4 Bean or does not resolve
            // at all. A "Bean" annotation that resolves to any other type is rejected.
            private boolean hasBeanAnnotation(J.MethodDeclaration method) {
                for (J.Annotation annotation : method.getLeadingAnnotations()) {
                    String simpleName = null;
                    if (annotation.getAnnotationType() instanceof J.Identifier) {
                        simpleName = ((J.Identifier) annotation.getAnnotationType()).getSimpleName();
                    } else if (annotation.getAnnotationType() instanceof J.FieldAccess) {
                        simpleName = ((J.FieldAccess) annotation.getAnnotationType()).getSimpleName();
                    }
                    if ("Bean".equals(simpleName)) {
                        JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                        // Accept the Tapestry 4 type, or an annotation whose type is unresolved
                        if (annoType == null || "org.apache.tapestry.annotations.Bean".equals(annoType.getFullyQualifiedName())) {
                            return true;
                        }
                    }
                }
                return false;
            }

            private boolean isAbstractGetter(J.MethodDeclaration method) {
                boolean isAbstract = method.getModifiers().stream()
                        .anyMatch(m -> m.getType() == J.Modifier.Type.Abstract);
                if (!isAbstract) {
                    return false;
                }

                String name = method.getSimpleName();
                return (name.startsWith("get") && name.length() > 3) ||
                        (name.startsWith("is") && name.length() > 2);
            }

            // For example, "getFoo" gives "foo" and "isValid" gives "valid". Names that are only a
            // prefix give null.
            private @Nullable String extractPropertyName(String methodName) {
                if (methodName.startsWith("get") && methodName.length() > 3) {
                    return Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4);
                } else if (methodName.startsWith("is") && methodName.length() > 2) {
                    return Character.toLowerCase(methodName.charAt(2)) + methodName.substring(3);
                }
                return null;
            }

            private J.@Nullable VariableDeclarations createPropertyField(String fieldName, TypeTree typeExpression,
                                                                         J.ClassDeclaration cd, ExecutionContext ctx) {
                // The template is filled with the return type's string form. For example, a
                // List<String> getter named getItems gives "@Property private List<String>
                // items;". The parser takes its classpath from the tapestry-core resource so that
                // Property resolves, and the context-sensitive setting parses the snippet inside
                // the surrounding class.
                JavaTemplate fieldTemplate = JavaTemplate.builder(
                        "@Property private #{} " + fieldName + ";")
                        .imports("org.apache.tapestry5.annotations.Property")
                        .contextSensitive()
                        .javaParser(JavaParser.fromJavaVersion()
                                .classpathFromResources(ctx, "tapestry-core"))
                        .build();

                // A cursor on the body, parented by the visitor's current cursor, gives the
                // template its enclosing scope.
                Cursor bodyCursor = new Cursor(getCursor(), cd.getBody());
                // The template returns a copy of the body with the field appended. Only that
                // appended statement is kept; the copy is discarded, because the caller swaps the
                // field in where the method was.
                J.Block body = fieldTemplate.apply(bodyCursor,
                        cd.getBody().getCoordinates().lastStatement(),
                        typeExpression.toString());

                // Null is returned unless the last statement of the copy is a variable
                // declaration, and on null the caller keeps the original method.
                if (!body.getStatements().isEmpty()) {
                    Statement lastStatement = body.getStatements().get(body.getStatements().size() - 1);
                    if (lastStatement instanceof J.VariableDeclarations) {
                        return (J.VariableDeclarations) lastStatement;
                    }
                }
                return null;
            }
        });
    }
}
