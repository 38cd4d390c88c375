/*
 * Static checks on manifest values: valid bounds code to a positive int and size to 1 byte through
 * 20 MiB, and fixes the version string.
 */
package app.talrerix.mobile;

public final class NativeReleasePolicy {
	static final long MAX_PACKAGE_BYTES = 20L * 1024L * 1024L;

	private NativeReleasePolicy() {
	}

	public static boolean valid(long code, String version, String path, String hash, long size) {
		return code > 0 && code <= Integer.MAX_VALUE && size > 0 && size <= MAX_PACKAGE_BYTES
			&& "3.0".equals(version) && AppUpdatePolicy.request(path, hash);
	}

	public static boolean newer(long installed, long offered) {
		// Requires a positive installed code and a strictly higher offered code.
		return installed > 0 && offered > installed && offered <= Integer.MAX_VALUE;
	}
}
