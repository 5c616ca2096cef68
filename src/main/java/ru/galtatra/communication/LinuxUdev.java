/*
 * JNA binding to the native libudev library, loaded into INSTANCE the first time the interface is
 * used. Each nested class is an opaque handle wrapping a native pointer, and each method is bound
 * to the libudev C function with the same name. Handles returned by the _new functions and
 * udev_monitor_receive_device are owned by the caller and must be released with the matching
 * _unref function.
 */
package ru.galtatra.communication;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * Интерфейс JNA для работы с udev на Linux
 */
interface LinuxUdev extends Library {
    /**
     * Loading runs during interface initialization, so a missing library surfaces as an error at
     * the first access to INSTANCE rather than at class load.
     */
    LinuxUdev INSTANCE = Native.load("udev", LinuxUdev.class);

    // Основные структуры udev
    class udev extends PointerType {
        /**
         * JNA needs the public no-argument constructor to build the wrapper it returns from a
         * native call.
         */
        public udev() {}
        public udev(Pointer p) { super(p); }
    }

    class udev_device extends PointerType {
        public udev_device() {}
        public udev_device(Pointer p) { super(p); }
    }

    class udev_monitor extends PointerType {
        public udev_monitor() {}
        public udev_monitor(Pointer p) { super(p); }
    }

    class udev_enumerate extends PointerType {
        public udev_enumerate() {}
        public udev_enumerate(Pointer p) { super(p); }
    }

    class udev_list_entry extends PointerType {
        public udev_list_entry() {}
        public udev_list_entry(Pointer p) { super(p); }
    }

    // Функции для работы с udev
    udev udev_new();
    void udev_unref(udev udev);

    // Функции для работы с мониторингом
    udev_monitor udev_monitor_new_from_netlink(udev udev, String name);
    int udev_monitor_enable_receiving(udev_monitor mon);
    /**
     * Passing null as devtype leaves the device type unrestricted.
     */
    int udev_monitor_filter_add_match_subsystem_devtype(udev_monitor mon, String subsystem, String devtype);
    int udev_monitor_get_fd(udev_monitor mon);
    udev_device udev_monitor_receive_device(udev_monitor mon);
    void udev_monitor_unref(udev_monitor mon);

    // Функции для работы с устройствами
    udev_device udev_device_new_from_syspath(udev udev, String syspath);
    udev_device udev_device_get_parent(udev_device device);
    /**
     * JNA copies each returned C string into a Java String, so the value stays usable after the
     * device is released.
     */
    String udev_device_get_devnode(udev_device device);
    String udev_device_get_subsystem(udev_device device);
    String udev_device_get_devtype(udev_device device);
    String udev_device_get_action(udev_device device);
    String udev_device_get_property_value(udev_device device, String key);
    void udev_device_unref(udev_device device);

    // Функции для перечисления устройств
    udev_enumerate udev_enumerate_new(udev udev);
    int udev_enumerate_add_match_subsystem(udev_enumerate enumerate, String subsystem);
    int udev_enumerate_add_match_property(udev_enumerate enumerate, String property, String value);
    int udev_enumerate_scan_devices(udev_enumerate enumerate);
    udev_list_entry udev_enumerate_get_list_entry(udev_enumerate enumerate);
    void udev_enumerate_unref(udev_enumerate enumerate);

    // Функции для списков
    udev_list_entry udev_list_entry_get_next(udev_list_entry list_entry);
    String udev_list_entry_get_name(udev_list_entry list_entry);
    String udev_list_entry_get_value(udev_list_entry list_entry);
}
