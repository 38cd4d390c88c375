/*
 * Polls a release manifest while the activity is resumed and, when it names a newer valid build,
 * offers it in a dialog only while the device and page look idle. check reads on a worker thread
 * and posts the result to the main looper, where the dialog and offer fields are handled. The
 * prompt hands download or install to the updater, whose states come back through progress. resume
 * starts a 30-second refresh loop, pause stops it, and close makes the stop permanent.
 */
package app.talrerix.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeReleaseNotice {
	private final Activity activity;
	private final Bridge bridge;
	private final NativeAppUpdater updater;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Set while a read is in flight so overlapping checks return at once; cleared from the worker
	 * thread, hence atomic.
	 */
	private final AtomicBoolean checking = new AtomicBoolean();
	/**
	 * The one dialog this class shows, null when none; prompts are skipped while it is set and
	 * messages replace it.
	 */
	private AlertDialog notice;
	/**
	 * Latest newer offer found; the prompt callback compares it by identity to drop stale prompts.
	 */
	private Offer offered;
	private boolean resumed;
	private boolean closed;
	/**
	 * Code the user declined with the negative button or by cancelling; automatic checks do not
	 * prompt for it again, and 0 means none.
	 */
	private long dismissed;
	/**
	 * Elapsed-realtime start of the last check, 0 meaning none yet, used to throttle automatic
	 * checks.
	 */
	private long lastCheck;
	private final Runnable refresh = new Runnable() {
		@Override
		public void run() {
			// Reposts itself only while resumed and not closed, so the loop ends by itself after
			// pause.
			if (resumed && !closed) {
				check(false);
				main.postDelayed(this, 30000);
			}
		}
	};

	public NativeReleaseNotice(Activity activity, Bridge bridge, NativeAppUpdater updater) {
		this.activity = activity;
		this.bridge = bridge;
		this.updater = updater;
	}

	public void resume() {
		resumed = true;
		// Resetting the declined code and the throttle lets the first check after resuming run and
		// prompt again.
		dismissed = 0;
		lastCheck = 0;
		// Removing first keeps repeated resume calls from running two loops.
		main.removeCallbacks(refresh);
		main.post(refresh);
	}

	public void pause() {
		resumed = false;
		main.removeCallbacks(refresh);
		dismiss();
	}

	public void close() {
		closed = true;
		pause();
	}

	private void dismiss() {
		if (notice != null) {
			notice.dismiss();
			notice = null;
		}
	}

	private boolean idle() {
		try {
			var audio = activity.getSystemService(AudioManager.class);
			// Idle requires the updater not busy, normal audio mode, no active recording and a
			// "null" result from IncomingCallActions.peek; any runtime failure counts as not idle.
			return !updater.isBusy() && resumed && !closed && !activity.isFinishing() && !activity.isDestroyed()
				&& audio != null && audio.getMode() == AudioManager.MODE_NORMAL
				&& audio.getActiveRecordingConfigurations().isEmpty() && "null".equals(IncomingCallActions.peek(activity));
		} catch (RuntimeException error) {
			return false;
		}
	}

	public void check(boolean personal) {
		// personal marks a user-requested check: it skips the throttle, reprompts a declined code
		// and reports failures or no update.
		if (!resumed || closed || !checking.compareAndSet(false, true)) return;
		var now = SystemClock.elapsedRealtime();
		// For example, a check at 100000 ms then an automatic one at 120000 ms gives 20000 <
		// 30000, so the second releases the flag and returns.
		if (!personal && lastCheck != 0 && now - lastCheck < 30000) {
			checking.set(false);
			return;
		}
		lastCheck = now;
		new Thread(() -> {
			Offer found = null;
			var succeeded = false;
			try {
				found = read();
				succeeded = true;
			} catch (Exception ignored) {} finally {
				// Released before posting, so another check may start while this result waits on
				// the main thread.
				checking.set(false);
			}
			var ok = succeeded;
			var offer = found;
			main.post(() -> {
				// The activity may have paused or finished during the read; the result is then
				// dropped.
				if (!resumed || closed || activity.isDestroyed() || activity.isFinishing()) return;
				if (!ok) {
					if (personal && idle()) message("Не удалось проверить обновление", "Проверьте соединение и повторите. TALRERIX не обновлён.");
					return;
				}
				// A null offer means the manifest was valid but not newer, so any stored offer and
				// prompt are cleared.
				if (offer == null) {
					offered = null;
					dismiss();
					if (personal && idle()) message("TALRERIX 3.0", "Установлена актуальная сборка. Обновление не требуется.");
					return;
				}
				offered = offer;
				if (personal || dismissed != offer.code()) showWhenIdle(offer, personal);
			});
		}, "talrerix-release-check").start();
	}

	private Offer read() throws Exception {
		var connection = (HttpURLConnection) new URL(DemoEndpoint.ORIGIN + "/mobile-release.json")
			.openConnection();
		// Redirects are not followed, so a redirect response fails the status check below.
		connection.setInstanceFollowRedirects(false);
		connection.setUseCaches(false);
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			if (connection.getResponseCode() != 200) throw new java.io.IOException();
			var bytes = new java.io.ByteArrayOutputStream();
			try (var input = connection.getInputStream()) {
				var chunk = new byte[2048];
				int read;
				while ((read = input.read(chunk)) != -1) {
					// Caps the body at 16384 bytes; for example 15000 buffered plus a 2048-byte
					// chunk throws.
					if (bytes.size() + read > 16384) throw new java.io.IOException();
					bytes.write(chunk, 0, read);
				}
			}
			var root = new JSONObject(bytes.toString(java.nio.charset.StandardCharsets.UTF_8.name()));
			var code = root.getLong("versionCode");
			var size = root.getLong("size");
			final var version = root.getString("version");
			final var path = root.getString("url");
			final var hash = root.getString("sha256");
			// getLong coerces strings and truncates fractions, so the raw values must be exact numbers.
			if (!(root.get("versionCode") instanceof Number) || ((Number) root.get("versionCode")).doubleValue() != code
				|| !(root.get("size") instanceof Number) || ((Number) root.get("size")).doubleValue() != size
				|| !NativeReleasePolicy.valid(code, version, path, hash, size)) throw new java.io.IOException();
			// Compared against the installed build, BuildConfig.VERSION_CODE (343), the same number
			// shown in the prompt text.
			return NativeReleasePolicy.newer(BuildConfig.VERSION_CODE, code)
				? new Offer(code, version, path, hash)
				: null;
		} finally {
			// Runs on success and on every failure path.
			connection.disconnect();
		}
	}

	private void showWhenIdle(Offer offer, boolean required) {
		// An open prompt or message blocks a new prompt.
		if (!idle() || notice != null) return;
		// Only prompt while the page shows no open dialog, no recording and no picked file.
		bridge.getWebView().evaluateJavascript(
			"!document.querySelector('dialog[open], [data-recording]') && !Array.from(document.querySelectorAll('input[type=file]')).some(e=>e.files&&e.files.length)",
			value -> {
				// The page query is asynchronous, so every condition is rechecked; offered !=
				// offer drops the prompt if a newer check replaced the offer meanwhile.
				if (!"true".equals(value) || !idle() || notice != null || offered != offer) return;
				// A package already prepared for this path and hash turns the dialog into an
				// install prompt.
				var prepared = updater.isPrepared(offer.path(), offer.hash());
				notice = new AlertDialog.Builder(activity)
					.setTitle(prepared ? "Обновление проверено" : "Доступно обновление TALRERIX " + offer.version())
					.setMessage(prepared
						? "Пакет скачан. TALRERIX проверил его целостность, подпись и версию. Это не антивирусная проверка Google. Нажмите «Установить обновление» — Android может предложить собственную проверку и подтверждение."
						: "Установлена сборка 343. Доступна сборка " + offer.code() + ". Сначала скачайте и проверьте пакет. Установка начнётся только после отдельного нажатия «Установить обновление».")
					.setPositiveButton(prepared ? "Установить обновление" : "Скачать и проверить", (d, w) -> {
						// The dialog closes on click, so the field is cleared before acting.
						notice = null;
						if (!idle()) {
							message("Обновление отложено", "Завершите звонок или запись и повторите проверку обновления в меню TALRERIX.");
						} else if ((prepared ? updater.installPrepared(offer.path(), offer.hash()) : updater.prepare(offer.path(), offer.hash()))) {
							return;
						} else {
							message("Действие не началось", "Пакет или состояние изменились. Проверьте обновление ещё раз.");
						}
					})
					.setNegativeButton("Позже", (d, w) -> {
						// Remembered until the next resume; a newer code still prompts.
						dismissed = offer.code();
						notice = null;
					})
					.setOnCancelListener(d -> {
						dismissed = offer.code();
						notice = null;
					})
					.create();
				notice.show();
			}
		);
	}

	private void message(String title, String text) {
		// Any open prompt or message is replaced.
		dismiss();
		notice = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
			.setPositiveButton("Закрыть", (d, w) -> notice = null).create();
		notice.show();
	}

	public void progress(String state) {
		// Unknown states fall through every branch and are ignored.
		if (!resumed || closed || activity.isDestroyed() || activity.isFinishing()) return;
		if ("verified".equals(state)) {
			dismiss();
			// After verification the stored offer is shown again as a required prompt that now
			// finds the package prepared; without one, a personal check runs.
			if (offered != null) showWhenIdle(offered, true);
			else check(true);
		} else if ("downloading".equals(state)) {
			message("Скачиваем и проверяем", "Дождитесь завершения проверки пакета TALRERIX. Затем появится отдельная кнопка «Установить обновление».");
		} else if ("installer".equals(state) || "installing".equals(state) || "install-permission".equals(state) || "updated".equals(state)) {
			dismiss();
		} else if ("failed".equals(state)) {
			message("Обновление не завершено", "Не удалось скачать или проверить пакет. Повторите проверку обновления в меню TALRERIX.");
		} else if ("media-busy".equals(state)) {
			message("Обновление отложено", "Завершите звонок или запись, затем повторите обновление в меню TALRERIX.");
		}
	}

	/**
	 * Immutable manifest entry; equality covers all four fields, while showWhenIdle compares by
	 * identity.
	 */
	private static final class Offer {
		private final long code;
		private final String version;
		private final String path;
		private final String hash;

		private Offer(long code, String version, String path, String hash) {
			this.code = code;
			this.version = version;
			this.path = path;
			this.hash = hash;
		}

		public long code() {
			return code;
		}

		public String version() {
			return version;
		}

		public String path() {
			return path;
		}

		public String hash() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof Offer)) return false;
			var offer = (Offer) other;
			return code == offer.code && Objects.equals(version, offer.version) && Objects.equals(path, offer.path)
				&& Objects.equals(hash, offer.hash);
		}

		@Override
		public int hashCode() {
			return RecordHelper.hash(code, version, path, hash);
		}

		@Override
		public String toString() {
			return RecordHelper.describe(new Object[]{code, version, path, hash}, Offer.class, "code;version;path;hash");
		}
	}
}
