/*
 * Replaces the mapped read of the archive with a plain one. It reads size bytes from the open
 * descriptor at the source's file position plus offset into a heap buffer, then passes them to the
 * digester's consume method, which sees the same bytes a mapping would give.
 */
package app.talrerix.mobile;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part: Android's APK signature check maps the archive into a direct buffer, which the
 * JVM doesn't let Robolectric build; this reads the same bytes instead.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowMemoryMappedFileDataSource {
    @RealObject private Object real;

    @Implementation
    protected void feedIntoDataDigester(
        @ClassName("android.util.apk.DataDigester") Object digester, long offset, int size) throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
        long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        FileChannel channel = new FileInputStream(fd).getChannel();
        // Positional reads repeat until the buffer is full or the channel reports end of file;
        // flip then limits the buffer to the bytes read.
        while (buffer.hasRemaining() && channel.read(buffer, position + buffer.position()) >= 0) { }
        buffer.flip();
        ReflectionHelpers.callInstanceMethod(digester, "consume", ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
    }
}
