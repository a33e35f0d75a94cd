package com.garvalio.badbny;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * The app's start in Robolectric, as Android would run it (not one of the tests: README tells how
 * to run it, with the track server's stand-in up): launches AudioplayerActivity, plays the host's
 * part, taps the first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartRun {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Runs the AudioCacheService work that the launch queued, before the playlist is read.
        host.run();

        // Robolectric's MediaPlayer plays what is registered with it, as a device's decoder reads
        // the tracks' files in the audio cache.
        AudioCacheService cache = host.get(AudioCacheService.class);
        for (AudioItem track : AudioplayerPlaylistManager.getCurrentPlaylist().tracks) {
            File file = new File(cache.getCacheDirectory(), cache.getItemName(track.url));
            // Robolectric's MediaInfo(1000, 0) gives a duration of 1000 ms and no preparation
            // delay. Without it the shadow has no info for that file.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }

        ListView tracks = (ListView) activity.findViewById(R.id.tracks);
        // Taps the first row. No view is passed.
        tracks.performItemClick(null, 0, 0);
        // Runs the download and playback that the tap started.
        host.run();

        ListAdapter titles = tracks.getAdapter();
        for (int i = 0; i < titles.getCount(); i++) {
            System.out.println("Track: " + titles.getItem(i));
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status)).getText());
    }
}
