/*
 * Builds a 64 x 48 three-component 8-bit image, encodes it, decodes the stream's header and
 * samples, and prints whether the round trip gave back the same bytes. All encoder settings are
 * made before encode(), and the decoder reads the header with decodeHeader() before its getters or
 * decode() are used.
 */
import com.melvato.MelvaToDecoder;
import com.melvato.MelvaToEncoder;

import java.io.File;
import java.util.Arrays;

/**
 * Encodes a small RGB image to a JPEG-LS stream, decodes it again and prints what it sees.
 */
public class Example {

    public static void main(String[] args) {
        // The caller loads the native library before using the coders.
        System.load(new File("target/libcharlsjni.so").getAbsolutePath());

        final int width = 64;
        final int height = 48;
        final byte[] pixels = new byte[width * height * 3];
        for (int i = 0; i < pixels.length; i++) {
            // The sample value is the pixel's column times 4 plus 20 per component; for example, i
            // = 5 is pixel 1, component 2, giving 4 + 40 = 44.
            pixels[i] = (byte) (i / 3 % width * 4 + i % 3 * 20);
        }

        final MelvaToEncoder encoder = new MelvaToEncoder();
        encoder.setWidth(width);
        encoder.setHeight(height);
        encoder.setNofComponents(3);
        encoder.setBitsPerComponent(8);
        encoder.setInterleaveMode(2);
        encoder.setInput(pixels);
        encoder.encode();
        final byte[] stream = (byte[]) encoder.getOutput();
        System.out.println("stream: " + stream.length + " bytes for " + pixels.length + " samples");

        final MelvaToDecoder decoder = new MelvaToDecoder();
        decoder.setInput(stream);
        decoder.decodeHeader();
        System.out.println("header: " + decoder.getWidth() + " x " + decoder.getHeight() + ", "
                           + decoder.getNofComponents() + " components @ " + decoder.getBitsPerComponent()
                           + " bits, interleave mode " + decoder.getInterleaveMode()
                           + ", NEAR " + decoder.getCompressionMode());
        decoder.decode();
        System.out.println("samples match: " + Arrays.equals(pixels, (byte[]) decoder.getOutput()));
    }
}
