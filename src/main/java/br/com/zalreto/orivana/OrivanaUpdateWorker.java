/*
 * Runs as a WorkManager job that reads a manifest URL from the "orivana_updater" preferences,
 * fetches that JSON and compares its build number with the installed versionCode. When the
 * manifest lists a newer build, it downloads the APK into a ".partial" file, checks its SHA-256
 * against the manifest and renames it into place. Each stage is written to the same preferences
 * file through saveProgress, so another reader can follow the phases idle, downloading, verifying,
 * ready or error. Any failed check throws, and doWork catches it and records the error phase.
 */
package br.com.zalreto.orivana;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import collections.ArrayUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONObject;

import sequence.SequenceFunction;

// Fetches the update manifest and, when a newer build is listed, downloads and
// verifies the APK, storing progress in shared preferences.
public final class OrivanaUpdateWorker extends Worker {
  /**
   * Static, so passes in one process are serialized, and two workers never write the same partial
   * file together.
   */
  public static final Object LOCK = new Object(); // one update pass at a time
  private final Context context;

  public OrivanaUpdateWorker(Context context, WorkerParameters workerParams) {
    super(context, workerParams);
    this.context = context;
  }

  @Override
  public final ListenableWorker.Result doWork() {
    synchronized (LOCK) {
      String manifestUrl = context.getSharedPreferences("orivana_updater", Context.MODE_PRIVATE).getString("manifest_url", null);
      if (manifestUrl == null) return ListenableWorker.Result.success(); // nothing configured, nothing to do

      try {
        JSONObject manifest = json(manifestUrl);
        // A missing "latestBuild" gives 0, which is never above an installed versionCode, so such
        // a manifest ends in "idle".
        int build = manifest.optInt("latestBuild", 0);
        int installed = context.getPackageManager()
            .getPackageInfo(context.getPackageName(), 0).versionCode;
        if (build <= installed) {
          saveProgress("idle", build, 0, 0, "", "");
          return ListenableWorker.Result.success();
        }
        String url = manifest.optString("androidApkUrl", "");
        String sha256 = manifest.optString("sha256", "").toLowerCase(Locale.ROOT);
        // The URL must be HTTPS and the hash exactly 64 lowercase hex characters; otherwise
        // require throws and the catch reports an error.
        require(url.startsWith("https://") && sha256.matches("[a-f0-9]{64}"));

        File updatesDir = new File(context.getFilesDir(), "updates");
        updatesDir.mkdirs();
        File apk = new File(updatesDir, "orivana-" + build + ".apk");
        // If a file with this build's name exists but its hash differs, control falls through and
        // it is downloaded again.
        if (apk.exists() && fileSha256(apk).equals(sha256)) {
          saveProgress("ready", build, apk.length(), apk.length(), apk.getPath(), "");
          return ListenableWorker.Result.success(); // already fetched on an earlier pass
        }

        File partial = new File(updatesDir, "orivana-" + build + ".apk.partial");
        partial.delete(); // a partial is never resumed
        HttpURLConnection apkConnection = (HttpURLConnection) new URL(url).openConnection();
        apkConnection.setConnectTimeout(15000);
        apkConnection.setReadTimeout(30000);
        apkConnection.setInstanceFollowRedirects(true);
        // Content length is -1 when the server does not send it, so the next check also rejects
        // unknown sizes, as well as anything over 300 MiB (314572800 bytes).
        long total = apkConnection.getContentLengthLong();
        require(total >= 1 && total <= 300L * 1024 * 1024);
        saveProgress("downloading", build, 0, total, "", "");
        try (InputStream in = apkConnection.getInputStream();
             FileOutputStream out = new FileOutputStream(partial)) {
          byte[] buffer = new byte[65536];
          long done = 0;
          int read;
          while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            done += read;
            // Each read adds at most 65536 bytes, so every 512 KiB boundary lands in this 64 KiB
            // window at least once. For example, full reads save at 524288 but not at 589824.
            if (done % (512 * 1024) < buffer.length)
              saveProgress("downloading", build, done, total, "", "");
          }
        }
        saveProgress("verifying", build, partial.length(), total, "", "");
        require(fileSha256(partial).equals(sha256));
        // Clears a stale APK that failed the hash check above, so the rename target is free.
        apk.delete();
        require(partial.renameTo(apk));
        saveProgress("ready", build, apk.length(), apk.length(), apk.getPath(), "");
        return ListenableWorker.Result.success();
      } catch (Exception exception) {
        // Build is reset to 0 here, and the message tells the user that the update could not be
        // prepared and to tap to retry.
        saveProgress("error", 0, 0, 0, "",
            "Não consegui preparar a atualização. Toque para tentar de novo.");
        return ListenableWorker.Result.failure();
      }
    }
  }

  /**
   * apply() writes asynchronously, so a reader may briefly see the previous phase.
   */
  public final void saveProgress(String phase, int build, long done, long total, String path, String error) {
    context.getSharedPreferences("orivana_updater", Context.MODE_PRIVATE).edit()
        .putString("phase", phase).putInt("build", build)
        .putLong("downloaded", done).putLong("total", total)
        .putString("path", path).putString("error", error).apply();
  }

  private static JSONObject json(String url) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    connection.setConnectTimeout(12000);
    connection.setReadTimeout(12000);
    connection.setRequestProperty("Accept", "application/json");
    // An HTTP error status makes getInputStream throw IOException, which reaches doWork's catch.
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8), 8192)) {
      StringWriter body = new StringWriter();
      char[] buffer = new char[8192];
      int read;
      while ((read = reader.read(buffer)) >= 0) body.write(buffer, 0, read);
      return new JSONObject(body.toString());
    }
  }

  public static String fileSha256(File file) throws IOException, NoSuchAlgorithmException {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (FileInputStream stream = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = stream.read(buffer)) >= 0) digest.update(buffer, 0, read);
    }
    return ArrayUtils.joinToString(digest.digest(), "", new SequenceFunction(22), 30);
  }

  private static void require(boolean condition) {
    // Every failed check ends here, and doWork turns the exception into the error phase.
    if (!condition) throw new IllegalArgumentException("Failed requirement.");
  }
}
