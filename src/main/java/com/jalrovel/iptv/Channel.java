package com.jalrovel.iptv;

/**
 * One playlist entry as M3UParser builds it; epgId is the tvg-id (or tvg-name) used to match the
 * guide, and category is LIVE TV, MOVIES or SERIES.
 */
public final class Channel {
    public final String name;
    public final String url;
    public final String group;
    public final String logo;
    public final String epgId;
    public final String subtitleUrl;
    public final String category;

    public Channel(String name, String url, String group, String logo, String epgId, String subtitleUrl, String category) {
        this.name = name;
        this.url = url;
        this.group = group;
        this.logo = logo;
        this.epgId = epgId;
        this.subtitleUrl = subtitleUrl;
        this.category = category;
    }

    /**
     * Identifies the channel for favourites and the player's start channel; it is built from the
     * name and stream URL only, so the same entry gives the same key when the playlist is parsed
     * again.
     */
    public String key() {
        return name + "|" + url;
    }
}
