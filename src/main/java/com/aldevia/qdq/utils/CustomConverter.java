package com.aldevia.qdq.utils;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ext.cast.MediaItemConverter;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaQueueItem;

/**
 * The video screens build the Cast queue item themselves and carry it as the MediaItem's tag;
 * this hands it over as it is, and wraps a queue item back into a MediaItem.
 */
public class CustomConverter implements MediaItemConverter {

    @Override
    public MediaQueueItem toMediaQueueItem(MediaItem mediaItem) {
        return (MediaQueueItem) mediaItem.playbackProperties.tag;
    }

    @Override
    public MediaItem toMediaItem(MediaQueueItem mediaQueueItem) {
        MediaInfo mediaInfo = mediaQueueItem.getMedia();
        return new MediaItem.Builder()
                .setUri(mediaInfo.getContentId())
                .setMimeType(mediaInfo.getContentType())
                .setTag(mediaQueueItem)
                .build();
    }
}
