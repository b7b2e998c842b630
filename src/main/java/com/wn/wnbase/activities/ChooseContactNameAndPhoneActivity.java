/*
 * Lets the user pick a phone contact and returns its name and number to the caller. Each entry
 * from ContactReader is one string with name and number joined by a bar. The tap handler splits
 * that string and finishes with result code 130.
 */
package com.wn.wnbase.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.wn.wnbase.util.ContactReader;

import java.util.List;

/** Lists the phone contacts; a tap returns result 130 with key_name and key_phone. */
public class ChooseContactNameAndPhoneActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setDisplayHomeAsUpEnabled(true);
        final List<String> contacts = ContactReader.getContactNames(this);
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, contacts));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = contacts.get(position);
                // The split is at the first bar: "A|123" gives the name "A" and the phone "123".
                int bar = entry.indexOf('|');
                Intent data = new Intent();
                data.putExtra("key_name", entry.substring(0, bar));
                data.putExtra("key_phone", entry.substring(bar + 1));
                // The caller recognises this result by code 130, not by RESULT_OK.
                setResult(130, data);
                finish();
            }
        });
        setContentView(listView);
    }
}
