package app.talrerix.mobile;

// Откладывает адрес, пришедший до завершения первой загрузки страницы,
// и отдаёт его один раз после её завершения.
public final class InitialPageLoad {
    private boolean ready;
    private String pending;

    /**
     * Only the last deferred URL is kept. After complete, defer returns false.
     */
    public boolean defer(String url) {
        if (ready) return false;
        pending = url;
        return true;
    }

    /**
     * Returns null when nothing was deferred. Later calls also return null.
     */
    public String complete() {
        ready = true;
        String next = pending;
        pending = null;
        return next;
    }
}
