/*
 * Deletes stale downloaded update packages from the app-updates folder under the cache directory
 * and totals the bytes freed.
 */
package app.talrerix.mobile;

import java.io.File;
import java.io.IOException;
import java.util.Set;

public final class UpdateCacheCleaner {
    private UpdateCacheCleaner() {}

    /**
     * Returns the bytes deleted. Only hash-named .apk or .part files and "talrerix-update.apk" are
     * candidates. A name whose stem is in liveHashes is kept.
     */
    public static long prune(File cacheDir, Set<String> liveHashes) throws IOException {
        File cacheRoot = cacheDir.getCanonicalFile();
        File updates = new File(cacheRoot, "app-updates");
        // Comparing canonical and absolute paths skips the folder when its path resolves through a
        // symbolic link; the same test is applied to each file.
        if (!updates.getCanonicalFile().equals(updates.getAbsoluteFile())) return 0;
        File[] children = updates.listFiles();
        if (children == null) return 0;
        long reclaimed = 0;
        for (File child : children) {
            String name = child.getName();
            boolean owned = name.matches("[a-f0-9]{64}\\.(apk|part)") || name.equals("talrerix-update.apk");
            if (!owned || !child.isFile()
                    || !child.getCanonicalFile().equals(child.getAbsoluteFile())
                    || liveHashes.contains(name.substring(0, name.lastIndexOf('.')))) continue;
            long size = child.length();
            if (child.delete()) reclaimed += size;
        }
        return reclaimed;
    }
}
