/*
 * Rewrites Tapestry 4 page and component classes as plain Tapestry 5 classes, in files that use
 * one of five base classes. Each class declaration is handled after its children. When its
 * superclass resolves to one of the five, or its written name matches an exact import of one, the
 * extends clause is removed and abstract accessors become @Property fields. The abstract modifier
 * goes if no abstract method remains. Conversion makes two passes over the body: the first records
 * a type and an optional literal initial value per property name, and the second puts a
 * template-built field where that property's first accessor stood and drops its other accessors.
 */
package org.dorlerio.tapestry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Value;

import org.jspecify.annotations.Nullable;
import org.openrewrite.Cursor;
import org.openrewrite.ExecutionContext;
import org.openrewrite.Preconditions;
import org.openrewrite.Recipe;
import org.openrewrite.TreeVisitor;
import org.openrewrite.internal.StringUtils;
import org.openrewrite.java.JavaIsoVisitor;
import org.openrewrite.java.JavaParser;
import org.openrewrite.java.JavaTemplate;
import org.openrewrite.java.search.UsesType;
import org.openrewrite.java.tree.J;
import org.openrewrite.java.tree.JavaType;
import org.openrewrite.java.tree.Space;
import org.openrewrite.java.tree.Statement;
import org.openrewrite.java.tree.TypeUtils;

@EqualsAndHashCode(callSuper = false)
@Value
public class RemoveTapestryBaseClasses extends Recipe {

    /**
     * The five base classes. They are used for the resolved-type match, for the qualified-name
     * match in the fallback, and for the import cleanup at the end.
     */
    private static final Set<String> TAPESTRY4_BASE_CLASSES_FQN = Collections.unmodifiableSet(
        new HashSet<>(Arrays.asList(
            "org.apache.tapestry.html.BasePage",
            "org.apache.tapestry.BaseComponent",
            "org.apache.tapestry.AbstractComponent",
            "org.apache.tapestry.AbstractPage",
            "org.apache.tapestry.form.AbstractFormComponent"
        ))
    );

    /**
     * The same five classes, keyed by simple name. They are used only when the superclass type
     * does not resolve to one of them, so each key must map to an entry of the set above.
     */
    private static final Map<String, String> SIMPLE_TO_FQN;
    static {
        Map<String, String> map = new HashMap<>();
        map.put("BasePage", "org.apache.tapestry.html.BasePage");
        map.put("BaseComponent", "org.apache.tapestry.BaseComponent");
        map.put("AbstractComponent", "org.apache.tapestry.AbstractComponent");
        map.put("AbstractPage", "org.apache.tapestry.AbstractPage");
        map.put("AbstractFormComponent", "org.apache.tapestry.form.AbstractFormComponent");
        SIMPLE_TO_FQN = Collections.unmodifiableMap(map);
    }

    String displayName = "Remove Tapestry 4 base classes";

    String description = "Removes Tapestry 4 base class inheritance (`BasePage`, `BaseComponent`, `AbstractComponent`) " +
               "and converts the class to a POJO suitable for Tapestry 5. Abstract getter/setter methods are " +
               "converted to fields with `@Property` annotation.";

    @Override
    public TreeVisitor<?, ExecutionContext> getVisitor() {
        // Only files that use at least one of the five types reach the visitor. The list repeats
        // the set, so adding a base class means changing the set, the map and this list.
        return Preconditions.check(
            Preconditions.or(
                new UsesType<>("org.apache.tapestry.html.BasePage", true),
                new UsesType<>("org.apache.tapestry.BaseComponent", true),
                new UsesType<>("org.apache.tapestry.AbstractComponent", true),
                new UsesType<>("org.apache.tapestry.AbstractPage", true),
                new UsesType<>("org.apache.tapestry.form.AbstractFormComponent", true)
            ),
            new JavaIsoVisitor<ExecutionContext>() {
                @Override
                public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, ExecutionContext ctx) {
                    // Children are visited first, so nested classes are already converted when the
                    // enclosing class is examined.
                    J.ClassDeclaration cd = super.visitClassDeclaration(classDecl, ctx);

                    // A class without a superclass is never changed.
                    if (cd.getExtends() == null) {
                        return cd;
                    }

                    // Check if this class uses a Tapestry 4 base class
                    JavaType.FullyQualified extendsType = TypeUtils.asFullyQualified(cd.getExtends().getType());
                    // This stays null unless the resolved type or the import fallback names one of
                    // the five classes.
                    String matchedFqn = null;

                    // The attributed type is trusted first. If it is missing or names another
                    // class, the written superclass is tried against the imports instead.
                    if (extendsType != null && TAPESTRY4_BASE_CLASSES_FQN.contains(extendsType.getFullyQualifiedName())) {
                        matchedFqn = extendsType.getFullyQualifiedName();
                    } else {
                        // Try to resolve from imports using simple name
                        matchedFqn = findTapestry4BaseClassFromImports(cd);
                    }

                    // No match leaves the class exactly as visited.
                    if (matchedFqn == null) {
                        return cd;
                    }

                    // This class extends a Tapestry 4 base class
                    // Remove the extends clause
                    cd = cd.withExtends(null);

                    // Convert abstract methods to fields with @Property
                    cd = convertAbstractMethodsToFields(cd);

                    // Remove 'abstract' modifier if no abstract methods remain
                    if (!hasAbstractMethods(cd)) {
                        // A class keeps its abstract modifier while any abstract method survives,
                        // for example a getter with @InjectObject, which is never converted.
                        List<J.Modifier> modifiers = new ArrayList<>(cd.getModifiers());
                        modifiers.removeIf(m -> m.getType() == J.Modifier.Type.Abstract);
                        cd = cd.withModifiers(modifiers);
                    }

                    // Remove Tapestry 4 imports
                    for (String fqn : TAPESTRY4_BASE_CLASSES_FQN) {
                        // Every one of the five imports is offered for removal, not only the
                        // matched one, and OpenRewrite drops each import only when nothing in the
                        // file still refers to it.
                        maybeRemoveImport(fqn);
                    }

                    return cd;
                }

                // Fallback for superclasses whose type is not attributed. It returns the full name
                // of the matched base class, or null.
                private @Nullable String findTapestry4BaseClassFromImports(J.ClassDeclaration cd) {
                    if (cd.getExtends() == null) {
                        return null;
                    }

                    // Get the simple name being extended
                    String extendsSimpleName = null;
                    // A bare name such as BasePage is looked up in the simple-name map and then
                    // checked against the imports.
                    if (cd.getExtends() instanceof J.Identifier) {
                        extendsSimpleName = ((J.Identifier) cd.getExtends()).getSimpleName();
                    } else if (cd.getExtends() instanceof J.FieldAccess) {
                        // Fully qualified reference - compare the FQN directly
                        String fqn = cd.getExtends().toString();
                        // A qualified superclass is compared by its printed form, so
                        // org.apache.tapestry.BaseComponent matches without any import.
                        if (TAPESTRY4_BASE_CLASSES_FQN.contains(fqn)) {
                            return fqn;
                        }
                        // A qualified name that is not one of the five ends the search. The
                        // imports are not consulted for it.
                        return null;
                    }

                    // Other superclass forms, and names outside the map, give no match.
                    if (extendsSimpleName == null || !SIMPLE_TO_FQN.containsKey(extendsSimpleName)) {
                        return null;
                    }

                    String expectedFqn = SIMPLE_TO_FQN.get(extendsSimpleName);

                    // Check if any import matches this class exactly
                    J.CompilationUnit cu = getCursor().firstEnclosingOrThrow(J.CompilationUnit.class);
                    // Only an import whose type name equals the expected full name counts. For
                    // example, extending BasePage needs import org.apache.tapestry.html.BasePage.
                    for (J.Import imp : cu.getImports()) {
                        // Only match exact imports, not wildcards
                        String importedType = imp.getTypeName();
                        if (expectedFqn.equals(importedType)) {
                            return expectedFqn;
                        }
                    }

                    // No exact match found - skip this transformation
                    return null;
                }

                // Returns the class unchanged when no abstract accessor yields a property with a
                // known type. Otherwise it returns the class with a rebuilt statement list.
                private J.ClassDeclaration convertAbstractMethodsToFields(J.ClassDeclaration cd) {
                    // First pass: collect property information from abstract methods
                    Map<String, JavaType> propertyTypes = new HashMap<>();
                    // Holds an entry only for a property whose value passed the literal check.
                    Map<String, String> propertyInitialValues = new HashMap<>();
                    for (Statement statement : cd.getBody().getStatements()) {
                        if (statement instanceof J.MethodDeclaration) {
                            J.MethodDeclaration method = (J.MethodDeclaration) statement;
                            // Abstract methods that carry an injection or persistence annotation
                            // are skipped in both passes and stay as they are.
                            if (isAbstractMethod(method) && !hasSpecialAnnotation(method)) {
                                String propertyName = extractPropertyName(method);
                                if (propertyName != null) {
                                    JavaType type = getPropertyType(method);
                                    // The first accessor with a resolvable type decides the
                                    // property's type, and only that accessor's @InitialValue is
                                    // read. With getName() returning String followed by
                                    // setName(String), the type comes from the getter. A later
                                    // accessor fills in only if the earlier ones had no type.
                                    if (type != null && !propertyTypes.containsKey(propertyName)) {
                                        propertyTypes.put(propertyName, type);
                                        String initialValue = extractInitialValue(method);
                                        // A rejected value, such as an OGNL expression, is
                                        // dropped, and the field is then built without an
                                        // initializer.
                                        if (isSimpleJavaLiteral(initialValue)) {
                                            propertyInitialValues.put(propertyName, initialValue);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Nothing to convert, so even the InitialValue import is left alone.
                    if (propertyTypes.isEmpty()) {
                        return cd;
                    }

                    // Second pass: replace abstract methods with fields and keep other statements
                    List<Statement> newStatements = new ArrayList<>();
                    // Records the properties that actually became fields. It drives both the
                    // dropping of their accessors and the import of @Property.
                    Set<String> addedProperties = new HashSet<>();

                    for (Statement statement : cd.getBody().getStatements()) {
                        if (statement instanceof J.MethodDeclaration) {
                            J.MethodDeclaration method = (J.MethodDeclaration) statement;
                            if (isAbstractMethod(method) && !hasSpecialAnnotation(method)) {
                                String propertyName = extractPropertyName(method);
                                // The first accessor of a property seen in this pass receives the
                                // field in its own position. Later accessors of the same name find
                                // the property already added and fall through to be dropped.
                                if (propertyName != null && !addedProperties.contains(propertyName)) {
                                    JavaType fieldType = propertyTypes.get(propertyName);
                                    // Null when no accessor of this name had a resolvable type.
                                    // The method is then kept.
                                    if (fieldType != null) {
                                        String initialValue = propertyInitialValues.get(propertyName);
                                        List<Statement> propertyMembers = createPropertyMembers(
                                            propertyName, fieldType, initialValue
                                        );
                                        newStatements.addAll(propertyMembers);
                                        // The list is empty when the type cannot be written as a
                                        // name or no enclosing class is found. The property then
                                        // stays unadded, so a later accessor of the same name
                                        // tries again.
                                        if (!propertyMembers.isEmpty()) {
                                            addedProperties.add(propertyName);
                                        }
                                    }
                                }
                                // The abstract method is dropped only when its property became a
                                // field. A method that is no accessor, or whose field could not be
                                // built, stays.
                                if (propertyName == null || !addedProperties.contains(propertyName)) {
                                    newStatements.add(statement);
                                }
                            } else {
                                newStatements.add(statement);
                            }
                        } else {
                            newStatements.add(statement);
                        }
                    }

                    // Add @Property annotation import if we have fields
                    if (!addedProperties.isEmpty()) {
                        // The @Property import is requested only when at least one field was
                        // built.
                        maybeAddImport("org.apache.tapestry5.annotations.Property");
                    }

                    // Remove InitialValue import
                    maybeRemoveImport("org.apache.tapestry.annotations.InitialValue");

                    return cd.withBody(cd.getBody().withStatements(newStatements));
                }

                // Checks the method's own modifiers only.
                private boolean isAbstractMethod(J.MethodDeclaration method) {
                    return method.getModifiers().stream()
                        .anyMatch(m -> m.getType() == J.Modifier.Type.Abstract);
                }

                // Runs on the converted body, so only the methods left abstract after conversion
                // count, and only direct members, not those of nested classes.
                private boolean hasAbstractMethods(J.ClassDeclaration cd) {
                    for (Statement statement : cd.getBody().getStatements()) {
                        if (statement instanceof J.MethodDeclaration) {
                            if (isAbstractMethod((J.MethodDeclaration) statement)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }

                // Returns true for any annotation matching one of six Tapestry 4 annotations,
                // either by resolved full name or by written simple name.
                private boolean hasSpecialAnnotation(J.MethodDeclaration method) {
                    for (J.Annotation annotation : method.getLeadingAnnotations()) {
                        JavaType.FullyQualified annoType = TypeUtils.asFullyQualified(annotation.getType());
                        if (annoType != null) {
                            String fqn = annoType.getFullyQualifiedName();
                            // Resolved match, for example
                            // @org.apache.tapestry.annotations.Persist.
                            if ("org.apache.tapestry.annotations.InjectObject".equals(fqn) ||
                                "org.apache.tapestry.annotations.InjectState".equals(fqn) ||
                                "org.apache.tapestry.annotations.Bean".equals(fqn) ||
                                "org.apache.tapestry.annotations.Persist".equals(fqn) ||
                                "org.apache.tapestry.annotations.Parameter".equals(fqn) ||
                                "org.apache.tapestry.annotations.InjectPage".equals(fqn)) {
                                return true;
                            }
                        }
                        // Also matches by the written simple name when the type is unresolved. So
                        // any annotation written as @Persist or @Parameter counts, whatever its
                        // package.
                        if (annotation.getAnnotationType() instanceof J.Identifier) {
                            String simpleName = ((J.Identifier) annotation.getAnnotationType()).getSimpleName();
                            if ("InjectObject".equals(simpleName) ||
                                "InjectState".equals(simpleName) ||
                                "Bean".equals(simpleName) ||
                                "Persist".equals(simpleName) ||
                                "Parameter".equals(simpleName) ||
                                "InjectPage".equals(simpleName)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }

                // Strips the get, set or is prefix and lowercases the next character. For example,
                // getUserName gives userName, setCount gives count, and isActive gives active. The
                // bare names get, set and is give null.
                private @Nullable String extractPropertyName(J.MethodDeclaration method) {
                    String name = method.getSimpleName();
                    if (name.startsWith("get") && name.length() > 3) {
                        return Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    } else if (name.startsWith("set") && name.length() > 3) {
                        return Character.toLowerCase(name.charAt(3)) + name.substring(4);
                    } else if (name.startsWith("is") && name.length() > 2) {
                        return Character.toLowerCase(name.charAt(2)) + name.substring(3);
                    }
                    return null;
                }

                // Getters and is-methods take their declared return type. Setters take the type of
                // their first declared parameter. Anything else, including a setter whose first
                // parameter is not a variable declaration, gives null.
                private @Nullable JavaType getPropertyType(J.MethodDeclaration method) {
                    String name = method.getSimpleName();
                    if (name.startsWith("get") || name.startsWith("is")) {
                        return method.getReturnTypeExpression() != null ?
                            method.getReturnTypeExpression().getType() : null;
                    } else if (name.startsWith("set") && !method.getParameters().isEmpty()) {
                        // Extract type from the parameter
                        if (method.getParameters().get(0) instanceof J.VariableDeclarations) {
                            J.VariableDeclarations param = (J.VariableDeclarations) method.getParameters().get(0);
                            return param.getType();
                        }
                    }
                    return null;
                }

                // Finds an annotation whose simple name is InitialValue, written plain or
                // qualified, and reads its first argument. Both @InitialValue("0") and
                // @InitialValue(value = "0") give "0". A non-literal argument or a null literal
                // gives null.
                private @Nullable String extractInitialValue(J.MethodDeclaration method) {
                    for (J.Annotation annotation : method.getLeadingAnnotations()) {
                        String simpleName = null;
                        if (annotation.getAnnotationType() instanceof J.Identifier) {
                            simpleName = ((J.Identifier) annotation.getAnnotationType()).getSimpleName();
                        } else if (annotation.getAnnotationType() instanceof J.FieldAccess) {
                            simpleName = ((J.FieldAccess) annotation.getAnnotationType()).getSimpleName();
                        }

                        if ("InitialValue".equals(simpleName) && annotation.getArguments() != null && !annotation.getArguments().isEmpty()) {
                            J arg = annotation.getArguments().get(0);
                            if (arg instanceof J.Literal) {
                                Object value = ((J.Literal) arg).getValue();
                                return value != null ? value.toString() : null;
                            } else if (arg instanceof J.Assignment) {
                                J.Assignment assignment = (J.Assignment) arg;
                                if (assignment.getAssignment() instanceof J.Literal) {
                                    Object value = ((J.Literal) assignment.getAssignment()).getValue();
                                    return value != null ? value.toString() : null;
                                }
                            }
                        }
                    }
                    return null;
                }

                // Keeps values that can be written directly as a field initializer. For example,
                // "42", "-1.5", "7L", "true", "null" and "hello world" pass, while "ognl:foo",
                // "a@b", "com.x" and "a+b" fail.
                private boolean isSimpleJavaLiteral(@Nullable String value) {
                    if (StringUtils.isNullOrEmpty(value)) {
                        return false;
                    }
                    if (value.startsWith("ognl:")) {
                        return false;
                    }
                    if (value.contains("@")) {
                        return false;
                    }
                    // A dot is allowed only in a plain decimal such as 3.14. A dotted name like
                    // com.x is rejected here.
                    if (value.contains(".") && !value.matches("-?\\d+\\.\\d+")) {
                        return false;
                    }
                    if ("true".equals(value) || "false".equals(value)) {
                        return true;
                    }
                    if (value.matches("-?\\d+(\\.\\d+)?[LlFfDd]?")) {
                        return true;
                    }
                    if ("null".equals(value)) {
                        return true;
                    }
                    // Words made of letters, digits, underscores, hyphens and spaces pass.
                    // formatInitialValue quotes them only when the field type is String.
                    return value.matches("[a-zA-Z0-9_\\-\\s]+");
                }

                // Builds one field declaration for a property. It returns a list of at most one
                // element, which is empty when the type has no writable name or no enclosing class
                // is found.
                private List<Statement> createPropertyMembers(String propertyName, JavaType type, @Nullable String initialValue) {
                    List<Statement> members = new ArrayList<>();

                    // Get the simple type name
                    String typeName = getSimpleTypeName(type);
                    // getSimpleTypeName gives null for types other than primitives, class types
                    // and arrays of these.
                    if (typeName == null) {
                        return members;
                    }

                    // Get the class declaration for the template cursor
                    J.ClassDeclaration cd = getCursor().firstEnclosing(J.ClassDeclaration.class);
                    // The class is taken from the cursor so the template has a body to attach to.
                    if (cd == null) {
                        return members;
                    }

                    // Create the field declaration using JavaTemplate
                    Cursor bodyCursor = new Cursor(getCursor().getParentOrThrow(), cd.getBody());

                    String fieldCode;
                    // For example, an int property count with "0" gives "@Property private int
                    // count = 0;". Without a kept value, the initializer is left out.
                    if (initialValue != null) {
                        // With initial value: @Property private Type propertyName = value;
                        fieldCode = "@Property private " + typeName + " " + propertyName + " = " +
                                   formatInitialValue(initialValue, type) + ";";
                    } else {
                        // Without initial value: @Property private Type propertyName;
                        fieldCode = "@Property private " + typeName + " " + propertyName + ";";
                    }

                    // Use JavaTemplate to create the field
                    JavaTemplate fieldTemplate = JavaTemplate.builder(fieldCode)
                        .imports("org.apache.tapestry5.annotations.Property")
                        .javaParser(JavaParser.fromJavaVersion()
                            .dependsOn(
                                "package org.apache.tapestry5.annotations;\n" +
                                "import java.lang.annotation.*;\n" +
                                "@Retention(RetentionPolicy.RUNTIME)\n" +
                                "@Target(ElementType.FIELD)\n" +
                                "public @interface Property {}"
                            ))
                        .build();

                    // The template parses against a stub of the @Property annotation, so it needs
                    // no Tapestry 5 jar. It appends the field after the last statement of the
                    // cursor's class body. That block only carries the new field and is not
                    // returned.
                    J.Block bodyWithField = fieldTemplate.apply(
                        bodyCursor,
                        cd.getBody().getCoordinates().lastStatement()
                    );

                    // Extract the field from the body
                    Statement field = bodyWithField.getStatements().get(bodyWithField.getStatements().size() - 1);
                    // The new field is the last statement of that block. It gets a newline plus
                    // four spaces so it prints on its own indented line.
                    members.add(field.withPrefix(Space.format("\n    ")));

                    return members;
                }

                // Adapts the literal text to the field type. For example, long "5" becomes 5L,
                // char "x" becomes 'x', and String hello becomes "hello". A value that already ends
                // in a suffix keeps it, boxed types take their primitive's form, and null stays null.
                private String formatInitialValue(String value, JavaType type) {
                    if ("null".equals(value)) {
                        return value;
                    }
                    if (type instanceof JavaType.Primitive) {
                        JavaType.Primitive primitive = (JavaType.Primitive) type;
                        switch (primitive) {
                            case Boolean:
                                return value;
                            case Char:
                                // Whatever text passed the literal check is wrapped as given, so a
                                // multi-character value yields a multi-character quote.
                                return "'" + value + "'";
                            case Long:
                                // The suffix is added only when the value ends in a digit. So "5"
                                // gives 5L, while "5L" stays 5L.
                                return value.matches(".*\\d") ? value + "L" : value;
                            case Float:
                                return value.matches(".*\\d") ? value + "f" : value;
                            case Double:
                                return value.matches(".*\\d") ? value + "d" : value;
                            default:
                                return value;
                        }
                    } else if (type instanceof JavaType.FullyQualified) {
                        String className = ((JavaType.FullyQualified) type).getClassName();
                        // Matches any class whose class name is String. A value that already
                        // starts with a quote is left as is.
                        if ("String".equals(className) && !value.startsWith("\"")) {
                            return "\"" + value + "\"";
                        }
                        JavaType.Primitive unboxed = JavaType.Primitive.fromClassName(((JavaType.FullyQualified) type).getFullyQualifiedName());
                        if (unboxed != null) {
                            // Re-enters with the primitive so a boxed type gets the same suffix or
                            // quoting rules.
                            return formatInitialValue(value, unboxed);
                        }
                    }
                    return value;
                }

                // Returns a name for use in source text. Primitives give their keyword, class
                // types give their class name without type arguments, and arrays recurse, so
                // String[][] gives "String[][]". Anything else gives null.
                private @Nullable String getSimpleTypeName(JavaType type) {
                    if (type instanceof JavaType.Primitive) {
                        return ((JavaType.Primitive) type).getKeyword();
                    } else if (type instanceof JavaType.FullyQualified) {
                        return ((JavaType.FullyQualified) type).getClassName();
                    } else if (type instanceof JavaType.Array) {
                        JavaType elemType = ((JavaType.Array) type).getElemType();
                        String elemName = getSimpleTypeName(elemType);
                        return elemName != null ? elemName + "[]" : null;
                    }
                    return null;
                }
            }
        );
    }
}
