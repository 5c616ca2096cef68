/*
 * Keeps one process-wide list of DeviceInfo records and answers VID/PID queries over it. Saves
 * only append, so duplicates are kept and clear is the only way to drop entries. Every lookup
 * parses each record's VID and PID strings as hexadecimal on each call, so a record whose value is
 * not valid hex makes that lookup throw NumberFormatException.
 */
package ru.galtatra.communication.android.vidpid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceStorage {
    private final static DeviceStorage INSTANCE = new DeviceStorage();
    private final List<DeviceInfo> devices;

    private DeviceStorage() {
        // A copy-on-write list lets lookups iterate a snapshot while other threads save or clear,
        // without ConcurrentModificationException.
        devices = new CopyOnWriteArrayList<>();
    }

    public static DeviceStorage getInstance() {
        return INSTANCE;
    }

    /**
     * A null or empty list is ignored.
     */
    public void saveAll(List<DeviceInfo> newDevices) {
        if (newDevices != null && !newDevices.isEmpty()) {
            devices.addAll(newDevices);
        }
    }

    public void save(DeviceInfo device) {
        if (device != null) {
            devices.add(device);
        }
    }

    public List<DeviceInfo> getAll() {
        return new ArrayList<>(devices);
    }

    public void clear() {
        devices.clear();
    }

    public int size() {
        return devices.size();
    }

    /**
     * Groups product IDs by vendor ID: records ("1234","0101") and ("1234","0102") give {0x1234 ->
     * {0x101, 0x102}}, and a repeated pair adds nothing to the set.
     */
    public Map<Integer, Set<Integer>> getVidPidMapping() {
        Map<Integer, Set<Integer>> result = new HashMap<>();
        for (DeviceInfo device : devices) {
            int vid = Integer.parseInt(device.getVid(), 16);
            int pid = Integer.parseInt(device.getPid(), 16);
            Set<Integer> pids = result.get(vid);
            if (pids == null) {
                pids = new HashSet<>();
                result.put(vid, pids);
            }
            pids.add(pid);
        }
        return result;
    }

    public List<DeviceInfo> getDevicesByVid(int vid) {
        List<DeviceInfo> result = new ArrayList<>();
        for (DeviceInfo device : devices) {
            if (Integer.parseInt(device.getVid(), 16) == vid) {
                result.add(device);
            }
        }
        return result;
    }

    public Set<Integer> getPidsForVid(int vid) {
        Set<Integer> result = new HashSet<>();
        for (DeviceInfo device : devices) {
            if (Integer.parseInt(device.getVid(), 16) == vid) {
                result.add(Integer.parseInt(device.getPid(), 16));
            }
        }
        return result;
    }

    /**
     * Takes vid first despite the name and returns the first match in save order, or null.
     */
    public DeviceInfo getDeviceByPidAndVid(int vid, int pid) {
        for (DeviceInfo device : devices) {
            if (Integer.parseInt(device.getVid(), 16) == vid && Integer.parseInt(device.getPid(), 16) == pid) {
                return device;
            }
        }
        return null;
    }
}
