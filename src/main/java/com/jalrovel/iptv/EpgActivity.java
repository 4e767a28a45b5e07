package com.jalrovel.iptv;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The guide screen: loads the stored EPG URL(s) (comma-separated; the first source that yields
 * programmes wins) off the UI thread and lists the programmes in start order, or says in epgEmpty
 * why there are none.
 */
public class EpgActivity extends AppCompatActivity {
    private ListView epgList;
    private TextView epgEmpty;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);
        epgList = findViewById(R.id.epgList);
        epgEmpty = findViewById(R.id.epgEmpty);
        String stored = new LocalStore(this).epgUrl();
        if (stored.trim().isEmpty()) {
            epgEmpty.setText("No hay guía EPG. La lista no indica ninguna (url-tvg).");
            return;
        }
        new Thread(() -> {
            for (String candidate : stored.split("[,;]")) {
                if (candidate.trim().isEmpty()) continue;
                try {
                    ArrayList<EpgProgram> programs = EpgParser.fetch(candidate.trim());
                    programs.sort((a, b) -> Long.compare(a.start, b.start));
                    SimpleDateFormat day = new SimpleDateFormat("EEE HH:mm", Locale.getDefault());
                    SimpleDateFormat time = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    ArrayList<String> rows = new ArrayList<>();
                    for (EpgProgram p : programs) {
                        String channel = p.channelName == null || p.channelName.isEmpty() ? p.channelId : p.channelName;
                        rows.add(day.format(new Date(p.start)) + "–" + time.format(new Date(p.end)) + "   " + channel + "   " + p.title);
                    }
                    runOnUiThread(() -> {
                        epgEmpty.setVisibility(View.GONE);
                        epgList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                    });
                    return;
                } catch (Exception ignored) {
                }
            }
            runOnUiThread(() -> epgEmpty.setText("No se pudo cargar la guía EPG."));
        }).start();
    }
}
