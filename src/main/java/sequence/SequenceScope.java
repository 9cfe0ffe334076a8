package sequence;

import java.util.Iterator;

import a2.d_2;
import b2.b_2;
import y1.s_2;

public abstract class SequenceScope {

    // From a Sequence object:

    public final Object yieldAll(Sequence sequence, d_2 continuation) {
        final Object result = c(sequence.iterator(), continuation);
        // still suspended: hand the marker back to the caller
        if (result == b_2.c()) {
            return result;
        }
        // Any result other than the suspension marker is dropped, so callers only ever see that
        // marker or s_2.a.
        return s_2.a;
    }

    public abstract Object c(Iterator iterator, d_2 continuation);

    public abstract Object b(Object value, d_2 continuation);

}
