/*
 * Round-trips images through the encoder and checks what the decoder reports and returns: header
 * fields, byte and short samples, near-lossless error bounds, output buffer reuse and errors for
 * bad input. Every stream comes from the encode helper at a fixed 16 x 8 size. Every decoder comes
 * from the decoder helper, which has already read the header, so tests can query fields before
 * decode().
 */
package com.melvato;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class MelvaToDecoderTest {

    static {
        System.load(new File("target/libcharlsjni.so").getAbsolutePath());
    }

    /**
     * Holds 384 samples for a 16 x 8 three-component image; the values are i * 5 wrapped to a
     * byte, so they cover the whole 0..255 range.
     */
    private static final byte[] RGB = new byte[16 * 8 * 3];
    static {
        for (int i = 0; i < RGB.length; i++) {
            RGB[i] = (byte) (i * 5);
        }
    }

    /**
     * The input is a byte[] or short[] matching nofComponents and bits; near goes to
     * setCompressionMode and comes back as the decoder's compression mode.
     */
    private static byte[] encode(Object input, int nofComponents, int bits, int interleaveMode, int near) {
        final MelvaToEncoder encoder = MelvaToEncoderTest.encoder(16, 8, nofComponents, bits);
        encoder.setInterleaveMode(interleaveMode);
        encoder.setCompressionMode(near);
        encoder.setInput(input);
        encoder.encode();
        return (byte[]) encoder.getOutput();
    }

    private static MelvaToDecoder decoder(byte[] stream) {
        final MelvaToDecoder decoder = new MelvaToDecoder();
        decoder.setInput(stream);
        decoder.decodeHeader();
        return decoder;
    }

    @Test
    public void decodesBytesWithTheHeaderTheyWereEncodedWith() {
        final MelvaToDecoder decoder = decoder(encode(RGB, 3, 8, 2, 0));
        assertArrayEquals(new int[] {16, 8, 3, 8, 2, 0},
                          new int[] {decoder.getWidth(), decoder.getHeight(), decoder.getNofComponents(),
                                     decoder.getBitsPerComponent(), decoder.getInterleaveMode(),
                                     decoder.getCompressionMode()});
        // Here the estimate equals the sample count, 16 * 8 * 3 = 384 bytes.
        assertEquals(RGB.length, decoder.estimateOutputSize());
        decoder.decode();
        assertArrayEquals(RGB, (byte[]) decoder.getOutput());
    }

    @Test
    public void decodesShorts() {
        // Two 16-bit components need 16 * 8 * 2 = 256 shorts, and the decoder hands them back as a
        // short[].
        final short[] input = MelvaToEncoderTest.gradient(16 * 8 * 2, 65535);
        final MelvaToDecoder decoder = decoder(encode(input, 2, 16, 0, 0));
        assertEquals(16, decoder.getBitsPerComponent());
        assertEquals(0, decoder.getInterleaveMode());
        decoder.decode();
        assertArrayEquals(input, (short[]) decoder.getOutput());
    }

    @Test
    public void nearLosslessStaysWithinNear() {
        final MelvaToDecoder decoder = decoder(encode(RGB, 3, 8, 1, 2));
        assertEquals(2, decoder.getCompressionMode());
        assertEquals(1, decoder.getInterleaveMode());
        decoder.decode();
        final byte[] output = (byte[]) decoder.getOutput();
        for (int i = 0; i < RGB.length; i++) {
            // Samples are masked with 0xFF so they compare as unsigned; NEAR 2 lets each one
            // differ by up to 2.
            assertTrue(Math.abs((RGB[i] & 0xFF) - (output[i] & 0xFF)) <= 2, "sample " + i);
        }
    }

    @Test
    public void reusesTheCallersBufferOfExactlyTheSampleCount() {
        final byte[] stream = encode(RGB, 3, 8, 2, 0);
        final MelvaToDecoder decoder = decoder(stream);
        final byte[] buffer = new byte[RGB.length];
        decoder.setOutput(buffer);
        decoder.decode();
        assertSame(buffer, decoder.getOutput());
        assertArrayEquals(RGB, buffer);

        // Between 16-bit and 8-bit streams, each typed buffer is still reused and handed out again.
        final byte[] shortStream = encode(new short[16 * 8], 1, 12, 0, 0);
        decoder.setInput(shortStream);
        decoder.decodeHeader();
        decoder.decode();
        final Object shorts = decoder.getOutput();
        decoder.setInput(stream);
        decoder.decodeHeader();
        decoder.decode();
        assertSame(buffer, decoder.getOutput());
        decoder.setInput(shortStream);
        decoder.decodeHeader();
        decoder.decode();
        assertSame(shorts, decoder.getOutput());
        decoder.setInput(stream);
        decoder.decodeHeader();

        // A buffer one byte short is not used; decode hands out a new array holding all 384
        // samples.
        decoder.setOutput(new byte[RGB.length - 1]);
        decoder.decode();
        assertEquals(RGB.length, ((byte[]) decoder.getOutput()).length);
        decoder.setOutput(null);
        assertNull(decoder.getOutput());
        // An int[] is rejected at once, before any decode.
        assertThrows(IllegalArgumentException.class, () -> decoder.setOutput(new int[1]));
    }

    @Test
    public void reportsWrongInput() {
        final MelvaToDecoder decoder = new MelvaToDecoder();
        assertThrows(IllegalArgumentException.class, () -> decoder.setInput(new short[1]));
        decoder.setInput(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // The failure must carry its own message, not one starting with "Illegal coder state".
        final IllegalStateException e = assertThrows(IllegalStateException.class, decoder::decodeHeader);
        assertFalse(e.getMessage().startsWith("Illegal coder state"), e.getMessage());
        // decode() also throws once the header could not be read.
        assertThrows(IllegalStateException.class, decoder::decode);

        final byte[] stream = encode(RGB, 3, 8, 2, 0);
        // Half a stream still has a readable header, since the helper's decodeHeader() passes, but
        // the samples run out in decode().
        final MelvaToDecoder truncated = decoder(Arrays.copyOf(stream, stream.length / 2));
        assertThrows(IllegalStateException.class, truncated::decode);

        // 40000 * 40000 * 3 = 4,800,000,000 exceeds Integer.MAX_VALUE, so the estimate must throw
        // rather than wrap.
        decoder.setWidth(40000);
        decoder.setHeight(40000);
        decoder.setNofComponents(3);
        assertThrows(IllegalStateException.class, decoder::estimateOutputSize);
        // A negative width fails the same way.
        decoder.setWidth(-1);
        assertThrows(IllegalStateException.class, decoder::estimateOutputSize);
    }
}
