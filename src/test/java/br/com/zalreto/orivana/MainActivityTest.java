/*
 * Drives MainActivity under Robolectric through its method channel, mostly one test per channel
 * method, and checks the replies against the shadowed package manager, the started activities and
 * the download service. Each test launches a fresh activity in start, sends arguments as a map
 * through call, and waits on the main looper until the reply arrives. Expected values are computed
 * on their own, such as the SHA-256 hex in sha256, so the assertions do not lean on the code under
 * test.
 */
package br.com.zalreto.orivana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import replies.CallResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * A download URL that baixarApk is expected to accept; the refused cases change its host or its
   * file suffix.
   */
  private static final String APK_URL = "https://game.example/orivana/download/orivana-2.apk";
  private MainActivity app;
  private String pkg;

  @Before
  public void start() {
    // AppRun.launch initialises the test WorkManager first, so WorkManager.getInstance works in
    // every test.
    app = AppRun.launch();
    pkg = app.getPackageName();
  }

  /**
   * Pairs the varargs as key, value, key, value, so call("x", "id", 5) sends {id=5}; it needs an
   * even count, or reading index i + 1 runs past the array.
   */
  private CallResult call(String method, Object... keysAndValues) throws Exception {
    Map<String, Object> arguments = new HashMap<>();
    for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
    return AppRun.call(app, method, arguments);
  }

  /**
   * Lowercase hex, because HexFormat.of() writes lowercase digits; the worker test also feeds this
   * value upper-cased.
   */
  static String sha256(byte[] bytes) throws Exception {
    return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  @Test
  public void startCancelsUpdateWorkAndDeletesLeftoverInstallers() throws Exception {
    WorkManager work = WorkManager.getInstance(app);
    // Both unique works are queued an hour ahead, so they are still waiting, not running, when the
    // second launch cancels them.
    for (String name : new String[] {"orivana-update-now", "orivana-update-watch"}) {
      work.enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE,
          new OneTimeWorkRequest.Builder(OrivanaUpdateWorker.class).setInitialDelay(1, TimeUnit.HOURS).build());
    }
    File updates = new File(app.getFilesDir(), "updates");
    // A nested folder and a partial file show that the launch is expected to remove the whole
    // updates folder, contents included.
    new File(updates, "old").mkdirs();
    Files.write(new File(updates, "orivana-1.apk").toPath(), new byte[] {1});
    Files.write(new File(updates, "old/orivana-0.apk.partial").toPath(), new byte[] {2});

    // A second launch, so start-up runs after the leftovers exist; the activity from start ran
    // before they were made.
    Robolectric.buildActivity(MainActivity.class).setup();

    assertFalse(updates.exists());
    for (String name : new String[] {"orivana-update-now", "orivana-update-watch"}) {
      // Each unique name has one work info, and its state should now be CANCELLED.
      assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork(name).get().get(0).getState());
    }
  }

  @Test
  public void assinaturaIsTheNewestSigningCertificatesDigest() throws Exception {
    // With no signing info set, the reply is an empty string.
    assertEquals("", call("assinatura").value);

    PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg);
    info.signingInfo = new SigningInfo();
    shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("0a0b")});
    // Signature("0a0b") parses hex into the bytes {10, 11}. With a single signer, the expected
    // digest is the last entry of the signing history.
    shadowOf(info.signingInfo).setPastSigningCertificates(new Signature[] {new Signature("01"), new Signature("0a0b")});
    assertEquals(sha256(new byte[] {10, 11}), call("assinatura").value);

    // With two signers, the expected digest switches to the last signer, 02 as the bytes {2}, and
    // the history is no longer used.
    shadowOf(info.signingInfo).setSignatures(new Signature[] {new Signature("01"), new Signature("02")});
    assertEquals(sha256(new byte[] {2}), call("assinatura").value);
  }

  @Test
  public void instaladorIsTheRecordedInstaller() throws Exception {
    // With no install source recorded the reply is empty; after setInstallSourceInfo it should
    // echo the installing package.
    assertEquals("", call("instalador").value);
    shadowOf(app.getPackageManager()).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
    assertEquals("com.android.vending", call("instalador").value);
  }

  /**
   * Adds a resolver entry for the intent, so a start of that intent succeeds while checkActivities
   * is on; the viewer names are arbitrary.
   */
  private void resolvable(Intent intent) {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "viewer";
    info.activityInfo.name = "viewer.Main";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /**
   * Takes the next recorded started intent off the queue, so each check consumes one start.
   */
  private Intent started() {
    return shadowOf(app).getNextStartedActivity();
  }

  @Test
  public void abrirLojaTriesThePlayStoreThenTheWebPage() throws Exception {
    // checkActivities(true) makes starts of unresolvable intents fail, so with nothing registered
    // the reply is false.
    shadowOf(app.getApplication()).checkActivities(true);
    assertEquals(false, call("abrirLoja").value);

    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
    resolvable(web);
    assertEquals(true, call("abrirLoja").value);
    assertTrue(started().filterEquals(web));

    // Once the store app's market intent also resolves, it is preferred over the web page, which
    // was the one started before it resolved.
    Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).setPackage("com.android.vending");
    resolvable(market);
    assertEquals(true, call("abrirLoja").value);
    assertTrue(started().filterEquals(market));
  }

  @Test
  public void abrirDownloadsAndDesinstalarOpenTheirScreens() throws Exception {
    shadowOf(app.getApplication()).checkActivities(true);
    assertEquals(false, call("abrirDownloads").value);
    // Unlike abrirDownloads, desinstalar reports an unresolvable intent as an error with code
    // desinstalar rather than false.
    CallResult failed = call("desinstalar");
    assertEquals("error", failed.kind);
    assertEquals("desinstalar", failed.value);

    Intent downloads = new Intent("android.intent.action.VIEW_DOWNLOADS");
    Intent delete = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg));
    resolvable(downloads);
    resolvable(delete);
    assertEquals(true, call("abrirDownloads").value);
    assertTrue(started().filterEquals(downloads));
    assertEquals(true, call("desinstalar").value);
    assertTrue(started().filterEquals(delete));
  }

  private ShadowDownloadManager downloads() {
    return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  @Test
  public void baixarApkQueuesOnlyApksFromTheGamesSite() throws Exception {
    // The name ../x.apk is expected to lose its slash and become ..x.apk in both the description
    // and the destination, so the path stays in the Download folder. rede true allows metered
    // networks, while roaming stays off.
    long id = (Long) call("baixarApk", "url", APK_URL, "nome", "../x.apk", "rede", true).value;
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
    assertEquals(Uri.parse(APK_URL), request.getUri());
    assertEquals("Orivana", request.getTitle().toString());
    assertEquals("..x.apk", request.getDescription().toString());
    assertEquals("application/vnd.android.package-archive", request.getMimeType().toString());
    assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
    assertTrue(request.getAllowedOverMetered());
    assertFalse(request.getAllowedOverRoaming());
    assertTrue(request.getDestination().getPath().endsWith("/Download/..x.apk"));

    // Without rede, metered networks are not allowed.
    long semRede = (Long) call("baixarApk", "url", APK_URL).value;
    assertFalse(shadowOf(downloads().getRequest(semRede)).getAllowedOverMetered());

    // Each refusal (no url, another host, a suffix after .apk) gives error code url and queues
    // nothing, so the count stays at the two downloads queued above.
    for (Object bad : List.of(Map.of("nome", "x.apk"), Map.of("url", "https://outro.example/orivana/download/x.apk"),
        Map.of("url", APK_URL, "nome", "x.apk.exe"))) {
      CallResult refused = AppRun.call(app, "baixarApk", bad);
      assertEquals("error", refused.kind);
      assertEquals("url", refused.value);
    }
    assertEquals(2, downloads().getRequestCount());
  }

  @Test
  public void estadoDownloadNamesTheStatus() throws Exception {
    long id = (Long) call("baixarApk", "url", APK_URL).value;
    ShadowDownloadManager.ShadowRequest request = shadowOf(downloads().getRequest(id));
    // The byte counts 5 and 9 are set once and should come back as longs under every status.
    request.setBytesSoFar(5);
    request.setTotalSize(9);
    int[] statuses = {DownloadManager.STATUS_SUCCESSFUL, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED,
        DownloadManager.STATUS_PENDING, DownloadManager.STATUS_FAILED};
    String[] names = {"pronto", "baixando", "pausado", "pendente", "falhou"};
    for (int i = 0; i < statuses.length; i++) {
      request.setStatus(statuses[i]);
      // The id goes as an int here and as a long below, so the handler is expected to read both
      // number types.
      Map<?, ?> state = (Map<?, ?>) call("estadoDownload", "id", (int) id).value;
      // Comparing keySet as a list also checks the order status, baixados, total, so the reply map
      // has to keep insertion order.
      assertEquals(Arrays.asList("status", "baixados", "total"), List.copyOf(state.keySet()));
      assertEquals(Arrays.asList(names[i], 5L, 9L), List.copyOf(state.values()));
    }
    assertEquals("falhou", ((Map<?, ?>) call("estadoDownload", "id", id).value).get("status"));

    // An unknown id, a missing id and a string id all expect the single entry status sumiu.
    Map<String, String> gone = Map.of("status", "sumiu");
    assertEquals(gone, call("estadoDownload", "id", id + 1).value);
    assertEquals(gone, call("estadoDownload").value);
    assertEquals(gone, call("estadoDownload", "id", "1").value);
  }

  @Test
  public void sha256DownloadHashesTheDownloadedFileOffTheMainThread() throws Exception {
    long id = (Long) call("baixarApk", "url", APK_URL).value;
    File apk = File.createTempFile("orivana", ".apk");
    Files.write(apk.toPath(), new byte[] {1, 2, 3});
    AppRun.complete(app, id, apk);

    // This send is not idled, so the reply kind is still null: the answer only lands once the main
    // looper runs the posted callback.
    CallResult reply = app.send("sha256Download", Map.of("id", id));
    assertNull("the reply waits for the main thread", reply.kind);
    // A second request, idled by AppRun.call, gets the lowercase hex digest of the three copied
    // bytes.
    assertEquals(sha256(new byte[] {1, 2, 3}), AppRun.call(app, "sha256Download", Map.of("id", id)).value);

    // After removal the download is gone, so hashing it fails with code sha256, while removing an
    // id that was never queued still answers true.
    assertEquals(true, call("removerDownload", "id", id).value);
    assertEquals(Map.of("status", "sumiu"), call("estadoDownload", "id", id).value);
    CallResult gone = call("sha256Download", "id", id);
    assertEquals("error", gone.kind);
    assertEquals("sha256", gone.value);
    assertEquals(true, call("removerDownload", "id", 99).value);
  }

  @Test
  public void otherMethodsAreNotImplemented() throws Exception {
    // A method name the handler does not know is answered with notImplemented.
    assertEquals("notImplemented", call("versao").kind);
  }
}
