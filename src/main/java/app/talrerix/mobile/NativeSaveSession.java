/*
 * Stages an incoming file in a temporary ".part" file chunk by chunk, then streams the finished
 * copy to any output the caller supplies. The expected order is construct, then any number of
 * append calls, then one finish, then copyTo as often as needed, and close last. Each call after
 * construction must present the session's random token. Every size or I/O failure in append or
 * finish closes the session and deletes the staged file. All state is guarded by the instance
 * monitor, so different threads may feed, finish, copy and cancel.
 */
package app.talrerix.mobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class NativeSaveSession implements AutoCloseable {
    /**
     * Hard cap of 128 MiB (134,217,728 bytes), checked against the declared size at construction
     * and against the running total in every append.
     */
    public static final long MAX_BYTES = 128L * 1024L * 1024L;
    public static final int MAX_CHUNK = 256 * 1024;

    /**
     * Every later call must match this value, and once close has run no call can succeed, even
     * with the right token.
     */
    private final String token = UUID.randomUUID().toString();
    private final String name;
    private final String mime;
    /**
     * A value of -1 means the size is unknown: then only MAX_BYTES limits append, and finish skips
     * the completeness check.
     */
    private final long expected;
    private final File staged;
    private FileOutputStream writer;
    private long received;
    private boolean finished;
    private boolean closed;

    public NativeSaveSession(File directory, String requestedName, String requestedMime, long expected) throws IOException {
        if (expected < -1 || expected > MAX_BYTES) throw new IOException("Файл больше 128 МБ");
        this.name = safeName(requestedName);
        this.mime = safeMime(requestedMime);
        this.expected = expected;
        if (!directory.isDirectory()) throw new IOException("Временное хранилище недоступно");
        // Unknown size reserves 16 MiB; 8 MiB of headroom is always kept free.
        long needed = (expected < 0 ? 16L * 1024L * 1024L : expected) + 8L * 1024L * 1024L;
        // Example: a declared 10 MiB needs at least 18 MiB usable before anything is created.
        if (directory.getUsableSpace() < needed) throw new IOException("Недостаточно свободного места");
        // createTempFile picks a unique name, so several sessions can share one directory.
        staged = File.createTempFile("talrerix-export-", ".part", directory);
        try {
            writer = new FileOutputStream(staged);
        } catch (IOException error) {
            // Removes the empty temp file when the stream cannot be opened, so a failed
            // constructor leaves nothing behind.
            staged.delete();
            throw error;
        }
    }

    public static String safeName(String rawName) throws IOException {
        if (rawName == null) throw new IOException("Не задано имя файла");
        // Backslash, slash and control characters become underscores, so the result cannot name
        // another directory.
        String value = rawName.replaceAll("[\\\\/\\p{Cntrl}]", "_").trim();
        if (value.getBytes(StandardCharsets.UTF_8).length > 200) {
            int dot = value.lastIndexOf('.');
            String suffix = "";
            // dot > 0 keeps a name such as ".profile" from being taken as a bare extension; only 1
            // to 12 ASCII letters or digits count as a suffix.
            if (dot > 0 && value.substring(dot).matches("\\.[A-Za-z0-9]{1,12}")) suffix = value.substring(dot);
            // The suffix is ASCII, so its char length equals its UTF-8 byte count.
            int budget = 200 - suffix.length();
            int used = 0;
            int index = 0;
            while (index < value.length()) {
                int codePoint = value.codePointAt(index);
                // Counts UTF-8 bytes per code point and steps by whole code points, so a surrogate
                // pair is never split. Example: with suffix ".pdf" the budget is 196, so a
                // Cyrillic name keeps 98 letters at 2 bytes each.
                int bytes = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
                if (used + bytes > budget) break;
                used += bytes;
                index += Character.charCount(codePoint);
            }
            value = value.substring(0, index) + suffix;
        }
        // Checked after trimming and truncation: "   " trims to empty and is rejected.
        if (value.isEmpty() || value.equals(".") || value.equals("..")) throw new IOException("Не задано имя файла");
        return value;
    }

    public static String safeMime(String value) {
        // Only a bare type/subtype of up to 100 characters passes; "text/plain; charset=utf-8"
        // falls back to octet-stream because of the space, ';' and '='.
        return value != null && value.length() <= 100 && value.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")
                ? value : "application/octet-stream";
    }

    public String token() {
        return token;
    }

    public String name() {
        return name;
    }

    public String mime() {
        return mime;
    }

    public synchronized long received() {
        return received;
    }

    private void requireToken(String candidate) throws IOException {
        if (closed || candidate == null || !token.equals(candidate)) throw new IOException("Сохранение отменено");
    }

    public synchronized void append(String sessionToken, byte[] chunk) throws IOException {
        requireToken(sessionToken);
        if (finished) throw new IOException("Файл уже подготовлен");
        // Limits are written as subtractions so received + chunk.length is never computed.
        // Example: expected 1000, received 900, a 200-byte chunk exceeds the remaining 100 and
        // cancels the whole session.
        if (chunk == null || chunk.length == 0 || chunk.length > MAX_CHUNK || chunk.length > MAX_BYTES - received
                || (expected >= 0 && chunk.length > expected - received)) {
            close();
            throw new IOException("Неверный размер передаваемого файла");
        }
        try {
            writer.write(chunk);
            received += chunk.length;
        } catch (IOException error) {
            close();
            throw error;
        }
    }

    public synchronized void finish(String sessionToken) throws IOException {
        requireToken(sessionToken);
        if (finished) throw new IOException("Файл уже подготовлен");
        // An unknown size accepts any total, including zero bytes.
        if (expected >= 0 && expected != received) {
            close();
            throw new IOException("Файл получен не полностью");
        }
        try {
            writer.flush();
            // Data is forced to storage before the session is marked finished; nulling writer
            // leaves close with only the delete to do.
            writer.getFD().sync();
            writer.close();
            writer = null;
            finished = true;
        } catch (IOException error) {
            close();
            throw error;
        }
    }

    /**
     * The lock is held only for the token checks, not the copy, so close from another thread can
     * run mid-copy; the next check, before each 64 KiB write or before the final flush, then
     * throws.
     */
    public void copyTo(String sessionToken, OutputStream output) throws IOException {
        synchronized (this) {
            requireToken(sessionToken);
            // A null output gets the same "not prepared" error as an unfinished session.
            if (!finished || output == null) throw new IOException("Файл ещё не подготовлен");
        }
        try (FileInputStream input = new FileInputStream(staged)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                synchronized (this) {
                    requireToken(sessionToken);
                }
                output.write(buffer, 0, read);
            }
            synchronized (this) {
                requireToken(sessionToken);
            }
            output.flush();
        }
    }

    @Override
    public synchronized void close() {
        // Repeat calls do nothing, so error paths and the caller may both close.
        if (closed) return;
        closed = true;
        FileOutputStream current = writer;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
        // The staged file is deleted even after a successful finish, so copyTo works only until
        // close.
        staged.delete();
    }
}
