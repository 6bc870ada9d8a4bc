/*
 * Pairs a scanned device's name with its MAC address; both are set once by the constructor and
 * only read after that.
 */
package com.dorrobex.moduleSmartLock;

// 掃描到的裝置: 名稱與MAC位址
public class DeviceItem {
    private String strName;
    private String strMac;

    public DeviceItem(String name, String mac) {
        this.strName = name;
        this.strMac  = mac;
    }

    public String getName() {
        return strName;
    }

    public String getMac() {
        return strMac;
    }
}
