/*
 * Shows every activity declared in the app's own package except this one, in a ListView built in
 * code and labelled as the manifest labels them; a tap starts the chosen activity by its class
 * name. Class names and labels are added in the same loop, so one position indexes both lists.
 */
package com.obmeren.badshahheartless;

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

/** The app's start: lists the manifest's other activities by label and opens the tapped one. */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<String> classNames = new ArrayList<>();
        List<CharSequence> labels = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // Skipped so the launcher never lists itself.
                if (!info.name.equals(getClass().getName())) {
                    classNames.add(info.name);
                    labels.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for this app's own package, so the failure is rethrown unchecked and
            // ends onCreate.
            throw new IllegalStateException(e);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes classNames as well as the adapter's labels, since both
                // lists grew in step.
                startActivity(new Intent().setClassName(LauncherActivity.this, classNames.get(position)));
            }
        });
        setContentView(list);
    }
}
