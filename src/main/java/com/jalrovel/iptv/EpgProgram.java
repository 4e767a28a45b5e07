/*
 * Mutable record of one guide entry, holding the channel id, display name, title, description, and
 * start and end in epoch milliseconds; EpgParser fills in channelName and title after construction
 * when they were missing.
 */
package com.jalrovel.iptv;

public class EpgProgram {
    public String channelId;
    public String channelName;
    public String title;
    public String description;
    public long start;
    public long end;

    public EpgProgram(String channelId, String channelName, String title, String description, long start, long end) {
        this.channelId = channelId;
        this.channelName = channelName;
        this.title = title;
        this.description = description;
        this.start = start;
        this.end = end;
    }
}
