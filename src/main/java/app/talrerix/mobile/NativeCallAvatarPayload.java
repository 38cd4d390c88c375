/*
 * Reads a call-notification avatar from a stream into memory and returns it as a base64 data URL.
 * The declared content type must be JPEG or PNG, the body at most 3 MiB and, when a length was
 * given, exactly that long, and the leading bytes must match the declared format. The current
 * supplier is polled around each read so the caller can abandon the load, and every rejection is
 * the same IOException.
 */
package app.talrerix.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Bounded image bytes for native call-notification images. */
public final class NativeCallAvatarPayload {
  public static final int MAX_BYTES = 3 * 1024 * 1024;
  private NativeCallAvatarPayload() {}

  /** Reads one JPEG or PNG image and returns it as a data URL. */
  public static String read(InputStream input, String contentType,
    long expectedLength, BooleanSupplier current) throws IOException {
    if (input == null || current == null || !current.getAsBoolean()
      || expectedLength > MAX_BYTES) {
      throw new IOException("Avatar unavailable");
    }
    // Parameters after the first semicolon are dropped and case is folded, so IMAGE/PNG; charset=x
    // becomes image/png.
    String type = contentType == null ? "" : contentType.split(";", 2)[0]
      .trim().toLowerCase(Locale.ROOT);
    if (!type.equals("image/jpeg") && !type.equals("image/png")) {
      throw new IOException("Avatar unavailable");
    }
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    while (true) {
      if (!current.getAsBoolean()) throw new IOException("Avatar unavailable");
      int read = input.read(buffer);
      if (!current.getAsBoolean()) throw new IOException("Avatar unavailable");
      if (read < 0) break;
      // Written as a subtraction so the check cannot overflow; a read that would pass 3,145,728
      // bytes fails.
      if (read > MAX_BYTES - output.size()) {
        throw new IOException("Avatar unavailable");
      }
      output.write(buffer, 0, read);
    }
    byte[] bytes = output.toByteArray();
    // A negative expected length means unknown and skips this check.
    if (expectedLength >= 0 && expectedLength != bytes.length) {
      throw new IOException("Avatar unavailable");
    }
    // The leading bytes are compared with the JPEG and PNG signatures, and only the one for the
    // declared type counts, so PNG bytes labelled image/jpeg fail.
    boolean jpeg = bytes.length >= 3 && (bytes[0] & 0xff) == 0xff
      && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff;
    byte[] png = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
    boolean header = bytes.length >= png.length;
    for (int i = 0; header && i < png.length; i += 1) {
      header = bytes[i] == png[i];
    }
    if ((type.equals("image/jpeg") ? !jpeg : !header) || !current.getAsBoolean()) {
      throw new IOException("Avatar unavailable");
    }
    return "data:" + type + ";base64,"
      + Base64.getEncoder().encodeToString(bytes);
  }
}
