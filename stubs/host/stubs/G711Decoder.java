package stubs;

import java.nio.ByteBuffer;

import org.robolectric.shadows.ShadowMediaCodec;

/**
 * Stands in for the platform's G.711 decoders: under Robolectric MediaCodec belongs to the host, which has none, so
 * register() adds "audio/g711-alaw" and "audio/g711-mlaw" to ShadowMediaCodec (8-bit samples in, 16-bit little-endian
 * PCM out). Robolectric forgets them after each test: tests and AppHost call register() before the app makes codecs.
 */
public class G711Decoder {
    public static void register() {
        ShadowMediaCodec.addDecoder("audio/g711-alaw", new ShadowMediaCodec.CodecConfig(4096, 8192, (in, out) -> decode(in, out, true)));
        ShadowMediaCodec.addDecoder("audio/g711-mlaw", new ShadowMediaCodec.CodecConfig(4096, 8192, (in, out) -> decode(in, out, false)));
    }

    private static void decode(ByteBuffer in, ByteBuffer out, boolean alaw) {
        while (in.hasRemaining()) {
            int s = alaw ? alaw(in.get()) : ulaw(in.get());
            out.put((byte) s).put((byte) (s >> 8));
        }
    }

    public static int alaw(byte b) {
        int a = b ^ 0x55, seg = (a & 0x70) >> 4, t = (a & 0xF) << 4;
        t = seg == 0 ? t + 8 : t + 0x108 << seg - 1;
        return (a & 0x80) != 0 ? t : -t;
    }

    public static int ulaw(byte b) {
        int u = ~b, t = ((u & 0xF) << 3) + 0x84 << ((u & 0x70) >> 4);
        return (u & 0x80) != 0 ? 0x84 - t : t - 0x84;
    }
}
