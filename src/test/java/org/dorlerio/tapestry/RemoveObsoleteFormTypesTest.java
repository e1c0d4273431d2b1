/*
 * Tests RemoveObsoleteFormTypes, which deletes fields, local variables and parameters typed with
 * Tapestry form interfaces, along with their imports. Defaults supply only a stub
 * IPropertySelectionModel, so other names from that package stay unresolved.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;
import org.openrewrite.test.TypeValidation;

import static org.openrewrite.java.Assertions.java;

class RemoveObsoleteFormTypesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemoveObsoleteFormTypes())
                .parser(JavaParser.fromJavaVersion()
                        .dependsOn("package org.apache.tapestry5.form; public interface IPropertySelectionModel {}"));
    }

    @Test
    void obsoleteFieldAndImportAreRemoved() {
        // Removing the one field of that type leaves the String field untouched and the now unused
        // import gone.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry5.form.IPropertySelectionModel;

                        public class Home {
                            private IPropertySelectionModel model;
                            private String name;
                        }
                        """,
                        """
                        public class Home {
                            private String name;
                        }
                        """
                )
        );
    }

    @Test
    void localsParametersAndUnresolvedTypesAreRemoved() {
        // Type validation is switched off because IFormComponent has no stub and its unresolved
        // type would otherwise fail the run. The expected output shows that field is still
        // removed, and that the local copy, the parameter and the wildcard import all go, leaving
        // update with an empty body.
        rewriteRun(
                spec -> spec.typeValidationOptions(TypeValidation.none()),
                java(
                        """
                        import org.apache.tapestry5.form.*;

                        public class Home {
                            private IFormComponent component;
                            public void update(IPropertySelectionModel model) {
                                IPropertySelectionModel copy = model;
                            }
                        }
                        """,
                        """
                        public class Home {
                            public void update() {
                            }
                        }
                        """
                )
        );
    }
}
