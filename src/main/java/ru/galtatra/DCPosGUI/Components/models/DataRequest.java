package ru.galtatra.DCPosGUI.Components.models;

/**
 * A dialog the service asks for: its type, text, extra data and seconds to wait (null: the
 * default).
 */
public class DataRequest {

    private final int type;
    private final String data;
    private final String adata;
    private final Integer timeout;

    public DataRequest(int type, String data, String adata, Integer timeout) {
        this.type = type;
        this.data = data;
        this.adata = adata;
        this.timeout = timeout;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getAdata() {
        return adata;
    }

    public Integer getTimeout() {
        return timeout;
    }
}
