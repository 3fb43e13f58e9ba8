package sequence;

import java.util.Iterator;

public final class SwitchSequence implements Sequence {
    public final int kind;
    public final Object source;

    /**
     * For kind 0 the source must be a SequenceFunction; for any other kind it must be an Iterator,
     * or iterator() throws ClassCastException.
     */
    public SwitchSequence(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    // Kind 0 generates values from the source function; any other kind wraps the source as an iterator.
    @Override
    public final Iterator iterator() {
        switch (kind) {
            case 0:
                return new SequenceIterator(this);
            default:
                return (Iterator) source;
        }
    }
}
