package files;

import java.io.File;
import java.util.Iterator;

import sequence.Sequence;

/** A folder's files and folders, the folder included, each folder after what it holds. */
public final class FileWalk implements Sequence {
    public final File root;

    public FileWalk(File root) {
        this.root = root;
    }

    @Override
    public final Iterator iterator() {
        return new FileWalkIterator(this);
    }
}
