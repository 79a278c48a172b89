// Stand-in for Minecraft's ProfilerFiller interface (not the real product): only what the mod calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** Does nothing; stands in for the inactive profiler. */
    ProfilerFiller INACTIVE = new ProfilerFiller() {
        @Override
        public void push(String name) {
        }

        @Override
        public void pop() {
        }
    };

    void push(String name);

    void pop();
}
