/*
 * Static entry points for building and using Sequence values. Each method forwards its arguments
 * unchanged to SupplierSequences, IteratorSequences or SequenceOperations and returns that result.
 */
package sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class SequencesKt extends SequenceOperations {

    /**
     * makeSupplier, a two-argument Kotlin function, goes to sequenceFromSupplier as it is.
     */
    public static Sequence sequence(Function2 makeSupplier) {
        return SupplierSequences.sequenceFromSupplier(makeSupplier);
    }

    public static Sequence asSequence(Iterator iterator) {
        return IteratorSequences.asSequence(iterator);
    }

    public static Sequence generateSequence(Object nextFunction, Function1 nextValueFunction) {
        return IteratorSequences.generateSequence(nextFunction, nextValueFunction);
    }

    public static Object firstOrNull(Sequence firstOrNull) {
        return SequenceOperations.firstOrNull(firstOrNull);
    }

    /**
     * filter maps to filterSequence in SequenceOperations; nothing is evaluated in this method.
     */
    public static Sequence filter(Sequence filterSequence, Function1 predicate) {
        return SequenceOperations.filterSequence(filterSequence, predicate);
    }

    public static List toList(Sequence toList) {
        return SequenceOperations.toList(toList);
    }

}
