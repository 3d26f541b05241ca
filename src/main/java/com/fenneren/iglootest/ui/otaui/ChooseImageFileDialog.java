/*
 * Builds the file list once, in onCreate, keeping each File in mFiles in the same order as its
 * adapter row. A tap looks up the File by row position and hands its path back to the caller
 * before finishing.
 */
package com.fenneren.iglootest.ui.otaui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.fenneren.iglootest.R;

/**
 * Lists the files of the folder in "CURRENT_PATH" that end with the extension in
 * "FILTERTYPE_FILTER". Picking one returns its path as "RETURN_PATH_RESULT".
 */
public class ChooseImageFileDialog extends Activity {
    private final String Tag = "ChooseImageFileDialog";

    private final ArrayList<File> mFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ota_choose_file);

        // Both extras must be present: a null path or filter would make the File constructor or
        // endsWith throw.
        File folder = new File(getIntent().getStringExtra("CURRENT_PATH"));
        String filter = getIntent().getStringExtra("FILTERTYPE_FILTER");
        ((TextView) findViewById(R.id.ota_path_tv)).setText(folder.getPath());

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        // listFiles gives null when the folder is not a readable directory; the list then stays
        // empty and the empty view shows.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                // Only the file name is lowercased, so IMG.BIN matches a filter of .bin, but a
                // filter with capitals matches nothing; folders are skipped.
                if (f.isFile() && f.getName().toLowerCase().endsWith(filter)) {
                    mFiles.add(f);
                    adapter.add(f.getName());
                }
            }
        }

        ListView filesLv = (ListView) findViewById(R.id.ota_files_lv);
        filesLv.setEmptyView(findViewById(R.id.ota_no_files_tv));
        filesLv.setAdapter(adapter);
        filesLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra("RETURN_PATH_RESULT", mFiles.get(position).getPath());
                // Leaving by Back instead gives the caller RESULT_CANCELED with no path.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
