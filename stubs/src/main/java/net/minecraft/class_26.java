// Stand-in for Minecraft's persistent state manager: one state per id, kept in <id>.dat under the world's data folder.
package net.minecraft;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
    private final Path dataDir;
    private final Map<String, class_18> states = new HashMap<>();

    public class_26(Path dataDir) {
        this.dataDir = dataDir;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> read, Supplier<T> create, String id) {
        return (T) states.computeIfAbsent(id, key -> Files.exists(file(key)) ? read.apply(class_2487.read(file(key))) : create.get());
    }

    public void save() {
        states.forEach((id, state) -> state.save(file(id)));
    }

    private Path file(String id) {
        return dataDir.resolve(id + ".dat");
    }
}
