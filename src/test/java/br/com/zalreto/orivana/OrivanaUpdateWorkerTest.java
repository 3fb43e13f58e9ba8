/*
 * Runs OrivanaUpdateWorker directly against a local HTTPS MockWebServer, serving it a manifest and
 * an APK body and checking the file and the orivana_updater preferences it leaves behind. Before
 * each test the server gets a certificate for localhost, the default HttpsURLConnection socket
 * factory is set to trust it, and manifest_url is pointed at the server. Responses go out in queue
 * order, so each test queues the manifest first and the APK second.
 */
package br.com.zalreto.orivana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrivanaUpdateWorkerTest {
  /**
   * The bytes the served APK holds; in the passing case the manifest advertises their digest.
   */
  private static final byte[] APK = "orivana build 2".getBytes();
  private final MockWebServer server = new MockWebServer();
  private final Context context = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = context.getSharedPreferences("orivana_updater", Context.MODE_PRIVATE);
  /**
   * Where the worker is expected to store the APK for build 2.
   */
  private final File apk = new File(context.getFilesDir(), "updates/orivana-2.apk");

  @Before
  public void start() throws Exception {
    HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
    server.start();
    // Replaces the process-wide default factory, so connections the worker opens trust the
    // server's generated certificate.
    HttpsURLConnection.setDefaultSSLSocketFactory(
        new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
    // commit writes synchronously, so the worker sees the URL as soon as it starts.
    prefs.edit().putString("manifest_url", "https://localhost:" + server.getPort() + "/manifest.json").commit();
  }

  @After
  public void stop() throws Exception {
    server.shutdown();
  }

  /**
   * Queues one manifest reply carrying the build number, an APK URL on the same server, and the
   * expected digest.
   */
  private void manifest(int build, String sha256) throws Exception {
    server.enqueue(new MockResponse().setBody(new JSONObject().put("latestBuild", build)
        .put("androidApkUrl", "https://localhost:" + server.getPort() + "/orivana-2.apk").put("sha256", sha256).toString()));
  }

  private ListenableWorker.Result work() {
    // Builds the worker with a single-thread executor and calls doWork directly, returning its
    // result without WorkManager scheduling.
    return TestWorkerBuilder.from(context, OrivanaUpdateWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
  }

  @Test
  public void downloadsAndVerifiesANewerApkOnce() throws Exception {
    // An upper-cased digest, so the match is expected to ignore hex case.
    manifest(2, MainActivityTest.sha256(APK).toUpperCase(Locale.ROOT));
    server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
    assertEquals(ListenableWorker.Result.success(), work());
    assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    // No .partial file remains, so the download is expected to be moved into place once it passes
    // the check.
    assertFalse(new File(apk.getPath() + ".partial").exists());
    assertEquals("ready", prefs.getString("phase", null));
    assertEquals(2, prefs.getInt("build", 0));
    assertEquals(APK.length, prefs.getLong("downloaded", 0));
    assertEquals(APK.length, prefs.getLong("total", 0));
    assertEquals(apk.getPath(), prefs.getString("path", null));

    // Clears the state but keeps the URL, then runs the worker again. A count of 3 (two manifests,
    // one APK) shows that the file already on disk was reused.
    prefs.edit().clear().putString("manifest_url", "https://localhost:" + server.getPort() + "/manifest.json").commit();
    manifest(2, MainActivityTest.sha256(APK));
    assertEquals(ListenableWorker.Result.success(), work());
    assertEquals("ready", prefs.getString("phase", null));
    assertEquals("an APK already there is not fetched again", 3, server.getRequestCount());
  }

  @Test
  public void aDigestThatDoesNotMatchIsAnError() throws Exception {
    manifest(2, MainActivityTest.sha256("other".getBytes()));
    server.enqueue(new MockResponse().setBody(new okio.Buffer().write(APK)));
    // The wrong digest fails the work, deletes the APK and records the error phase along with the
    // message shown to the user.
    assertEquals(ListenableWorker.Result.failure(), work());
    assertFalse(apk.exists());
    assertEquals("error", prefs.getString("phase", null));
    assertEquals("Não consegui preparar a atualização. Toque para tentar de novo.", prefs.getString("error", null));
  }

  @Test
  public void nothingToFetchWithoutAUrlOrANewerBuild() throws Exception {
    // Build 1 is expected not to count as newer, so only the manifest is read, and the phase is
    // idle with build 1 stored.
    manifest(1, MainActivityTest.sha256(APK));
    assertEquals(ListenableWorker.Result.success(), work());
    assertEquals("idle", prefs.getString("phase", null));
    assertEquals(1, prefs.getInt("build", 0));

    // With manifest_url cleared the worker sends no request, so the count stays at 1, and it
    // writes no preference.
    prefs.edit().clear().commit();
    assertEquals(ListenableWorker.Result.success(), work());
    assertEquals(1, server.getRequestCount());
    assertTrue(prefs.getAll().isEmpty());
  }
}
