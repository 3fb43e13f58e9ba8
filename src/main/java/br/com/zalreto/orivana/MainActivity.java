/*
 * Serves as a bridge from a host channel to Android services. onCreate installs handleCall as the
 * call handler, cancels two named WorkManager jobs and deletes leftover files under the app's
 * "updates" folder. handleCall switches on the method name and answers through the CallResult. The
 * one exception is "sha256Download", which hands the result to a background task. The download
 * cases share the system DownloadManager: "baixarApk" returns the numeric id that
 * "estadoDownload", "sha256Download" and "removerDownload" later receive back as the "id"
 * argument, read through asLong.
 */
package br.com.zalreto.orivana;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.work.WorkManager;

import calls.ChannelCall;

import collections.ArrayUtils;
import collections.MapUtils;

import files.FileWalk;

import host.HostActivity;

import iteration.FileIterator;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import objects.ObjectUtils;

import replies.CallResult;

import sequence.SequenceFunction;

import tasks.Sha256Task;

import tuples.KeyValue;

/** Ponte nativa: assinatura, instalador, loja, desinstalação e downloads do APK. */
public final class MainActivity extends HostActivity {
    
  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The lambda captures this activity, so the static handleCall can reach the package manager,
    // system services and startActivity.
    setCallHandler((call, resultado) -> handleCall(this, call, resultado));
    // Any failure while cancelling jobs or deleting files is swallowed, so onCreate still finishes
    // and the handler stays installed.
    try {
      // Cancela os trabalhos de atualização agendados e apaga os instaladores que sobraram.
      WorkManager agendador = WorkManager.getInstance(getApplicationContext());
      agendador.cancelUniqueWork("orivana-update-now");
      agendador.cancelUniqueWork("orivana-update-watch");
      limparInstaladores();
    } catch (Throwable t) {
    }
  }

  /**
   * Walks the "updates" directory under getFilesDir() through a FileIterator over a FileWalk and
   * tries to delete each entry it yields; any exception simply ends the cleanup.
   */
  private void limparInstaladores() {
    try {
      File instaladores = new File(getFilesDir(), "updates");
      FileIterator restos = new FileIterator(new FileWalk(instaladores));
      // O resultado acumulado não é usado.
      boolean apagouTudo = true;
      while (restos.hasNext()) {
        File r = (File) restos.next();
        // r.delete() sits before apagouTudo in the expression, so every entry is still deleted
        // after an earlier failure; with the operands swapped, && would short-circuit and skip the
        // remaining deletes. An entry also counts as gone when delete fails but the file no longer
        // exists.
        apagouTudo = (r.delete() || !r.exists()) && apagouTudo;
      }
    } catch (Throwable t) {
    }
  }


  public static final int NONE = 0;

  @SuppressWarnings("deprecation")
  public static void handleCall(MainActivity atividade, ChannelCall call, CallResult resultado) {
   // Starts as an empty string, so "instalador" replies with "" when the installer lookup throws.
   String id = "";
      switch (call.method) {
        case "assinatura":
          PackageInfo pkg = null;
          try {
            // From API 28 the signers are read with GET_SIGNING_CERTIFICATES. Older releases use
            // GET_SIGNATURES, which is deprecated, hence the warning suppression on this method.
            if (Build.VERSION.SDK_INT >= 28) {
              pkg = atividade.getPackageManager().getPackageInfo(atividade.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            } else {
              pkg = atividade.getPackageManager().getPackageInfo(atividade.getPackageName(), PackageManager.GET_SIGNATURES);
            }
          } catch (Throwable t) {
          }
          String hex = "";
          if (pkg != null) {
            try {
              Signature[] ss = null;
              if (Build.VERSION.SDK_INT >= 28) {
                SigningInfo si = pkg.signingInfo;
                if (si != null) {
                  // With several signers the APK content signers are used; otherwise the signing
                  // certificate history is used. In both cases the last array entry is the one
                  // that gets hashed.
                  ss = si.hasMultipleSigners() ? si.getApkContentsSigners() : si.getSigningCertificateHistory();
                }
              } else {
                ss = pkg.signatures;
              }
              if (ss != null && ss.length != 0) {
                Signature ultima = ss[ss.length - 1];
                if (ultima != null) {
                  // The SHA-256 digest of the certificate bytes is always 32 bytes long;
                  // joinToString joins those bytes with an empty separator.
                  byte[] sha = MessageDigest.getInstance("SHA-256").digest(ultima.toByteArray());
                  hex = ArrayUtils.joinToString(sha, "", new SequenceFunction(22), 30);
                }
              }
            } catch (Throwable t) {
            }
          }
          // hex stays "" when the package info, the signature array or the hashing is unavailable,
          // and that is still sent as a success rather than an error.
          resultado.success(hex);
          return;
        case "instalador":
          try {
            if (Build.VERSION.SDK_INT >= 30) {
              // API 30 and later use getInstallSourceInfo, older releases use
              // getInstallerPackageName; a null installer name is turned into "" in both paths.
              id = atividade.getPackageManager().getInstallSourceInfo(atividade.getPackageName()).getInstallingPackageName();
              if (id == null) id = "";
            } else {
              id = atividade.getPackageManager().getInstallerPackageName(atividade.getPackageName());
              if (id == null) id = "";
            }
          } catch (Throwable t) {
          }
          resultado.success(id);
          return;

        case "abrirLoja":
          boolean aberto = true;
          try {
            // First tries the store app through a market URI pinned to the com.android.vending
            // package. If no activity accepts it, the web URL below is sent without a package, so
            // any handler can open it. The reply is true when either attempt starts and false only
            // when both throw.
            atividade.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + atividade.getPackageName())).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
          } catch (Throwable semPlayStore) {
            try {
              atividade.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + atividade.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Throwable t) {
              aberto = false;
            }
          }
          resultado.success(aberto);
          return;

        case "abrirDownloads":
          try {
            // Replies true when the system downloads screen could be started and false when
            // startActivity throws, never as an error.
            atividade.startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            resultado.success(true);
          } catch (Throwable erro) {
            resultado.success(false);
          }
          return;

        case "desinstalar":
          try {
            // ACTION_DELETE with a package URI asks the system to show the uninstall prompt for
            // this app. Unlike the other launch cases, a failure here is reported as an error.
            atividade.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + atividade.getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            resultado.success(true);
          } catch (Throwable erro) {
            resultado.error("desinstalar", "Não consegui abrir a desinstalação.", null);
          }
          return;

        case "baixarApk":
          // A missing url becomes "", which then fails the prefix check; a missing name falls back
          // to "orivana.apk".
          String url = (String) call.argument("url");
          if (url == null) url = "";
          String nome = (String) call.argument("nome");
          if (nome == null) nome = "orivana.apk";
          // Drops every character except letters, digits, dot, underscore and hyphen, so the name
          // has no '/' and stays one path segment. Example: "../Orivana v2.apk" becomes
          // "..Orivanav2.apk".
          nome = nome.replaceAll("[^A-Za-z0-9._-]", "");
          // Both checks run on the cleaned name: "x.apk!" becomes "x.apk" and passes, while
          // "a.txt" is rejected. The url must start with the game's download prefix.
          if (!url.startsWith("https://game.example/orivana/download/") || !nome.endsWith(".apk")) {
            resultado.error("url", "Download fora do site do jogo.", null);
            return;
          }
          try {
            // Dados móveis só quando o argumento "rede" vier como true; roaming nunca.
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url))
                .setTitle("Orivana")
                .setDescription(nome)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setAllowedOverMetered(ObjectUtils.areEqual(call.argument("rede"), Boolean.TRUE))
                .setAllowedOverRoaming(false);
            // API 29 and later save to the public Downloads directory; older releases save to the
            // app's own external Downloads directory.
            if (Build.VERSION.SDK_INT >= 29) {
              req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, nome);
            } else {
              req.setDestinationInExternalFilesDir(atividade.getApplicationContext(), Environment.DIRECTORY_DOWNLOADS, nome);
            }
            DownloadManager dm = (DownloadManager) atividade.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the download id, which is sent back so later calls can pass it as
            // "id".
            long idDownload = dm.enqueue(req);
            resultado.success(idDownload);
          } catch (Throwable erro) {
            // The error message comes straight from the exception and may be null.
            resultado.error("baixar", erro.getMessage(), null);
          }
          return;

        case "estadoDownload": {
          // A missing or non-numeric id gives -1 from asLong, which is answered as "sumiu" without
          // any query.
          final long idDownload = asLong(call.argument("id"));
          Map<String, ?> r;
          if (idDownload < 0) {
            r = Collections.singletonMap("status", "sumiu");
          } else {
            try {
              DownloadManager dm = (DownloadManager) atividade.getSystemService(Context.DOWNLOAD_SERVICE);
              Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(idDownload));
              try {
                // No row for the id means DownloadManager no longer knows this download.
                if (!cursor.moveToFirst()) {
                  r = Collections.singletonMap("status", "sumiu");
                } else {
                  int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                  long baixados = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                  long total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                  String status_nome;
                  // Only four statuses get their own names; STATUS_FAILED and any other value fall
                  // to "falhou".
                  switch (status) {
                    case DownloadManager.STATUS_SUCCESSFUL: status_nome = "pronto"; break;
                    case DownloadManager.STATUS_RUNNING: status_nome = "baixando"; break;
                    case DownloadManager.STATUS_PAUSED: status_nome = "pausado"; break;
                    case DownloadManager.STATUS_PENDING: status_nome = "pendente"; break;
                    default: status_nome = "falhou"; break;
                  }
                  KeyValue[] pares = {
                      new KeyValue("status", status_nome),
                      new KeyValue("baixados", baixados),
                      new KeyValue("total", total)};
                  // The LinkedHashMap keeps the keys in insertion order: status, baixados, total.
                  LinkedHashMap<String, Object> mapa = new LinkedHashMap<>(MapUtils.mapCapacity(3));
                  MapUtils.putAll(mapa, pares);
                  r = mapa;
                }
              } finally {
                // The cursor is closed in finally, even when a column lookup throws.
                cursor.close();
              }
            } catch (Throwable erro) {
              // Any failure, such as a missing column or an unavailable service, is answered as
              // "sumiu".
              r = Collections.singletonMap("status", "sumiu");
            }
          }
          resultado.success(r);
          return;
        }

        case "sha256Download":
          final long idSha = asLong(call.argument("id"));
          // Hashing runs on a new thread, and Sha256Task receives the CallResult. This branch
          // returns without replying itself.
          new Thread(new Sha256Task(atividade, idSha, resultado)).start();
          return;

        case "removerDownload":
          try {
            ((DownloadManager) atividade.getSystemService(Context.DOWNLOAD_SERVICE)).remove(asLong(call.argument("id")));
          } catch (Throwable erro) {
          }
          resultado.success(true);
          return;

        default:
          // Any method name not listed above is answered with notImplemented.
          resultado.notImplemented();
      }
  }

  /** Converte um número recebido pelo canal para long; qualquer outro valor devolve -1. */
  public static long asLong(Object v) {
    // Integer and Long are checked before the general Number case. Other numbers are truncated by
    // longValue, so a Double 3.7 gives 3. null and strings give -1.
    if (v instanceof Integer) return ((Integer) v).longValue();
    if (v instanceof Long) return (Long) v;
    if (v instanceof Number) return ((Number) v).longValue();
    return -1L;
  }
}
