package com.melvato;

import java.util.ArrayList;
import java.util.List;

/**
 * The mother of all MelvaTo coders, there is exist at least one subclass
 * 
 */
public abstract class MelvaToCoder {

    /**
     * objectInput holds the array last accepted by setInput. byteInput or shortInput hold that
     * same array under its element type, as chosen by the subclass.
     */
    protected Object objectInput;
    protected byte[] byteInput;
    protected short[] shortInput;

    /**
     * getOutput returns objectOutput. The coders point it at byteOutput or shortOutput whenever
     * they encode or decode into the typed buffer.
     */
    protected Object objectOutput;
    protected byte[] byteOutput;
    protected short[] shortOutput;

    /**
     * These settings are not validated here. decodeHeader overwrites them from the stream and
     * encode reads them; they are checked only when encode, decode or a size estimate runs.
     */
    protected int width;
    protected int height;
    protected int bitsPerComponent;
    protected int nofComponents;
    protected int interleaveMode;
    protected int compressionMode;

    /**
     * Gets the width.
     *
     * @return the width
     */
    public int getWidth() {
        return width;
    }

    /**
     * Sets the width.
     * @param width the new width
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Gets the height.
     *
     * @return the height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Sets the height.
     * @param height the new height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Gets the bits per component.
     *
     * @return the bits per component
     */
    public int getBitsPerComponent() {
        return bitsPerComponent;
    }

    /**
     * Sets the bits per component.
     * @param bitsPerComponent the new bits per component
     */
    public void setBitsPerComponent(int bitsPerComponent) {
        this.bitsPerComponent = bitsPerComponent;
    }

    public int getNofComponents() {
        return nofComponents;
    }

    public void setNofComponents(int nofComponents) {
        this.nofComponents = nofComponents;
    }

    public int getInterleaveMode() {
        return interleaveMode;
    }

    public void setInterleaveMode(int interleaveMode) {
        this.interleaveMode = interleaveMode;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public void setCompressionMode(int compressionMode) {
        this.compressionMode = compressionMode;
    }

    /**
     * The <code>Object</code> input data to encode or decode
     * @return the input data
     */
    public Object getInput() {
        return objectInput;
    }

    /**
     * Set the {@link Object} as the input data to encode or decode, could be of following types: {@link byte[]} or
     * {@link short[]}
     * @param input the input data
     */
    abstract public void setInput(Object input);


    /**
     * The <code>Object</code> output data returned by the coder after the operation is performed, could be of following types: {@link byte[]} or
     * {@link short[]}
     * @return output data in the <code>Object</code> container
     */
    public Object getOutput() {
        return objectOutput;
    }

    /**
     * A caller may supply the output buffer in advance. decode reuses it only when its length
     * equals width*height*components, and encode only when it is at least the native size
     * estimate; otherwise a new array replaces it.
     */
    public void setOutput(Object output) {
        // Passing null clears all three output references.
        if (output == null) {
            objectOutput = null;
            byteOutput = null;
            shortOutput = null;
        } else if (output instanceof byte[]) {
            objectOutput = output;
            byteOutput = (byte[]) output;
        } else if (output instanceof short[]) {
            objectOutput = output;
            shortOutput = (short[]) output;
        } else {
            // Any other array or object type is rejected with IllegalArgumentException.
            throw getInvalidOutputException(output);
        }
    }


    /**
     * Estimates the output data buffer size that would be returned after encode() or decode()
     * calls
     * @return size of the output data
     */
    abstract public int estimateOutputSize();

    ////// Protected helper methods //////
    protected IllegalArgumentException getInvalidInputException(final Object invalid) {
        return new IllegalArgumentException("Invalid input data: " + invalid);
    }

    protected IllegalArgumentException getInvalidOutputException(final Object invalid) {
        return new IllegalArgumentException("Invalid output data: " + invalid);
    }

    /**
     * Returns a StringBuilder so the input and output variants can append their own section.
     * Example lines: "Dimensions: [w x h]=[640 x 480]" and "Components: 3 @ 8 bpc".
     */
    private StringBuilder getSettingsString() {
        StringBuilder message = new StringBuilder("Illegal coder state: \n");
        message.append("Settings:\n");
        message.append("\tDimensions: [w x h]=[").append(width).append(" x ").append(height).append("]\n");
        message.append("\tComponents: ").append(nofComponents).append(" @ ").append(bitsPerComponent).append(" bpc\n");
        return message;
    }

    protected IllegalStateException getNonSuitableSettingsException() {
        return new IllegalStateException(getSettingsString().toString());
    }

    protected IllegalStateException getNonSuitableByteInputException() {
        StringBuilder message = getSettingsString();
        message.append("Input:\n");
        // A null array is reported as "[invalid]" instead of by its length.
        if (byteInput == null) {
            message.append("\tByteArray [invalid]");
        } else {
            message.append("\tByteArray [length=").append(byteInput.length).append("]");
        }
        return new IllegalStateException(message.toString());
    }

    protected IllegalStateException getNonSuitableShortInputException() {
        StringBuilder message = getSettingsString();
        message.append("Input:\n");
        if (shortInput == null) {
            message.append("\tShortArray [invalid]");
        } else {
            message.append("\tShortArray [length=").append(shortInput.length).append("]");
        }
        return new IllegalStateException(message.toString());
    }

    protected IllegalStateException getNonSuitableByteOutputException() {
        StringBuilder message = getSettingsString();
        message.append("Output:\n");
        if (byteOutput == null) {
            message.append("\tByteArray [invalid]");
        } else {
            message.append("\tByteArray [length=").append(byteOutput.length).append("]");
        }
        return new IllegalStateException(message.toString());
    }

    protected IllegalStateException getNonSuitableShortOutputException() {
        StringBuilder message = getSettingsString();
        message.append("Output:\n");
        if (shortOutput == null) {
            message.append("\tShortArray [invalid]");
        } else {
            message.append("\tShortArray [length=").append(shortOutput.length).append("]");
        }
        return new IllegalStateException(message.toString());
    }
    
    /**
     * Return the list of 32-bit MelvaTo JNI library names.
     */
    public static List<String> getLibraries32Bit () {
        // The runtime libraries come first and libcharlsjni comes last. A new list is built on
        // each call, so callers may change it.
        List<String> lst = new ArrayList<>(4);
        lst.add("libwinpthread-1");
        lst.add("libgcc_s_dw2-1");
        lst.add("libstdc++-6");
        lst.add("libcharlsjni");
        return lst;
    }
    
    /**
     * Return the list of 64-bit MelvaTo JNI library names.
     */
    public static List<String> getLibraries64Bit () {
        // This list differs from the 32-bit one only in the libgcc_s entry.
        List<String> lst = new ArrayList<>(4);
        lst.add("libwinpthread-1");
        lst.add("libgcc_s_seh-1");
        lst.add("libstdc++-6");
        lst.add("libcharlsjni");
        return lst;
    }
}
