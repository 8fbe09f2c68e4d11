/*
 * Builds the home screen's list from the app's own manifest: onCreate collects every declared
 * activity except this one, keeping class names and labels in two parallel lists, and a tap starts
 * the class at the tapped position.
 */
package com.mivorio.dev722938.app820717;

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
 * The app's home: lists every audio screen of the manifest by its label and opens the one chosen.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    final List<String> screenClasses = new ArrayList<>();
    final List<String> screenTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);

        PackageManager packageManager = getPackageManager();
        try {
            ActivityInfo[] activities = packageManager
                    .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo activity : activities) {
                    // Skipping this activity keeps the home screen from listing itself. Both lists
                    // grow together, so one position indexes the same screen in each.
                    if (!activity.name.equals(getClass().getName())) {
                        screenClasses.add(activity.name);
                        screenTitles.add(activity.loadLabel(packageManager).toString());
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // When the package lookup fails, both lists stay empty and the screen still sets up an
            // empty list.
            e.printStackTrace();
        }

        ListView list = (ListView) findViewById(R.id.screens);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, screenTitles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches screenClasses because the adapter shows screenTitles, which were
        // filled in the same order.
        startActivity(new Intent().setClassName(this, screenClasses.get(position)));
    }
}
