// Stand-in for the easibeacon iBeacon library (com.easibeacon.protocol), which no registry serves:
// written from its callers (helpers/IbeaconsProcessor, fragments/SettingsGuiFragment,
// ru.britezo.nfcibeacon.SampleNFCActivity).
package com.easibeacon.protocol;

/**
 * One iBeacon as read from its advertisement: the sender's MAC address, the iBeacon UUID, major,
 * minor and measured power (RSSI at 1 m), and the last RSSI received.
 */
public class IBeacon {

    private final String macAddress;
    private final String uuid;
    private final int major;
    private final int minor;
    private final int powerValue;
    private int rssi;

    IBeacon(String macAddress, String uuid, int major, int minor, int powerValue, int rssi) {
        this.macAddress = macAddress;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.powerValue = powerValue;
        this.rssi = rssi;
    }

    /**
     * Reads an iBeacon out of a BLE advertisement (scan record): the manufacturer specific field
     * (AD type 0xFF) with Apple's company id 0x004C (little endian), type 0x02 and length 0x15,
     * then the 16 byte UUID, major and minor (big endian) and the signed measured power.
     *
     * @return null when the record holds no iBeacon field
     */
    static IBeacon parse(String macAddress, int rssi, byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                break;
            }
            // The field is [length][type][data...]; length counts the type byte and the data.
            int type = i + 1 < scanRecord.length ? scanRecord[i + 1] & 0xFF : 0;
            int data = i + 2;
            if (type == 0xFF && length >= 26 && data + 25 <= scanRecord.length
                    && (scanRecord[data] & 0xFF) == 0x4C && scanRecord[data + 1] == 0x00
                    && scanRecord[data + 2] == 0x02 && scanRecord[data + 3] == 0x15) {
                StringBuilder uuid = new StringBuilder();
                for (int k = 0; k < 16; k++) {
                    if (k == 4 || k == 6 || k == 8 || k == 10) {
                        uuid.append('-');
                    }
                    uuid.append(String.format("%02x", scanRecord[data + 4 + k] & 0xFF));
                }
                int major = ((scanRecord[data + 20] & 0xFF) << 8) | (scanRecord[data + 21] & 0xFF);
                int minor = ((scanRecord[data + 22] & 0xFF) << 8) | (scanRecord[data + 23] & 0xFF);
                int power = scanRecord[data + 24];
                return new IBeacon(macAddress, uuid.toString(), major, minor, power, rssi);
            }
            i += length + 1;
        }
        return null;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPowerValue() {
        return powerValue;
    }

    public int getRssi() {
        return rssi;
    }

    void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /**
     * Estimated distance in centimetres, from the last RSSI against the measured power at 1 m
     * (free space: every 20 dB less is ten times farther). Smaller is closer.
     */
    public int getProximity() {
        double metres = Math.pow(10.0, (powerValue - rssi) / 20.0);
        return (int) Math.round(metres * 100);
    }
}
