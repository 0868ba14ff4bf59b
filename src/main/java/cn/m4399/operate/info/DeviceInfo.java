/*
 * Holds a snapshot of device facts passed in by the caller. A model.json file on external storage
 * can then override the model name and supply a model version, and the udid is read from
 * SessionManager. Most setters change only this object. setUdid also stores the udid in the
 * session, so later instances pick it up in their constructor.
 */
package cn.m4399.operate.info;

import cn.m4399.operate.control.SessionManager;
import cn.m4399.recharge.utils.common.SdkLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备信息实体类
 */
public class DeviceInfo {

    private String networkType;
    private String deviceId;
    private int width;
    private int height;
    private String model;
    private String modelVersion;
    private String osVersion;
    private String apiLevel;
    private String imsi;
    private String phone;
    private String udid;

    public DeviceInfo(String networkType, String imei, int width, int height, String model,
            String osVersion, String apiLevel, String imsi, String phone) {
        setNetworkType(networkType);
        setDeviceId(imei);
        setWidth(width);
        setHeight(height);
        setModel(model);
        // This is the default when model.json is absent or has no "version"; loadModelJson below
        // may replace it.
        this.modelVersion = "";
        setOsVersion(osVersion);
        setApiLevel(apiLevel);
        this.imsi = imsi;
        this.phone = phone;

        // Runs after the fields are set, so a file without "model" keeps the model passed in.
        loadModelJson();
        // Passes null as the default when the session holds no udid.
        this.udid = SessionManager.getInstance().get("udid", null);
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getId() {
        return deviceId;
    }

    public void setDeviceId(String imei) {
        this.deviceId = imei;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getApiLevel() {
        return apiLevel;
    }

    public void setApiLevel(String apiLevel) {
        this.apiLevel = apiLevel;
    }

    public String getImsi() {
        return imsi;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * 获取SDK动态分配的udid
     * 
     * @return 获取获取SDK动态分配的udid
     */
    public final String getUdid() {
        return udid;
    }

    /**
     * 设置SDK动态分配的udid
     * 
     * @param udid sdk动态分配的唯一设备id
     */
    public void setUdid(String udid) {
        // Persisted under "udid", the same key the constructor reads.
        this.udid = udid;
        SessionManager.getInstance().setProperty("udid", udid);
    }

    public static String getPlatform() {
        return "Android";
    }

    /**
     * 通过json文件标识机型
     */
    public void loadModelJson() {
        // Reads the whole file one char at a time and drops Unicode space characters anywhere in
        // it, so {"model": "A B"} is parsed as {"model":"AB"}. Tabs and line breaks are not space
        // chars, so they stay.
        StringBuilder modelContent = new StringBuilder(1024);
        FileReader fileReader = null;
        BufferedReader reader = null;
        try {

            fileReader = new FileReader("/mnt/sdcard/model.json");
            reader = new BufferedReader(fileReader, 1024);

            int c;
            while ((c = reader.read()) != -1) {
                if (!Character.isSpaceChar(c)) {
                    modelContent.append((char) c);
                }
            }

            JSONObject json = new JSONObject(modelContent.toString());
            // Absent keys keep the current model and give an empty version.
            this.model = json.optString("model", this.model);
            this.modelVersion = json.optString("version", "");

        } catch (JSONException e) {
            // Every failure is only logged, and model and modelVersion keep the values they
            // already held.
            SdkLog.e("Fomate json error...");
        } catch (FileNotFoundException e) {
            SdkLog.e("/mnt/sdcard/model.json not exists...");
        } catch (IOException e) {
            SdkLog.e("Error occoured when read /mnt/sdcard/model.json");
        } finally {
            // Each stream is closed in its own try, so a failing close on one still lets the other
            // be closed.
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fileReader != null)
                    fileReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public String toString() {
        // Lists the fields for logging, with platform first and api level last.
        final StringBuilder builder = new StringBuilder("DeviceInfo: [");
        builder.append(getPlatform()).append(", ").append(getNetworkType()).append(", ")
                .append(getId()).append(", ").append(getWidth()).append(", ").append(getHeight())
                .append(", ").append(getModel()).append(", ").append(getModelVersion())
                .append(", ").append(getOsVersion()).append(", ").append(getImsi()).append(", ")
                .append(getPhone()).append(", ").append(getUdid()).append(", ")
                .append(getApiLevel()).append("]");
        return builder.toString();
    }

}
