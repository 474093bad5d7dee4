// SoundManager: the sound volume 0..8 and the player it applies to.
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    public static int volume = 4;
    public static Player player;

    public static void applyVolume(Player p) {
        if (p == null) {
            return;
        }
        // If a player offers no VolumeControl, its level is left as it was.
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null) {
            // Maps 0..8 to the 0..100 scale, e.g. 4 gives 50 and 8 gives 100.
            vc.setLevel(volume * 100 / 8);
        }
    }
}
