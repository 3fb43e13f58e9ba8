/*
 * Walks a folder tree eagerly in the constructor, collecting every existing file and folder
 * depth-first into a list, then hands them out one at a time in that order; hasNext and next just
 * pass through to the list's iterator.
 */
package files;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileWalkIterator implements Iterator {
    private final Iterator<File> files;

    public FileWalkIterator(FileWalk walk) {
        List<File> found = new ArrayList<>();
        collect(walk.root, found);
        this.files = found.iterator();
    }

    // A folder comes after everything it holds, so deleting in this order empties it first.
    private static void collect(File file, List<File> found) {
        if (!file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        // listFiles gives null for a plain file, so a file adds only itself.
        if (children != null) {
            for (File child : children) {
                collect(child, found);
            }
        }
        found.add(file);
    }

    @Override
    public final boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public final Object next() {
        return files.next();
    }
}
