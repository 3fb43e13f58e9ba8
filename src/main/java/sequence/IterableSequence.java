/*
 * Adapts a FileWalk into a Java Iterable. Each iterator() call builds a new FileWalkIterator over
 * the same source, so the walk can be iterated again.
 */
package sequence;

import files.FileWalk;
import files.FileWalkIterator;

import java.util.Iterator;

import markers.MappedMarker;

public final class IterableSequence implements Iterable, MappedMarker {
    public final FileWalk source;

    public IterableSequence(FileWalk source) {
        this.source = source;
    }

    @Override
    public final Iterator iterator() {
        return new FileWalkIterator(this.source);
    }
}
