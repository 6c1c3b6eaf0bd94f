/*
 * The folder is read once in onCreate: its .mp4 names fill the adapter, and the same array later
 * turns a tapped position into the file handed to an ACTION_VIEW intent.
 */
package com.obnobex.harlemshakecreator;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists the videos made so far, the .mp4 files in harlemshake/, by name. A tap plays one in the
 * system player.
 */
public class ViewVideos extends ListActivity {

    File dir;
    String[] names;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dir = new File(Environment.getExternalStorageDirectory() + "/harlemshake");
        names = dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                // Case-sensitive suffix test: a file named A.MP4 is not listed.
                return name.endsWith(".mp4");
            }
        });
        // list() gives null while the folder does not exist yet
        if(names == null) {
            names = new String[0];
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // position indexes names directly, so files added or removed after onCreate are not seen
        // until the activity is created again.
        intent.setDataAndType(Uri.fromFile(new File(dir, names[position])), "video/mp4");
        startActivity(intent);
    }
}
