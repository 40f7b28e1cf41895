/*
 * Mixes recorded notes into a WAV file one sample at a time. renderToFile turns each note into a
 * NoteSample holding PCM from the engine plus its start and end offsets. It then sizes the header
 * from the latest end offset. renderSamples starts each note at its offset, sums the active notes,
 * soft-clips the sum and writes it, reporting progress to and polling cancellation from the
 * optional listener. The engine is shut down at the end of every renderToFile call, whichever way
 * it ends.
 */
package com.brirobex.SoloTrial;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;

public class AudioRenderer {

	private GuitarAudio.AudioTrackEngine sampleLoader;
	private LinkedList<NoteSample> notes;
	RenderListener listener;

	/**
	 * Scales a note timestamp by 16 to get a sample position; a timestamp of 250 becomes offset
	 * 4000.
	 */
	long toSampleOffset(long timestamp) { return 16L * timestamp; }

	AudioRenderer(Context activity, RenderListener listener) {
		sampleLoader = GuitarAudio.instance.new AudioTrackEngine(activity);
		this.listener = listener;
	}

	private void loadNotes(ArrayList<Fretboard.RecordedNote> noteList) {
		notes = new LinkedList<NoteSample>();

		for (int i = 0 ; i < noteList.size(); i++) {
			NoteSample sample = new NoteSample(noteList.get(i));
			notes.add(sample);
		}
	}

	interface RenderListener {
		public boolean isCancelled();
		public void onProgress(int percent);
	}

	/**
	 * Writes one mixed sample per tick from 0 up to the duration; returns false if any write
	 * failed or the listener cancelled.
	 */
	private boolean renderSamples(WavWriter file) {
		long duration = getDuration();
		LinkedList<NoteSample> playbackList = new LinkedList<NoteSample>();
		ArrayList<NoteSample> completedNotes = new ArrayList<NoteSample>();
		float sample;
		boolean success = true;
		boolean cancelled = false;
		int currentProgress = 0;

		int noteIndex = 0;
		for (long time = 0 ; time < duration && !cancelled; time++) {

			// Only notes that start now advance the index; earlier notes are skipped over
			int nextNoteIndex = noteIndex;
			// Because of the break, a note is only started if no note with a later start comes
			// before it, so the list is expected in ascending start order; several notes sharing
			// an offset all start in the same tick.
			for (int i = noteIndex; i < notes.size(); i++) {
				NoteSample note = notes.get(i);
				boolean noteStarted = note.startOffset == time;
				if (noteStarted) {
					playbackList.add(note);
					nextNoteIndex++;
				} else if (note.startOffset > time)
					break; // No more notes to start yet, move on to summing all samples
			}
			noteIndex = nextNoteIndex;

			sample = 0.0f;
			for (int i = 0; i < playbackList.size(); i++) {
				NoteSample tone = playbackList.get(i);

				if (time < tone.endOffset)
					sample += tone.sampleAt(time);
				else
					completedNotes.add(tone);
			}
			sample = softClip(sample);
			
			// Finished notes are removed after the summing loop, since removing them inside it
			// would shift the indexes and skip a note.
			for (int i = 0; i < completedNotes.size(); i++)
				playbackList.remove(completedNotes.get(i));
			completedNotes.clear();

			if (!success || !file.writeSample(sample))
				success = false;
			
			if (listener != null) {
        		// With a duration of 4000, time 39 gives 1 percent; onProgress fires only when the
        		// whole percent changes.
        		int percent = (int)((float)(time + 1) / duration * 100);
        		if (percent != currentProgress)
        			listener.onProgress(currentProgress = percent);
				
        		cancelled = listener.isCancelled();
			}
		}

		return success && !cancelled;
	}
	
	/**
	 * A cubic curve inside ±1.25 and a constant outside it; at 1.25 the cubic gives 1.375 -
	 * 0.390625 = 0.984375, so both pieces meet.
	 */
	float softClip(float sample) {
		if (sample <= -1.25f)
			return -0.984375f;
		else if (sample >= 1.25f)
			return 0.984375f;
		else
			return 1.1f * sample - 0.2f * sample * sample * sample;
	} 

	/**
	 * The largest end offset over all loaded notes, or 0 when there are none; loadNotes must run
	 * first.
	 */
	long getDuration() {
		long duration = 0;

		for (int i = 0 ; i < notes.size(); i++) {
			NoteSample note = notes.get(i);
			if (note.endOffset > duration)
				duration = note.endOffset;
		}

		return duration;
	}

	class NoteSample {
		long startOffset;
		long endOffset;
		float volume;
		byte[] sampleData;

		NoteSample(Fretboard.RecordedNote note) {
			// Single notes play pressed frets without the capo, as ChordPlayer.playNote does.
			int index = ChordPlayer.noteIndex(note.string, note.fret) - (note.chord.equals("-") && note.fret > 0 ? ChordPlayer.capo : 0);
			String key = ChordPlayer.keyForNote(index);
			sampleData = sampleLoader.loadSample(key).pcm;

			startOffset = toSampleOffset(note.time);
			// Two bytes per 16-bit sample, so 8000 bytes of PCM last 4000 offsets.
			endOffset = startOffset + sampleData.length / 2;
			volume = note.volume;
		}

		float sampleAt(long offset) {
			if (offset >= startOffset && offset <= endOffset) {
				// Little-endian: the low byte sits at the even index and the high byte after it.
				// The short cast restores the sign before the value is scaled by 1/32768 and by
				// the note volume.
				float sample16bit = (short)((sampleData[(int)(offset - startOffset) * 2 + 1] & 0xff) << 8  | (sampleData[(int)(offset - startOffset) * 2] & 0xff));
				return sample16bit / (float)0x8000 * volume;
			} else
				return 0.0f;
		}		
	}

	public boolean renderToFile(ArrayList<Fretboard.RecordedNote> noteList, String filename) {
		// An empty list still shuts the engine down and reports failure, and no file is created.
		if (noteList.isEmpty()) {
			sampleLoader.shutdown();
			return false;
		}
		else {
			WavWriter file = null;
			boolean success = false;
			// The file is closed and the engine released even when rendering throws.
			try {
				loadNotes(noteList);
				file = new WavWriter(filename);
				file.writeHeader(getDuration());
				success = renderSamples(file);
			} finally {
				// close runs only if the writer was created; an exception from rendering still
				// propagates after this cleanup.
				success = file != null && file.close() && success;
				sampleLoader.shutdown();
			}
			return success;
		}
	}
}
