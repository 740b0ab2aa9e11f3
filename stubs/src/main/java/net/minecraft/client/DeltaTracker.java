// Stand-in for Minecraft 1.21.1's DeltaTracker: the frame's partial tick, set by the host.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    float getGameTimeDeltaTicks();

    final class Timer implements DeltaTracker {
        private float partialTick;
        private float deltaTicks;

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void advance(float ticks) {
            this.deltaTicks = ticks;
        }

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            // runsNormally is ignored; the game's Timer may return a paused value instead.
            return partialTick;
        }

        @Override
        public float getGameTimeDeltaTicks() {
            return deltaTicks;
        }
    }
}
