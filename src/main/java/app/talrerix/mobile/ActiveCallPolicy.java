/*
 * Holds at most one active id under synchronized methods and defines the shared id rule: 1 to 100
 * letters, digits, underscores or hyphens. begin refuses a different id while one is held.
 */
package app.talrerix.mobile;

public final class ActiveCallPolicy {
    private String active;

    public static boolean valid(String id) {
        return id != null && id.matches("[A-Za-z0-9_-]{1,100}");
    }

    public synchronized boolean begin(String id) {
        if (!valid(id)) return false;
        if (active != null && !active.equals(id)) return false;
        active = id;
        return true;
    }

    /**
     * Replaces any held id. An invalid id leaves the current one in place.
     */
    public synchronized boolean beginLatest(String id) {
        if (!valid(id)) return false;
        active = id;
        return true;
    }

    public synchronized boolean end(String id) {
        if (active == null || !active.equals(id)) return false;
        active = null;
        return true;
    }

    public synchronized void clear() { active = null; }

    public synchronized boolean owns(String id) { return active != null && active.equals(id); }

    public synchronized boolean active() { return active != null; }
}
