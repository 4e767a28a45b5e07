/*
 * Runs the main channel screen of a playlist player. It restores a cached M3U playlist and licence
 * state from LocalStore, then registers the device and syncs status and playlist from the server
 * on background threads, which hand results back through runOnUiThread before touching views. The
 * category buttons, group spinner, favorites checkbox and sort button all lead to renderChannels,
 * which rebuilds the list adapter each time. An expired or blocked state clears the playlist and
 * shows the activation button in place of the upload button. The update check installs a
 * downloaded APK only when its package name and signatures match the running app.
 */
package com.jalrovel.iptv;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private RecyclerView channelList;
    private TextView emptyText;
    private TextView deviceText;
    private TextView listTitle;
    private Spinner groupSpinner;
    private CheckBox favoritesOnly;
    private LocalStore store;
    private ApiClient api;
    /**
     * allChannels holds the whole parsed playlist, and visibleChannels is the filtered and sorted
     * subset given to the adapter. Both are changed in setChannels, renderChannels and
     * showExpiredState, which the code runs on the UI thread.
     */
    private final ArrayList<Channel> allChannels = new ArrayList<>();
    private final ArrayList<Channel> visibleChannels = new ArrayList<>();
    /**
     * 0 keeps playlist order, 1 sorts A-Z and 2 sorts Z-A, cycled by the sort button.
     */
    private int sortMode = 0;
    /**
     * status and expiresAt are written by applyStatus on a background thread and read on the UI
     * thread; expiresAt 0 means no known expiry, so only status can then mark the device expired.
     */
    private String status = "trial";
    private long expiresAt = 0;
    private String pairingUrl = "";
    /**
     * Compared with Channel.category, except ALL and FAVORITES, which renderChannels treats as
     * pseudo-categories.
     */
    private String category = "ALL";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        View root = findViewById(R.id.mainRoot);
        // Pads only the top and bottom by the system bar insets and keeps the existing left and
        // right padding.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets s = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(v.getPaddingLeft(), s.top, v.getPaddingRight(), s.bottom);
            return insets;
        });
        store = new LocalStore(this);
        api = new ApiClient(this);
        channelList = findViewById(R.id.channelList);
        emptyText = findViewById(R.id.emptyText);
        deviceText = findViewById(R.id.deviceText);
        listTitle = findViewById(R.id.listTitle);
        groupSpinner = findViewById(R.id.groupSpinner);
        favoritesOnly = findViewById(R.id.favoritesOnly);
        channelList.setLayoutManager(new LinearLayoutManager(this));
        findViewById(R.id.uploadButton).setOnClickListener(v -> openUploadPage());
        findViewById(R.id.infoButton).setOnClickListener(v -> showDeviceDialog());
        findViewById(R.id.refreshButton).setOnClickListener(v -> syncFromServer());
        findViewById(R.id.epgButton).setOnClickListener(v -> startActivity(new Intent(this, EpgActivity.class)));
        findViewById(R.id.activateButton).setOnClickListener(v -> openActivation());
        // ids and cats are parallel arrays: the button at index i sets category to cats[i], so
        // both arrays must keep the same length and order.
        int[] ids = {R.id.catAll,R.id.catLive,R.id.catMovies,R.id.catSeries,R.id.catFavorites};
        String[] cats = {"ALL","LIVE TV","MOVIES","SERIES","FAVORITES"};
        for (int i=0;i<ids.length;i++) {
            // A per-iteration copy is needed because the lambda can only capture an effectively
            // final variable.
            String c = cats[i];
            findViewById(ids[i]).setOnClickListener(v -> { category = c; renderChannels(); });
        }
        findViewById(R.id.sortButton).setOnClickListener(v -> {
            sortMode = (sortMode + 1) % 3;
            ((Button)v).setText(sortMode==0 ? "ORDEN" : sortMode==1 ? "A-Z" : "Z-A");
            renderChannels();
        });
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { renderChannels(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        favoritesOnly.setOnCheckedChangeListener((b,c) -> renderChannels());
        deviceText.setText("MAC: " + DeviceIdentity.stableId(this));
        // Order matters: the cached list and stored status show at once, the network refresh then
        // runs in the background, and the device-mode prompt comes last.
        loadCached();
        registerAndSync();
        ensureDeviceMode();
    }

    private void ensureDeviceMode() {
        // The prompt appears only while no mode is stored, and it cannot be cancelled, so the user
        // must pick one; the choice is saved and then reported with a ping.
        if (!DeviceMode.get(this).isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("Tipo de dispositivo")
                .setMessage("Selecciona cómo utilizas IPTV PRO PLAYER.")
                .setPositiveButton("TV / FIRE STICK / TV BOX", (d,w) -> { store.saveDeviceMode("TV"); api.ping(); })
                .setNegativeButton("MÓVIL / TABLET", (d,w) -> { store.saveDeviceMode("MOBILE"); api.ping(); })
                .setCancelable(false)
                .show();
    }

    private void registerAndSync() {
        new Thread(() -> {
            // A failed registration is swallowed so that the status and playlist sync still run.
            try { api.registerDevice("0.6.13-lite"); } catch (Exception ignored) {}
            syncFromServer();
        }).start();
    }

    /**
     * Status is fetched first; when it marks the device expired or blocked, the playlist is never
     * requested. Any exception along the way only refreshes the header and shows a toast, so
     * cached channels stay on screen.
     */
    private void syncFromServer() {
        new Thread(() -> {
            try {
                JSONObject s = api.status(); applyStatus(s);
                if (isExpiredOrBlocked()) { runOnUiThread(this::showExpiredState); return; }
                JSONObject p = api.playlist();
                // Accepts ok given either as the number 1 or as the boolean true.
                if (p.optInt("ok", 0) == 1 || p.optBoolean("ok", false)) {
                    String content = p.optString("content", "");
                    if (!content.isEmpty()) {
                        store.savePlaylist(content);
                        M3UParser.Result r = M3UParser.parsePlaylist(content);
                        // The parse result is cached under the raw content, so loadCached can skip
                        // a reparse of the same text.
                        PlaylistCache.put(content, r);
                        String serverEpg = p.optString("epg_url", "").trim();
                        String newEpg = mergeEpgUrls(serverEpg, r.epgUrl);
                        // An empty merged value leaves the stored EPG URL unchanged.
                        if (!newEpg.isEmpty()) store.saveEpgUrl(newEpg);
                        runOnUiThread(() -> setChannels(r.channels));
                    }
                }
                // The ping and header refresh run even when the playlist response was not ok or
                // had no content.
                api.ping(); runOnUiThread(this::updateHeader);
            } catch (Exception e) {
                runOnUiThread(() -> { updateHeader(); toast("No se pudo actualizar desde el servidor"); });
            }
        }).start();
    }

    private void applyStatus(JSONObject s) {
        // A missing status key keeps the current value.
        status = s.optString("status", status);
        String exp = s.optString("expires_at", "");
        // expires_at may be epoch millis or a "yyyy-MM-dd HH:mm:ss" date
        try { expiresAt = Long.parseLong(exp); }
        catch (Exception e) {
            // When the value is neither a number nor a date in that pattern, expiresAt keeps its
            // previous value. The date is parsed in the device's default time zone.
            try { SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US); Date d = f.parse(exp); if (d != null) expiresAt = d.getTime(); }
            catch (Exception ignored) {}
        }
        // For trial status, in any letter case, a numeric trial_expires_at overrides the expiry
        // read above; a non-numeric one is ignored.
        if ("trial".equalsIgnoreCase(status) && s.has("trial_expires_at")) {
            try { expiresAt = Long.parseLong(s.optString("trial_expires_at")); } catch (Exception ignored) {}
        }
        // Without a server upload URL, a default page is built with the URI-encoded stable device
        // id.
        pairingUrl = s.optString("upload_url", ""); if (pairingUrl.isEmpty()) pairingUrl = "https://player.iptv-vendor.example/upload-my-list.php?device_id=" + Uri.encode(DeviceIdentity.stableId(this));
        // Persisted so that loadCached can restore the same state on the next start before any
        // network call.
        store.saveStatus(status); store.saveExpiresAt(expiresAt); store.savePairingUrl(pairingUrl);
    }

    /**
     * Blocked or expired status matches in any letter case, and the time check applies only when
     * expiresAt is positive.
     */
    private boolean isExpiredOrBlocked(){ return "blocked".equalsIgnoreCase(status) || "expired".equalsIgnoreCase(status) || (expiresAt > 0 && System.currentTimeMillis() > expiresAt); }

    private void loadCached() {
        status = store.status(); expiresAt = store.expiresAt(); pairingUrl = store.pairingUrl(); updateHeader();
        String content = store.playlist();
        // The cached playlist is used only when it is non-empty and the expiry time has not
        // passed. This check ignores status, so a stored blocked status with no expiry still shows
        // the list until sync runs.
        if (!content.isEmpty() && !isLocalExpired()) {
            M3UParser.Result cached = PlaylistCache.get(content);
            // A cache hit fills the list at once; otherwise the content is parsed on a background
            // thread while a loading message is shown.
            if (cached != null) {
                if (!cached.epgUrl.isEmpty()) store.saveEpgUrl(mergeEpgUrls(store.epgUrl(), cached.epgUrl));
                setChannels(cached.channels);
                return;
            }
            emptyText.setText("Cargando lista…");
            emptyText.setVisibility(View.VISIBLE);
            new Thread(() -> {
                M3UParser.Result r = M3UParser.parsePlaylist(content);
                PlaylistCache.put(content, r);
                if (!r.epgUrl.isEmpty()) store.saveEpgUrl(mergeEpgUrls(store.epgUrl(), r.epgUrl));
                runOnUiThread(() -> setChannels(r.channels));
            }).start();
        }
    }

    /**
     * Splits both inputs on commas or semicolons, trims each part and drops empty parts and nulls,
     * then removes duplicates and keeps first-seen order. For example, a = "x.xml; y.xml" and b =
     * "y.xml,z.xml" give "x.xml,y.xml,z.xml", and two empty inputs give "".
     */
    private String mergeEpgUrls(String a, String b) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String raw : new String[]{a, b}) {
            if (raw == null) continue;
            for (String u : raw.split("[,;]")) {
                String v = u.trim();
                if (!v.isEmpty()) out.add(v);
            }
        }
        return String.join(",", out);
    }
    /**
     * Checks time only, unlike isExpiredOrBlocked, which also checks status.
     */
    private boolean isLocalExpired(){ return expiresAt > 0 && System.currentTimeMillis() > expiresAt; }

    /**
     * Exactly one of the activate and upload buttons is visible, depending on the expired state.
     */
    private void updateHeader(){ deviceText.setText("MAC: " + DeviceIdentity.stableId(this)); findViewById(R.id.activateButton).setVisibility(isExpiredOrBlocked()?View.VISIBLE:View.GONE); findViewById(R.id.uploadButton).setVisibility(isExpiredOrBlocked()?View.GONE:View.VISIBLE); }
    // Remaining days are rounded up to whole days
    private String statusLabel(){ if(isExpiredOrBlocked()) return "Tu periodo ha terminado · ACTIVAR"; if(expiresAt>0){ long ms=Math.max(0,expiresAt-System.currentTimeMillis()); long d=(ms+24L*60L*60L*1000L-1L)/(24L*60L*60L*1000L); return "Prueba/licencia activa · " + d + " días restantes"; } return "Conectando con el servidor…"; }
    /**
     * Deletes the stored playlist as well, so the list does not come back from cache on the next
     * start.
     */
    private void showExpiredState(){ store.clearPlaylist(); allChannels.clear(); visibleChannels.clear(); channelList.setAdapter(null); emptyText.setText("Tu prueba ha terminado. Pulsa ACTIVAR para continuar."); emptyText.setVisibility(View.VISIBLE); updateHeader(); new AlertDialog.Builder(this).setTitle("Activar dispositivo").setMessage("Tu periodo de prueba ha terminado. Activa este dispositivo desde la web.").setNegativeButton("Cerrar", null).setPositiveButton("ACTIVAR", (d,w)->openActivation()).show(); }
    /**
     * Falls back to the same default upload page that applyStatus builds when no pairing URL is
     * saved.
     */
    private void openUploadPage(){ String u = (pairingUrl!=null && !pairingUrl.isEmpty()) ? pairingUrl : ("https://player.iptv-vendor.example/upload-my-list.php?device_id=" + Uri.encode(DeviceIdentity.stableId(this))); startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
    /**
     * The same stable id is sent as both device_id and mac.
     */
    private void openActivation(){ String u="https://player.iptv-vendor.example/activate.php?device_id="+Uri.encode(DeviceIdentity.stableId(this))+"&mac="+Uri.encode(DeviceIdentity.stableId(this)); startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
    /**
     * The positive button opens activation only while the device is expired or blocked; otherwise
     * it just closes the dialog.
     */
    private void showDeviceDialog(){ String id=DeviceIdentity.stableId(this); String mode=DeviceMode.get(this); if(mode.isEmpty()) mode="No definido"; String msg="IPTV PRO PLAYER\n\nVersión: 0.6.13-lite\n\nEstado: "+statusLabel()+"\n\nMAC / ID del dispositivo:\n"+id+"\n\nModo: "+mode+"\n\nEste identificador se utiliza para conservar la activación cuando Android lo mantiene estable."; new AlertDialog.Builder(this).setTitle("Información").setMessage(msg).setNeutralButton("BUSCAR ACTUALIZACIONES",(d,w)->checkForUpdates()).setPositiveButton(isExpiredOrBlocked()?"ACTIVAR":"Cerrar",(d,w)->{if(isExpiredOrBlocked()) openActivation();}).show(); }
    /**
     * An update counts as available when the server flags one, when version_code is above 16, or
     * when the version name differs from the built-in one. Missing fields default to the current
     * values, so they never trigger an update on their own. Without a download URL, the positive
     * button only closes the dialog.
     */
    private void checkForUpdates(){ new Thread(()->{ try { JSONObject r=api.checkAppVersion(); String latest=r.optString("version_name", r.optString("version", "0.6.13-lite")); int latestCode=r.optInt("version_code", 16); boolean available=r.optBoolean("update_available", false) || latestCode > 16 || !"0.6.13-lite".equals(latest); String url=r.optString("download_url", r.optString("apk_url", "")).trim(); String notes=r.optString("release_notes", "").trim(); if(!available){ runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Actualizaciones").setMessage("La aplicación ya está actualizada.").setPositiveButton("OK", null).show()); return; } StringBuilder msg=new StringBuilder("Nueva versión disponible: ").append(latest); if(!notes.isEmpty()) msg.append("\n\n").append(notes); runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Actualización disponible").setMessage(msg.toString()).setNegativeButton("Más tarde",null).setPositiveButton(url.isEmpty()?"OK":"ACTUALIZAR",(d,w)->{ if(!url.isEmpty()) downloadAndInstallUpdate(url, latest); }).show()); } catch(Exception e){ runOnUiThread(()->new AlertDialog.Builder(this).setTitle("Actualizaciones").setMessage("No se pudo comprobar el servidor de actualizaciones.").setPositiveButton("OK", null).show()); }}).start(); }
    /**
     * Streams the APK into the updates folder of the cache dir in 8 KB chunks, with a 15 s connect
     * timeout and a 60 s read timeout, and treats any non-2xx code as a failure. A file that fails
     * the signature check is deleted before the installer is opened through the FileProvider
     * authority with read permission. Every failure ends in one toast, and the connection is
     * always closed in finally.
     */
    private void downloadAndInstallUpdate(String url, String version){ runOnUiThread(()->Toast.makeText(this, "Descargando actualización "+version+"…", Toast.LENGTH_LONG).show()); new Thread(()->{ HttpURLConnection c=null; try{ File dir=new File(getCacheDir(), "updates"); if(!dir.exists() && !dir.mkdirs()){ runOnUiThread(()->toast("No se pudo preparar la actualización.")); return; } File apk=new File(dir, "Vendor-IPTV-"+version+".apk"); URL u=new URL(url); c=(HttpURLConnection)u.openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(60000); c.setInstanceFollowRedirects(true); c.connect(); if(c.getResponseCode()<200 || c.getResponseCode()>=300) throw new IOException("HTTP " + c.getResponseCode()); try(InputStream in=c.getInputStream(); OutputStream out=new FileOutputStream(apk)){ byte[] buf=new byte[8192]; int n; while((n=in.read(buf))!=-1) out.write(buf,0,n); } if(!isSameSignedPackage(apk)){ apk.delete(); throw new IOException("Invalid update package"); } Uri uri=FileProvider.getUriForFile(this, getPackageName()+".fileprovider", apk); Intent i=new Intent(Intent.ACTION_VIEW); i.setDataAndType(uri, "application/vnd.android.package-archive"); i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); startActivity(i); } catch(Exception ex){ runOnUiThread(()->toast("No se pudo descargar la actualización.")); } finally { if(c!=null) c.disconnect(); } }).start(); }
    /**
     * Groups are rebuilt before rendering so the spinner matches the new list. The title counts
     * all channels, not the filtered ones.
     */
    private void setChannels(ArrayList<Channel> parsed){ allChannels.clear(); allChannels.addAll(parsed); buildGroups(); renderChannels(); emptyText.setVisibility(allChannels.isEmpty()?View.VISIBLE:View.GONE); listTitle.setText("Mi lista · " + allChannels.size()); }
    private void buildGroups(){ LinkedHashSet<String> groups=new LinkedHashSet<>(); groups.add("Todos los grupos"); for(Channel c:allChannels) if(c.group!=null&&!c.group.isEmpty()) groups.add(c.group); groupSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new ArrayList<>(groups))); }
    /**
     * Filters apply in order: group, FAVORITES category, a specific category, then the favorites
     * checkbox. Collections.sort is stable, so channels with equal names keep playlist order. A
     * favorite toggle saves the set and re-renders, which builds a new adapter. In TV mode, focus
     * moves to the first row after layout through post.
     */
    private void renderChannels(){ if(channelList==null)return; String group=(String)groupSpinner.getSelectedItem(); if(group==null)group="Todos los grupos"; Set<String> fav=store.favorites(); visibleChannels.clear(); for(Channel c:allChannels){ if(!"Todos los grupos".equals(group)&&!group.equals(c.group)) continue; if("FAVORITES".equals(category)&&!fav.contains(c.key())) continue; if(!"ALL".equals(category)&&!"FAVORITES".equals(category)&&!category.equals(c.category)) continue; if(favoritesOnly.isChecked()&&!fav.contains(c.key())) continue; visibleChannels.add(c); } if(sortMode==1) Collections.sort(visibleChannels,(a,b)->a.name.compareToIgnoreCase(b.name)); else if(sortMode==2) Collections.sort(visibleChannels,(a,b)->b.name.compareToIgnoreCase(a.name)); ChannelAdapter adapter=new ChannelAdapter(visibleChannels,item->{ Intent intent=new Intent(this,PlayerActivity.class); intent.putExtra("name",item.name); intent.putExtra("url",item.url); intent.putExtra("epg_id",item.epgId); intent.putExtra("subtitle_url",item.subtitleUrl); intent.putExtra("category",item.category); intent.putExtra("epg_url", store.epgUrl()); intent.putExtra("channel_key",item.key()); startActivity(intent); },item->{ Set<String> s=store.favorites(); if(s.contains(item.key())) s.remove(item.key()); else s.add(item.key()); store.setFavorites(s); renderChannels(); }); adapter.setFavorites(store.favorites()); channelList.setAdapter(adapter); if("TV".equals(DeviceMode.get(this)) && !visibleChannels.isEmpty()) channelList.post(()->{ RecyclerView.ViewHolder h=channelList.findViewHolderForAdapterPosition(0); if(h!=null) h.itemView.requestFocus(); }); emptyText.setVisibility(visibleChannels.isEmpty()?View.VISIBLE:View.GONE); }
    /**
     * Returns false when the archive cannot be read, either side has no signatures, the package
     * name differs, or any call throws. Signatures are compared as sets, so their order does not
     * matter.
     */
    private boolean isSameSignedPackage(File apk){
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0 || own.signatures == null || own.signatures.length == 0) return false;
            if (!getPackageName().equals(archive.packageName)) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            return false;
        }
    }
    private void toast(String s){ Toast.makeText(this,s,Toast.LENGTH_LONG).show(); }
}
