package br.com.zalreto.orivana;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import replies.CallResult;

/**
 * The app's start, as Android would make it: WorkManager initialised, MainActivity launched, then
 * the Dart side's calls from the file that -Dcalls names, each reply printed. With -Ddownload, a
 * queued download gets that file and completes.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
  @Test
  public void run() throws Exception {
    MainActivity app = launch();
    String download = System.getProperty("download");
    for (String line : Files.readAllLines(new File(System.getProperty("calls", "src/test/resources/calls.txt")).toPath())) {
      if (line.isBlank()) continue;
      String[] parts = line.trim().split("\\s+", 2);
      CallResult reply = call(app, parts[0], parts.length > 1 ? map(new JSONObject(parts[1])) : null);
      System.out.println(parts[0] + " -> " + reply.kind + (reply.value != null ? " " + reply.value : "")
          + (reply.message != null ? " (" + reply.message + ")" : ""));
      if (download != null && parts[0].equals("baixarApk") && reply.value instanceof Long) {
        complete(app, (Long) reply.value, new File(download));
      }
    }
  }

  static MainActivity launch() {
    WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Sends a call through the channel and waits, idling the main thread, until the reply comes. */
  static CallResult call(MainActivity app, String method, Object arguments) throws InterruptedException {
    CallResult reply = app.send(method, arguments);
    for (int i = 0; reply.kind == null && i < 500; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return reply;
  }

  /** The download service's part: the file lands at the request's destination and completes. */
  static void complete(Context context, long id, File file) throws Exception {
    ShadowDownloadManager.ShadowRequest request = shadowOf(
        shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id));
    File destination = new File(request.getDestination().getPath());
    destination.getParentFile().mkdirs();
    Files.copy(file.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
    request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    request.setTotalSize(file.length());
    request.setBytesSoFar(file.length());
  }

  private static Map<String, Object> map(JSONObject json) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
      String key = keys.next();
      arguments.put(key, json.get(key));
    }
    return arguments;
  }
}
