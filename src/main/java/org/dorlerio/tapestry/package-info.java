@NullMarked
package org.dorlerio.tapestry;

import org.jspecify.annotations.NullMarked;
