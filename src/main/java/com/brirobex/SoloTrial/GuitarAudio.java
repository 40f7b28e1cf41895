/*
 * Plays guitar notes through one of three Android audio engines and picks the engine from the
 * audio engine setting. createEngine builds a plain SoundPool engine, a SoundPool engine whose
 * plays run on a dedicated thread, or an AudioTrack engine that decodes Ogg assets to PCM itself.
 * chooseEngineType separately proposes an engine number from the SDK level. Through the
 * AudioEngine interface the engine preloads the notes for a chord list, returns a note's source
 * from getSound for a track made by createTrack, and frees everything in shutdown. Each track
 * takes that source through setSource and sounds it in play, and replaced sounds are silenced at
 * once and may be stopped or released by a background thread about 10 ms later.
 */
package com.brirobex.SoloTrial;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import com.brirobex.ogg.OggDecoder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Ogg decoding runs in Java (OggDecoder, JOrbis), so no native library is loaded and
 * oggLibLoaded, which engine selection reads, is always true.
 */
public class GuitarAudio {
    public static boolean oggLibLoaded = true;

    // shared instance used to create the inner engine classes
    public static final GuitarAudio instance = new GuitarAudio();

    /**
     * Picks the engine from the settings value: 1 plain SoundPool, 2 AudioTrack with Ogg
     * decoding, 3 or any other value threaded SoundPool.
     */
    public static AudioEngine createEngine(Context context) {
        // Audio Engine 2 requires the ogg decoder library.  If we failed to load it,
        // automatically fall back to engine 3.
        int intendedEngine = SettingsActivity.AppSettings.instance.audioEngineVersion;
        // finalEngine differs from the setting only through the Ogg fallback below.
        int finalEngine = intendedEngine;

        if(intendedEngine == 2 && !oggLibLoaded)
            finalEngine = 3;

        Log.v("SOLO", "Using Audio Engine " + finalEngine);

        switch(finalEngine) {
          case 1:
            // The plain engine passes false, so it starts its stop thread only when the
            // audioProcessing setting is on.
            return instance.new SoundPoolEngine(context, false);

          case 2:
            return instance.new AudioTrackEngine(context);

          // Threaded tracks always queue their old streams for stopping, so the stop thread
          // always runs.
          case 3:
            return instance.new ThreadedSoundPoolEngine(context, true);

          default:
            return instance.new ThreadedSoundPoolEngine(context, true);
        }
    }

    /**
     * With oggLibLoaded true, API 14 to 17 gives 2, below 14 gives 1, and 18 or above keeps the
     * default 3. For example, API 16 gives 2, API 10 gives 1 and API 19 gives 3. If oggLibLoaded
     * were false, only API levels below 14 would get 1.
     */
    public static int chooseEngineType() {
        // default to threaded sound pool
        int sdk = Build.VERSION.SDK_INT;
        int result = 3;

        if(oggLibLoaded && sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && sdk < Build.VERSION_CODES.JELLY_BEAN_MR2)
            result = 2;
        else if(sdk < Build.VERSION_CODES.JELLY_BEAN_MR2 && (oggLibLoaded || sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH))
            result = 1;

        return result;
    }

    /**
     * The engine is itself the SoundPool, so the sources it hands out are SoundPool sound ids
     * cached per note key in soundIds.
     */
    class SoundPoolEngine extends SoundPool implements AudioEngine {
        protected Context appContext;
        protected HashMap<String, Integer> soundIds;
        /**
         * Holds stream ids that were silenced and paused and are waiting for the stop thread.
         * Threaded tracks add to it directly.
         */
        protected final LinkedBlockingQueue<Integer> stopQueue = new LinkedBlockingQueue<Integer>();
        /**
         * Set by shutdown and checked by each worker loop, so a loop ends after its current item
         * once it is interrupted.
         */
        protected boolean released = false;
        protected Thread stopThread;


        @Override
        public Object getSound(String key) {
            return loadSoundId(key);
        }

        public SoundPoolEngine(Context context, boolean alwaysUseStopThread) {
            // The pool allows up to 24 simultaneous streams on the music stream, with sample-rate
            // quality 0.
            super(24, AudioManager.STREAM_MUSIC, 0);
            this.appContext = context;

            this.soundIds = new HashMap<String, Integer>();

            // fire up stop thread
            if(SettingsActivity.AppSettings.instance.audioProcessing || alwaysUseStopThread) {
                stopThread = new Thread(new Runnable() {
                   public void run() {
                       try {
                           while(!released) {
                               Integer streamId = stopQueue.take();  // block until item available
                               // The actual stop runs about 10 ms after the stream was silenced
                               // and paused, on this thread and not on the caller's.
                               Thread.sleep(10);
                               stop(streamId);
                           }
                       } catch(InterruptedException e) {
                           // thread dying
                       }
                   }
                });
                stopThread.start();
            }
        }

        @Override
        public PlaybackTrack createTrack() {
            return new SoundPoolTrack(this);
        }

        /**
         * This is the delayed path: the stream goes quiet and pauses now, and the stop thread
         * stops it later.
         */
        private void stopStream(int streamId) {
            setVolume(streamId, 0, 0);
            pause(streamId);
            stopQueue.add(streamId);
        }

        public void preload(ArrayList<String> chords) {
            // always ensure we load a blank chord
            chords.add("000000");

            // Preload chords.  We only have to load an individual note
            // once for all sounds to be playable.
            HashMap<String,Integer> soundIds = this.soundIds;

            int chordsCount = chords.size();
            for(int c = 0; c < chordsCount; ++c) {
                String chordData = chords.get(c);

                // Entries of ">>>>>>" are skipped and never read for frets.
                if(chordData.equals(">>>>>>"))
                    continue;

                for(int str = 0; str < 6; ++str) {
                    // A fret of -1 means the string is not played. Index 0 of the chord string is
                    // passed to noteIndex as string 6, and index 5 as string 1.
                    int fret = ChordPlayer.parseFret(chordData, str);
                    if(fret != -1) {
                        int note = ChordPlayer.noteIndex(6 - str, fret);
                        String key = ChordPlayer.keyForNote(note);

                        Integer soundId = soundIds.get(key);
                        if(soundId == null) {
                            soundId = loadSoundId(key);
                            if(soundId != null)
                                soundIds.put(key, soundId);
                        }
                    }
                }
            }

        }

        public Integer loadSoundId(String key) {
            Integer soundId = soundIds.get(key);
            if(soundId == null) {
                try {
                    AssetFileDescriptor fd = appContext.getAssets().openFd(key + ".ogg");
                    // SoundPool.load returns the sound id at once while loading continues
                    // asynchronously. The id is cached right away, so later lookups skip the
                    // asset.
                    soundId = load(fd, 0);
                    soundIds.put(key, soundId);
                    fd.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            return soundId;
        }

        @Override
        public void shutdown() {
            // released is set before the interrupt so the stop thread's loop cannot continue, and
            // pending stops are dropped before release frees the pool.
            released = true;
            stopQueue.clear();
            if(stopThread != null)
                stopThread.interrupt();
            release();
        }

        /**
         * Lets garbage collection release the pool if shutdown was never called; shutdown may then
         * run twice.
         */
        @Override
        protected void finalize() {
            shutdown();
        }
    }

    /**
     * One voice: streamId of 0 means nothing has played yet, soundId of 0 means no source, and
     * play then only silences the old stream.
     */
    public class SoundPoolTrack extends PlaybackTrack {
        protected SoundPoolEngine engine;
        protected int soundId;
        protected int streamId;

        SoundPoolTrack(SoundPoolEngine engine) {
            this.engine = engine;
        }

        @Override
        public synchronized void setSource(Object source, int sourceId) {
            soundId = (Integer) source;
        }

        @Override
        public synchronized void play(float newVolume) {
            try {
                // When audioProcessing is on, the old stream takes the delayed-stop path.
                // Otherwise it is paused now and stopped right after the new stream starts.
                boolean treatAsOneStream = SettingsActivity.AppSettings.instance.audioProcessing;

                if(streamId != 0) {
                    if(treatAsOneStream) {
                        engine.stopStream(streamId);
                    } else {
                        engine.setVolume(streamId, 0, 0);
                        engine.pause(streamId);
                    }
                }

                if(soundId != 0) {
                    // Volume is floored at 0.1, so a request of 0.05 plays at 0.1 and a request of
                    // 0.6 plays at 0.6.
                    float volume = Math.max(newVolume, 0.1f);
                    // Plays at priority 10 with no looping and a rate of 1.
                    int newStreamId = engine.play(soundId, volume, volume, 10, 0, 1.f);

                    if(!treatAsOneStream)
                        engine.stop(streamId);

                    // streamId changes only when a new stream started, so with soundId 0 the
                    // silenced old stream stays the current one.
                    streamId = newStreamId;
                }
            } catch(Exception e) {
                Log.e("Bang", "Error playing track");
                e.printStackTrace();
            }
        }
    }

    class ThreadedSoundPoolEngine extends SoundPoolEngine {
        /**
         * Tracks waiting to be played by playThread. A track queued twice is played twice.
         */
        private final LinkedBlockingQueue<ThreadedSoundPoolTrack> playQueue = new LinkedBlockingQueue<ThreadedSoundPoolTrack>();
        private Thread playThread;

        public ThreadedSoundPoolEngine(Context context, boolean alwaysUseStopThread) {
            super(context, alwaysUseStopThread);
            playThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        while(!released) {
                            ThreadedSoundPoolTrack track = playQueue.take();
                            // The volume is read when the track is taken from the queue. So
                            // play(0.5) followed by play(0.8) before the first is dequeued plays
                            // the note twice at 0.8.
                            track.playNow(track.volume);
                        }
                    } catch(InterruptedException e) { }
                }
            });
            // The play thread runs at maximum priority, apart from the stop thread, which keeps
            // normal priority.
            playThread.setPriority(Thread.MAX_PRIORITY);
            playThread.start();
        }

        public void enqueue(ThreadedSoundPoolTrack track) {
            playQueue.add(track);
        }

        public PlaybackTrack createTrack() {
            return new ThreadedSoundPoolTrack(this);
        }

        @Override
        public void shutdown() {
            // Sets released and clears pending plays before interrupting. super.shutdown then ends
            // the stop thread and releases the pool.
            released = true;
            playQueue.clear();
            playThread.interrupt();
            super.shutdown();
        }
    }

    class ThreadedSoundPoolTrack extends SoundPoolTrack {
        /**
         * The volume of the most recent play call, read later by the play thread.
         */
        public float volume;

        ThreadedSoundPoolTrack(ThreadedSoundPoolEngine engine) {
            super(engine);
        }

        /**
         * Runs on the play thread; silences the old stream, queues it for stopping and starts the
         * new stream at priority 0.
         */
        public void playNow(float newVolume) {
            try {
                // The old stream is only silenced and queued, not paused. Stopping is left to the
                // stop thread.
                engine.setVolume(streamId, 0, 0);
                engine.stopQueue.add(streamId);
                if(soundId != 0) {
                    float volume = Math.max(newVolume, 0.1f);
                    // Plays at priority 0, where the unthreaded track uses 10.
                    streamId = engine.play(soundId, volume, volume, 0, 0, 1.f);
                }
            } catch(Exception e) {
                Log.e("Bang", "Error playing track");
                e.printStackTrace();
            }
        }

        @Override
        public void play(float newVolume) {
            // Returns as soon as the track is queued. The sound starts when playThread reaches it.
            volume = newVolume;
            ((ThreadedSoundPoolEngine) engine).enqueue(this);
        }
    }

    /**
     * Decodes each note asset to PCM with the Ogg decoder and plays it through static
     * AudioTracks; replaced tracks are released on a background thread about 10 ms later.
     */
    class AudioTrackEngine implements AudioEngine {
        Context context;
        HashMap<String, DecodedSample> samples;
        /**
         * Replaced AudioTracks waiting for releaseThread. shutdown releases whatever is left in it
         * directly.
         */
        protected final LinkedBlockingQueue<AudioTrack> releaseQueue = new LinkedBlockingQueue<AudioTrack>();
        protected boolean released = false;
        /**
         * Every created track is kept here so shutdown can reset them all.
         */
        ArrayList<StaticAudioTrack> tracks;
        Thread releaseThread;


        public Object getSound(String key) {
            return loadSample(key);
        }

        public AudioTrackEngine(Context context) {
            this.context = context;
            samples = new HashMap<String, DecodedSample>();
            tracks = new ArrayList<StaticAudioTrack>(6);

            releaseThread = new Thread(new Runnable() {
                public void run() {
                   try {
                       while(!released) {
                           AudioTrack track = releaseQueue.take();
                           // A recycled track is released about 10 ms after it was silenced and
                           // paused, on this thread.
                           Thread.sleep(10);
                           track.release();
                       }
                   } catch(InterruptedException e) {
                       // thread dying
                   }
                }
            });
            releaseThread.start();
        }

        public void preload(ArrayList<String> chords) {
            // As in the SoundPool engine, this appends the blank chord to the caller's list before
            // counting, so it is decoded as well.
            chords.add("000000");

            HashMap<String, DecodedSample> samples = this.samples;

            int chordsCount = chords.size();
            for(int c = 0; c < chordsCount; ++c) {
                String chordData = chords.get(c);
                for(int str = 0; str < 6; ++str) {
                    int fret = ChordPlayer.parseFret(chordData, str);
                    if(fret != -1) {
                        int note = ChordPlayer.noteIndex(6 - str, fret);
                        String key = ChordPlayer.keyForNote(note);

                        DecodedSample sample = samples.get(key);
                        if(sample == null) {
                            sample = loadSample(key);
                            if(sample != null)
                                samples.put(key, sample);
                        }
                    }
                }
            }
        }

        public DecodedSample loadSample(String key) {
            DecodedSample sample = samples.get(key);
            if(sample == null) {
                try {
                    InputStream stream = context.getAssets().open(key + ".ogg");
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The whole compressed asset is read into memory in 16 KB chunks before it is
                    // decoded in one call.
                    byte[] buf = new byte[16384];
                    int len;
                    while((len = stream.read(buf, 0, buf.length)) != -1)
                        bos.write(buf, 0, len);

                    bos.flush();
                    stream.close();

                    byte[] pcm = oggDecode(bos.toByteArray());
                    sample = new DecodedSample(pcm);

                    samples.put(key, sample);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }

            return sample;
        }

        @Override
        public PlaybackTrack createTrack() {
            StaticAudioTrack track = new StaticAudioTrack(this);
            tracks.add(track);
            return track;
        }

        @Override
        public void shutdown() {
            // Stops the release thread first, then releases queued tracks on this thread. Each
            // track's reset releases its own AudioTracks.
            released = true;
            releaseThread.interrupt();
            AudioTrack queued;
            while((queued = releaseQueue.poll()) != null)
                queued.release();
            samples.clear();
            int count = tracks.size();
            for(int i = 0; i < count; ++i) {
                tracks.get(i).reset();
            }
            tracks.clear();

        }

        private void recycleTrack(AudioTrack track) {
            // Silence and pause a playing track, then hand it to the release thread.
            if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                track.setStereoVolume(0, 0);
                track.pause();
            }

            releaseQueue.add(track);
        }

        class DecodedSample {
            /**
             * 16-bit mono PCM as returned by oggDecode, shared by every slot of every track that
             * plays this note.
             */
            public byte[] pcm;

            DecodedSample(byte[] pcm) {
                this.pcm = pcm;
            }
        }
    }

    /**
     * Each voice keeps a ring of three static AudioTracks loaded with the same PCM. Each play
     * silences the slot that sounded last and starts the next slot from frame 0. trackSourceIds
     * records which source each slot holds, so stale slots are rebuilt only when they are needed.
     */
    public class StaticAudioTrack extends PlaybackTrack {
        final AudioTrackEngine owner;
        protected final int trackCount = 3;
        protected AudioTrack[] tracks = new AudioTrack[trackCount];
        protected byte[] sampleData;
        protected int[] trackSourceIds = new int[trackCount];
        protected int currentSourceId;
        protected int nextTrack = 0;
        /**
         * A value of -1 means nothing has played yet, so setSource loads every slot.
         */
        protected int lastTrack = -1;
        protected int sampleFrames;

        StaticAudioTrack(AudioTrackEngine owner) {
            this.owner = owner;
            currentSourceId = -1;
        }

        @Override
        public synchronized void setSource(Object source, int sourceId) {
            // Passing the same sourceId again keeps the loaded slots as they are.
            if(sourceId != currentSourceId) {
                sampleData = ((AudioTrackEngine.DecodedSample) source).pcm;
                // For example, 32000 bytes gives 16000 frames, which is one second at the 16000 Hz
                // rate used by loadTrack.
                sampleFrames = sampleData.length / 2; // 2 bytes/frame
                currentSourceId = sourceId;

                // load every track except the one last played
                for(int i = 0; i < trackCount; ++i) {
                    // The slot that is still sounding is left alone so its note is not cut off.
                    // play rebuilds it when its turn comes, because its source id no longer
                    // matches.
                    if(i != lastTrack)
                        loadTrack(i, sourceId, sampleData);
                }
            }
        }

        public void loadTrack(int t, int sourceId, byte[] sampleData) {
            // Clean up the track we're replacing first.
            AudioTrack track = tracks[t];
            if(track != null)
                owner.recycleTrack(track);

            // Each slot is a 16000 Hz mono 16-bit static track whose buffer is exactly the
            // sample's length. All data is written once and replayed from there.
            track = new AudioTrack(AudioManager.STREAM_MUSIC,
                    16000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    sampleData.length,
                    AudioTrack.MODE_STATIC);

            track.write(sampleData, 0, sampleData.length);
            tracks[t] = track;
            trackSourceIds[t] = sourceId;
        }

        @Override
        public synchronized void play(float newVolume) {
            try {
                // After any play, nextTrack equals lastTrack, so this is the slot setSource
                // skipped. It is rebuilt here if its source changed.
                if(trackSourceIds[nextTrack] != currentSourceId)
                    loadTrack(nextTrack, currentSourceId, sampleData);

                AudioTrack track = tracks[nextTrack];

                // save head state of the track being silenced
                int head = track.getPlaybackHeadPosition();
                track.setStereoVolume(0.f, 0.f);
                track.pause();

                // advance to the next track in the ring
                nextTrack = (nextTrack + 1) % trackCount;

                AudioTrack newTrack = tracks[nextTrack];
                float volume = Math.max(newVolume, 0.1f);
                newTrack.setStereoVolume(volume, volume);
                // Rewinds the slot so every note starts from its first frame.
                newTrack.setPlaybackHeadPosition(0);
                newTrack.play();

                lastTrack = nextTrack;

                // stop the old track, don't release it
                track.stop();

                // the old track played through its data, so reload it
                if(head >= sampleFrames) {
                    track.reloadStaticData();
                }
            } catch(Exception e) {
                try {
                    Log.e("SOLO", "Error playing audio track, resetting it! ");
                    // Rebuilds the slot nextTrack points at when the error hit. That is the
                    // silenced slot if the failure came before the advance, and the newly chosen
                    // slot if it came after.
                    loadTrack(nextTrack, currentSourceId, sampleData);
                } catch(Exception e2) {
                    e2.printStackTrace();
                }
            }
        }

        /**
         * Releases the slots directly instead of queueing them, and returns to the starting state
         * so the next setSource loads all three.
         */
        public void reset() {
            sampleData = null;
            currentSourceId = -1;
            nextTrack = 0;
            lastTrack = -1;
            AudioTrack[] tracks = this.tracks;
            for(int i = 0; i < trackCount; ++i) {
                if(tracks[i] != null) {
                    tracks[i].release();
                    tracks[i] = null;
                }
            }
        }

        @Override
        protected void finalize() {
            reset();
        }

    }

    class PlaybackTrack {
        public int stringNumber;
        public int fret;

        public boolean notInChord = false;
        public boolean stopped = false;
        public int noteIndex = 0;

        public void setSource(Object source, int sourceId) {
        }

        public void play(float newVolume) {
        }
    }

    /**
     * getSound returns an Integer sound id from the SoundPool engines and a DecodedSample from the
     * AudioTrack engine. Each engine's tracks cast the source to that type in setSource.
     */
    interface AudioEngine {
        public Object getSound(String key);
        public void preload(ArrayList<String> chords);
        public PlaybackTrack createTrack();
        public void shutdown();
    }

    /**
     * Decodes a whole Ogg Vorbis file to 16-bit mono PCM.
     */
    public static byte[] oggDecode(byte[] inputOgg) {
        return OggDecoder.decode(inputOgg);
    }

}
