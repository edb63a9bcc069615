/*
 * Compresses raw samples into a byte array through native methods. setInput keeps byte[] and
 * short[] inputs in separate fields, and encode chooses one by bitsPerComponent. It checks that
 * array's length against width*height*nofComponents, sizes the destination from the native
 * estimate, and trims the result to the byte count the native encoder returns. The compressed
 * bytes end up in byteOutput and objectOutput.
 */
package com.melvato;

import java.util.Arrays;

public class MelvaToEncoder extends MelvaToCoder {

    @Override
    public void setInput(Object input) {
        // Assigning one array type leaves the other field as it was. Any non-array value, null
        // included, throws.
        if (input instanceof byte[]) {
            objectInput = input;
            byteInput = (byte[]) input;
        } else if (input instanceof short[]) {
            objectInput = input;
            shortInput = (short[]) input;
        } else {
            throw getInvalidInputException(input);
        }
    }

    @Override
    public int estimateOutputSize() {
        // Adds half again to the native estimate, so an estimate of 1000 returns 1500.
        final int size = nativeEstimateSize(width, height, nofComponents, bitsPerComponent);
        return size + size / 2;   
    }

    /**
     * Encode {@link #byteInput} or {@link #shortInput} to {@link #byteOutput}
     */
    public void encode() {
        // Depths 1 to 8 read byteInput and 9 to 16 read shortInput; any other depth is a settings
        // error.
        if (bitsPerComponent > 0 && bitsPerComponent <= 8) {
            // The length must equal the sample count exactly, for example 921600 for 640 x 480 x
            // 3. A -1 from sampleCount never matches, so bad dimensions fail here as an input
            // error.
            if (byteInput == null || byteInput.length != sampleCount()) {
                throw getNonSuitableByteInputException();
            }
            encodeFromByte();
        } else if (bitsPerComponent > 8 && bitsPerComponent <= 16) {
            if (shortInput == null || shortInput.length != sampleCount()) {
                throw getNonSuitableShortInputException();
            }
            encodeFromShort();
        } else {
            throw getNonSuitableSettingsException();
        }
    }

    /**
     * Same rule as in MelvaToDecoder: returns -1 for negative settings or for more than
     * Integer.MAX_VALUE pixels.
     */
    private long sampleCount() {
        if (width < 0 || height < 0 || nofComponents < 0) {
            return -1;
        }
        final long pixels = (long) width * height;
        if (pixels > Integer.MAX_VALUE) {
            return -1;
        }
        return pixels * nofComponents;
    }

    /**
     * Encode {@link #byteInput} to {@link #byteOutput}
     */
    private void encodeFromByte() {
        // The buffer is replaced only when it is smaller than the estimate, so a larger existing
        // buffer is passed with its full length.
        final int outputSize = nativeEstimateSize(width, height, nofComponents, bitsPerComponent);
        if (byteOutput == null || byteOutput.length < outputSize) {
            byteOutput = new byte[outputSize];
        }
        // The return value is the number of compressed bytes written at the start of byteOutput.
        int bytesWritten = nativeEncodeFromByte(byteInput, byteInput.length, byteOutput, byteOutput.length, width, height,
                                                nofComponents, bitsPerComponent, interleaveMode, compressionMode);
        // The copy makes the array length equal the compressed size, and it replaces any buffer
        // supplied through setOutput.
        if (bytesWritten != byteOutput.length) {
            byteOutput = Arrays.copyOf(byteOutput, bytesWritten);
        }
        objectOutput = byteOutput;
    }

    /**
     * Encode {@link #shortInput} to {@link #byteOutput}
     */
    private void encodeFromShort() {
        // Same sizing as the byte path: 16-bit samples still compress into a byte array.
        final int outputSize = nativeEstimateSize(width, height, nofComponents, bitsPerComponent);
        if (byteOutput == null || byteOutput.length < outputSize) {
            byteOutput = new byte[outputSize];
        }
        int bytesWritten = nativeEncodeFromShort(shortInput, shortInput.length, byteOutput, byteOutput.length, width, height,
                                                 nofComponents, bitsPerComponent, interleaveMode, compressionMode);
        if (bytesWritten != byteOutput.length) {
            byteOutput = Arrays.copyOf(byteOutput, bytesWritten);
        }
        objectOutput = byteOutput;
    }

    private native int nativeEstimateSize(final int width, final int height, final int nofComponents,
                                          final int bitsPerComponent);

    private native int nativeEncodeFromByte(final byte[] source, final int sourceLength, final byte[] destination, final int destLength,
                                            final int width, final int height, final int nofComponents, final int bitsPerComponent, final int interleaveMode,
                                            final int compressionMode);

    private native int nativeEncodeFromShort(final short[] source, final int sourceLength, final byte[] destination, final int destLength,
                                             final int width, final int height, final int nofComponents, final int bitsPerComponent, final int interleaveMode,
                                             final int compressionMode);
}
