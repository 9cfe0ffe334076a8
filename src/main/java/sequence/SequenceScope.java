package sequence;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public abstract class SequenceScope {

    // From a Sequence object:

    public final Object yieldAll(Sequence sequence, Continuation continuation) {
        final Object result = yieldAll(sequence.iterator(), continuation);
        // still suspended: hand the marker back to the caller
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        // Any result other than the suspension marker is dropped, so callers only ever see that
        // marker or Unit.INSTANCE.
        return Unit.INSTANCE;
    }

    public abstract Object yieldAll(Iterator iterator, Continuation continuation);

    public abstract Object yield(Object value, Continuation continuation);

}
