/*
 * Reads the package's own manifest once in onCreate and keeps the matching screens and their
 * titles in two lists built in step, so that a tap's list position picks the activity to start by
 * its class name.
 */
package com.jalrizo.bngjtdgjjdnme;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists every audio screen that the manifest declares, by its title, and opens the
 * one chosen. Each screen names this activity as its parent, so Up returns here.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private final List<ActivityInfo> screens = new ArrayList<ActivityInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> titles = new ArrayList<String>();
        try {
            ActivityInfo[] activities = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                // A plain prefix test on the full class name: for example, package.AudioPlayer
                // matches while package.MainActivity does not, so the launcher never lists itself.
                if (info.name.startsWith(getPackageName() + ".Audio")) {
                    screens.add(info);
                    titles.add(getString(info.labelRes));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of this app's own package that fails is rethrown unchecked, so onCreate
            // ends rather than going on to show a list.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes titles in the adapter, and screens holds the same entries in the
        // same order.
        startActivity(new Intent().setComponent(
                new ComponentName(this, screens.get(position).name)));
    }
}
