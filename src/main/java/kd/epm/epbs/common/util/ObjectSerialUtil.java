/*
 * Turns objects into base64 text of Java serialization and back. Dynamic objects go in two layers:
 * DynamicObjectSerializeUtil first turns each one into text with its own type, and then the list
 * of those texts is Java-serialized. Reading back therefore takes deSerializedBytes to get the
 * list, then deSerializedToDynaObj on each of its texts with the entity name.
 */
package kd.epm.epbs.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

/**
 * Java serialization of an object to base64 text, and back; dynamic objects go as the host serializes them.
 */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // The value and everything it holds must be Serializable; otherwise the write fails
            // and surfaces as UncheckedIOException.
            out.writeObject(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String text) {
        // Null or empty text gives null rather than a decode error.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The serialized list of the objects' texts, one text per object (read back by deSerializedToDynaObj). */
    public static String toSerializedToDynaObj(DynamicObjectCollection objects) {
        ArrayList<String> texts = new ArrayList<>(objects.size());
        for (DynamicObject obj : objects) {
            // Each object is wrapped in a one-element array, which is why deSerializedToDynaObj
            // takes element 0 of what it reads.
            texts.add(DynamicObjectSerializeUtil.serialize(new Object[] {obj}, obj.getDynamicObjectType()));
        }
        return toByteSerialized(texts);
    }

    /** The object of the entity that one text of toSerializedToDynaObj holds. */
    public static DynamicObject deSerializedToDynaObj(String entity, String text) {
        return (DynamicObject) DynamicObjectSerializeUtil.deserialize(text, EntityMetadataCache.getDataEntityType(entity))[0];
    }
}
