/*
 * Builds a menu from a string array of class names, each given a title found by resource name at
 * run time, and on a tap loads the named class by reflection. The classNames field links the two
 * steps: onCreate fills it, and the click position indexes it, so the list rows must stay in the
 * array's order.
 */
package com.mivorio.dev662530.app842556;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The start screen: lists the entries of activity_000_classes by their titles
 * (R.string.NAME_activity_title) and opens the tapped one. An activity starts by an Intent; any
 * other entry (Market269327) runs through its runIntent(Context).
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // A zero id means no string with that name exists, so the row falls back to the bare
            // class name.
            int titleId = getResources().getIdentifier(classNames[i] + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : classNames[i];
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Entries are looked up relative to getPackageName(), so each must sit directly in
            // that package.
            Class<?> entry = Class.forName(getPackageName() + "." + classNames[position]);
            if (Activity.class.isAssignableFrom(entry)) {
                startActivity(new Intent(this, entry));
            } else {
                // A non-activity entry needs a public no-argument constructor and a public
                // runIntent(Context); reflection failures land in the catch below.
                entry.getMethod("runIntent", Context.class).invoke(entry.newInstance(), this);
            }
        } catch (Exception e) {
            // Any failure, including an exception thrown while starting or running the entry, only
            // shows a short toast.
            Toast.makeText(this, R.string.unable_to_open_screen, Toast.LENGTH_SHORT).show();
        }
    }
}
