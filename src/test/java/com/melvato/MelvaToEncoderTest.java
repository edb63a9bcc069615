/*
 * Checks the encoder on small frames: byte and short input give a stream shorter than the raw
 * samples that starts and ends with the JPEG markers, the size estimate leaves headroom, and bad
 * frames or bad input throw. The helpers here also build encoders and sample data for the decoder
 * tests.
 */
package com.melvato;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

public class MelvaToEncoderTest {

    static {
        System.load(new File("target/libcharlsjni.so").getAbsolutePath());
    }

    /**
     * Sets only the frame fields; interleave mode, compression mode and input are left to the
     * caller.
     */
    static MelvaToEncoder encoder(int width, int height, int nofComponents, int bitsPerComponent) {
        final MelvaToEncoder encoder = new MelvaToEncoder();
        encoder.setWidth(width);
        encoder.setHeight(height);
        encoder.setNofComponents(nofComponents);
        encoder.setBitsPerComponent(bitsPerComponent);
        return encoder;
    }

    /** A smooth gradient of w*h*c samples. */
    static short[] gradient(int count, int maxValue) {
        final short[] samples = new short[count];
        for (int i = 0; i < count; i++) {
            samples[i] = (short) (i * 7 % (maxValue + 1));
        }
        return samples;
    }

    static void assertJpegLs(byte[] stream, int rawBytes) {
        final int n = stream.length;
        assertTrue(n < rawBytes, "stream of " + n + " bytes for " + rawBytes + " raw bytes");
        // Each byte is masked with 0xFF before shifting because bytes sign-extend; 0xFFD8 and
        // 0xFFD9 are the JPEG start-of-image and end-of-image markers.
        assertEquals(0xFFD8, (stream[0] & 0xFF) << 8 | stream[1] & 0xFF);
        assertEquals(0xFFD9, (stream[n - 2] & 0xFF) << 8 | stream[n - 1] & 0xFF);
    }

    @Test
    public void encodesBytes() {
        final MelvaToEncoder encoder = encoder(32, 32, 3, 8);
        encoder.setInterleaveMode(2);
        final byte[] input = new byte[32 * 32 * 3];
        for (int i = 0; i < input.length; i++) {
            input[i] = (byte) (i / 3);
        }
        encoder.setInput(input);
        encoder.encode();
        assertJpegLs((byte[]) encoder.getOutput(), input.length);
    }

    @Test
    public void encodesShorts() {
        final MelvaToEncoder encoder = encoder(32, 32, 1, 12);
        encoder.setInput(gradient(32 * 32, 4095));
        encoder.encode();
        // Each 12-bit sample occupies a two-byte short, so the raw size is 32 * 32 * 2 = 2048
        // bytes.
        assertJpegLs((byte[]) encoder.getOutput(), 32 * 32 * 2);
    }

    @Test
    public void estimateAddsHalfToTheNativeEstimate() {
        // The raw size is 64 * 64 * 3 = 12288 bytes, so the estimate must exceed 18432.
        assertTrue(encoder(64, 64, 3, 8).estimateOutputSize() > 64 * 64 * 3 * 3 / 2);
    }

    @Test
    public void badFrameFailsInTheNativeSide() {
        // A zero-width frame with empty input matches its length of 0 * 8 * 1 = 0, so the
        // rejection must carry a message other than "Illegal coder state".
        final MelvaToEncoder encoder = encoder(0, 8, 1, 8);
        encoder.setInput(new byte[0]);
        final IllegalStateException e = assertThrows(IllegalStateException.class, encoder::encode);
        assertFalse(e.getMessage().startsWith("Illegal coder state"), e.getMessage());
        assertThrows(IllegalStateException.class, encoder::estimateOutputSize);
    }

    @Test
    public void wrongInputFailsInTheJavaSide() {
        final MelvaToEncoder encoder = encoder(8, 8, 1, 8);
        assertThrows(IllegalArgumentException.class, () -> encoder.setInput(new int[64]));
        encoder.setInput(new byte[63]);
        final IllegalStateException e = assertThrows(IllegalStateException.class, encoder::encode);
        // 8 * 8 * 1 = 64 samples are expected, and the message names both the frame size and the
        // 63-byte length.
        assertTrue(e.getMessage().contains("[w x h]=[8 x 8]") && e.getMessage().contains("length=63"), e.getMessage());
        encoder.setBitsPerComponent(12);
        assertThrows(IllegalStateException.class, encoder::encode);
        encoder.setBitsPerComponent(17);
        assertThrows(IllegalStateException.class, encoder::encode);
    }
}
