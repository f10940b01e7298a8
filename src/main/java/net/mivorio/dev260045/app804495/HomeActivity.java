/*
 * Reads two parallel resource arrays of class names and titles, keeps only the classes that
 * resolve, and shows their titles in a plain list. The screens list and the adapter's titles stay
 * index-aligned, so a tap's row position maps straight back to the class to start.
 */
package net.mivorio.dev260045.app804495;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The launcher's home screen: lists the Radio screens in the build by title and opens the tapped one.
 * It is the parent that R.array.activity_000_classes names.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Entry i is the class for row i of the list, so onItemClick can index it by position.
     */
    private final List<Class<?>> screens = new ArrayList<Class<?>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] classes = getResources().getStringArray(R.array.home_screen_classes);
        String[] titles = getResources().getStringArray(R.array.home_screen_titles);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < classes.length; i++) {
            try {
                // forName runs before either add, so a missing class skips both its class and its
                // title. With three names where the second is absent, rows 0 and 1 start the first
                // and third classes.
                screens.add(Class.forName(classes[i]));
                shown.add(titles[i]);
            } catch (ClassNotFoundException e) {
                // not in the build
            }
        }
        ListView list = new ListView(this);
        list.setId(android.R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shown));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent(this, screens.get(position)));
    }
}
