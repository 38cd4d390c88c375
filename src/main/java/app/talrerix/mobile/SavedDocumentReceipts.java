/*
 * Remembers up to MAX content URIs with their MIME types under short receipt ids for TTL_MS (ten
 * minutes), in insertion order. Expired entries are pruned on every put and get, and overflow
 * evicts the oldest insertion.
 */
package app.talrerix.mobile;

import java.util.LinkedHashMap;
import java.util.function.LongSupplier;

public final class SavedDocumentReceipts {
    public static final int MAX = 16;
    public static final long TTL_MS = 10 * 60L * 1000L;

    public static final class Entry {
        public final String uri;
        public final String mime;
        final long created;

        Entry(String uri, String mime, long created) {
            this.uri = uri;
            this.mime = mime;
            this.created = created;
        }
    }

    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    private final LongSupplier clock;

    public SavedDocumentReceipts(LongSupplier clock) {
        this.clock = clock;
    }

    public synchronized boolean put(String receipt, String uri, String mime) {
        // Rejects a malformed receipt, a non-content URI, a URI longer than 4096 characters, or a
        // MIME type that is not of the form type/subtype.
        if (receipt == null || !receipt.matches("[A-Za-z0-9-]{1,100}")
                || uri == null || !uri.startsWith("content://") || uri.length() > 4096
                || mime == null
                || !mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")) {
            return false;
        }
        prune();
        // Putting an existing receipt refreshes created but keeps its LinkedHashMap position, so
        // for eviction it still counts as inserted at first.
        entries.put(receipt, new Entry(uri, mime, clock.getAsLong()));
        while (entries.size() > MAX) entries.remove(entries.keySet().iterator().next());
        return true;
    }

    private void prune() {
        long now = clock.getAsLong();
        // Entries dated after now, as when the clock steps back, are dropped too. An age of
        // exactly TTL_MS counts as expired.
        entries.values().removeIf(entry -> now < entry.created || now - entry.created >= TTL_MS);
    }

    public synchronized Entry get(String receipt) {
        prune();
        return entries.get(receipt);
    }

    public synchronized void clear() {
        entries.clear();
    }
}
