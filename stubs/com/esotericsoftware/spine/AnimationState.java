// Stand-in for the Spine 2.x animation state, written from this project's calls (see README,
// "Stand-ins"): numbered tracks, each playing one animation with more queued behind it, applied
// in track order without mixing. Listeners hear start(track), end(track), event(track, event) and
// complete(track, loopCount).
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

public class AnimationState {
    final AnimationStateData data;
    final Array<TrackEntry> tracks = new Array<TrackEntry>();
    final Array<AnimationStateListener> listeners = new Array<AnimationStateListener>();
    private final Array<Event> events = new Array<Event>();
    float timeScale = 1;

    public AnimationState(AnimationStateData data) {
        if (data == null) throw new IllegalArgumentException("data cannot be null.");
        this.data = data;
    }

    /**
     * Advances every track. A queued entry takes over once its track has been applied at or past
     * the entry's delay; a finished non-looping entry is removed once it has been applied at its
     * end (the skeleton keeps that pose).
     */
    public void update(float delta) {
        delta *= timeScale;
        for (int i = 0; i < tracks.size; i++) {
            TrackEntry current = tracks.get(i);
            if (current == null) continue;
            TrackEntry next = current.next;
            if (next != null && current.lastTime >= next.delay) {
                next.time = current.time - next.delay + delta;
                current.next = null;
                setCurrent(i, next);
            } else if (next == null && !current.loop && current.lastTime >= current.animation.duration) {
                tracks.set(i, null);
                for (int l = 0; l < listeners.size; l++)
                    listeners.get(l).end(i);
            } else {
                current.time += delta;
            }
        }
    }

    /** Poses the skeleton from every track and reports the events and completions passed since the last apply. */
    public void apply(Skeleton skeleton) {
        for (int i = 0; i < tracks.size; i++) {
            TrackEntry current = tracks.get(i);
            if (current == null) continue;
            events.clear();
            float lastTime = current.lastTime, time = current.time, duration = current.animation.duration;
            current.animation.apply(skeleton, lastTime, time, current.loop, events);
            current.lastTime = time;
            for (int e = 0; e < events.size; e++)
                for (int l = 0; l < listeners.size; l++)
                    listeners.get(l).event(i, events.get(e));
            boolean complete;
            if (current.loop)
                complete = duration != 0 && lastTime >= 0 && (int) (time / duration) > (int) (lastTime / duration);
            else
                complete = lastTime < duration && time >= duration;
            if (complete) {
                int loopCount = duration == 0 ? 1 : (int) (time / duration);
                for (int l = 0; l < listeners.size; l++)
                    listeners.get(l).complete(i, loopCount);
            }
        }
    }

    /** Ends every track (and drops what was queued). */
    public void clearTracks() {
        for (int i = 0; i < tracks.size; i++) {
            if (tracks.get(i) == null) continue;
            tracks.set(i, null);
            for (int l = 0; l < listeners.size; l++)
                listeners.get(l).end(i);
        }
        tracks.clear();
    }

    /** Replaces what the track plays (and what was queued on it). */
    public void setAnimation(int trackIndex, Animation animation, boolean loop) {
        // Spine mixes from the previous animation over the set mix time; this stub switches at
        // once.
        setCurrent(trackIndex, new TrackEntry(animation, loop, 0));
    }

    /**
     * Queues an animation after the last one on the track; a delay of 0 or less counts from the end
     * of that one. On an empty track it plays at once.
     */
    public void addAnimation(int trackIndex, String animationName, boolean loop, float delay) {
        Animation animation = data.skeletonData.findAnimation(animationName);
        if (animation == null) throw new IllegalArgumentException("Animation not found: " + animationName);
        TrackEntry last = trackIndex < tracks.size ? tracks.get(trackIndex) : null;
        if (last == null) {
            setCurrent(trackIndex, new TrackEntry(animation, loop, 0));
            return;
        }
        while (last.next != null)
            last = last.next;
        // Spine also subtracts the mix duration between the two animations here. This stub adds
        // only the duration, so the queued one starts exactly at the end.
        if (delay <= 0) delay += last.animation.duration;
        last.next = new TrackEntry(animation, loop, delay);
    }

    private void setCurrent(int trackIndex, TrackEntry entry) {
        while (tracks.size <= trackIndex)
            tracks.add(null);
        if (tracks.get(trackIndex) != null) {
            for (int l = 0; l < listeners.size; l++)
                listeners.get(l).end(trackIndex);
        }
        tracks.set(trackIndex, entry);
        for (int l = 0; l < listeners.size; l++)
            listeners.get(l).start(trackIndex);
    }

    public AnimationStateData getData() {
        return data;
    }

    public void setTimeScale(float timeScale) {
        this.timeScale = timeScale;
    }

    public void addListener(AnimationStateListener listener) {
        listeners.add(listener);
    }

    /** One animation on a track; delay is when it follows the entry before it, in that entry's time. */
    static class TrackEntry {
        final Animation animation;
        final boolean loop;
        final float delay;
        float time, lastTime = -1;
        TrackEntry next;

        TrackEntry(Animation animation, boolean loop, float delay) {
            this.animation = animation;
            this.loop = loop;
            this.delay = delay;
        }
    }

    public interface AnimationStateListener {
        void event(int trackIndex, Event event);

        /** loopCount: how many times the animation has run through (1 for a non-looping one). */
        void complete(int trackIndex, int loopCount);

        void start(int trackIndex);

        void end(int trackIndex);
    }

    public abstract static class AnimationStateAdapter implements AnimationStateListener {
        public void event(int trackIndex, Event event) {
        }

        public void complete(int trackIndex, int loopCount) {
        }

        public void start(int trackIndex) {
        }

        public void end(int trackIndex) {
        }
    }
}
