package tasks;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import br.com.zalreto.orivana.OrivanaUpdateWorker;

import java.io.File;

import replies.CallResult;

/** Hashes the file that DownloadManager holds for a download off the main thread and replies on it. */
public final class Sha256Task implements Runnable {
    private final Activity activity;
    private final long downloadId;
    private final CallResult result;

    public Sha256Task(Activity activity, long downloadId, CallResult result) {
        this.activity = activity;
        this.downloadId = downloadId;
        this.result = result;
    }

    @Override
    public final void run() {
        String hex = null;
        try {
            DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
            String local = null;
            try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
                if (cursor.moveToFirst()) {
                    local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                }
            }
            // A download that is gone has no local URI; Uri.parse(null) throws and the reply is an error.
            hex = OrivanaUpdateWorker.fileSha256(new File(Uri.parse(local).getPath()));
        } catch (Throwable t) {
        }
        final String digest = hex;
        // Flutter takes replies on the main thread.
        activity.runOnUiThread(() -> {
            if (digest != null) {
                result.success(digest);
            } else {
                result.error("sha256", "Não consegui ler o download.", null);
            }
        });
    }
}
