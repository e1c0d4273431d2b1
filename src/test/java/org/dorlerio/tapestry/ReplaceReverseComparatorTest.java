/*
 * Tests ReplaceReverseComparator, which rewrites ReverseComparator constructor calls into
 * Collections.reverseOrder with the same argument and swaps the imports to match. Defaults put the
 * contrib jar on the classpath and declare a stub ReverseComparator in the tapestry5 package so
 * that spelling resolves too. The cases cover both package spellings, raw and generic comparators,
 * and a subclass that must be left alone.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ReplaceReverseComparatorTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        // The stub has only the constructor and compare method the sources need to resolve. Its
        // body does not matter, because the tests only parse and rewrite source and never run it.
        spec.recipe(new ReplaceReverseComparator())
                .parser(JavaParser.fromJavaVersion().classpath("tapestry-contrib")
                        .dependsOn("""
                                package org.apache.tapestry5.contrib.table.model.common;
                                public class ReverseComparator implements java.util.Comparator<Object> {
                                    public ReverseComparator(java.util.Comparator<Object> c) {}
                                    public int compare(Object a, Object b) { return 0; }
                                }
                                """));
    }

    @Test
    void reverseComparatorBecomesReverseOrder() {
        // The raw Comparator return type and argument are kept. The ReverseComparator import is
        // replaced by java.util.Collections, which comes before Comparator.
        rewriteRun(
                java(
                        """
                        import java.util.Comparator;
                        import org.apache.tapestry.contrib.table.model.common.ReverseComparator;

                        public class Sorting {
                            Comparator reverse(Comparator byName) {
                                return new ReverseComparator(byName);
                            }
                        }
                        """,
                        """
                        import java.util.Collections;
                        import java.util.Comparator;

                        public class Sorting {
                            Comparator reverse(Comparator byName) {
                                return Collections.reverseOrder(byName);
                            }
                        }
                        """
                )
        );
    }

    @Test
    void subclassIsKept() {
        // Only one source string is given, so the test asserts the recipe makes no change. The
        // subclass and its super call keep ReverseComparator, and new NullsLast is not treated as
        // a ReverseComparator construction.
        rewriteRun(
                java(
                        """
                        import java.util.Comparator;
                        import org.apache.tapestry.contrib.table.model.common.ReverseComparator;

                        public class Sorting {
                            static class NullsLast extends ReverseComparator {
                                NullsLast(Comparator c) {
                                    super(c);
                                }
                            }
                            Comparator reverse(Comparator byName) {
                                return new NullsLast(byName);
                            }
                        }
                        """
                )
        );
    }

    @Test
    void tapestry5SpellingIsRewritten() {
        // With the tapestry5 import and Comparator of Object types, the call is rewritten the same
        // way and the type arguments stay as written.
        rewriteRun(
                java(
                        """
                        import java.util.Comparator;
                        import org.apache.tapestry5.contrib.table.model.common.ReverseComparator;

                        public class Sorting {
                            Comparator<Object> reverse(Comparator<Object> byName) {
                                return new ReverseComparator(byName);
                            }
                        }
                        """,
                        """
                        import java.util.Collections;
                        import java.util.Comparator;

                        public class Sorting {
                            Comparator<Object> reverse(Comparator<Object> byName) {
                                return Collections.reverseOrder(byName);
                            }
                        }
                        """
                )
        );
    }
}
