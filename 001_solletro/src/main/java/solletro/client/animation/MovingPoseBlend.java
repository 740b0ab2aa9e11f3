/*
 * Crossfades poses between sources held in a small tree. Each retarget wraps the current root and
 * a new leaf in a Blend that eases from one to the other over the given seconds; a Blend is
 * replaced by its target once its time has run out. Retargeting mid-transition nests Blends, so
 * older fades keep running inside the new one. tick advances every node, and sample interpolates
 * within a tick by tickDelta.
 */
package solletro.client.animation;

import java.util.function.Supplier;

final class MovingPoseBlend<T> {
    interface Source<T> { T sample(String bone, float tickDelta); default void tick(float seconds){} default void commit(){} }
    interface Mixer<T> { T mix(T from,T to,float weight); }
    private final Supplier<T> identity; private final Mixer<T> mixer; private Node root;
    MovingPoseBlend(Supplier<T> identity, Mixer<T> mixer){ this.identity=identity; this.mixer=mixer; clear(); }
    /**
     * Committing first freezes an in-flight Blend at its latest elapsed time, so it no longer
     * interpolates backwards within the current tick. Zero, negative or NaN seconds swap in the
     * new source at once.
     */
    void retarget(Source<T> source,float seconds){ root.commit(); Node leaf=new Leaf(source); root=seconds>0f?new Blend(root,leaf,seconds):leaf; }
    void tick(float seconds){ root=root.tick(Math.max(0f,seconds)); }
    T sample(String bone,float tickDelta){ return root.sample(bone,Math.clamp(tickDelta,0f,1f)); }
    boolean transitioning(){ return root instanceof Blend; }
    /**
     * Discards all transitions, so every bone samples the identity value.
     */
    void clear(){ root=new Leaf((bone,delta)->identity.get()); }

    private abstract class Node { abstract T sample(String bone,float delta); abstract Node tick(float seconds); abstract void commit(); }
    private final class Leaf extends Node { private final Source<T> source; Leaf(Source<T> source){ this.source=source; } @Override T sample(String bone,float delta){ return source.sample(bone,delta); } @Override Node tick(float seconds){ source.tick(seconds); return this; } @Override void commit(){ source.commit(); } }
    private final class Blend extends Node {
        private Node from,to; private final float duration; private float elapsed,previous;
        Blend(Node from,Node to,float duration){ this.from=from; this.to=to; this.duration=duration; }
        @Override T sample(String bone,float delta){
            // Interpolates between the last two elapsed times by tickDelta, then applies
            // smoothstep: t 0.25 eases to 0.15625 and 0.5 stays 0.5.
            float time=previous+(elapsed-previous)*delta;
            float t=Math.clamp(time/duration,0f,1f);
            float eased=t*t*(3f-2f*t);
            return mixer.mix(from.sample(bone,delta),to.sample(bone,delta),eased);
        }
        @Override Node tick(float seconds){
            from=from.tick(seconds); to=to.tick(seconds); previous=elapsed; elapsed+=seconds;
            // Collapses one tick after elapsed reaches duration, so the final frames still sample
            // up to t = 1. The returned node has already been ticked.
            return previous>=duration?to:this;
        }
        @Override void commit(){ previous=elapsed; from.commit(); to.commit(); }
    }
}
