/*
 * Wraps one MMAPI Player for a music stream and registers itself as that player's listener. open
 * creates the player, realizes it, prefetches it, sets the loop count and sets the volume to 90.
 * play and rewind start playback from the beginning and set playing, and stop halts the player and
 * deallocates it. When the player reports end of media or stopped and the loop count is not -1
 * (MMAPI's value for endless looping), playerUpdate clears playing and calls stop.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
    /**
     * Null before open and after open fails.
     */
    public Player player;
    private VolumeControl volumeControl;
    /**
     * Set to true before start is tried. It is cleared when start throws, on stop, and on
     * end-of-media or stopped events.
     */
    public boolean playing;
    public int soundId;
    /**
     * Kept so playerUpdate can tell endless looping (-1) from a finite loop count.
     */
    private int loopCount;
    
    public MusicPlayer() {
        this.playing = false;
        this.soundId = 0;
        this.loopCount = 0;
    }
    //摘要：打开并准备播放多媒体流，设置音量和循环次数。
    public final void open(final InputStream inputStream, final String contentType, final int loopCount) {
        // A null stream changes nothing, so any player from an earlier open stays in place.
        if (inputStream == null) {
            return;
        }
        try {
            this.loopCount = loopCount;
            // The player is realized and then prefetched before setLoopCount, because MMAPI
            // rejects that call on a started player.
            this.player = Manager.createPlayer(inputStream, contentType);
            this.player.addPlayerListener(this);
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(loopCount);
        }
        
        catch (IOException ex){
        	ex.printStackTrace();
        	this.player = null;
        }
        
        catch(MediaException ex) {
            ex.printStackTrace();
            this.player = null;
        }
        // After a failure the player is null, so the volume control is not looked up.
        if (this.player == null) {
            return;
        }
        this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
        // MMAPI volume levels run from 0 to 100.
        this.volumeControl.setLevel(90);
    }
    //摘要：播放媒体，设置状态并处理异常。
    public final void play() {
        if (this.player != null) {
            try {
                this.playing = true;
                // MMAPI clamps a negative media time to zero, so playback restarts from the
                // beginning.
                this.player.setMediaTime(-1L);
                this.player.start();
            }
            catch (MediaException ex) {
                ex.getMessage();
                this.playing = false;
            }
        }
    }
    //摘要：停止播放器，处理异常和状态。
    public final void stop() {
        if (this.player != null) {
            this.playing = false;
            try {
                if (this.player == null) {
                    return;
                }
                // A started player is stopped first. A prefetched one is then deallocated, which
                // releases its resources and returns it to the realized state.
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }
                this.player.stop();
            }
            catch (Exception ex) {
                ex.getMessage();
            }
        }
    }
    
    public final void rewind() {
        try {
            this.playing = true;
            // Only a player that is not already started is prefetched again and restarted from
            // time zero.
            if (this.player.getState() != Player.STARTED) {
                this.player.prefetch();
                this.player.setMediaTime(-1L);
                this.player.start();
            }
        }
        catch (Exception ex) {
            new StringBuffer().append("rewind,").append(ex.getMessage()).toString();
            this.playing = false;
        }
    }
    //摘要：播放结束或停止时，若非无限循环则停止播放器。
    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        // With a loop count of -1, these events are ignored and the player keeps its resources.
        if ((event == PlayerListener.END_OF_MEDIA || event == PlayerListener.STOPPED) && this.loopCount != -1) {
            this.playing = false;
            this.stop();
        }
    }
}
