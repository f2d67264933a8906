package app.alveria.core.system;

import java.io.File;
import java.util.Comparator;

/** Sorts files by name. */
public final class CpuClocks$sample$$inlined$sortedBy$1 implements Comparator<File> {
    @Override
    public final int compare(File a, File b) {
        String nameA = a.getName();
        String nameB = b.getName();
        // A null name sorts before any name.
        if (nameA == null) {
            return nameB == null ? 0 : -1;
        }
        if (nameB == null) {
            return 1;
        }
        // This is plain string order, so "cpu10" sorts before "cpu2".
        return nameA.compareTo(nameB);
    }
}
