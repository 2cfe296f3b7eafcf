/*
 * Stand-in for the handset's tone device, not part of the game: MicroEmulator 2.0.4's
 * Manager.createPlayer(String) returns null, so no sound would ever play. This Manager stands
 * ahead of the emulator jar on the class path (tests and the start command, never the game jar)
 * and hands the tone device on to the emulator's own tone-sequence player, PCTonePlayer, which
 * plays each tone through playTone.
 */
package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;
import org.microemu.midp.media.audio.PCTonePlayer;

public final class Manager {
	private static PCTone tone;

	public static Player createPlayer(String locator) throws IOException, MediaException {
		// Other locators throw here, where a handset may play them.
		if (!"device://tone".equals(locator)) throw new MediaException("no player for " + locator);
		return new PCTonePlayer();
	}

	public static synchronized void playTone(int frequency, int duration, int volume) throws MediaException {
		if (tone == null) tone = new PCTone();
		tone.play(frequency, duration, volume);
	}
}
