/*
 * Queries the device's videos newest first and groups them by album into a grid of albums. Tapping
 * an album swaps the same grid to three columns of that album's videos. Tapping a video sets its
 * path as the activity's OK result and finishes the activity.
 */
package com.zalrebex.zangj.screens.sms.gallery;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zalrebex.zangj.adapter.VideoFilesFoldersAdapter;
import com.zalrebex.zangj.adapter.VideoFilesThumbnailsAdapter;
import com.zalrebex.zangj.screens.sms.gallery.model.VideoEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's videos by album: a tapped album shows its videos, and a tapped video is returned
 * to the host activity's caller as the path "com.zalrebex.zangj.PHOTO_URI".
 */
public class VideoFilesFoldersFragment extends Fragment {

    /** One album: its name, its videos (newest first) and the first of them as the cover. */
    public static class AlbumEntry {
        /**
         * The first video added to the album, which is its newest, since the query sorts by
         * DATE_TAKEN descending.
         */
        public VideoEntry coverVideo;
        public String albumName;
        public List<VideoEntry> videos = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final GridView grid = new GridView(getActivity());
        final ArrayList<AlbumEntry> albums = loadAlbums();
        grid.setAdapter(new VideoFilesFoldersAdapter(getActivity(), albums));
        grid.setOnItemClickListener((parent, view, position, id) -> {
            // A copy of the album's list; the thumbnail adapter and the tap handler below both
            // index it by the same position.
            final ArrayList<VideoEntry> videos = new ArrayList<>(albums.get(position).videos);
            grid.setNumColumns(3);
            grid.setAdapter(new VideoFilesThumbnailsAdapter(getActivity(), videos));
            // Replaces the album listener, so taps from here on select videos, not albums.
            grid.setOnItemClickListener((p, v, index, i) -> {
                getActivity().setResult(android.app.Activity.RESULT_OK,
                        new Intent().putExtra("com.zalrebex.zangj.PHOTO_URI", videos.get(index).path));
                getActivity().finish();
            });
        });
        return grid;
    }

    private ArrayList<AlbumEntry> loadAlbums() {
        // Insertion order is kept, so albums appear in the order of their newest video. A
        // HashMap-based map accepts a null key, so videos with no album name share one album whose
        // name is null.
        Map<String, AlbumEntry> albums = new LinkedHashMap<>();
        String[] columns = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
        // A null cursor skips the loop, and try-with-resources does not close a null resource.
        try (Cursor cursor = getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Video.Media.DATE_TAKEN + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(1);
                AlbumEntry album = albums.get(name);
                if (album == null) {
                    album = new AlbumEntry();
                    album.albumName = name;
                    albums.put(name, album);
                }
                VideoEntry video = new VideoEntry(cursor.getString(0));
                if (album.coverVideo == null) {
                    album.coverVideo = video;
                }
                album.videos.add(video);
            }
        }
        return new ArrayList<>(albums.values());
    }
}
