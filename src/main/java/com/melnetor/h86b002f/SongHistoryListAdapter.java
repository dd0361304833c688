/*
 * ListView adapter over a caller-owned ArrayList<Song>, which it keeps rather than copies, so the
 * owner's in-place changes appear after notifyDataSetChanged. Each row is inflated from song_item
 * or recycled, then filled with title, artist and time, and its image goes to ImageLoader.
 */
package com.melnetor.h86b002f;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        this.ctx = context;
        this.objects = songs;
        lInflater = (LayoutInflater) this.ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader();
        // Each adapter gets a fresh ImageLoader with its cache cleared.
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        // A position past the list end leaves the row as inflated or recycled.
        if (position < this.getCount()) {
            Song song = this.getSong(position);

            if(song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);
                // imageUrl is empty outside live mode. It is passed to ImageLoader together with
                // the avatar drawable.
                imageLoader.DisplayImage(song.imageUrl, view.findViewById(R.id.songImage), R.drawable.avatar);
            }
        }

        return view;
    }

    // песня по позиции
    Song getSong(int position) {
        return (Song) getItem(position);
    }

}
