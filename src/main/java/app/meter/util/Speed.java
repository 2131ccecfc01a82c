package app.meter.util;

/**
 * One day's usage as shown in a table row and stored with Gson.
 */
public final class Speed {

    /**
     * All strings: history rows hold shown text like "7 MB", and the stored "today" entry holds
     * raw bytes like "2048.0".
     */
    public String date;
    public String download;
    public String upload;
    public String mobile;
    public String wifi;
    public String total;

    public Speed(String date, String download, String upload, String mobile, String wifi, String total) {
        this.date = date;
        this.download = download;
        this.upload = upload;
        this.mobile = mobile;
        this.wifi = wifi;
        this.total = total;
    }
}
