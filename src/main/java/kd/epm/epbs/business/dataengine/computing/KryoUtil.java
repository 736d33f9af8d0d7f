/*
 * Turns any object graph into base64 text and back with Kryo. It keeps one Kryo instance per
 * thread, because a Kryo object must not be shared between threads.
 */
package kd.epm.epbs.business.dataengine.computing;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy;

import org.objenesis.strategy.StdInstantiatorStrategy;

/**
 * Kryo payloads as base64 text, the form stream inputs hand to their flat-map steps.
 */
public final class KryoUtil {

    private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
        Kryo kryo = new Kryo();
        // Classes need not be registered beforehand, so any class can be written and read back,
        // with its name written alongside the object.
        kryo.setRegistrationRequired(false);
        // Reference tracking preserves shared and cyclic references instead of duplicating objects
        // or looping forever.
        kryo.setReferences(true);
        // Tries a no-argument constructor first and falls back to Objenesis, which creates
        // instances without calling any constructor.
        kryo.setInstantiatorStrategy(new DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        return kryo;
    });

    private KryoUtil() {
    }

    public static String serialize(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try block closes, and so flushes, the Output before the bytes are read below;
        // without the close the buffer could be missing data.
        try (Output out = new Output(bytes)) {
            KRYO.get().writeClassAndObject(out, obj);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** Null for empty text. */
    public static <T> T deserialize(String text, Class<T> clazz) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (Input in = new Input(Base64.getDecoder().decode(text))) {
            // clazz.cast throws ClassCastException when the stored object is of another type.
            return clazz.cast(KRYO.get().readClassAndObject(in));
        }
    }
}
