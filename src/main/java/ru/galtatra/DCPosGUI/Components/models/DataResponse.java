package ru.galtatra.DCPosGUI.Components.models;

/**
 * The answer of a dialog: its type, the result bits and the chosen or typed extra data.
 */
public class DataResponse {

    private int type;
    private String data;
    private String adata;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getAdata() {
        return adata;
    }

    public void setAdata(String adata) {
        this.adata = adata;
    }
}
