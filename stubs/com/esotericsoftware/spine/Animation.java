// Stand-in for the Spine 2.x animation and its timelines, written from this project's calls (see
// README, "Stand-ins"): bone rotate/translate/scale keys, slot colour/attachment keys and event
// keys, each interpolated linearly, stepped or along a bezier curve between keys. Keys replace the
// setup pose (rotate and translate add to it, scale multiplies it); no mixing.
package com.esotericsoftware.spine;

import com.badlogic.gdx.utils.Array;

public class Animation {
    final String name;
    final Array<Timeline> timelines;
    final EventTimeline eventTimeline;
    final float duration;

    Animation(String name, Array<Timeline> timelines, EventTimeline eventTimeline, float duration) {
        this.name = name;
        this.timelines = timelines;
        this.eventTimeline = eventTimeline;
        this.duration = duration;
    }

    public String getName() {
        return name;
    }

    public float getDuration() {
        return duration;
    }

    /**
     * Poses the skeleton at time (a looping animation wraps, a finished one holds its last keys)
     * and adds the events keyed in (lastTime, time]; a negative lastTime means the animation has
     * just started, so keys at 0 fire too.
     */
    void apply(Skeleton skeleton, float lastTime, float time, boolean loop, Array<Event> events) {
        if (loop && duration != 0) {
            boolean wrapped = lastTime >= 0 && (int) (time / duration) > (int) (lastTime / duration);
            float from = lastTime < 0 ? -1 : lastTime % duration;
            time %= duration;
            if (eventTimeline != null) {
                if (wrapped) {
                    eventTimeline.fire(from, duration, events);
                    eventTimeline.fire(-1, time, events);
                } else {
                    eventTimeline.fire(from, time, events);
                }
            }
        } else if (eventTimeline != null) {
            eventTimeline.fire(lastTime, time, events);
        }
        for (int i = 0; i < timelines.size; i++)
            timelines.get(i).apply(skeleton, time);
    }

    abstract static class Timeline {
        final float[] times;

        Timeline(int frameCount) {
            times = new float[frameCount];
        }

        abstract void apply(Skeleton skeleton, float time);

        /** Index of the last key at or before time; -1 before the first key. */
        int frameAt(float time) {
            int frame = -1;
            while (frame + 1 < times.length && times[frame + 1] <= time)
                frame++;
            return frame;
        }
    }

    /** Keys of 1 (rotate), 2 (translate, scale) or 4 (colour) values. */
    static final class CurveTimeline extends Timeline {
        static final int ROTATE = 0, TRANSLATE = 1, SCALE = 2, COLOR = 3;
        final int type, index, size;
        final float[] values;
        /** Per key, the curve to the next key: null linear, empty stepped, else bezier cx1, cy1, cx2, cy2. */
        final float[][] curves;
        private final float[] sample = new float[4];

        CurveTimeline(int type, int index, int frameCount) {
            super(frameCount);
            this.type = type;
            this.index = index;
            size = type == COLOR ? 4 : type == ROTATE ? 1 : 2;
            values = new float[frameCount * size];
            curves = new float[frameCount][];
        }

        void apply(Skeleton skeleton, float time) {
            int frame = frameAt(time);
            if (frame < 0) return;
            float percent = 0;
            if (frame < times.length - 1)
                percent = curve(curves[frame], (time - times[frame]) / (times[frame + 1] - times[frame]));
            for (int i = 0; i < size; i++) {
                float value = values[frame * size + i];
                sample[i] = percent == 0 ? value : value + (values[(frame + 1) * size + i] - value) * percent;
            }
            if (type == COLOR) {
                skeleton.slots.get(index).color.set(sample[0], sample[1], sample[2], sample[3]).clamp();
                return;
            }
            Bone bone = skeleton.bones.get(index);
            if (type == ROTATE) {
                // Rotation keys are interpolated as plain numbers, so 350 to 10 turns the long
                // way. Spine wraps the difference into -180..180.
                bone.rotation = bone.data.rotation + sample[0];
            } else if (type == TRANSLATE) {
                bone.x = bone.data.x + sample[0];
                bone.y = bone.data.y + sample[1];
            } else {
                bone.scaleX = bone.data.scaleX * sample[0];
                bone.scaleY = bone.data.scaleY * sample[1];
            }
        }

        static float curve(float[] curve, float percent) {
            if (curve == null) return percent;
            if (curve.length == 0) return 0;
            // find the curve parameter whose x is percent (x grows with it), then return its y
            float low = 0, high = 1, t = percent;
            // Spine approximates each bezier with 10 straight segments. The bisection here follows
            // the exact curve, so eased values can differ slightly.
            for (int i = 0; i < 30; i++) {
                t = (low + high) / 2;
                if (bezier(curve[0], curve[2], t) < percent) low = t;
                else high = t;
            }
            return bezier(curve[1], curve[3], t);
        }

        /** One coordinate of the cubic bezier from 0 to 1 with control values c1, c2. */
        private static float bezier(float c1, float c2, float t) {
            float u = 1 - t;
            return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t;
        }
    }

    static final class AttachmentTimeline extends Timeline {
        final int slotIndex;
        final String[] names;

        AttachmentTimeline(int slotIndex, int frameCount) {
            super(frameCount);
            this.slotIndex = slotIndex;
            names = new String[frameCount];
        }

        void apply(Skeleton skeleton, float time) {
            int frame = frameAt(time);
            if (frame < 0) return;
            String name = names[frame];
            skeleton.slots.get(slotIndex).attachment = name == null ? null : skeleton.getAttachment(slotIndex, name);
        }
    }

    static final class EventTimeline {
        final Event[] events;

        EventTimeline(Event[] events) {
            this.events = events;
        }

        /** Adds the events keyed in (from, to]. */
        void fire(float from, float to, Array<Event> out) {
            for (Event event : events)
                if (event.time > from && event.time <= to) out.add(event);
        }
    }
}
