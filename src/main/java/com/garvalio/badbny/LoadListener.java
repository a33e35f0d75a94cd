package com.garvalio.badbny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hears AudioCacheService's local broadcasts for one track's URL and tells its ItemLoadListener
 * how the track's load ends: loaded (DOWNLOADED or ALREADY_IN_CACHE), or a status code: -1 an
 * error, -2 a cancelled download, -3 a download that could not start. onEnd runs after each end.
 */
class LoadListener extends BroadcastReceiver {
    interface ItemLoadListener {
        void onItemLoaded(LoadResult result);

        void onLoadStatus(String message, int code);
    }

    private final Context context;
    private final String url;
    private final ItemLoadListener listener;
    private final Runnable onEnd;

    /**
     * onEnd runs once for each load that ends.
     */
    LoadListener(Context context, String url, ItemLoadListener listener, Runnable onEnd) {
        this.context = context;
        this.url = url;
        this.listener = listener;
        this.onEnd = onEnd;
    }

    /**
     * Listens, then asks the cache for the track; a download that cannot start (offline) ends
     * the load at once.
     */
    void load(AudioCacheService service) {
        IntentFilter filter = new IntentFilter("com.garvalio.badbny.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.garvalio.badbny.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.garvalio.badbny.AudioCache.broadcast.ERROR");
        filter.addAction("com.garvalio.badbny.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registration comes before the request, so an answer sent while download() runs is heard.
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        // false means no download started. The receiver is removed and the load is ended here
        // instead.
        if (!service.download(url, false, false, null)) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            listener.onLoadStatus(context.getString(R.string.status_offline), -3);
            onEnd.run();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // DOWNLOADED and ALREADY_IN_CACHE name the track in FROM_URI; ERROR and STATUS_CHANGE in FILE.
        boolean loaded = url.equals(intent.getStringExtra("com.garvalio.badbny.extra.FROM_URI"));
        boolean forUrl = url.equals(intent.getStringExtra("com.garvalio.badbny.extra.FILE"));
        boolean error = forUrl && "com.garvalio.badbny.AudioCache.broadcast.ERROR".equals(intent.getAction());
        String status = intent.getStringExtra("com.garvalio.badbny.extra.STATUS");
        boolean cancelled = forUrl && "CANCELLED".equals(status);
        // Broadcasts for other URLs, and other statuses, are ignored, and the receiver stays
        // registered.
        if (loaded || error || cancelled) {
            // Unregistering first keeps a later broadcast for the same URL from ending the load a
            // second time.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // When more than one condition holds, loaded wins over error, and error wins over
            // cancelled.
            if (loaded) {
                listener.onItemLoaded(new LoadResult(intent.getStringExtra("com.garvalio.badbny.extra.TO_PATH")));
            } else if (error) {
                listener.onLoadStatus(intent.getStringExtra("com.garvalio.badbny.extra.ERROR_MESSAGE"), -1);
            } else {
                // Here the message is the status text itself, "CANCELLED".
                listener.onLoadStatus(status, -2);
            }
            onEnd.run();
        }
    }
}
