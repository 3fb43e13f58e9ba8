/*
 * Wraps a Sequence so it can be iterated only one time. The first iterator() call takes the
 * wrapped sequence out of the reference, and any later call goes to the illegal-state failure.
 */
package sequence;

import collections.Failures;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

public final class OnceSequence implements Sequence {
    public final AtomicReference ref;

    public OnceSequence(Sequence sequence) {
        this.ref = new AtomicReference<>(sequence);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet(null) is atomic, so only one caller can receive the wrapped sequence even when
        // two threads call at once.
        Sequence sequence = (Sequence) this.ref.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        Failures.throwIllegalState("This sequence can be consumed only once.");
        return null;
    }
}
