/*
 * Decodes a compressed byte array through native methods into a byte[] or short[] sample buffer.
 * setInput accepts only byte[]. decodeHeader reads the size, component count, bit depth and modes
 * from that input into the inherited fields, and decode uses them to size and choose the
 * destination. The setters can supply the same fields, so decodeHeader is needed only when they
 * are unknown.
 */
package com.melvato;

public class MelvaToDecoder extends MelvaToCoder {

    @Override
    public void setInput(Object input) {
        // Null and every other type fail here, and a rejected value leaves the previous input in
        // place.
        if (input instanceof byte[]) {
            objectInput = input;
            byteInput = (byte[]) input;
        } else {
            throw getInvalidInputException(input);
        }
    }

    @Override
    public int estimateOutputSize() {
        // The result counts one element per sample, not bytes, so 640 x 480 with 3 components
        // gives 921600.
        final long size = sampleCount();
        if (size < 0 || size > Integer.MAX_VALUE) {
            throw getNonSuitableSettingsException();
        }
        return (int) size;
    }

    /**
     * Multiplies in long so the product cannot wrap. It returns -1 for a negative setting or more
     * than Integer.MAX_VALUE pixels.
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
     * Decodes a header from the {@link #byteInput} and sets up
     * the decoder parameters, like width, height, etc.
     */
    public void decodeHeader() {
        if (byteInput == null || byteInput.length == 0) {
            throw getNonSuitableByteInputException();
        }
        // The current settings go in, and the native call overwrites them in place with values
        // from the header. Indices 0 to 5 must keep the same order as the reads below.
        final int[] decompressionParameters = {width, height, nofComponents,
                                               bitsPerComponent, interleaveMode, compressionMode};
        nativeDecodeHeader(byteInput, byteInput.length, decompressionParameters);
        /*
         * fetch decoding context from the native layer and set the
         * appropriate properties (of type int) of this very object: width, height etc.
         */
        width = decompressionParameters[0];
        height = decompressionParameters[1];
        nofComponents = decompressionParameters[2];
        bitsPerComponent = decompressionParameters[3];
        interleaveMode = decompressionParameters[4];
        compressionMode = decompressionParameters[5];
    }

    /**
     * Decodes {@link #byteInput} into the {@link #byteOutput} or {@link #shortOutput} depending 
     * on the bitsPerComponent property
     */
    public void decode() {
        if (byteInput == null || byteInput.length == 0) {
            throw getNonSuitableByteInputException();
        }
        // Depths 1 to 8 decode to byte[] and 9 to 16 to short[]; zero, negative and larger depths
        // are rejected.
        if (bitsPerComponent > 0 && bitsPerComponent <= 8) {
            decodeToByte();
        } else if (bitsPerComponent > 8 && bitsPerComponent <= 16) {
            decodeToShort();
        } else {
            throw getNonSuitableSettingsException();
        }
    }

    private void decodeToByte() {
        final int outputSize = estimateOutputSize();
        // A buffer of exactly the right length is reused and filled in place; any other length is
        // replaced.
        if (byteOutput == null || byteOutput.length != outputSize) {
            byteOutput = new byte[outputSize];
        }
        objectOutput = byteOutput;
        nativeDecodeToByte(byteInput, byteInput.length, byteOutput, byteOutput.length);
    }

    private void decodeToShort() {
        final int outputSize = estimateOutputSize();
        if (shortOutput == null || shortOutput.length != outputSize) {
            shortOutput = new short[outputSize];
        }
        objectOutput = shortOutput;
        nativeDecodeToShort(byteInput, byteInput.length, shortOutput, shortOutput.length);
    }

    private native void nativeDecodeHeader(byte[] source, int sourceLength, int[] decompressionParameters);

    private native void nativeDecodeToByte(byte[] source, int sourceLength, byte[] destination, int destLength);

    private native void nativeDecodeToShort(byte[] source, int sourceLength, short[] destination, int destLength);
}
