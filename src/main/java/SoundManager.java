/*
 * Plays sounds described by a fixed byte table and keeps one media Player per row in players, at
 * the same index as the row. play maps an id to a row, calls stop for rows of equal or lower
 * priority, creates and prefetches the row's player if it is absent, then starts it unless the
 * last started player is still running. Sounds play only while Townsmen3.flags[0] is true.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundManager {
    // per sound: id, resource name, preload, keep after play, type, loop count, ..., priority
    private byte[][] table = new byte[][]{{0, 0, 1, 0, 6, 0, 0, 0, 0}, {1, 0, 1, 0, 6, 0, 0, 0, 0}, {2, 3, 1, 0, 6, 0, 0, 0, 0}};
    /**
     * Holds a Player or null for each row; null means the player is created before the row's next
     * start.
     */
    Object[] players;
    private int currentSound;
    /**
     * Row index of the last started sound, starting at 0; startPlayer refuses a new start while
     * this row's player exists and is STARTED.
     */
    private int playingSound;

    public SoundManager() {
        this.initPlayers();
    }

    public void initPlayers() {
        this.players = new Object[this.table.length];
        for (int i = 0; i < this.table.length; ++i) {
            if (this.table[i][2] != 1) continue;
            this.createPlayer(i);
        }
    }

    public void play(int id) {
        // Returns -1 when no row has this id, and play then does nothing.
        this.currentSound = this.findIndex(id);
        if (this.currentSound < 0) {
            return;
        }
        if (this.currentSound == 0) {
            if (Townsmen3.flags[0] == false) return;
        } else if (!Townsmen3.flags[0]) return;
        for (int i = 0; i < this.players.length; ++i) {
            // Rows with a higher priority byte than the new sound keep playing; the rest are
            // passed to stop. Every row here has priority 0, so all of them are passed.
            if (this.table[i][8] > this.table[this.currentSound][8]) continue;
            this.stop(i);
        }
        // A sound is created right before it starts unless its player is still there (preloaded
        // and not yet played): createPlayer returns early if a player already exists.
        this.createPlayer(this.currentSound);
        this.startPlayer(this.currentSound);
    }

    public void stop(int id) {
        int i = this.findIndex(id);
        if (i < 0) {
            return;
        }
        this.stopPlayer(i);
    }

    public void stopAll() {
        int i = this.table.length;
        while (--i >= 0) {
            this.stopPlayer(i);
        }
    }

    private void stopPlayer(int i) {
        switch (this.table[i][4]) {
            case 6:
            case 7:
            case 10: {
                if (this.players[i] == null) return;
                Player player = (Player)this.players[i];
                try {
                    player.stop();
                }
                catch (Exception exception) {}
            }
        }
    }

    private void createPlayer(int i) {
        if (this.players[i] != null) {
            return;
        }
        String extension = null;
        String mimeType = null;
        switch (this.table[i][4]) {
            case 6: {
                extension = ".mid";
                mimeType = "audio/midi";
                break;
            }
            case 7: {
                extension = ".iml";
                mimeType = "audio/imelody";
                break;
            }
            case 10: {
                extension = ".amr";
                mimeType = "audio/amr";
                break;
            }
        }
        if (this.players[i] != null) return;
        if (extension == null) return;
        if (mimeType == null) return;
        // The resource name is the decimal value of byte 1 followed by the extension, so row 2
        // (byte 1 is 3, type 6) opens /3.mid.
        InputStream stream = this.getClass().getResourceAsStream("/" + this.table[i][1] + extension);
        try {
            // Failures are swallowed: a player whose prefetch throws stays set but is not
            // PREFETCHED, so startPlayer never starts it.
            this.players[i] = Manager.createPlayer(stream, mimeType);
            if (this.players[i] == null) return;
            ((Player)this.players[i]).prefetch();
        }
        catch (Exception e) {
        }
    }

    private void startPlayer(int i) {
        Player player;
        switch (this.table[i][4]) {
            case 6: 
            case 7: 
            case 10: {
                if (this.players[i] == null) return;
                if (((Player)this.players[i]).getState() != Player.PREFETCHED) return;
                // A null player for playingSound lets the start go ahead; a still running one
                // makes the new sound be skipped instead of overlapping.
                if (this.players[this.playingSound] == null) break;
                if (((Player)this.players[this.playingSound]).getState() == Player.STARTED) {
                    return;
                }
            }
        }
        switch (this.table[i][4]) {
            case 6: 
            case 7: 
            case 10: {
                if (this.players[i] == null) return;
                player = (Player)this.players[i];
                break;
            }
            default: {
                return;
            }
        }
        // A negative byte 5 loops forever; otherwise the byte counts repeats after the first play,
        // so 0 gives setLoopCount(1), a single play.
        if (this.table[i][5] < 0) {
            player.setLoopCount(-1);
        } else {
            player.setLoopCount(this.table[i][5] + 1);
        }
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
            player.start();
            try {
                player.setMediaTime(0L);
            }
            catch (Exception exception) {}
            this.playingSound = i;
        }
        catch (Exception exception) {
        }
        // When byte 3 is 0 the reference is dropped after starting, so the next play creates and
        // prefetches a fresh player.
        if (this.table[i][3] != 0) return;
        this.players[i] = null;
    }

    private int findIndex(int id) {
        for (int i = 0; i < this.table.length; ++i) {
            if (this.table[i][0] != id) continue;
            return i;
        }
        return -1;
    }
}
