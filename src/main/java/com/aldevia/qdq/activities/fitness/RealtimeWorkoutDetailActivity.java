/*
 * Shows the details of one real-time workout and lets the user favourite it, share it, start it,
 * and download, cancel or delete an offline copy of its HLS video. Each onResume reloads the
 * workout from the launching intent, then setupWorkout fills the views and setupDownload picks
 * which download controls are visible. A download runs on a background thread and outlives any one
 * screen, so the in-flight workout, the downloader and the screen currently in front are held in
 * static fields. The progress listener and error handlers update whichever screen is current, or
 * fall back to a toast through the application context.
 */
package com.aldevia.qdq.activities.fitness;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.offline.DownloadException;
import com.google.android.exoplayer2.offline.Downloader;
import com.google.android.exoplayer2.offline.StreamKey;
import com.google.android.exoplayer2.source.hls.offline.HlsDownloader;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.aldevia.qdq.MyApplication;
import com.aldevia.qdq.R;
import com.aldevia.qdq.activities.BaseNavBarActivity;
import com.aldevia.qdq.activities.account.TwoButtonPopupDialog;
import com.aldevia.qdq.model.RealTimeWorkout;
import com.aldevia.qdq.utils.DataManager;
import com.aldevia.qdq.utils.UserInterfaceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

public class RealtimeWorkoutDetailActivity extends BaseNavBarActivity {

    private ImageButton favouriteButton;
    private TextView title;
    private TextView subTitle;
    private ImageView topImageView;

    private View timeContainer;
    private TextView timeTextView;

    private View downloadContainer;
    private View downloadButton;
    private View downloadSpinner;
    private View deleteDownloadButton;
    private View cancelDownloadButton;
    private ProgressBar downloadProgress;
    private TextView downloadProgressLabel;

    private RealTimeWorkout realtimeWorkout;

    /**
     * Set in onResume and cleared in onPause, so background download callbacks touch views only on
     * a screen that is in the foreground; null means no screen is showing.
     */
    private static RealtimeWorkoutDetailActivity CURRENT_ACTIVITY_OBJECT = null;

    //Download
    private static RealTimeWorkout downloadingRTW = null;
    /**
     * Last reported percentage, 0 to 100. It belongs to the instance that started the download
     * because the listener reads it through RealtimeWorkoutDetailActivity.this.
     */
    private double downloadPercent = 0;
    public static SimpleCache cache = null;
    /**
     * The most recently started downloader. The error handler compares against it to ignore
     * failures from a download that a newer one has replaced.
     */
    private static HlsDownloader hlsDownloader = null;
    /**
     * Called on the download thread. The percentage is stored first, and the views are changed
     * only on the UI thread.
     */
    private Downloader.ProgressListener progressListener = new Downloader.ProgressListener() {
        @Override
        public void onProgress(long contentLength, long bytesDownloaded, float percentDownloaded) {
            downloadPercent = (double)percentDownloaded;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reaching exactly 100 marks completion. The workout is recorded as downloaded
                    // and cleared from downloadingRTW before setupDownload runs, so the screen
                    // switches to the delete button instead of the progress bar.
                    if (percentDownloaded == 100) {
                        DataManager.getSharedInstance(RealtimeWorkoutDetailActivity.this).addDownloadedVideo(RealtimeWorkoutDetailActivity.this, downloadingRTW);
                        downloadingRTW = null;

                        if (CURRENT_ACTIVITY_OBJECT != null) {
                            CURRENT_ACTIVITY_OBJECT.setupDownload();
                        }
                    }
                    else {
                        // Progress is drawn on whatever screen is current, which may differ from
                        // the instance that started the download. For example, 42.7 percent is
                        // cast to 42 and shown as "42%".
                        if (CURRENT_ACTIVITY_OBJECT != null && CURRENT_ACTIVITY_OBJECT.downloadProgress != null) {
                            CURRENT_ACTIVITY_OBJECT.downloadProgress.setProgress((int)RealtimeWorkoutDetailActivity.this.downloadPercent);
                            CURRENT_ACTIVITY_OBJECT.downloadProgressLabel.setText((int) RealtimeWorkoutDetailActivity.this.downloadPercent + "%");
                        }
                    }
                }
            });
        }
    };

    //====================================================================================================================================================
    //====================================================================================================================================================
    //====================================================================================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_realtime_workout_detail);

        downloadContainer = (findViewById(R.id.RealTimeWorkoutDownloadContainer));
        downloadButton = (findViewById(R.id.RealTimeWorkoutDownloadButton));
        downloadSpinner = (findViewById(R.id.RealTimeWorkoutDownloadSpinner));
        deleteDownloadButton = (findViewById(R.id.RealTimeWorkoutDeleteDownloadButton));
        cancelDownloadButton = (findViewById(R.id.RealTimeWorkoutCancelDownloadButton));
        downloadProgress = (ProgressBar)findViewById(R.id.RealTimeWorkoutDownloadProgress);
        downloadProgressLabel = (TextView)findViewById(R.id.RealTimeWorkoutDownloadProgressLabel);

        favouriteButton = (ImageButton)findViewById(R.id.FavouriteButton);
        title = (TextView)findViewById(R.id.RecipeTitle);
        subTitle = (TextView)findViewById(R.id.RecipeSubTitle);
        topImageView = (ImageView) findViewById(R.id.RecipeTopImage);

        timeContainer = (findViewById(R.id.RecipeTimeContainer));
        timeTextView = (TextView)findViewById(R.id.RecipeTime);
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    //====================================================================================================================================================
    @Override
    protected void onResume() {
        super.onResume();

        // Registering here, before setupWorkout, lets callbacks that arrive while this screen is
        // visible refresh it.
        CURRENT_ACTIVITY_OBJECT = this;

        // The workout is read again on every resume. If the intent has no workout, setupWorkout
        // returns early and leaves the views unfilled.
        realtimeWorkout = (RealTimeWorkout)getIntent().getSerializableExtra("realtimeWorkout");

        setupWorkout();
    }

    public void showShare(View view) {
        // Only the workout argument is filled in; the other share targets are passed as null and
        // the flag as false.
        showShare(null, null, realtimeWorkout, null,null,null, false);
    }

    @Override
    public void onPause() {
        super.onPause();

        CURRENT_ACTIVITY_OBJECT = null;
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void toggleFavourite(View view) {
        // Flips the stored favourite state, then redraws the heart icon from the new state held by
        // DataManager.
        DataManager.getSharedInstance(this).toggleFavouriteRealtimeWorkout(this, realtimeWorkout);
        setupFavourite();
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void startSession(View view) {
        showRealtimeWorkout(realtimeWorkout);
    }

    private void setupFavourite() {
        favouriteButton.setImageResource(DataManager.getSharedInstance(this).isFavouriteRealtimeWorkout(realtimeWorkout) ? R.drawable.like_on : R.drawable.like_off);
    }

    @Override
    protected ImageButton getButtonToHighlight() {
        return nav1Button;
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    private void setupWorkout() {
        // Every step below dereferences realtimeWorkout, so a missing intent extra stops here.
        if (realtimeWorkout == null) {
            return;
        }

        setupDownload();
        
        title.setText(realtimeWorkout.getName());
        setupFavourite();

        // With a trainer named A the subtitle becomes "with A  |  " followed by the formatted post
        // date. Without a trainer or name it starts directly with the separator.
        String subTitleStr = (realtimeWorkout.getTrainer() != null && UserInterfaceUtils.isNotBlank(realtimeWorkout.getTrainer().getName())) ? "with " + realtimeWorkout.getTrainer().getName() : "";
        subTitleStr = subTitleStr + "  |  " + UserInterfaceUtils.localUserDateFormatter.format(realtimeWorkout.getDatePosted());

        subTitle.setText(subTitleStr);

        // The time row is hidden and cleared first, then shown only for a positive time, so a zero
        // or negative time leaves it hidden.
        timeTextView.setText("");
        timeContainer.setVisibility(View.GONE);
        if (realtimeWorkout.time > 0) {
            timeContainer.setVisibility(View.VISIBLE);
            timeTextView.setText(UserInterfaceUtils.prettyTimeString2(realtimeWorkout.time + ""));
        }

        UserInterfaceUtils.safeSetImage(this, topImageView, realtimeWorkout.getImageUrl());
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void deleteDownload(View View) {
        // Confirming removes every trace of the download in turn: the cached HLS data, the cache
        // entry under the URL's cache key, and the DataManager record. The screen then returns to
        // the download button.
        TwoButtonPopupDialog dialog = new TwoButtonPopupDialog(this,
                "Are you sure you want to delete this download?", "", "DELETE DOWNLOAD", "DELETE") {
            @Override
            protected void pressConfirm() {
                // Called so that TrainerFullListActivity.cache is ready before the remove factory
                // uses it.
                TrainerFullListActivity.getCache(RealtimeWorkoutDetailActivity.this);
                // This factory has no upstream source because it is only used to remove data that
                // is already cached.
                CacheDataSource.Factory removeFactory = new CacheDataSource.Factory();
                removeFactory.setCache(TrainerFullListActivity.cache);
                try {
                    new HlsDownloader(new MediaItem.Builder()
                            .setUri(Uri.parse(realtimeWorkout.getVideoHlsUrl()))
                            .build(), removeFactory).remove();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String cacheKey = UserInterfaceUtils.getCacheKey(realtimeWorkout.getVideoHlsUrl());
                TrainerFullListActivity.cache.removeResource(cacheKey);
                DataManager.getSharedInstance(RealtimeWorkoutDetailActivity.this).removeDownloadedVideo(RealtimeWorkoutDetailActivity.this, realtimeWorkout);
                setupDownload();
            }
        };

        // transparent popup window background
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        dialog.show();
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void cancelDownload(View view) {
        // hlsDownloader is not cleared here. Clearing downloadingRTW makes the background error
        // handlers return early, so the user sees no error alert for a cancelled download.
        if (hlsDownloader != null) {
            try {
                hlsDownloader.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        downloadingRTW = null;
        // With downloadingRTW null and no stored download, this shows the download button again.
        setupDownload();
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void downloadVideo(View view) {

        // Asks for confirmation first. Only the DOWNLOAD button leads to confirmDownloadVideo.
        TwoButtonPopupDialog dialog = new TwoButtonPopupDialog(this,
                "DOWNLOAD", "Downloading this workout will take up storage on your device, please delete any completed workouts to manage storage. We recommend downloading on wifi.",
                "DOWNLOAD", "CLOSE") {
            @Override
            protected void pressConfirm() {

                RealtimeWorkoutDetailActivity.this.confirmDownloadVideo();
            }
        };

        // transparent popup window background
        dialog.getWindow().setBackgroundDrawable(null);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);

        dialog.show();
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    public void confirmDownloadVideo() {
        //Download video.
        RealtimeWorkoutDetailActivity.cache = TrainerFullListActivity.getCache(this);

        DefaultHttpDataSource.Factory dataSourceFactory =
                new DefaultHttpDataSource.Factory();
        dataSourceFactory.setUserAgent("ExoPlayer");

        CacheDataSource.Factory cacheDataSourceFactory =
                new CacheDataSource.Factory();
        cacheDataSourceFactory.setCache(TrainerFullListActivity.cache);
        // With this flag a read waits while the cache key is locked instead of going to the
        // network without caching.
        cacheDataSourceFactory.setFlags(CacheDataSource.FLAG_BLOCK_ON_CACHE);
        cacheDataSourceFactory.setUpstreamDataSourceFactory(dataSourceFactory);

        // Stream keys selecting the renditions to download
        List<StreamKey> streamKeys = new ArrayList<>();
        // Picks the first stream in group 0 and the first stream in group 1 of the playlist, so
        // only those entries are fetched.
        streamKeys.add(new StreamKey(0, 0));
        streamKeys.add(new StreamKey(1, 0));

        // Stops any earlier download and clears its workout before this one takes over the shared
        // static fields.
        cancelDownload(null);

        HlsDownloader downloader = new HlsDownloader(new MediaItem.Builder()
                .setUri(Uri.parse(realtimeWorkout.getVideoHlsUrl()))
                .setStreamKeys(streamKeys)

                .build(),
                cacheDataSourceFactory);
        // The background thread runs the local downloader. The static field tracks the current one.
        hlsDownloader = downloader;

        // Setting these before setupDownload at the end makes the screen show 0 percent and the
        // cancel button straight away.
        downloadingRTW = realtimeWorkout;
        downloadPercent = 0;

        //Delete already saved files.
        try {
            // Removing data already saved for this item, and then its cache key below, means the
            // download starts from an empty cache instead of a partial earlier copy.
            downloader.remove();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String cacheKey = UserInterfaceUtils.getCacheKey(downloadingRTW.getVideoHlsUrl());
        RealtimeWorkoutDetailActivity.cache.removeResource(cacheKey);

        RealtimeWorkoutDetailActivity.cache.getKeys();

        // start the download on a background thread after a delay
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Progress is reported through progressListener, which handles
                            // completion at 100 percent.
                            downloader.download(progressListener);

                        } catch (DownloadException e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A null here means the download was cancelled or another
                                    // failure was already handled, so no message is shown.
                                    if (downloadingRTW == null) {
                                        return;
                                    }

                                    downloadingRTW = null;

                                    String reason = e.getLocalizedMessage();

                                    // The alert needs a visible screen. Otherwise, if the
                                    // application instance exists, the reason is shown as a toast.
                                    if (CURRENT_ACTIVITY_OBJECT != null) {
                                        CURRENT_ACTIVITY_OBJECT.setupDownload();
                                        UserInterfaceUtils.showAlertDialogMessage(CURRENT_ACTIVITY_OBJECT, "Error Downloading", reason, "OK");
                                    } else {
                                        if (MyApplication.THIS != null) {
                                            UserInterfaceUtils.showToastMessage(MyApplication.THIS, "Error Downloading: " + reason);
                                        }
                                    }

                                    e.printStackTrace();
                                }
                            });
                        } catch (Exception e) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // This skips failures when the download was cancelled or when
                                    // a newer download has replaced this downloader in the static
                                    // field.
                                    if (downloadingRTW == null || hlsDownloader != downloader) {
                                        return;
                                    }

                                    // A cancellation ends quietly and leaves downloadingRTW as it
                                    // is, since cancelDownload has already cleared it.
                                    if (e instanceof CancellationException) {
                                        return;
                                    }

                                    downloadingRTW = null;

                                    String reason = e.getLocalizedMessage();

                                    if (CURRENT_ACTIVITY_OBJECT != null) {
                                        CURRENT_ACTIVITY_OBJECT.setupDownload();
                                        UserInterfaceUtils.showAlertDialogMessage(CURRENT_ACTIVITY_OBJECT, "Error Downloading", reason, "OK");
                                    } else {
                                        if (MyApplication.THIS != null) {
                                            UserInterfaceUtils.showToastMessage(MyApplication.THIS, "Error Downloading: " + reason);
                                        }
                                    }

                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                });
                thread.start();
            }
        }, 1000);

        // Runs right away, before the timer fires, so the progress state appears without waiting
        // for the first progress callback.
        setupDownload();
    }

    //====================================================================================================================================================
    //====================================================================================================================================================
    private void setupDownload() {
        // Without an HLS URL the whole download area is hidden, but the buttons inside are still
        // set below.
        downloadContainer.setVisibility(UserInterfaceUtils.isBlank(realtimeWorkout.getVideoHlsUrl()) ? View.GONE : View.VISIBLE);

        boolean hasDownload = DataManager.getSharedInstance(this).hasDownload(this, realtimeWorkout.getVideoHlsUrl());

        // Every control is first reset to the default state of only the download button being
        // visible. The branches below then turn on the controls for one of two states, so controls
        // from an earlier state never stay visible.
        downloadButton.setVisibility(View.VISIBLE);
        deleteDownloadButton.setVisibility(View.GONE);
        cancelDownloadButton.setVisibility(View.GONE);
        downloadSpinner.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        downloadProgressLabel.setVisibility(View.GONE);

        // A finished download takes priority over an active one, so a completed video always shows
        // the delete button.
        if (hasDownload) {
            downloadButton.setVisibility(View.GONE);
            deleteDownloadButton.setVisibility(View.VISIBLE);
        }
        else if (downloadingRTW != null && realtimeWorkout.getId().equals(downloadingRTW.getId())) {
            downloadButton.setVisibility(View.GONE);

            // INVISIBLE rather than GONE keeps the spinner's space in the layout while the
            // progress bar is shown.
            downloadSpinner.setVisibility(View.INVISIBLE);
            downloadProgress.setVisibility(View.VISIBLE);
            downloadProgressLabel.setVisibility(View.VISIBLE);
            downloadProgress.setProgress((int)downloadPercent);
            downloadProgressLabel.setText((int)downloadPercent + "%");

            cancelDownloadButton.setVisibility(View.VISIBLE);
        }
    }
}
