package com.jalrovel.iptv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows of item_channel for the visible channels. A press on a row opens the channel and a press on
 * the star toggles its favourite; both go to MainActivity's listeners.
 */
public final class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.Holder> {
    public interface Listener {
        void onChannel(Channel channel);
    }

    /** Logos are fetched two at a time off the UI thread. */
    private static final ExecutorService LOGOS = Executors.newFixedThreadPool(2);

    private final List<Channel> channels;
    private final Listener openListener;
    private final Listener favoriteListener;
    private Set<String> favorites = new HashSet<>();

    public ChannelAdapter(List<Channel> channels, Listener openListener, Listener favoriteListener) {
        this.channels = channels;
        this.openListener = openListener;
        this.favoriteListener = favoriteListener;
    }

    /** Takes the keys of the favourite channels, as Channel.key() gives them. */
    public void setFavorites(Set<String> keys) {
        favorites = keys;
        notifyDataSetChanged();
    }

    @NonNull @Override public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_channel, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull Holder h, int position) {
        Channel c = channels.get(position);
        h.name.setText(c.name);
        h.group.setText(c.group);
        h.favorite.setText(favorites.contains(c.key()) ? "★" : "☆");
        h.itemView.setOnClickListener(v -> openListener.onChannel(c));
        h.favorite.setOnClickListener(v -> favoriteListener.onChannel(c));
        loadLogo(h.logo, c.logo);
    }

    @Override public int getItemCount() {
        return channels.size();
    }

    /**
     * The view is tagged with the URL it waits for, so a recycled row never shows an older
     * channel's logo; with no logo or a failed fetch the image stays empty.
     */
    private static void loadLogo(ImageView view, String logo) {
        view.setImageDrawable(null);
        view.setTag(logo);
        if (logo == null || logo.isEmpty()) return;
        LOGOS.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(logo).openConnection();
                c.setConnectTimeout(10000);
                c.setReadTimeout(15000);
                try (InputStream in = c.getInputStream()) { bitmap = BitmapFactory.decodeStream(in); }
            } catch (Exception ignored) {
            } finally {
                if (c != null) c.disconnect();
            }
            Bitmap result = bitmap;
            if (result != null) view.post(() -> { if (logo.equals(view.getTag())) view.setImageBitmap(result); });
        });
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView group;
        final ImageView logo;
        final Button favorite;

        Holder(View v) {
            super(v);
            name = v.findViewById(R.id.channelName);
            group = v.findViewById(R.id.channelGroup);
            logo = v.findViewById(R.id.channelLogo);
            favorite = v.findViewById(R.id.favoriteButton);
        }
    }
}
