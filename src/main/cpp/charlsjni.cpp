/*
 * libcharlsjni: the native methods of MelvaToEncoder and MelvaToDecoder, joined to the JPEG-LS
 * codec CharLS. Every CharLS error reaches Java as an IllegalStateException carrying CharLS's
 * message, after the Java arrays of the call are released.
 */
#include <jni.h>

#include <charls/charls.h>

#include <climits>
#include <exception>
#include <new>
#include <stdexcept>

namespace {

/**
 * The elements of a Java primitive array, held for the length of a scope and released when it
 * ends, written back only when the array is an output.
 */
class ArrayElements {
public:
    ArrayElements(JNIEnv* env, jarray array, bool output)
        : env_(env), array_(array), output_(output), data_(env->GetPrimitiveArrayCritical(array, nullptr)) {
        if (data_ == nullptr) {
            throw std::bad_alloc();
        }
    }

    ~ArrayElements() {
        env_->ReleasePrimitiveArrayCritical(array_, data_, output_ ? 0 : JNI_ABORT);
    }

    ArrayElements(const ArrayElements&) = delete;
    ArrayElements& operator=(const ArrayElements&) = delete;

    void* data() const {
        return data_;
    }

private:
    JNIEnv* env_;
    jarray array_;
    bool output_;
    void* data_;
};

/**
 * Runs a call's work and turns any exception it throws into a pending IllegalStateException;
 * the work's arrays are released by then, as they live inside it.
 */
template<typename Work>
jint guarded(JNIEnv* env, Work work) {
    try {
        return work();
    } catch (const std::exception& e) {
        if (!env->ExceptionCheck()) {
            env->ThrowNew(env->FindClass("java/lang/IllegalStateException"), e.what());
        }
        return 0;
    }
}

charls::frame_info frameInfo(jint width, jint height, jint nofComponents, jint bitsPerComponent) {
    return {static_cast<uint32_t>(width), static_cast<uint32_t>(height), bitsPerComponent, nofComponents};
}

jint encode(JNIEnv* env, jarray source, size_t sourceBytes, jbyteArray destination, jint destLength,
            jint width, jint height, jint nofComponents, jint bitsPerComponent, jint interleaveMode,
            jint compressionMode) {
    return guarded(env, [&] {
        charls::jpegls_encoder encoder;
        encoder.frame_info(frameInfo(width, height, nofComponents, bitsPerComponent))
            .interleave_mode(static_cast<charls::interleave_mode>(interleaveMode))
            .near_lossless(compressionMode);
        ArrayElements input(env, source, false);
        ArrayElements output(env, destination, true);
        encoder.destination(output.data(), static_cast<size_t>(destLength));
        return static_cast<jint>(encoder.encode(input.data(), sourceBytes));
    });
}

void decode(JNIEnv* env, jbyteArray source, jint sourceLength, jarray destination, size_t destBytes) {
    guarded(env, [&] {
        ArrayElements input(env, source, false);
        ArrayElements output(env, destination, true);
        charls::jpegls_decoder(input.data(), static_cast<size_t>(sourceLength)).decode(output.data(), destBytes);
        return 0;
    });
}

} // namespace

extern "C" {

JNIEXPORT jint JNICALL Java_com_melvato_MelvaToEncoder_nativeEstimateSize(
    JNIEnv* env, jobject, jint width, jint height, jint nofComponents, jint bitsPerComponent) {
    return guarded(env, [&] {
        charls::jpegls_encoder encoder;
        encoder.frame_info(frameInfo(width, height, nofComponents, bitsPerComponent));
        const size_t size = encoder.estimated_destination_size();
        if (size > INT_MAX) {
            throw std::length_error("The estimated destination size exceeds a Java array");
        }
        return static_cast<jint>(size);
    });
}

JNIEXPORT jint JNICALL Java_com_melvato_MelvaToEncoder_nativeEncodeFromByte(
    JNIEnv* env, jobject, jbyteArray source, jint sourceLength, jbyteArray destination, jint destLength,
    jint width, jint height, jint nofComponents, jint bitsPerComponent, jint interleaveMode, jint compressionMode) {
    return encode(env, source, static_cast<size_t>(sourceLength), destination, destLength,
                  width, height, nofComponents, bitsPerComponent, interleaveMode, compressionMode);
}

JNIEXPORT jint JNICALL Java_com_melvato_MelvaToEncoder_nativeEncodeFromShort(
    JNIEnv* env, jobject, jshortArray source, jint sourceLength, jbyteArray destination, jint destLength,
    jint width, jint height, jint nofComponents, jint bitsPerComponent, jint interleaveMode, jint compressionMode) {
    return encode(env, source, static_cast<size_t>(sourceLength) * sizeof(jshort), destination, destLength,
                  width, height, nofComponents, bitsPerComponent, interleaveMode, compressionMode);
}

/**
 * Writes back width, height, components, bits per sample, interleave mode and NEAR, in the index
 * order that MelvaToDecoder.decodeHeader reads.
 */
JNIEXPORT void JNICALL Java_com_melvato_MelvaToDecoder_nativeDecodeHeader(
    JNIEnv* env, jobject, jbyteArray source, jint sourceLength, jintArray decompressionParameters) {
    guarded(env, [&] {
        jint values[6];
        {
            ArrayElements input(env, source, false);
            const charls::jpegls_decoder decoder(input.data(), static_cast<size_t>(sourceLength));
            const charls::frame_info& info = decoder.frame_info();
            values[0] = static_cast<jint>(info.width);
            values[1] = static_cast<jint>(info.height);
            values[2] = info.component_count;
            values[3] = info.bits_per_sample;
            values[4] = static_cast<jint>(decoder.interleave_mode());
            values[5] = decoder.near_lossless();
        }
        env->SetIntArrayRegion(decompressionParameters, 0, 6, values);
        return 0;
    });
}

JNIEXPORT void JNICALL Java_com_melvato_MelvaToDecoder_nativeDecodeToByte(
    JNIEnv* env, jobject, jbyteArray source, jint sourceLength, jbyteArray destination, jint destLength) {
    decode(env, source, sourceLength, destination, static_cast<size_t>(destLength));
}

JNIEXPORT void JNICALL Java_com_melvato_MelvaToDecoder_nativeDecodeToShort(
    JNIEnv* env, jobject, jbyteArray source, jint sourceLength, jshortArray destination, jint destLength) {
    decode(env, source, sourceLength, destination, static_cast<size_t>(destLength) * sizeof(jshort));
}

} // extern "C"
