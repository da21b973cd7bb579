/*
 * Shows an expanded bottom sheet that sums up storage used by downloaded media and deletes items
 * saved more than a week or a month ago, or all of them. After the view is created it loads all
 * items, then additional items, and merges the two lists. updateViews then builds a StorageSummary
 * from each item's saved date and size and fills the text fields; the delete buttons are wired
 * only after this first load. Deleting hands ids to the repository, except the currently playing
 * one, which is recorded in the database and left to a delayed background worker. pendingIds and
 * pendingItems keep the last shown state, so a deletion redraws without reloading.
 */
package app.player;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.workers.DeleteOfflineMediaWorker;

import databinding.OfflineMediaBinding;

import app.database.DbAdapter;

import app.vdo.util.VdoUtils;

import offline.DownloadRepository;
import offline.DownloadStatus;

import resources.styles.Drawables;
import resources.styles.ResourceIds;
import resources.styles.StyleIds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OfflineMediaSheet extends BottomSheetDialogFragment {

    /**
     * Ids and items from the last updateViews call; deleteMedia redraws from copies of them.
     */
    private final List<String> pendingIds = new ArrayList<>();
    private final List<DownloadStatus> pendingItems = new ArrayList<>();
    private DownloadRepository repository;
    private StorageSummary summary;
    private OfflineMediaBinding binding;
    /**
     * Read from the fragment arguments and may be null, in which case deleteMedia deletes every
     * given id at once.
     */
    private String currentPlayingMediaId;

    private void onMonthOldClicked(View v) {
        // summary is null until the first updateViews, so a click before then does nothing.
        if (summary != null) {
            // Passes the summary's own list, which deleteMedia may shrink by removing the playing
            // id.
            deleteMedia(summary.getOlderThanMonthIds());
        }
    }

    private void onAllClicked(View v) {
        if (summary != null) {
            deleteMedia(summary.getAllIds());
        }
    }

    /**
     * Runs after each merge, so every load sets the same three listeners again; the handlers use
     * whichever summary is current when clicked.
     */
    public void bindClickListeners() {
        binding.btnDeleteWeekOld.setOnClickListener(this::onWeekOldClicked);
        binding.btnDeleteMonthOld.setOnClickListener(this::onMonthOldClicked);
        binding.btnDeleteAll.setOnClickListener(this::onAllClicked);
    }

    private void onItemsLoaded(List<DownloadStatus> items) {
        // The second fetch starts only after the first has returned, and its result is merged with
        // the first list.
        repository.fetchAdditionalItems(new DownloadRepository.Query(), result -> {
            mergeAndRefresh(items, result);
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = OfflineMediaBinding.inflate(inflater, container, false);

        // Copies the activity window's layout direction so the sheet follows it, for example
        // right-to-left.
        int layoutDirection = requireActivity().getWindow().getDecorView().getLayoutDirection();
        binding.getRoot().setBackgroundResource(Drawables.dialogBackground);
        binding.getRoot().setLayoutDirection(layoutDirection);
        return binding.getRoot();
    }

    @Override
    public int getTheme() {
        return StyleIds.fullScreenStyle;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The repository has to exist before loadItems, which uses it straight away.
        repository = DownloadRepository.create(requireContext());
        binding.btnClose.setOnClickListener(this::onCloseClicked);
        // requireArguments throws if the sheet was created without arguments; a missing key only
        // gives null.
        currentPlayingMediaId = requireArguments().getString("current_playing_media_id");
        loadItems();
    }

    @Override
    public @NonNull Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(), getTheme());
        // Opens fully expanded instead of at the peek height.
        bottomSheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        return bottomSheetDialog;
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * Marks the id in the database first, so updateViews drops it from the shown list, then
     * enqueues a one-off worker with the id as input under "media_id".
     */
    public void scheduleDeletion(String mediaId) {
        markForDeletion(mediaId);
        // An empty Constraints object puts no conditions on when the work runs.
        Constraints constraints = new Constraints.Builder().build();

        Data input = new Data.Builder().putString("media_id", mediaId).build();

        // The tag carries the id, so the work can be found by media. The work starts after 30
        // minutes, and linear backoff waits 30, 60, 90 minutes and so on between retries.
        OneTimeWorkRequest.Builder task = new OneTimeWorkRequest.Builder(DeleteOfflineMediaWorker.class)
                .addTag(String.format("deletingSavedMedia_%s", mediaId))
                .setConstraints(constraints)
                .setInputData(input)
                .setInitialDelay(30, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.MINUTES);
        OneTimeWorkRequest request = task.build();
        WorkManager.getInstance(requireContext()).enqueue(request);
    }

    public void loadItems() {
        repository.fetchAllItems(new DownloadRepository.Query(), this::onItemsLoaded);
    }

    private void onWeekOldClicked(View v) {
        if (summary != null) {
            deleteMedia(summary.getOlderThanWeekIds());
        }
    }

    /**
     * Both lists keep their order and nothing is de-duplicated, so an id present in both is shown
     * and counted twice. firstSet itself grows by secondSet's items.
     */
    private void mergeAndRefresh(List<DownloadStatus> firstSet, List<DownloadStatus> secondSet) {
        List<String> allIds = new ArrayList<>();
        for (DownloadStatus item : firstSet) {
            allIds.add(item.downloadItem.mediaId);
        }
        for (DownloadStatus item : secondSet) {
            allIds.add(item.downloadItem.mediaId);
        }
        firstSet.addAll(secondSet);
        updateViews(allIds, firstSet);
        bindClickListeners();
    }

    public void markForDeletion(String mediaId) {
        DbAdapter.getInstance(requireContext()).addDeletionEntry(mediaId, true);
    }

    public void deleteMedia(List<String> mediaIds) {
        // The playing item is taken out of the list and scheduled rather than deleted now.
        // Example: ids [a, b] with b playing give a deleted at once, and b marked and left to the
        // worker 30 minutes later.
        if (currentPlayingMediaId != null && mediaIds.contains(currentPlayingMediaId)) {
            mediaIds.remove(currentPlayingMediaId);
            scheduleDeletion(currentPlayingMediaId);
        }
        repository.deleteByIds(mediaIds.toArray(new String[0]));

        // The deleted ids leave the shown set. pendingItems still holds their items, but classify
        // skips any item whose id is no longer listed. The playing id stays in pendingIds here,
        // but updateViews drops it because it is now marked in the database.
        pendingIds.removeAll(mediaIds);
        // Copies are passed because updateViews clears pendingIds and pendingItems before
        // refilling them from its arguments.
        updateViews(new ArrayList<>(pendingIds), new ArrayList<>(pendingItems));
    }

    private List<String> getIdsMarkedForDeletion() {
        return DbAdapter.getInstance(requireContext()).getDeletionEntries();
    }

    /**
     * mediaIds is changed in place: ids marked for deletion are removed before it becomes the new
     * pendingIds. A fresh StorageSummary is built on each call, so totals never carry over from
     * the previous one.
     */
    public void updateViews(List<String> mediaIds, List<DownloadStatus> items) {
        mediaIds.removeAll(getIdsMarkedForDeletion());
        pendingIds.clear();
        pendingIds.addAll(mediaIds);
        pendingItems.clear();
        pendingItems.addAll(items);
        // Saved dates are fetched only for ids still shown. An item without a date counts toward
        // the total but not toward the week or month groups.
        Map<String, Date> dates = repository.getSavedDates(pendingIds.toArray(new String[0]));
        summary = new StorageSummary(dates);
        summary.classify(items, pendingIds);

        binding.weekOldSizeText.setText(summary.getWeekOldSizeText());
        binding.monthOldSizeText.setText(summary.getMonthOldSizeText());
        binding.totalSizeText.setText(summary.getTotalSizeText());
        binding.totalSizeSummaryText.setText(summary.getTotalSizeText());
        binding.totalCountText.setText(String.format("%s", summary.allIds.size()));

        int weekOldSize = summary.olderThanWeekIds.size();
        // Example: 1 gives "1 Video", while 0 or 3 give "0 Videos" or "3 Videos".
        binding.weekOldCountText.setText(String.format("%s %s", weekOldSize,
                weekOldSize != 1 ? "Videos" : "Video"));

        int monthOldSize = summary.olderThanMonthIds.size();
        binding.monthOldCountText.setText(String.format("%s %s", monthOldSize,
                monthOldSize != 1 ? "Videos" : "Video"));

        int allSize = summary.allIds.size();
        binding.allCountText.setText(String.format("%s %s", allSize,
                allSize == 1 ? "Video" : "Videos"));

        binding.infoText.setText(ResourceIds.noMediaText);
    }

    /**
     * Sorts the shown items into all, older-than-week and older-than-month groups and adds up
     * bytes for each group; an item older than 30 days lands in both older groups. classify only
     * adds to the lists and totals, so a second call would count every item again.
     */
    private static class StorageSummary {
        private final List<String> allIds = new ArrayList<>();
        private final List<String> olderThanWeekIds = new ArrayList<>();
        private final List<String> olderThanMonthIds = new ArrayList<>();
        private final Map<String, Date> savedDates;
        private long totalBytes = 0L;
        private long weekOldBytes = 0L;
        private long monthOldBytes = 0L;

        public StorageSummary(Map<String, Date> dates) {
            this.savedDates = dates;
        }

        // whole days from the given date until now
        private long daysSince(Date savedDate) {
            Calendar currentCalendar = Calendar.getInstance();
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date currentTime = null;
            try {
                // Formatting and reparsing the current time drops its milliseconds. If parsing
                // fails, Integer.MAX_VALUE days is returned, which puts the item into both older
                // groups.
                currentTime = parser.parse(parser.format(currentCalendar.getTime()));
            } catch (ParseException e) {
                VdoUtils.logError("OfflineMediaSheet", android.util.Log.getStackTraceString(e));
            }
            if (currentTime == null) {
                return Integer.MAX_VALUE;
            }
            long diff = currentTime.getTime() - savedDate.getTime();
            // TimeUnit.convert truncates: 7 days 23 hours gives 7, which is not more than 7, so
            // such an item is not yet week-old.
            return TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
        }

        /**
         * Each unit is rounded before the next division, and the largest unit that rounds above
         * zero wins. Example: 614400 bytes give 600 KB, then round(0.59) = 1 MB, then 0 GB, so
         * "1.0 MB" is shown. 0 bytes give "0.0 KB".
         */
        public String formatSize(long bytes) {
            double b2kb = Math.round(bytes / 1024.0D);
            double kb2mb = Math.round(b2kb / 1024.0D);
            double mb2gb = Math.round(kb2mb / 1024.0D);

            if (mb2gb > 0) {
                return mb2gb + " GB";
            } else if (kb2mb > 0) {
                return kb2mb + " MB";
            } else {
                return b2kb + " KB";
            }
        }

        public List<String> getAllIds() {
            return allIds;
        }

        public void classify(List<DownloadStatus> items, List<String> availableItems) {
            for (DownloadStatus item : items) {
                // availableItems is the shown id list; items outside it, such as ones marked for
                // deletion, are skipped entirely.
                if (!availableItems.contains(item.downloadItem.mediaId)) {
                    continue;
                }
                Date savedDate = savedDates.get(item.downloadItem.mediaId);
                if (savedDate != null) {
                    long daysSinceSave = daysSince(savedDate);
                    // Both thresholds are strict: more than 7 and more than 30 whole days.
                    if (daysSinceSave > 7) {
                        weekOldBytes += item.bytesTotal;
                        olderThanWeekIds.add(item.downloadItem.mediaId);
                    }

                    if (daysSinceSave > 30) {
                        monthOldBytes += item.bytesTotal;
                        olderThanMonthIds.add(item.downloadItem.mediaId);
                    }
                }
                totalBytes += item.bytesTotal;
                allIds.add(item.downloadItem.mediaId);
            }
        }

        public List<String> getOlderThanWeekIds() {
            return olderThanWeekIds;
        }

        public List<String> getOlderThanMonthIds() {
            return olderThanMonthIds;
        }

        public String getTotalSizeText() {
            return formatSize(totalBytes);
        }

        public String getWeekOldSizeText() {
            return formatSize(weekOldBytes);
        }

        public String getMonthOldSizeText() {
            return formatSize(monthOldBytes);
        }
    }
}
