/*
 * Anything that can produce an Iterator over its elements.
 */
package sequence;

import java.util.Iterator;

public interface Sequence {

    Iterator iterator();

}
