package com.brirobex.SoloTrial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Single shared player. Capo and key prefix are static, so they apply to every caller.
 */
public class ChordPlayer {
	public static final ChordPlayer instance = new ChordPlayer();

	/**
	 * Semitone index of a string and fret. Open string 6 is 0 and each higher string adds 5, with
	 * strings 1 and 2 one lower. Open strings 6 to 1 give 0, 5, 10, 15, 19, 24; string 1 fret 3
	 * with capo 2 gives 29.
	 */
	static int noteIndex(int stringNumber, int fret) {

		return (6 - stringNumber)*5 + fret - (stringNumber < 3 ? 1 : 0) + capo;

	}

	/**
	 * With the default prefix, index 29 becomes key "t29".
	 */
	static String keyForNote(int noteIndex) {
		return String.valueOf(keyPrefix) + noteIndex;
	}

	public static int capo = 0; // Fret value of capo (e.g. capo = 2 plays all frets two semitones higher)

	public static int firstFret = 1;
	public static int lastFret = 5;
	public static char keyPrefix = 't'; // First character of sample keys
	public boolean ready = false;

	private GuitarAudio.AudioEngine audio;
	private Context context; // Application context, for creating the audio engine
	private GuitarAudio.PlaybackTrack[] stringVoices = new GuitarAudio.PlaybackTrack[6];

	private String currentChord;
	
	private ChordPlayer() {		
	}

	public void initialize(Context ctx) {
		// Keeps the application context so the shared instance does not hold an Activity.
		context = ctx.getApplicationContext();
		audio = GuitarAudio.createEngine(context);
	}

	public void releaseAudio() {
		if(audio != null) {
			Log.v("SOLO", "Resetting audio");
			audio.shutdown();
			audio = null;
		}
	}

	/**
	 * A new engine starts with no tracks, so the track array is reset before setChord builds six
	 * tracks for the open strings.
	 */
	public void loadChords(ArrayList<String> chordList) {
		releaseAudio();
		stringVoices = new GuitarAudio.PlaybackTrack[6];
		audio = GuitarAudio.createEngine(context);
		audio.preload(chordList);
		setChord("000000");
	}

	public void playRange(int minFret, int maxFret) {
		releaseAudio();
		stringVoices = new GuitarAudio.PlaybackTrack[6];
		audio = GuitarAudio.createEngine(context);
		for (int fret = minFret; fret <= maxFret; ++fret) {
			for (int str = 1; str <= 6; ++str) {
				// Pressed frets are played without the capo (playNote), so they are loaded so too.
				int noteIndex = noteIndex(str, fret) - (fret > 0 ? capo : 0);
				audio.getSound(keyForNote(noteIndex));
			}
		}
		// Open-string sounds are requested too, since the range may not include fret 0.
		for (int str = 1; str <= 6; ++str) {
			int noteIndex = noteIndex(str, 0);
			audio.getSound(keyForNote(noteIndex));
		}
		setChord("000000");
	}

	public void playNote(int fret, int stringNumber, float volume) {
		try {
			GuitarAudio.PlaybackTrack track = stringVoices[stringNumber - 1];

			int noteIndex = noteIndex(stringNumber, fret);
			// Pressed frets drop the capo again. With capo 2, string 1 open gives 26 and fret 3
			// gives 27.
			if (fret > 0) {
				noteIndex -= capo;
			}
			// The track's noteIndex is the note it holds; the source is replaced only when the
			// note changes.
			if (noteIndex != track.noteIndex) {
				track.setSource(audio.getSound(keyForNote(noteIndex)), noteIndex);
				track.notInChord = false;
				track.stopped = false;
				track.noteIndex = noteIndex;
				// The fret and string number are kept for recording, as in setChord.
				track.fret = fret;
				track.stringNumber = stringNumber;
			}
			track.play(volume);

			if (Fretboard.INSTANCE.getState() == Fretboard.RecordingState.ERecording) {
				Fretboard.INSTANCE.addNote(null, fret, stringNumber, volume);
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * str is an array index from 0 to 5. Missing or stopped tracks are neither played nor
	 * recorded.
	 */
	public void playString(int str, float volume) {
		try {
			GuitarAudio.PlaybackTrack v = stringVoices[str];
			if(str < 6 && v != null && !v.stopped) {
				v.play(volume);
				if (Fretboard.INSTANCE.getState() == Fretboard.RecordingState.ERecording) {
					Fretboard.INSTANCE.addNote(currentChord, v.fret, v.stringNumber, volume);
				}
			}
		}
		catch(Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * A chord string has six characters, the first for string 6 and the last for string 1. A capo
	 * above the chord's limit shows a toast and replaces the chord with "xxxxxx", stopping every
	 * string.
	 */
	public void setChord(String normalizedChord) {

		currentChord = normalizedChord;
		GuitarAudio.PlaybackTrack[] vs = stringVoices;

		int capoLimit = computeCapoLimit(normalizedChord);
		// When the capo is too high for the chord, every string is silenced
		boolean capoTooHigh;
		if(capo > capoLimit) {
			// playChordAsync calls this on a worker thread, which cannot show a toast itself.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(context, context.getString(R.string.g_max_capo_error) +" "+ capoLimit, Toast.LENGTH_SHORT).show();
				}
			});
			currentChord = normalizedChord = "xxxxxx";
			capoTooHigh = true;
		} else {
			capoTooHigh = false;
		}

		for(int str = 0; str < 6; ++str) {
			GuitarAudio.PlaybackTrack v = vs[str];
			if(v == null)
				v = vs[str] = audio.createTrack();

			final int fret = parseFret(normalizedChord, str);
			final int stringNumber = 6 - str;
			// A muted string still gets the open-string sound and is marked notInChord, which makes
			// playChordAsync skip it.
			boolean notInChord = fret == -1;
			int noteIndex = noteIndex(stringNumber, notInChord ? 0 : fret);

			v.setSource(audio.getSound(keyForNote(noteIndex)), noteIndex);
			v.notInChord = notInChord;
			// Reads as capoTooHigh || (notInChord && muteStrings).
			v.stopped = capoTooHigh || notInChord && SettingsActivity.AppSettings.instance.muteStrings;
			v.noteIndex = noteIndex;

			// The track keeps the fret and string number for recording playback.
			v.fret = fret;
			v.stringNumber = stringNumber;

		}
	}

	// Returns -1 if the fret is muted, 0 if it's open, or 1..15 if it's pressed.
	public static int parseFret(String normalizedChord, int str) {
		// One hex digit per string, so 'A' to 'F' mean frets 10 to 15. A missing or non-hex
		// character also gives -1.
		try {
			switch (normalizedChord.charAt(str)) {
				case 'x':
				case 'X':
				case '>':
					return -1;
			}
			return Integer.parseInt(String.valueOf(normalizedChord.charAt(str)), 16);
		}
		catch(Exception x) {
			x.printStackTrace();
			return -1;
		}
	}

	/**
	 * @param normalizedChord A chord where the frets are normalized.
	 *                        Each fret in the string is a number from 0 to 15 represented as a hex digit from '0' to 'F'
	 *                        The string number is specified not as a separate character, but through the position of the fret number within the chord string.
	 * @return The maximum capo fret that can be used on the given chord.
	 */
	public int computeCapoLimit(String normalizedChord) {
		int maxNote = 0;
		int saveCapo = capo;
		// noteIndex adds the static capo, so it is set to 0 here and restored after the loop.
		capo = 0;
		// Only indices 4 and 5, strings 2 and 1, are checked; a muted string counts as fret -1.
		for(int str = 4; str < 6; ++str) {
			int fret = parseFret(normalizedChord, str);
			int note = noteIndex(6 - str, fret);
			maxNote = Math.max(maxNote, note);
		}
		capo = saveCapo;
		// "000000" gives notes 19 and 24, so the limit is 36 - 24 = 12.
		return 36 - maxNote;
	}

	public boolean isStringMuted(int str) {
		GuitarAudio.PlaybackTrack v = stringVoices[str];
		// A string with no track yet counts as muted.
		return v != null ? v.stopped : true;
	}

	/**
	 * Strums on a new thread, string 6 first. Without keepCapo the chord is set with capo 0 and
	 * the capo is restored afterwards.
	 */
	public void playChordAsync(final String chord, final boolean keepCapo) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(keepCapo)
						setChord(chord);
					else {
						int saveCapo = capo;
						capo = 0;
						setChord(chord);
						capo = saveCapo;
					}
					BlockingQueue<Object> bq = new ArrayBlockingQueue<Object>(1);

					GuitarAudio.PlaybackTrack[] vs = stringVoices;
					for(int str = 0; str < 6; ++str) {
						if(vs[str].notInChord) continue;
						playString(str, SettingsActivity.AppSettings.instance.guitarVolume);
						// Nothing is ever added to this local queue, so poll just waits
						// autoStrumSpeed milliseconds between strings.
						bq.poll(SettingsActivity.AppSettings.instance.autoStrumSpeed, TimeUnit.MILLISECONDS);
					}
				}
				catch(Exception x) {
					x.printStackTrace();
				}
			} // end run
		}).start();
	}

	public void replayChord()
	{
		// Uses the chord as last set, which is "xxxxxx" after a capo error.
		playChordAsync(currentChord, true);
	}

	@Override
	protected void finalize() {
		releaseAudio();
	}
	
}
