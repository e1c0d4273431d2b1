/*
 * Tests RemoveTapestryBaseClasses, which strips the Tapestry page superclass and turns abstract
 * property accessors into Property fields. Each case parses against the Tapestry framework,
 * annotations and HiveMind jars from defaults. The three cases cover a plain getter and setter
 * pair, InitialValue defaults turned into initializers, and the methods left as they are, along
 * with whether the class keeps its abstract modifier.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class RemoveTapestryBaseClassesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new RemoveTapestryBaseClasses())
                .parser(JavaParser.fromJavaVersion().classpath("tapestry-framework", "tapestry-annotations", "hivemind"));
    }

    @Test
    void pageBecomesPojoWithPropertyFields() {
        // A getter and setter pair becomes one field with Property on the same line. With no
        // abstract method left, the class loses its abstract modifier as well as its extends
        // clause.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage {
                            public abstract String getName();
                            public abstract void setName(String name);
                        }
                        """,
                        """
                        import org.apache.tapestry5.annotations.Property;

                        public class Home {
                            @Property private String name;
                        }
                        """
                )
        );
    }

    @Test
    void initialValueLiteralIsAdaptedToTheFieldType() {
        // Each InitialValue string becomes a literal of the getter's type: for long and Long the
        // string 5 becomes 5L, and for String it becomes a quoted string. A value with the ognl
        // prefix gives no initializer, so size is declared bare. The InitialValue import goes once
        // no annotation uses it.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.annotations.InitialValue;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage {
                            @InitialValue("5")
                            public abstract long getCount();
                            @InitialValue("hello")
                            public abstract String getTitle();
                            @InitialValue("5")
                            public abstract Long getTotal();
                            @InitialValue("ognl:users.size")
                            public abstract int getSize();
                        }
                        """,
                        """
                        import org.apache.tapestry5.annotations.Property;

                        public class Home {
                            @Property private long count = 5L;
                            @Property private String title = "hello";
                            @Property private Long total = 5L;
                            @Property private int size;
                        }
                        """
                )
        );
    }

    @Test
    void methodsThatGiveNoFieldStayAbstractAndPairGivesFieldAtGetter() {
        // Getters marked Persist, methods that are not getters, getters returning the type
        // variable T and concrete methods all stay, so the class remains abstract and the Persist
        // import is kept. getIndex and setIndex give one field placed where the getter stood, and
        // the later setter is deleted.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.annotations.Persist;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home<T> extends BasePage {
                            public abstract int getIndex();
                            @Persist
                            public abstract String getUser();
                            public abstract void refresh();
                            public abstract T getRow();
                            public void reset() {
                            }
                            public abstract void setIndex(int index);
                        }
                        """,
                        """
                        import org.apache.tapestry.annotations.Persist;
                        import org.apache.tapestry5.annotations.Property;

                        public abstract class Home<T> {
                            @Property private int index;
                            @Persist
                            public abstract String getUser();
                            public abstract void refresh();
                            public abstract T getRow();
                            public void reset() {
                            }
                        }
                        """
                )
        );
    }
}
