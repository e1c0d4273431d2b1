/*
 * Tests ConvertListenerInterfaces, which drops Tapestry 4 page listener interfaces from a class's
 * implements list and marks the matching callback method with a Tapestry 5 lifecycle annotation.
 * Defaults run the recipe with the Tapestry framework and HiveMind on the parser classpath so the
 * listener interfaces and PageEvent resolve. The cases show which annotation each listener maps to
 * and when the PageEvent parameter and its import survive.
 */
package org.dorlerio.tapestry;

import org.junit.jupiter.api.Test;
import org.openrewrite.java.JavaParser;
import org.openrewrite.test.RecipeSpec;
import org.openrewrite.test.RewriteTest;

import static org.openrewrite.java.Assertions.java;

class ConvertListenerInterfacesTest implements RewriteTest {

    @Override
    public void defaults(RecipeSpec spec) {
        spec.recipe(new ConvertListenerInterfaces())
                .parser(JavaParser.fromJavaVersion().classpath("tapestry-framework", "hivemind"));
    }

    @Test
    void listenerBecomesLifecycleAnnotation() {
        // PageBeginRenderListener maps to SetupRender. The unused event parameter is removed, and
        // with it the PageEvent import and the listener import, leaving the class with no
        // implements clause.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.event.PageBeginRenderListener;
                        import org.apache.tapestry.event.PageEvent;
                        import org.apache.tapestry.html.BasePage;

                        public abstract class Home extends BasePage implements PageBeginRenderListener {
                            public void pageBeginRender(PageEvent event) {
                            }
                        }
                        """,
                        """
                        import org.apache.tapestry.html.BasePage;
                        import org.apache.tapestry5.annotations.SetupRender;

                        public abstract class Home extends BasePage {
                            @SetupRender public void pageBeginRender() {
                            }
                        }
                        """
                )
        );
    }

    @Test
    void validateListenerHandlesActivateAndKeepsAnEventThatIsRead() {
        // PageValidateListener maps to OnEvent with the name activate. The Override annotation
        // goes because the interface is gone, while the event parameter and its import stay
        // because the body calls a method on it.
        rewriteRun(
                java(
                        """
                        import org.apache.tapestry.event.PageEvent;
                        import org.apache.tapestry.event.PageValidateListener;

                        public class Home implements PageValidateListener {
                            @Override
                            public void pageValidate(PageEvent event) {
                                event.getRequestCycle();
                            }
                        }
                        """,
                        """
                        import org.apache.tapestry.event.PageEvent;
                        import org.apache.tapestry5.annotations.OnEvent;

                        public class Home {
                            @OnEvent("activate") public void pageValidate(PageEvent event) {
                                event.getRequestCycle();
                            }
                        }
                        """
                )
        );
    }

    @Test
    void otherInterfacesKeepTheirOrder() {
        // PageEndRenderListener maps to CleanupRender. Removing it from the middle of the list
        // must keep Serializable and Cloneable in their order, with a single separator between
        // them.
        rewriteRun(
                java(
                        """
                        import java.io.Serializable;
                        import org.apache.tapestry.event.PageEndRenderListener;
                        import org.apache.tapestry.event.PageEvent;

                        public class Home implements Serializable, PageEndRenderListener, Cloneable {
                            public void pageEndRender(PageEvent event) {
                            }
                        }
                        """,
                        """
                        import java.io.Serializable;
                        import org.apache.tapestry5.annotations.CleanupRender;

                        public class Home implements Serializable, Cloneable {
                            @CleanupRender public void pageEndRender() {
                            }
                        }
                        """
                )
        );
    }
}
