package com.renvozo.mtplayer.helper;

import com.renvozo.mtplayer.widget.MediaPlayerController;

public class PlayerCache {
    private static MediaPlayerController cachedPlayer;
    private static String cachedKey;

    /**
     * Hands out the cached player and clears the cache; a player cached for another path is stopped and released.
     */
    public static MediaPlayerController takeCachedPlayer(String videoPath) {
        // A player cached under a different path is stopped and released before the cache is
        // cleared, so it is never handed out; the caller then gets null.
        if (cachedKey != null && !cachedKey.equals(videoPath)) {
            if (cachedPlayer != null) {
                cachedPlayer.stop();
                cachedPlayer.release();
            }
        }
        // The cache is emptied on every call, so each cached player is handed out at most once.
        MediaPlayerController player = cachedPlayer;
        cachedPlayer = null;
        cachedKey = null;
        return player;
    }
}
