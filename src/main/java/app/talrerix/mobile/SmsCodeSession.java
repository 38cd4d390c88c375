/*
 * Holds one pending SMS verification attempt and checks incoming messages against it. begin stores
 * a 32-character lowercase hex attempt id with a deadline TTL milliseconds ahead. current, cancel
 * and close read or drop that attempt, and consume accepts at most one message per attempt,
 * returning the attempt id and the code. Every method is synchronized on the instance, so the
 * attempt and its deadline always change together.
 */
package app.talrerix.mobile;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SmsCodeSession {
    /**
     * Five minutes in milliseconds; the controller also uses it for its own fallback timer.
     */
    static final long TTL = 300_000L;
    private final String appHash;
    private String attempt;
    private long expires;

    SmsCodeSession(String appHash) {
        if (appHash == null || !appHash.matches("[A-Za-z0-9+/]{11}")) throw new IllegalArgumentException("Invalid app identity");
        this.appHash = appHash;
    }

    synchronized boolean begin(String attempt, long now) {
        if (attempt == null || !attempt.matches("[a-f0-9]{32}") || now < 0) return false;
        this.attempt = attempt;
        expires = now + TTL;
        return true;
    }

    synchronized boolean current(String value, long now) {
        if (now >= expires) { attempt = null; return false; }
        return attempt != null && attempt.equals(value);
    }

    synchronized boolean cancel(String value) {
        if (attempt == null || !attempt.equals(value)) return false;
        attempt = null;
        return true;
    }

    synchronized void close() { attempt = null; }

    synchronized String[] consume(String message, long now) {
        if (attempt == null || now >= expires) { attempt = null; return null; }
        // A message that fails these checks returns null but leaves the attempt in place, so a
        // later matching SMS can still be accepted before the deadline.
        if (message == null || message.getBytes(StandardCharsets.UTF_8).length > 140 || !message.endsWith("\n" + appHash) || !message.contains("\nT:" + attempt + "\n")) return null;
        // The whole message must be the header with either a four-digit code or an eight-digit
        // code, each with its own fixed suffix, then the attempt line and the app hash. Only one
        // alternative can match, so exactly one of the two groups read below is set.
        Pattern pattern = Pattern.compile("^<#> TALRERIX: (?:([0-9]{4})\\. (?:Вход|Привязка|Восстановление)\\. 90 сек\\.|([0-9]{8})\\. (?:Вход|Привязка|Восстановление)\\. 5 мин\\.)\nT:" + Pattern.quote(attempt) + "\n" + Pattern.quote(appHash) + "$");
        Matcher matcher = pattern.matcher(message);
        if (!matcher.matches()) return null;
        String result = attempt;
        attempt = null;
        String code = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        return new String[] { result, code };
    }
}
