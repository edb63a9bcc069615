/*
 * Pins the order of the native library names for 32-bit and 64-bit: three runtime libraries first
 * and the JNI library last, with only the GCC runtime name differing.
 */
package com.melvato;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

public class MelvaToCoderTest {

    @Test
    public void librariesListTheRuntimeFirstAndTheJniLibraryLast() {
        assertEquals(Arrays.asList("libwinpthread-1", "libgcc_s_dw2-1", "libstdc++-6", "libcharlsjni"),
                     MelvaToCoder.getLibraries32Bit());
        assertEquals(Arrays.asList("libwinpthread-1", "libgcc_s_seh-1", "libstdc++-6", "libcharlsjni"),
                     MelvaToCoder.getLibraries64Bit());
    }
}
