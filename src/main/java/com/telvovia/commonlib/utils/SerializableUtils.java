package com.telvovia.commonlib.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;

public final class SerializableUtils {
    private SerializableUtils() {
    }

    /**
     * Reads one Java-serialized object. Corrupt data or an unknown class throws.
     */
    public static Object deserializeObject(byte[] bytes) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }
}
