/*
 * Tests RemoveIRequestCycleParameter, which drops IRequestCycle parameters from method
 * declarations and removes the import that then goes unused. The defaults add a stub IRequestCycle
 * interface in the tapestry5 package next to the Tapestry framework jar, so both package spellings
 * resolve to types.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemoveIRequestCycleParameterTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemoveIRequestCycleParameter())
                .parser(JavaParser.fromJavaVersion().classpath("tapestry-framework", "hivemind")
                        .dependsOn("package org.apache.tapestry5; public interface IRequestCycle {}"));
    }

    @Test
    void cycleParameterIsRemoved() {
        // The parameter is first in the list here, so the comma and space before String id must go
        // with it.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.IRequestCycle;

                        public class Home {
                            public void onSave(IRequestCycle cycle, String id) {
                            }
                        }
                        """,
                        """
                        public class Home {
                            public void onSave(String id) {
                            }
                        }
                        """
                )
        );
    }

    @Test
    void laterParameterAndTapestry5SpellingAreRemoved() {
        // Here the parameter is last and imported from the tapestry5 package, showing the recipe
        // matches that spelling too and trims the separator before it.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry5.IRequestCycle;

                        public class Home {
                            public void onSave(String id, IRequestCycle cycle) {
                            }
                        }
                        """,
                        """
                        public class Home {
                            public void onSave(String id) {
                            }
                        }
                        """
                )
        );
    }
}
