/*
 * Tracks a sound file's path, name, duration and an uploaded flag.
 */
package merchant.help;

import java.io.Serializable;

public class SoundFileInfo implements Serializable {
	public String currentSoundFilePath;
	public String currentSoundFileName;
	public int duration;
	public boolean uploaded;
}
