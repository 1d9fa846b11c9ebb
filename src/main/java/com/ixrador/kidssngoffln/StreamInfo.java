package com.ixrador.kidssngoffln;

/**
 * A live stream's status, as its server's status page (/7.html) tells it.
 */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    /** 0 when the stream is offline. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String name = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song title the stream plays now. */
    String getName() {
        return name;
    }

    /**
     * Reads the page's one comma-separated line: current listeners, stream status, peak listeners,
     * max listeners, unique listeners, bitrate, song title; null when it isn't such a line.
     */
    static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try {
            StreamInfo info = new StreamInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.name = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
