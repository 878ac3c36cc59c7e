// Stand-in for the Spine 2.x JSON skeleton reader, written from this project's calls and scene
// files (see README, "Stand-ins"). Reads bones, slots, the "default" skin's region attachments,
// events and animations (bone rotate/translate/scale, slot color/attachment, event keys).
package com.esotericsoftware.spine;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.ObjectMap;
import com.badlogic.gdx.utils.SerializationException;
import com.esotericsoftware.spine.Animation.AttachmentTimeline;
import com.esotericsoftware.spine.Animation.CurveTimeline;
import com.esotericsoftware.spine.Animation.EventTimeline;
import com.esotericsoftware.spine.Animation.Timeline;
import com.esotericsoftware.spine.attachments.Attachment;
import com.esotericsoftware.spine.attachments.AtlasAttachmentLoader;
import com.esotericsoftware.spine.attachments.RegionAttachment;

public class SkeletonJson {
    private final AtlasAttachmentLoader attachmentLoader;
    /** Applied to positions, translations and sizes. */
    private float scale = 1;

    public SkeletonJson(AtlasAttachmentLoader attachmentLoader) {
        this.attachmentLoader = attachmentLoader;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public SkeletonData readSkeletonData(FileHandle file) {
        return readSkeletonData(file.nameWithoutExtension(), file.readString("UTF-8"));
    }

    public SkeletonData readSkeletonData(String name, String json) {
        SkeletonData data = new SkeletonData();
        data.name = name;
        JsonValue root = new JsonReader().parse(json);

        for (JsonValue map = root.getChild("bones"); map != null; map = map.next) {
            String parentName = map.getString("parent", null);
            BoneData parent = null;
            if (parentName != null) {
                int parentIndex = data.findBoneIndex(parentName);
                if (parentIndex < 0) throw new SerializationException("Parent bone not found: " + parentName);
                parent = data.bones.get(parentIndex);
            }
            BoneData bone = new BoneData(map.getString("name"), parent);
            bone.x = map.getFloat("x", 0) * scale;
            bone.y = map.getFloat("y", 0) * scale;
            bone.rotation = map.getFloat("rotation", 0);
            bone.scaleX = map.getFloat("scaleX", 1);
            bone.scaleY = map.getFloat("scaleY", 1);
            data.bones.add(bone);
        }

        for (JsonValue map = root.getChild("slots"); map != null; map = map.next) {
            int boneIndex = data.findBoneIndex(map.getString("bone"));
            if (boneIndex < 0) throw new SerializationException("Slot bone not found: " + map.getString("bone"));
            SlotData slot = new SlotData(map.getString("name"), data.bones.get(boneIndex));
            String color = map.getString("color", null);
            if (color != null) slot.color.set(Color.valueOf(color));
            slot.attachmentName = map.getString("attachment", null);
            slot.blendMode = BlendMode.valueOf(map.getString("blend", "normal"));
            data.slots.add(slot);
            data.skin.add(null);
        }

        JsonValue skins = root.get("skins");
        // Only the "default" skin is read, into the per-slot maps of SkeletonData; any other skin
        // in the file is skipped. The Spine runtime reads every skin into a named Skin object and
        // takes the one named "default" as the default skin.
        for (JsonValue slotMap = skins == null ? null : skins.getChild("default"); slotMap != null; slotMap = slotMap.next) {
            int slotIndex = data.findSlotIndex(slotMap.name);
            if (slotIndex < 0) throw new SerializationException("Skin slot not found: " + slotMap.name);
            ObjectMap<String, Attachment> attachments = new ObjectMap<String, Attachment>();
            for (JsonValue entry = slotMap.child; entry != null; entry = entry.next)
                attachments.put(entry.name, readRegion(entry.name, entry));
            data.skin.set(slotIndex, attachments);
        }

        for (JsonValue map = root.getChild("events"); map != null; map = map.next) {
            EventData event = new EventData(map.name);
            event.intValue = map.getInt("int", 0);
            event.floatValue = map.getFloat("float", 0);
            event.stringValue = map.getString("string", null);
            data.events.add(event);
        }

        for (JsonValue map = root.getChild("animations"); map != null; map = map.next)
            data.animations.add(readAnimation(map, data));
        return data;
    }

    private RegionAttachment readRegion(String key, JsonValue map) {
        String type = map.getString("type", "region");
        // Any attachment type other than region, such as a bounding box, makes this stub throw.
        // The Spine runtime reads those types too.
        if (!"region".equals(type)) throw new SerializationException("Only region attachments are read, not: " + type);
        String name = map.getString("name", key);
        RegionAttachment region = attachmentLoader.newRegionAttachment(name, map.getString("path", name));
        region.setX(map.getFloat("x", 0) * scale);
        region.setY(map.getFloat("y", 0) * scale);
        region.setScaleX(map.getFloat("scaleX", 1));
        region.setScaleY(map.getFloat("scaleY", 1));
        region.setRotation(map.getFloat("rotation", 0));
        region.setWidth(map.getFloat("width", region.getRegion().getRegionWidth()) * scale);
        region.setHeight(map.getFloat("height", region.getRegion().getRegionHeight()) * scale);
        String color = map.getString("color", null);
        if (color != null) region.getColor().set(Color.valueOf(color));
        region.updateOffset();
        return region;
    }

    private Animation readAnimation(JsonValue map, SkeletonData data) {
        Array<Timeline> timelines = new Array<Timeline>();
        float duration = 0;

        for (JsonValue boneMap = map.getChild("bones"); boneMap != null; boneMap = boneMap.next) {
            int boneIndex = data.findBoneIndex(boneMap.name);
            if (boneIndex < 0) throw new SerializationException("Bone not found: " + boneMap.name);
            for (JsonValue timelineMap = boneMap.child; timelineMap != null; timelineMap = timelineMap.next) {
                int type;
                if (timelineMap.name.equals("rotate")) type = CurveTimeline.ROTATE;
                else if (timelineMap.name.equals("translate")) type = CurveTimeline.TRANSLATE;
                else if (timelineMap.name.equals("scale")) type = CurveTimeline.SCALE;
                else throw new SerializationException("Invalid bone timeline: " + timelineMap.name);
                CurveTimeline timeline = new CurveTimeline(type, boneIndex, timelineMap.size);
                int frame = 0;
                for (JsonValue key = timelineMap.child; key != null; key = key.next, frame++) {
                    timeline.times[frame] = key.getFloat("time");
                    if (type == CurveTimeline.ROTATE) {
                        timeline.values[frame] = key.getFloat("angle", 0);
                    } else {
                        float keyScale = type == CurveTimeline.TRANSLATE ? scale : 1, setup = type == CurveTimeline.SCALE ? 1 : 0;
                        timeline.values[frame * 2] = key.getFloat("x", setup) * keyScale;
                        timeline.values[frame * 2 + 1] = key.getFloat("y", setup) * keyScale;
                    }
                    timeline.curves[frame] = readCurve(key);
                }
                timelines.add(timeline);
                duration = Math.max(duration, timeline.times[frame - 1]);
            }
        }

        for (JsonValue slotMap = map.getChild("slots"); slotMap != null; slotMap = slotMap.next) {
            int slotIndex = data.findSlotIndex(slotMap.name);
            if (slotIndex < 0) throw new SerializationException("Slot not found: " + slotMap.name);
            for (JsonValue timelineMap = slotMap.child; timelineMap != null; timelineMap = timelineMap.next) {
                Timeline timeline;
                if (timelineMap.name.equals("color")) {
                    CurveTimeline colorTimeline = new CurveTimeline(CurveTimeline.COLOR, slotIndex, timelineMap.size);
                    int frame = 0;
                    for (JsonValue key = timelineMap.child; key != null; key = key.next, frame++) {
                        colorTimeline.times[frame] = key.getFloat("time");
                        Color color = Color.valueOf(key.getString("color"));
                        colorTimeline.values[frame * 4] = color.r;
                        colorTimeline.values[frame * 4 + 1] = color.g;
                        colorTimeline.values[frame * 4 + 2] = color.b;
                        colorTimeline.values[frame * 4 + 3] = color.a;
                        colorTimeline.curves[frame] = readCurve(key);
                    }
                    timeline = colorTimeline;
                } else if (timelineMap.name.equals("attachment")) {
                    AttachmentTimeline attachmentTimeline = new AttachmentTimeline(slotIndex, timelineMap.size);
                    int frame = 0;
                    for (JsonValue key = timelineMap.child; key != null; key = key.next, frame++) {
                        attachmentTimeline.times[frame] = key.getFloat("time");
                        attachmentTimeline.names[frame] = key.getString("name", null);
                    }
                    timeline = attachmentTimeline;
                } else {
                    throw new SerializationException("Invalid slot timeline: " + timelineMap.name);
                }
                timelines.add(timeline);
                duration = Math.max(duration, timeline.times[timeline.times.length - 1]);
            }
        }

        // Only an animation's "bones", "slots" and "events" keys are read. A "drawOrder" key is
        // skipped without an error, while the Spine runtime reads it into a draw order timeline.
        EventTimeline eventTimeline = null;
        JsonValue eventsMap = map.get("events");
        if (eventsMap != null) {
            Event[] events = new Event[eventsMap.size];
            int frame = 0;
            for (JsonValue key = eventsMap.child; key != null; key = key.next, frame++) {
                EventData eventData = data.findEvent(key.getString("name"));
                if (eventData == null) throw new SerializationException("Event not found: " + key.getString("name"));
                Event event = new Event(key.getFloat("time"), eventData);
                event.intValue = key.getInt("int", eventData.intValue);
                event.floatValue = key.getFloat("float", eventData.floatValue);
                event.stringValue = key.getString("string", eventData.stringValue);
                events[frame] = event;
                duration = Math.max(duration, event.time);
            }
            eventTimeline = new EventTimeline(events);
        }
        return new Animation(map.name, timelines, eventTimeline, duration);
    }

    /** null for linear, empty for stepped, else the bezier's cx1, cy1, cx2, cy2. */
    private static float[] readCurve(JsonValue key) {
        JsonValue curve = key.get("curve");
        if (curve == null) return null;
        if (curve.isString()) return "stepped".equals(curve.asString()) ? new float[0] : null;
        return curve.asFloatArray();
    }
}
