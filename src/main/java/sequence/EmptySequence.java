/*
 * A Sequence with no elements, kept as one shared INSTANCE, whose iterator is Kotlin's shared
 * empty iterator.
 */
package sequence;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;

final class EmptySequence implements Sequence {

    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    private EmptySequence() {
    }

}
