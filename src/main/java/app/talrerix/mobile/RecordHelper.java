/*
 * Builds hash codes and bracketed text forms for small value classes such as Offer.
 */
package app.talrerix.mobile;

final class RecordHelper {
	private RecordHelper() {
	}

	/**
	 * Folds the four fields with multiplier 31 in order, so swapping fields changes the result.
	 */
	static int hash(long code, Object version, Object path, Object hash) {
		return (((Long.hashCode(code) * 31 + java.util.Objects.hashCode(version)) * 31
			+ java.util.Objects.hashCode(path)) * 31 + java.util.Objects.hashCode(hash));
	}

	static String describe(Object[] values, Class<?> type, String names) {
		// Names arrive semicolon-separated; values needs at least as many entries, e.g.
		// "Offer[code=5, version=3.0, ...]".
		var localNames = names.isEmpty() ? new String[0] : names.split(";");
		var text = new StringBuilder().append(type.getSimpleName()).append("[");
		for (var index = 0; index < localNames.length; index++) {
			text.append(localNames[index]).append("=").append(values[index]);
			if (index != localNames.length - 1) text.append(", ");
		}
		return text.append("]").toString();
	}
}
