/*
 * Queues player events reported between ticks (hurt, shot, item use) and writes them into a shared
 * MotionSignals as tick stamps, together with the fishing line state. tick reads the player's
 * fishing hook and passes the result to flush, which can also be called directly with a tick
 * number. Each pending event is written once and then cleared, and a repeat report before flushing
 * overwrites the earlier one.
 */
package solletro.client.animation;

final class MotionEventRecorder {
    private final MotionSignals signals;
    private net.minecraft.world.item.ItemStack useStack;
    private String useEvent;
    private boolean hurtPending;
    private boolean hurtFromFront = true;
    private boolean shotPending;

    MotionEventRecorder(MotionSignals signals) {
        this.signals = signals;
    }

    void hurt(boolean fromFront) {
        hurtPending = true;
        hurtFromFront = fromFront;
    }

    void shot() {
        shotPending = true;
    }

    /**
     * Only the latest use report per tick is kept.
     */
    void use(net.minecraft.world.item.ItemStack stack, String event) {
        useStack = stack;
        useEvent = event;
    }

    void tick(net.minecraft.client.player.AbstractClientPlayer player) {
        boolean line = player.fishing != null && !player.fishing.isRemoved();
        // Biting is read through the hook accessor only when a live line exists.
        boolean biting = line && ((solletro.mixin.client.FishingHookAccessor) player.fishing).solletro$isBiting();
        flush(player.tickCount, line, biting);
    }

    void flush(int now, boolean line, boolean biting) {
        if (hurtPending) {
            signals.hurt = now;
            signals.hurtFromFront = hurtFromFront;
            hurtPending = false;
        }
        if (shotPending) {
            signals.released = now;
            shotPending = false;
        }
        if (useEvent != null) {
            var used = useStack;
            // "interact" and "release" are named events. Any other event is classified by which
            // item was used.
            if (useEvent.equals("interact")) {
                signals.interacted = now;
            } else if (useEvent.equals("release")) {
                // A release stamps released only for bow-animated items; other releases are
                // dropped.
                if (used.getUseAnimation() == net.minecraft.world.item.UseAnim.BOW) signals.released = now;
            } else if (used.is(net.minecraft.world.item.Items.SNOWBALL)
                    || used.is(net.minecraft.world.item.Items.EGG)
                    || used.is(net.minecraft.world.item.Items.WIND_CHARGE)) {
                signals.threw = now; signals.thrown = MotionSignals.TOSS;
            } else if (used.is(net.minecraft.world.item.Items.ENDER_PEARL)) {
                signals.threw = now; signals.thrown = MotionSignals.PEARL;
            } else if (used.is(net.minecraft.world.item.Items.SPLASH_POTION)
                    || used.is(net.minecraft.world.item.Items.LINGERING_POTION)
                    || used.is(net.minecraft.world.item.Items.EXPERIENCE_BOTTLE)) {
                signals.threw = now; signals.thrown = MotionSignals.BREW;
            } else if (used.is(net.minecraft.world.item.Items.FLINT_AND_STEEL)
                    || used.is(net.minecraft.world.item.Items.FIRE_CHARGE)) {
                signals.ignited = now;
            } else if (used.is(net.minecraft.world.item.Items.SHEARS)) {
                signals.sheared = now;
            }
            // Cleared even when no branch matched, so an unrecognised use is discarded.
            useEvent = null;
            useStack = null;
        }
        // cast and reeled fire only on changes of the line state, compared against the value
        // stored by the previous flush.
        if (line && !signals.fishing) signals.cast = now;
        else if (!line && signals.fishing) signals.reeled = now;
        signals.fishing = line;
        signals.biting = line && biting;
    }
}
