/*
 * Downloads, checks and caches update packages for this app under cache/app-updates. download
 * validates the request, prunes the cache, then either reuses a cached package or streams a new
 * one to a .part file. verify then checks its SHA-256 digest, signer and version against the
 * installed app before the file is renamed to <hash>.apk. cleanCache and download are static
 * synchronized, so they share one class lock and a prune cannot run while another call is
 * downloading.
 */
package app.talrerix.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class VerifiedAppUpdate {
    private VerifiedAppUpdate() {}

    /**
     * Streams the file through SHA-256 in 32 KiB chunks and returns the digest as 64 lowercase hex
     * characters, the same form the patterns below check.
     */
    public static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder result = new StringBuilder();
        for (byte value : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    public static long verify(Context context, File file, String expectedHash) throws Exception {
        // A malformed expected hash, a missing file and a wrong digest all fail with the same
        // digest error before any package checks.
        if (!expectedHash.matches("[a-f0-9]{64}") || !file.isFile() || !hash(file).equals(expectedHash)) throw new IOException("digest");
        PackageManager manager = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = manager.getPackageInfo(context.getPackageName(), flags);
        PackageInfo archive = manager.getPackageArchiveInfo(file.getAbsolutePath(), flags);
        if (archive == null) throw new IOException("archive");
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
        Signature[] archiveSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
        // The signer test passes only when each side has exactly one signer and their encoded
        // certificates are byte-equal, so a package with several signers counts as a different
        // signer.
        boolean sameSigner = installedSignatures != null && archiveSignatures != null
                && installedSignatures.length == 1 && archiveSignatures.length == 1
                && MessageDigest.isEqual(installedSignatures[0].toByteArray(), archiveSignatures[0].toByteArray());
        long installedCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installed.getLongVersionCode() : installed.versionCode;
        long replacementCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? archive.getLongVersionCode() : archive.versionCode;
        // AppUpdatePolicy.replacement decides on the package names, version codes and signer
        // result; on approval the archive's version code is returned.
        if (!AppUpdatePolicy.replacement(
                installed.packageName, installedCode, archive.packageName, replacementCode, sameSigner)) {
            throw new IOException("replacement");
        }
        return replacementCode;
    }

    public static synchronized void cleanCache(Context context, String liveHash) {
        Set<String> live = new HashSet<>();
        if (liveHash != null && liveHash.matches("[a-f0-9]{64}")) live.add(liveHash);
        SharedPreferences preferences = context.getSharedPreferences("talrerix-app-update", Context.MODE_PRIVATE);
        String confirmed = preferences.getString("hash", "");
        if (confirmed.matches("[a-f0-9]{64}")) live.add(confirmed);
        long installed = 0;
        try {
            PackageInfo current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? current.getLongVersionCode() : current.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}
        String pending = preferences.getString("ready-hash", "");
        // A prepared update is kept only while its recorded version is newer than the installed
        // one. For example, ready-code 42 with 41 installed keeps it, but once 42 is installed the
        // file is pruned. If the package lookup fails, installed stays 0 and any positive
        // ready-code counts as newer.
        if (preferences.getLong("ready-code", 0) > installed && pending.matches("[a-f0-9]{64}")) {
            live.add(pending);
        }
        try {
            UpdateCacheCleaner.prune(context.getCacheDir(), live);
        } catch (IOException ignored) {}
    }

    public static synchronized File download(Context context, String path, String expectedHash, BooleanSupplier cancelled) throws Exception {
        if (!AppUpdatePolicy.request(path, expectedHash)) throw new IOException("request");
        File directory = new File(context.getCacheDir(), "app-updates");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("directory");
        // Cleaning with expectedHash as live keeps this request's package and partial file while
        // removing others.
        cleanCache(context, expectedHash);
        File file = new File(directory, expectedHash + ".apk");
        // A cached package whose digest still matches is reused, but it still goes through verify,
        // which throws if the signer or version no longer qualify.
        if (file.isFile() && hash(file).equals(expectedHash)) {
            verify(context, file, expectedHash);
            return file;
        }
        File temporary = new File(directory, expectedHash + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(DemoEndpoint.ORIGIN + path).openConnection();
        // Redirects are not followed, so only a 200 from the ORIGIN URL itself is read; a 3xx
        // response fails the response check.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        try {
            // Cancellation is checked before the response is requested and again before each
            // chunk, and it surfaces as InterruptedIOException.
            if (cancelled.getAsBoolean()) throw new InterruptedIOException("stopped");
            if (connection.getResponseCode() != 200) throw new IOException("response");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[32768];
                long downloaded = 0;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled.getAsBoolean()) throw new InterruptedIOException("stopped");
                    // The cap is NativeReleasePolicy's 20 MiB, and it is checked before the chunk is
                    // written.
                    if ((downloaded += read) > NativeReleasePolicy.MAX_PACKAGE_BYTES) throw new IOException("size");
                    output.write(buffer, 0, read);
                }
                // The data is flushed to the device before verify reads the file back.
                output.getFD().sync();
            }
            verify(context, temporary, expectedHash);
            if (!temporary.renameTo(file)) throw new IOException("file");
            return file;
        } finally {
            connection.disconnect();
            // Deleting the part file runs on every path: after a successful rename it no longer
            // exists, and on any failure the partial download is removed.
            temporary.delete();
        }
    }
}
