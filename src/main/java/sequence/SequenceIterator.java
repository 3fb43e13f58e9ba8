/*
 * Lazily produces the values of a kind-0 SwitchSequence. state -2 means nothing has been computed
 * yet, -1 means the last value was handed out and the next is still pending, 1 means a value is
 * ready, and 0 means the end.
 */
package sequence;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.MappedMarker;

import random.RandomSource;

public final class SequenceIterator implements Iterator, MappedMarker {
    public Object current;
    public final SwitchSequence owner;
    public int state = -2;

    public SequenceIterator(SwitchSequence owner) {
        this.owner = owner;
    }

    // The first value is a random seed; each following one comes from the owner's function applied to the previous value.
    public final void advance() {
        Object obj;
        if (this.state == -2) {
            obj = Integer.valueOf(RandomSource.DEFAULT.nextInt() + 65536);
        } else {
            obj = ((SequenceFunction) this.owner.source).invoke(this.current);
        }
        this.current = obj;
        // A null result from the function ends the sequence; hasNext stays false afterwards
        // because state 0 is never advanced again.
        this.state = obj == null ? 0 : 1;
    }

    @Override
    public final boolean hasNext() {
        if (this.state < 0) {
            advance();
        }
        return this.state == 1;
    }

    @Override
    public final Object next() {
        if (this.state < 0) {
            advance();
        }
        if (this.state != 0) {
            Object obj = this.current;
            // Setting state to -1 instead of computing right away delays the next function call
            // until hasNext or next runs again.
            this.state = -1;
            return obj;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }
}
