/*
 * Plays MIDI tracks through one MMAPI player at a time. A track number indexes midiIds for the
 * resource id and loops for the loop flag. The looping track is remembered in Game.pendingTrack,
 * so isReady can restart it when nothing is playing.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	private static Player player;

	public static void reset() {
	}

	private static int[] midiIds = {
		65,
		59,
		60,
		61,
		62,
		64,
		63
	};

	private static boolean[] loops = {
		true,
		false,
		false,
		false,
		false,
		false,
		false
	};

	private static int[] indices = {
		0,
		1,
		2,
		3,
		4,
		5,
		6
	};

	public static int currentTrack = -1;

	public static void play(int track, boolean loop) {
		int index = indices[track];
		// Only track 0 loops, so the pending track is always either 0 or -1.
		Game.pendingTrack = loops[index] ? index : -1;
		if (Game.soundOn && !Game.hidden) {
			try {
				// These tracks never play, though pendingTrack has already been set above.
				if (track == 2 || track == 3 || track == 5) {
					return;
				}

				// A player is rebuilt only for a new track or when loop is true; with loop true it
				// is prepared but not started. The loop count comes from loops, not from the
				// argument.
				if (currentTrack != track || loop) {
					stop();

					player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadResource(midiIds[track])), "audio/midi");
					player.setLoopCount(loops[index] ? -1 : 1);
					player.realize();
					player.prefetch();

					VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
					if (vc != null) {
						vc.setLevel(70);
					}
				}
				if (!loop) {
					player.start();
				}
				currentTrack = track;
			} catch (Exception ex) {
				System.out.println("DeviceSound.play(" + index + ") :: " + ex);
			}
		}
	}

	public static void stop() {
		try {
			if (player != null) {
				player.stop();
				player.deallocate();
				player = null;
			}
			currentTrack = -1;
		} catch (Exception ex) {
			System.out.println("DeviceSound.stop() :: " + ex);
		}
	}

	public static boolean isReady() {
		int pending = Game.pendingTrack;
		if (Game.soundOn) {
			if (pending != -1) {
				if (!isPlaying()) {
					// Restarts the pending track and reports whether it is now playing; with sound
					// off or nothing pending the result is true.
					play(pending, false);
					return isPlaying();
				}
			}
		}
		return true;
	}

	private static boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
}
