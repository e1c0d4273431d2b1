/*
 * Checks ConvertBeanAnnotation on one page class. An abstract getter marked Bean becomes a private
 * field of the getter's return type, named from the getter without its get prefix and with a
 * lowercased first letter, and annotated with Property.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ConvertBeanAnnotationTest implements RewriteTest {

    @Test
    void beanGetterBecomesPropertyField() {
        // The expected output puts Property on its own line above the field and replaces the Bean
        // import with the Property import, while the BasePage superclass is kept.
        rewriteRun(
                spec -> spec.recipe(new ConvertBeanAnnotation())
                        .parser(JavaParser.fromJavaVersion().classpath("tapestry-framework", "tapestry-annotations", "hivemind")),
                java(
                        """
                        import org.apache.tapestry.annotations.Bean;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage {
                            @Bean
                            public abstract StringBuilder getBuffer();
                        }
                        """,
                        """
                        import org.apache.tapestry.html.BasePage;
                        import org.apache.tapestry5.annotations.Property;

                        public abstract class Home extends BasePage {
                            @Property
                            private StringBuilder buffer;
                        }
                        """
                )
        );
    }
}
