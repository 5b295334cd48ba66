// Stand-in for the outside class pg, which no registry serves under this name: a walk over a file
// tree. qg has one order, BOTTOM_UP, so direction is always that one.
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class pg {
    private final File start;

    public pg(File start, qg direction) {
        this.start = start;
    }

    public Iterator<File> a() {
        List<File> files = new ArrayList<>();
        walk(start, files);
        return files.iterator();
    }

    private void walk(File file, List<File> files) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                walk(child, files);
            }
        }
        // qg.BOTTOM_UP, its only order: the folder comes after its contents.
        files.add(file);
    }
}
