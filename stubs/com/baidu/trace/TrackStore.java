/*
 * Part of the stand-in for Baidu's trace service (com.baidu.trace), which is not served: the tracks recorded on
 * this device, kept in memory while the app runs.
 */
package com.baidu.trace;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TrackStore {

    private static final class Entity {
        final String name;
        final List<JSONObject> points = new ArrayList<>();
        boolean running;
        long intervalMs;
        long nextDue;
        OnTrackListener attributes;

        Entity(String name) {
            this.name = name;
        }
    }

    private static final Map<String, Entity> ENTITIES = new LinkedHashMap<>();

    private TrackStore() {
    }

    private static String key(long serviceId, String entityName) {
        return serviceId + "/" + entityName;
    }

    private static Entity entity(long serviceId, String entityName) {
        String key = key(serviceId, entityName);
        Entity entity = ENTITIES.get(key);
        if (entity == null) {
            entity = new Entity(entityName);
            ENTITIES.put(key, entity);
        }
        return entity;
    }

    static synchronized void start(Trace trace, int gatherIntervalSeconds, OnTrackListener attributes) {
        Entity entity = entity(trace.serviceId, trace.entityName);
        entity.running = true;
        entity.intervalMs = Math.max(1, gatherIntervalSeconds) * 1000L;
        entity.nextDue = 0;
        entity.attributes = attributes;
    }

    static synchronized boolean stop(Trace trace) {
        Entity entity = ENTITIES.get(key(trace.serviceId, trace.entityName));
        if (entity == null || !entity.running) {
            return false;
        }
        entity.running = false;
        return true;
    }

    static synchronized boolean anyRunning() {
        for (Entity entity : ENTITIES.values()) {
            if (entity.running) {
                return true;
            }
        }
        return false;
    }

    /** Records the device's position for each running entity whose gather interval has come round. */
    @SuppressWarnings("MissingPermission")
    static synchronized void record(Context context, long now) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Baidu's trace service gathers its own location fixes, but this stub only reads the fix
        // the platform last had, GPS before network. When neither provider has one, the entity's
        // due time still moves on and that round is skipped.
        Location gps = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location location = gps != null ? gps : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        for (Entity entity : ENTITIES.values()) {
            if (!entity.running || now < entity.nextDue) {
                continue;
            }
            entity.nextDue = now + entity.intervalMs;
            if (location == null) {
                continue;
            }
            try {
                JSONObject point = new JSONObject();
                point.put("latitude", location.getLatitude());
                point.put("longitude", location.getLongitude());
                point.put("loc_time", System.currentTimeMillis() / 1000);
                Map<?, ?> attributes = entity.attributes == null ? null : entity.attributes.onTrackAttrCallback();
                if (attributes != null) {
                    for (Map.Entry<?, ?> attribute : attributes.entrySet()) {
                        point.put(String.valueOf(attribute.getKey()), attribute.getValue());
                    }
                }
                entity.points.add(point);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static synchronized String history(long serviceId, String entityName, long startTime, long endTime, int pageSize, int pageIndex)
            throws JSONException {
        Entity entity = ENTITIES.get(key(serviceId, entityName));
        List<JSONObject> matching = new ArrayList<>();
        if (entity != null) {
            for (JSONObject point : entity.points) {
                long time = point.getLong("loc_time");
                if (time >= startTime && time <= endTime) {
                    matching.add(point);
                }
            }
        }
        JSONObject result = page(matching, pageSize, pageIndex, "points");
        result.put("entity_name", entityName);
        return result.toString();
    }

    static synchronized String entities(long serviceId, String entityNames, int returnType, long activeTime, int pageSize, int pageIndex)
            throws JSONException {
        List<JSONObject> matching = new ArrayList<>();
        for (String name : entityNames.split(",")) {
            Entity entity = ENTITIES.get(key(serviceId, name.trim()));
            if (entity == null) {
                continue;
            }
            JSONObject latest = entity.points.isEmpty() ? null : entity.points.get(entity.points.size() - 1);
            if (returnType == 1 || (latest != null && latest.getLong("loc_time") >= activeTime)) {
                JSONObject item = new JSONObject();
                item.put("entity_name", entity.name);
                item.put("latest_location", latest);
                matching.add(item);
            }
        }
        return page(matching, pageSize, pageIndex, "entities").toString();
    }

    private static JSONObject page(List<JSONObject> items, int pageSize, int pageIndex, String name) throws JSONException {
        JSONArray page = new JSONArray();
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        for (int i = from; i < items.size() && i < from + pageSize; i++) {
            page.put(items.get(i));
        }
        JSONObject result = new JSONObject();
        result.put("status", 0);
        result.put("message", "成功");
        result.put("total", items.size());
        result.put("size", page.length());
        result.put(name, page);
        return result;
    }
}
