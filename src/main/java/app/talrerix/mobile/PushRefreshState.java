/*
 * Keeps a small on-disk ledger, one file per push provider, holding the latest device token, the
 * last token the server acknowledged, and the owner, grant and expiry of the current registration.
 * tokenChanged records a new pending token, and bind installs a server receipt under a fresh
 * random epoch. While the pending token differs from the acknowledged one, prepare and pending
 * hand out a Work snapshot. acknowledge and reject settle that snapshot only if it still matches
 * the live fields. Every mutation runs under the instance lock and rewrites the whole file through
 * save.
 */
package app.talrerix.mobile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class PushRefreshState {

    /**
     * Selects the token pattern, the file name and the header value; the constructors never accept
     * null.
     */
    public enum Provider {
        FCM,
        RUSTORE
    }

    /**
     * An immutable copy of the ledger taken by pending. current compares it field by field, so any
     * bind, revoke, token change or sequence bump made afterwards makes it stale.
     */
    public static final class Work {
        public final String epoch;
        public final String owner;
        public final String grant;
        public final String token;
        public final long sequence;
        public final long expires;
        public final Provider provider;

        private Work(String epoch, String owner, String grant, String token, long sequence, long expires, Provider provider) {
            this.epoch = epoch;
            this.owner = owner;
            this.grant = grant;
            this.token = token;
            this.sequence = sequence;
            this.expires = expires;
            this.provider = provider;
        }
    }

    /**
     * An empty string means unset. An empty grant means there is no active registration, so the
     * queries below return null, false or -1.
     */
    private String epoch = "", owner = "", grant = "", pending = "", acknowledged = "";
    /**
     * sequence is bumped on each pending-token change and renewal, and it is reset by bind and
     * revoke; it never passes Long.MAX_VALUE.
     */
    private long expires = 0, sequence = 0;
    private final Provider provider;
    /**
     * Written first in the file, with a different value per provider, so a ledger written for one
     * provider fails read in the other.
     */
    private final int magic;
    private final File file;

    public PushRefreshState(File dir) throws IOException {
        this(dir, Provider.FCM);
    }

    public PushRefreshState(File dir, Provider provider) throws IOException {
        if (provider == null) throw new IllegalArgumentException("Explicit provider required");
        // The directory must already exist; the ledger file itself is created on the first save.
        if (!dir.isDirectory()) throw new IOException("Private refresh directory unavailable");
        this.provider = provider;
        magic = provider == Provider.FCM
            ? 0x4D505231
            : 0x4D505232;
        file = new File(dir, provider == Provider.FCM
            ? "push-refresh-v1.bin"
            : "push-refresh-rustore-v1.bin");
        // An existing file that fails validation makes the constructor throw, rather than leaving
        // an instance with partly loaded state.
        if (file.exists()) read();
    }

    public Provider provider() {
        return provider;
    }

    /**
     * FCM tokens must be 50 to 4096 characters from letters, digits, underscore, colon and hyphen.
     * Other providers accept 20 to 4096 printable non-space ASCII characters. Null is rejected.
     */
    private boolean token(String token) {
        return token != null && token.matches(
            provider == Provider.FCM
                ? "[A-Za-z0-9_:-]{50,4096}"
                : "[!-~]{20,4096}"
        );
    }

    /**
     * Nonempty, at most 200 characters and free of control characters. With (?s) the dot also
     * matches line breaks, so a newline anywhere fails, which keeps deliveryIdentity's
     * owner-newline-hash layout unambiguous.
     */
    private static boolean owner(String value) {
        return value != null && !value.isEmpty() && value.length() <= 200 && !value.matches("(?s).*[\\p{Cntrl}].*");
    }

    private void read() throws IOException {
        // The size is capped before any parsing. The fields below must be read in exactly the
        // order save writes them.
        if (file.length() > 20000) throw new IOException("Invalid refresh ledger");
        try (var in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != magic) throw new IOException("Unknown refresh ledger");
            epoch = in.readUTF();
            owner = in.readUTF();
            grant = in.readUTF();
            pending = in.readUTF();
            acknowledged = in.readUTF();
            expires = in.readLong();
            sequence = in.readLong();
            // A trailing byte, a negative sequence or a malformed token rejects the file. A grant
            // that is not 64 lowercase hex characters, or that comes with a bad owner, a
            // nonpositive expiry or an empty epoch, also rejects it. An empty grant skips the
            // owner, expiry and epoch checks, which matches the state before any bind or after
            // revoke.
            if (in.read() != -1
                || sequence < 0
                || (!pending.isEmpty() && !token(pending))
                || (!acknowledged.isEmpty() && !token(acknowledged))
                || (!grant.isEmpty() && (!grant.matches("[a-f0-9]{64}") || !owner(owner) || expires <= 0 || epoch.isEmpty()))
            ) throw new IOException("Invalid refresh ledger");
        }
    }

    private void save() throws IOException {
        // Writes a sibling ".new" file and renames it over the ledger, so the ledger is replaced
        // only after the full contents are written and synced.
        var next = new File(file.getParentFile(), file.getName() + ".new");
        // On any IOException the in-memory grant is cleared before rethrowing. After a failed save
        // the object therefore reports no active registration until a later bind succeeds.
        try {
            if (!next.exists() && !next.createNewFile()) throw new IOException("Cannot create refresh ledger");
            // Removes read and write access for everyone, then grants both to the owner only. Any
            // failure stops the save before data is written.
            if (!next.setReadable(false, false)
                || !next.setWritable(false, false)
                || !next.setReadable(true, true)
                || !next.setWritable(true, true)) {
                throw new IOException("Cannot protect refresh ledger");
            }
            try (var fileOut = new FileOutputStream(next); var out = new DataOutputStream(fileOut)) {
                out.writeInt(magic);
                out.writeUTF(epoch); out.writeUTF(owner); out.writeUTF(grant); out.writeUTF(pending); out.writeUTF(acknowledged);
                // sync pushes the bytes to storage before the rename makes them the ledger.
                out.writeLong(expires); out.writeLong(sequence); out.flush(); fileOut.getFD().sync();
            }
            if (!next.renameTo(file)) {
                throw new IOException("Cannot commit refresh ledger");
            }
        } catch (IOException e) { grant = ""; throw e; }
    }

    public synchronized void tokenChanged(String token) throws IOException {
        if (!token(token)) throw new IllegalArgumentException("Invalid refresh token");
        // Reporting the same pending token again is a no-op. A new token bumps sequence, which
        // makes any outstanding Work stale.
        if (token.equals(pending)) return;
        if (sequence == Long.MAX_VALUE) throw new IOException("Refresh sequence exhausted");
        pending = token; sequence++; save();
    }

    /**
     * The same checks bind applies. The expiry only has to be positive and is not compared with
     * the clock here.
     */
    public boolean validReceipt(String owner, String grant, long expires, String newToken) {
        return owner(owner) && grant != null && grant.matches("[a-f0-9]{64}") && expires > 0 && token(newToken);
    }

    public synchronized void bind(String owner, String grant, long expires, String acknowledged) throws IOException {
        if (!validReceipt(owner, grant, expires, acknowledged)) throw new IllegalArgumentException("Invalid refresh receipt");
        epoch = UUID.randomUUID().toString(); this.owner = owner; this.grant = grant; this.expires = expires;
        // If no token was seen locally, the acknowledged one becomes pending. sequence is 0 when
        // there is nothing to send, else 1: with pending A and acknowledged B, pending() returns
        // Work for A at sequence 1.
        this.acknowledged = acknowledged; if (pending.isEmpty()) pending = acknowledged; sequence = pending.equals(this.acknowledged) ? 0 : 1;
        save();
    }

    public synchronized long nextDelay(long now) {
        // Returns -1 when there is no live grant, 0 when a token must be sent, and otherwise the
        // milliseconds until one day before expiry. With expires = now + 3 days, the result is
        // 172,800,000 ms (two days).
        if (grant.isEmpty() || expires <= now) return -1;
        if (!pending.equals(acknowledged)) return 0;
        return Math.max(0, expires - now - 86_400_000L);
    }

    public synchronized Work prepare(long now) throws IOException {
        // When renewal is due (within a day of expiry) and nothing is pending, clearing
        // acknowledged and bumping sequence makes pending return a Work that resends the same
        // token; acknowledgeRenewal then stores the new expiry.
        if (nextDelay(now) == 0 && pending.equals(acknowledged)) {
            if (sequence == Long.MAX_VALUE) throw new IOException("Refresh sequence exhausted");
            sequence++; acknowledged = ""; save();
        }
        return pending(now);
    }

    public synchronized Work pending(long now) {
        // Returns null when there is no live grant, no token, or the token is already
        // acknowledged.
        if (grant.isEmpty() || expires <= now || pending.isEmpty() || pending.equals(acknowledged)) return null;
        return new Work(epoch, owner, grant, pending, sequence, expires, provider);
    }

    public synchronized boolean current(Work w, long now) {
        return w != null && w.provider == provider && w.epoch.equals(epoch) && w.owner.equals(owner)
            && w.grant.equals(grant) && w.sequence == sequence && w.token.equals(pending)
            && expires > now && !grant.isEmpty();
    }

    public synchronized boolean acknowledge(Work w, long sequence, long now) throws IOException {
        // The separate sequence argument must also equal the snapshot's sequence.
        if (!current(w, now) || sequence != w.sequence) return false;
        acknowledged = w.token; save(); return true;
    }

    public synchronized boolean acknowledgeRenewal(Work w, long sequence, long newExpires, long now) throws IOException {
        // A renewal also needs an expiry that lies after now.
        if (!current(w, now) || sequence != w.sequence || newExpires <= now) return false;
        acknowledged = w.token; expires = newExpires; save(); return true;
    }

    /**
     * Compares the stored grant itself with the expected value through MessageDigest.isEqual, and
     * only for the stored owner.
     */
    public synchronized boolean matchesRefreshGrant(String expectedOwner, String expectedGrant, long now) {
        if (expectedGrant == null || !expectedGrant.matches("[a-f0-9]{64}")) return false;
        if (grant.isEmpty() || expires <= now || !owner.equals(expectedOwner)) return false;
        return MessageDigest.isEqual(
            grant.getBytes(StandardCharsets.UTF_8),
            expectedGrant.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Returns the owner, a newline and the lowercase hex SHA-256 of the grant. It returns null
     * when there is no live grant or hashing fails.
     */
    public synchronized String deliveryIdentity(long now) {
        if (grant.isEmpty() || expires <= now) return null;
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                .digest(grant.getBytes(StandardCharsets.UTF_8));
            var hex = new StringBuilder();
            for (byte item : digest) {
                // The high nibble comes first, so byte 0x3F becomes "3f".
                hex.append(Character.forDigit((item >>> 4) & 0xF, 16));
                hex.append(Character.forDigit(item & 0xF, 16));
            }
            return owner + "\n" + hex;
        } catch (NoSuchAlgorithmException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Unlike matchesRefreshGrant, expectedGrant here is the hex SHA-256 of the grant, the same
     * form that deliveryIdentity produces.
     */
    public synchronized boolean acceptsDelivery(
        String expectedOwner,
        String expectedGrant,
        long now
    ) {
        if (grant.isEmpty() || expires <= now || !owner.equals(expectedOwner)) return false;
        if (expectedGrant == null || !expectedGrant.matches("[a-f0-9]{64}")) return false;
        try {
            var current = MessageDigest.getInstance("SHA-256")
                .digest(grant.getBytes(StandardCharsets.UTF_8));
            var expected = new byte[32];
            for (int i = 0; i < expected.length; i++) {
                // The regex guarantees 64 hex characters, so 32 pairs are parsed. The cast wraps
                // values above 0x7F, so "ff" becomes 255 and then byte -1.
                expected[i] = (byte) Integer.parseInt(
                    expectedGrant.substring(i * 2, i * 2 + 2),
                    16
                );
            }
            return MessageDigest.isEqual(current, expected);
        } catch (NoSuchAlgorithmException | RuntimeException ignored) {
            return false;
        }
    }

    public synchronized void revoke() throws IOException {
        // A new epoch with everything else cleared makes every earlier Work fail current.
        epoch = UUID.randomUUID().toString(); owner = ""; grant = ""; expires = 0; sequence = 0; acknowledged = ""; pending = ""; save();
    }

    public synchronized void reject(Work w, long now) throws IOException {
        // Revokes only while the Work is still current, so a rejection of stale work cannot wipe a
        // newer binding.
        if (current(w, now)) revoke();
    }
}
