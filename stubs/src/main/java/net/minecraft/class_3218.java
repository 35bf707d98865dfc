// Stand-in for Minecraft's server world (ServerWorld): holds its persistent state manager.
package net.minecraft;

public class class_3218 {
    private final class_26 stateManager;

    public class_3218(class_26 stateManager) {
        this.stateManager = stateManager;
    }

    public class_26 method_17983() {
        return stateManager;
    }
}
