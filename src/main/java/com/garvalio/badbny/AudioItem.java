/*
 * Holds one playlist track's title, URL, description and track type in final fields; the player
 * screen lists the title and loads the URL.
 */
package com.garvalio.badbny;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public final String title;
    public final String url;
    public final String description;
    public final String trackType;

    public AudioItem(String title, String url, String description, String trackType) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.trackType = trackType;
    }
}
