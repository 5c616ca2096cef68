package ru.galtatra.communication.android.vidpid;

/**
 * A USB device registered in DeviceStorage: vendor and product id as hex digits without "0x",
 * the mode ("PAX" selects the PAX library, anything else CDC) and the model name.
 */
public class DeviceInfo {

    private final String vid;
    private final String pid;
    private final String mode;
    private final String model;

    public DeviceInfo(String vid, String pid, String mode, String model) {
        this.vid = vid;
        this.pid = pid;
        this.mode = mode;
        this.model = model;
    }

    public String getVid() {
        return vid;
    }

    public String getPid() {
        return pid;
    }

    public String getMode() {
        return mode;
    }

    public String getModel() {
        return model;
    }
}
