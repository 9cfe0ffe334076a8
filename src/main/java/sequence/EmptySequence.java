package sequence;

import java.util.Iterator;

import z1.t_2;

/**
 * Holds no state, so the single INSTANCE is shared by every empty sequence.
 */
final class EmptySequence implements Sequence {

    public static final EmptySequence INSTANCE = new EmptySequence();

    @Override
    public Iterator iterator() {
        return t_2.d;
    }

    private EmptySequence() {
    }

}
