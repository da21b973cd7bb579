package com.ralronia.aegis.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.database.DbAdapter;
import offline.DownloadRepository;

/**
 * Deletes saved media that was playing when the user asked to delete it (input "media_id"), once
 * the player no longer holds it; until then the work is retried.
 */
public class DeleteOfflineMediaWorker extends Worker {

    public DeleteOfflineMediaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String mediaId = getInputData().getString("media_id");
        DbAdapter dbAdapter = DbAdapter.getInstance(getApplicationContext());
        if (!dbAdapter.canDelete(mediaId)) {
            // Retry hands the work back to WorkManager's backoff schedule, so the delete runs
            // again later instead of being dropped.
            return Result.retry();
        }
        DownloadRepository.getInstance(getApplicationContext()).deleteByIds(new String[]{mediaId});
        // The entry is removed only after the delete call returns, so it stays while the media is
        // still stored.
        dbAdapter.removeDeletionEntry(mediaId);
        return Result.success();
    }
}
