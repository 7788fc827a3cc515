// Stand-in for MediaItemConverter of ExoPlayer's Cast extension
// (com.google.android.exoplayer:extension-cast), which is not served; only the members the app calls.
package com.google.android.exoplayer2.ext.cast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.gms.cast.MediaQueueItem;

public interface MediaItemConverter {
    MediaQueueItem toMediaQueueItem(MediaItem mediaItem);

    MediaItem toMediaItem(MediaQueueItem mediaQueueItem);
}
