/*
 * Tests the ConvertAnnotatedMethodToField recipe, which turns annotated abstract getters into
 * annotated private fields. The recipe is loaded from an inline YAML definition instead of being
 * constructed directly. Every test parses its sources against the Tapestry framework, annotations
 * and HiveMind jars set in defaults, builds the YAML with rewriteYml, and compares the before and
 * after text of one class. The two cases cover a default run, where the old annotation, its
 * argument and the matching setter all go, and a run with preserveAnnotationArguments, which keeps
 * the argument and leaves concrete getters alone.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ConvertAnnotatedMethodToFieldTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // Type attribution for the Tapestry imports in the test sources depends on these classpath
        // entries; without them those imports would not resolve to types.
        spec.parser(JavaParser.fromJavaVersion().classpath("tapestry-framework", "tapestry-annotations", "hivemind"));
    }

    /**
     * Appends extraOption after the recipe's last option line, so a caller passes either an empty
     * string or a further option indented six spaces to sit under the same recipe entry; a
     * different indent would change the YAML structure.
     */
    private static String rewriteYml(String extraOption) {
        return """
                type: specs.openrewrite.org/v1beta/recipe
                name: org.dorlerio.tapestry.test.InjectObjectToInject
                displayName: Tapestry 4 injection to Tapestry 5
                description: Converts `@InjectObject` getters to `@Inject` fields.
                recipeList:
                  - org.dorlerio.tapestry.ConvertAnnotatedMethodToField:
                      sourceAnnotation: org.apache.tapestry.annotations.InjectObject
                      targetAnnotation: org.apache.tapestry5.ioc.annotations.Inject
                """ + extraOption;
    }

    @Test
    void getterAndSetterBecomeInjectedField() {
        // With no extra option, the getter's argument is dropped and the setter disappears with
        // it. The unused InjectObject import is removed and the Inject import is added after
        // BasePage.
        rewriteRun(
                spec -> spec.recipeFromYaml(rewriteYml(""), "org.dorlerio.tapestry.test.InjectObjectToInject"),
                java(
                        """
                        import org.apache.tapestry.annotations.InjectObject;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage {
                            @InjectObject("service:app.Users")
                            public abstract Object getUsers();
                            public abstract void setUsers(Object users);
                        }
                        """,
                        """
                        import org.apache.tapestry.html.BasePage;
                        import org.apache.tapestry5.ioc.annotations.Inject;

                        public abstract class Home extends BasePage {
                            @Inject private Object users;
                        }
                        """
                )
        );
    }

    @Test
    void argumentsKeptOnRequestAndOnlyAbstractGettersConverted() {
        // With preserveAnnotationArguments set, the argument string is carried over to the new
        // annotation. The concrete getMail keeps its InjectObject annotation, so that import
        // stays. setMail is left in place because its getter was not converted.
        rewriteRun(
                spec -> spec.recipeFromYaml(rewriteYml("      preserveAnnotationArguments: true\n"), "org.dorlerio.tapestry.test.InjectObjectToInject"),
                java(
                        """
                        import org.apache.tapestry.annotations.InjectObject;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage {
                            @InjectObject("service:app.Users")
                            public abstract Object getUsers();
                            @InjectObject("service:app.Mail")
                            public Object getMail() {
                                return null;
                            }
                            public abstract void setMail(Object mail);
                        }
                        """,
                        """
                        import org.apache.tapestry.annotations.InjectObject;
                        import org.apache.tapestry.html.BasePage;
                        import org.apache.tapestry5.ioc.annotations.Inject;

                        public abstract class Home extends BasePage {
                            @Inject("service:app.Users") private Object users;
                            @InjectObject("service:app.Mail")
                            public Object getMail() {
                                return null;
                            }
                            public abstract void setMail(Object mail);
                        }
                        """
                )
        );
    }
}
