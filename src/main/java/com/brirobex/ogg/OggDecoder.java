package com.brirobex.ogg;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import java.io.ByteArrayOutputStream;

public class OggDecoder {
  // Decoding is done in Java by JOrbis, so no native library is loaded and the decoder is always there.
  public static boolean nativeLibLoaded = true;

  /**
   * Decodes a whole Ogg Vorbis file to 16-bit little-endian mono PCM (channels are mixed down) at
   * the file's own rate; the note samples are 16000 Hz.
   */
  public static byte[] decode(byte[] encodedBytes) {
    SyncState oy = new SyncState();
    StreamState os = new StreamState();
    Page og = new Page();
    Packet op = new Packet();
    Info vi = new Info();
    Comment vc = new Comment();
    DspState vd = new DspState();
    Block vb = new Block(vd);
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    oy.init();
    vi.init();
    vc.init();
    int at = oy.buffer(encodedBytes.length);
    System.arraycopy(encodedBytes, 0, oy.data, at, encodedBytes.length);
    oy.wrote(encodedBytes.length);

    int headers = 0;
    float[][][] pcm = new float[1][][];
    int[] index = null;
    int result;
    while ((result = oy.pageout(og)) != 0) {
      if (result < 0)
        continue;
      if (headers == 0)
        os.init(og.serialno());
      os.pagein(og);
      while (os.packetout(op) == 1) {
        if (headers < 3) {
          // three header packets: identification, comment, codebooks
          if (vi.synthesis_headerin(vc, op) < 0)
            throw new IllegalArgumentException("not Ogg Vorbis data");
          if (++headers == 3) {
            vd.synthesis_init(vi);
            vb.init(vd);
            index = new int[vi.channels];
          }
          continue;
        }
        if (vb.synthesis(op) == 0)
          vd.synthesis_blockin(vb);
        int samples;
        while ((samples = vd.synthesis_pcmout(pcm, index)) > 0) {
          for (int j = 0; j < samples; j++) {
            float sum = 0;
            for (int ch = 0; ch < vi.channels; ch++)
              sum += pcm[0][ch][index[ch] + j];
            int v = Math.max(-32768, Math.min(32767, (int) (sum / vi.channels * 32767)));
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
          }
          vd.synthesis_read(samples);
        }
      }
    }
    return out.toByteArray();
  }
}
