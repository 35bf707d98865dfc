// Stand-in for Minecraft's NBT compound: named floats and compounds, kept in a file by Java serialization.
package net.minecraft;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Set;

public class class_2487 implements class_2520 {
    private final HashMap<String, Object> values = new HashMap<>();

    public class_2487 method_10562(String key) {
        return values.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public Set<String> method_10541() {
        return values.keySet();
    }

    public boolean method_10545(String key) {
        return values.containsKey(key);
    }

    public float method_10583(String key) {
        // Only a stored Float is returned; Minecraft's compound returns any stored number type as
        // a float, and 0 otherwise.
        return values.get(key) instanceof Float value ? value : 0.0F;
    }

    public void method_10548(String key, float value) {
        values.put(key, value);
    }

    public void method_10566(String key, class_2520 element) {
        values.put(key, element);
    }

    public static class_2487 read(Path file) {
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return (class_2487) in.readObject();
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void write(Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file))) {
                out.writeObject(this);
            }
        } catch (IOException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
