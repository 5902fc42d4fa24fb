/*
 * Plays one looping or one-shot background track through a single MediaPlayer that every call
 * reuses. pause remembers whether music was running so resume restarts only what pause stopped.
 */
package jp.veltavia.sge;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.FileInputStream;

public class BGMPlayer {
    private MediaPlayer player = new MediaPlayer();
    private boolean isPlaying;
    private SGE sge;

    public BGMPlayer(SGE sge) {
        this.sge = sge;
    }

    /**
     * Must be the last call, since the player field is null afterwards.
     */
    public void term() {
        player.release();
        player = null;
    }

    public void play(String filePath, boolean loop, float volume) {
        try {
            // Reset returns the reused player to idle so a new data source can be set.
            player.reset();
            // Callers pass names without extension, e.g. "bgm/title" becomes "bgm/title.ogg".
            filePath += ".ogg";
            // Paths under the SGE file directory are read from disk; any other path is taken from
            // the assets.
            if (filePath.startsWith(sge.getFilePath())) {
                FileInputStream fis = new FileInputStream(filePath);
                player.setDataSource(fis.getFD());
                fis.close();
            } else {
                // "bgm/title.ogg" becomes asset "sound/bgm/title.ogg".
                String assetsFilePath = "sound/" + filePath;
                AssetFileDescriptor afd = sge.getContext().getAssets().openFd(assetsFilePath);
                // Offset and length are needed because an asset descriptor can point into a larger
                // packaged file.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            player.prepare();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setLooping(loop);
            player.setVolume(volume, volume);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        player.stop();
    }

    public void pause() {
        // Records the state before pausing, so resume does not start a track that was already
        // stopped.
        isPlaying = player.isPlaying();
        player.pause();
    }

    public void resume() {
        if (isPlaying) {
            player.start();
        }
    }

    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }
}
