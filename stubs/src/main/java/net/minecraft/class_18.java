// Stand-in for Minecraft's persistent state: written to its file only when marked dirty.
package net.minecraft;

import java.nio.file.Path;

public abstract class class_18 {
    private boolean dirty;

    public abstract class_2487 method_75(class_2487 nbt);

    public void method_80() {
        dirty = true;
    }

    public void save(Path file) {
        if (dirty) {
            method_75(new class_2487()).write(file);
            dirty = false;
        }
    }
}
