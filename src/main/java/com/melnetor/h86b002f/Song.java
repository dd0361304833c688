/*
 * Holds one song-history row's title, artist, image URLs and time; note that the constructor takes
 * time last.
 */
package com.melnetor.h86b002f;

public class Song {
    String title, artist, imageUrl, time, bigImageUrl;

    Song(String _title, String _artist, String _image, String _bigImage, String _time) {
        this.title = _title;
        this.artist = _artist;

        this.time = _time;

        this.imageUrl = _image;
        this.bigImageUrl = _bigImage;
    }

}
