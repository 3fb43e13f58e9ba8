package iteration;

import files.FileWalk;
import files.FileWalkIterator;

/** The same iterator as FileWalkIterator, under the name MainActivity uses. */
public final class FileIterator extends FileWalkIterator {
    public FileIterator(FileWalk walk) {
        super(walk);
    }
}
