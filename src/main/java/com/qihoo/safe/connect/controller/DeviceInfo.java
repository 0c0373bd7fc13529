/*
 * Holds what the app knows about one connected device: identity, address, product, risk flags,
 * per-disk usage, boot times and the state of each action running on it. Instances travel between
 * components as Parcelables. writeToParcel and createDeviceInfo share one fixed field order, and
 * the nested DiskInfo and BootTimeInfo arrays are parcelled through their own creators. Only some
 * fields go into the parcel, so the others come back with their defaults. The action-state map is
 * guarded by its own lock and is read through getActiveStatus, getActiveFunctions and
 * findDominantStatus, which picks the one state to show.
 */
package com.qihoo.safe.connect.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.qihoo.safe.connect.DeviceStatus;
import com.qihoo.safe.connect.util.Logger;
import com.qihoo.safe.connect.util.UiUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DeviceInfo implements Parcelable {
    /**
     * Name plus total and used counts for one disk, parcelled as a string and two longs.
     */
    public static class DiskInfo implements Parcelable {

        /**
         * Raw Creator whose createFromParcel delegates to createDiskInfo, which must read in the
         * same order that writeToParcel writes.
         */
        public static final Parcelable.Creator<DiskInfo> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            public DiskInfo readFromParcel(Parcel parcel) {
                return createDiskInfo(parcel);
            }

            public DiskInfo[] createArray(int size) {
                return new DiskInfo[size];
            }

        };

        public String name;
        public long total;
        public long used;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(name);
            parcel.writeLong(total);
            parcel.writeLong(used);
        }

        /**
         * Equal only when name, total and used all match; hashCode leaves out used, which still
         * gives equal objects equal hashes.
         */
        public boolean equals(Object o)
        {
            boolean result = false;
            if(o instanceof DiskInfo)
            {
                DiskInfo o1 = (DiskInfo)o;
                return o1.name.equals(name) && o1.total == total && o1.used == used;
            }
            return result;
        }

        public int hashCode()
        {
            return ("[name=" + name + ", nodes=" + total + "]").hashCode();

        }

        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("DiskInfo[@");
            stringBuilder.append(Integer.toHexString(hashCode()));
            stringBuilder.append(", name=");
            stringBuilder.append(name);
            stringBuilder.append(", total");
            stringBuilder.append(String.valueOf(total));
            stringBuilder.append(", used");
            stringBuilder.append(String.valueOf(used));
            stringBuilder.append("]");
            return stringBuilder.toString();
        }

        /**
         * Reads name, total and used in the order writeToParcel wrote them; reordering either side
         * shifts every later value.
         */
        private static DiskInfo createDiskInfo(Parcel parcel) {
            String name = parcel.readString();
            long total = parcel.readLong();
            long used = parcel.readLong();

            DiskInfo info = new DiskInfo();
            info.name = name;
            info.total = total;
            info.used = used;

            return info;
        }
    }

    /**
     * Two long values for one boot record, parcelled date first, then time.
     */
    public static class BootTimeInfo implements Parcelable {

        public static final Parcelable.Creator<BootTimeInfo> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel parcel) {
                return readFromParcel(parcel);
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            public BootTimeInfo readFromParcel(Parcel parcel) {
                return createBootTimeInfo(parcel);
            }

            public BootTimeInfo[] createArray(int size) {
                return new BootTimeInfo[size];
            }

        };

        public long date;
        public long time;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeLong(date);
            parcel.writeLong(time);
        }

        public boolean equals(Object o)
        {
            boolean result = false;
            if(o instanceof BootTimeInfo)
            {
                BootTimeInfo  btime = (BootTimeInfo)o;
                return btime.date == date && btime.time == time;
            }
            return result;

        }

        /**
         * Hashes a string built from both values, so objects that are equal under equals hash the
         * same.
         */
        public int hashCode()
        {
            return ("[date=" + String.valueOf(date) + ", time=" + String.valueOf(time) + "]").hashCode();
        }

        public String toString()
        {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("BootTimeInfo[@");
            stringBuilder.append(Integer.toHexString(hashCode()));
            stringBuilder.append(", date=");
            stringBuilder.append(String.valueOf(date));
            stringBuilder.append(", time");
            stringBuilder.append(String.valueOf(time));
            stringBuilder.append("]");
            return stringBuilder.toString();
        }

        private static BootTimeInfo createBootTimeInfo(Parcel parcel) {
            long date = parcel.readLong();
            long time = parcel.readLong();

            BootTimeInfo info = new BootTimeInfo();
            info.date = date;
            info.time = time;

            return info;
        }
    }


    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return readFromParcel(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return createArray(size);
        }

        public DeviceInfo readFromParcel(Parcel parcel) {
            return createDeviceInfo(parcel);
        }

        public DeviceInfo[] createArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Numeric codes carried in the parcel. fromCode maps 1 and 2 back and turns any other code,
     * including 0, into PRODUCT_UNKNOWN.
     */
    public static enum Product {
        PRODUCT_UNKNOWN(0),
        PRODUCT_PCSAFE(1),
        PRODUCT_PCWS(2),
        ;
        private final int code;

        private Product(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Product fromCode(int val) {
            switch (val) {
                case 1:
                    return PRODUCT_PCSAFE;

                case 2:
                    return PRODUCT_PCWS;
            }
            return PRODUCT_UNKNOWN;
        }
    }

    /**
     * Levels produced by getRiskLevel from riskFlags, listed from worst to best.
     */
    public static enum RiskLevel {
        DANGEROUS(0),
        WARNING(1),
        GREAT(2),

        ;
        private final int code;

        private RiskLevel(int code) {
            this.code = code;
        }


    }

    private String name;
    /**
     * The defaults below apply whenever a setter is not called, including after unparcelling for
     * the fields the parcel does not carry.
     */
    private int deviceType = 1;
    private String uid;
    private int index = 0;
    private int port = -1;
    private DiskInfo[] disks = null;
    private BootTimeInfo[] bootTimes = null;

    private String ip;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    private String version;

    /**
     * Volatile, so a status written on one thread is seen by readers on another without locking.
     */
    private volatile int status = 16384;

    private Product product = Product.PRODUCT_PCSAFE;

    private String protocolVersion = "1";
    
    private boolean online = false;

    private boolean trusted = false;

    private String alias = null;
    private String displayName = null;

    private String serialNumber = null;
    private String vendor = null;
    private String model = null;

    private String macAddress = null;

    // Bit set of detected risks; see getRiskLevel() for how the bits are weighted
    private int riskFlags = 0;

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Checks bits in a fixed order and returns at the first one hasFlag reports. 0x01, 0x04 and
     * 0x02 give DANGEROUS, then 0x10 and 0x08 give WARNING. So 0x18 yields WARNING and 0x09 yields
     * DANGEROUS, while a nonzero value with none of these five bits still ends as GREAT.
     */
    public RiskLevel getRiskLevel() {
        if (0 == riskFlags) {
            return RiskLevel.GREAT;
        }
        if (UiUtils.hasFlag(riskFlags, 0x01))
            return RiskLevel.DANGEROUS;
        if (UiUtils.hasFlag(riskFlags, 0x04))
            return RiskLevel.DANGEROUS;
        if (UiUtils.hasFlag(riskFlags, 0x02))
            return RiskLevel.DANGEROUS;
        if (UiUtils.hasFlag(riskFlags, 0x10))
            return RiskLevel.WARNING;
        if (UiUtils.hasFlag(riskFlags, 0x08))
            return RiskLevel.WARNING;
        return RiskLevel.GREAT;
    }

    public int getRiskFlags() {
        return riskFlags;
    }

    public void setRiskFlags(int riskFlags) {
        this.riskFlags = riskFlags;
    }

    /**
     * Sets the given bits without touching the others; removeRiskFlags clears bits the same way,
     * so both accept several bits at once.
     */
    public void addRiskFlags(int flags) {
        this.riskFlags |= flags;
    }

    public void removeRiskFlags(int flags) {
        this.riskFlags &= ~flags;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        // Trims surrounding whitespace but keeps null as null, the same as setDisplayName.
        this.alias = null == alias ? alias : alias.trim();
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        if (null != displayName) {
            this.displayName = displayName.trim();
        } else {
            this.displayName = null;
        }
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isOnline() {
        return online;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public void setTrusted(boolean trusted) {
        this.trusted = trusted;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int entryType) {
        this.deviceType = entryType;
    }

    /**
     * The device id and the uid are the same value.
     */
    public String getDeviceId() {
        return getUid();
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public void setDisks(DiskInfo[] disks) {
        this.disks = disks;
    }

    public DiskInfo[] getDisks() {
        return disks;
    }

    public void setBootTimes(BootTimeInfo[] bootTimes) {
        this.bootTimes = bootTimes;
    }

    public BootTimeInfo[] getBootTimes() {
        return bootTimes;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the format that createDeviceInfo reads back. ip, version, index, online,
     * trusted, alias, display name, serial number, vendor, model, protocol version and the action
     * states are not written.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(name);
        parcel.writeInt(deviceType);
        parcel.writeString(uid);
        parcel.writeInt(status);
        parcel.writeInt(product.getCode());
        parcel.writeInt(port);
        parcel.writeString(macAddress);
        parcel.writeInt(riskFlags);
        // Null arrays are written as null and come back null, leaving the fields unset.
        parcel.writeParcelableArray(disks, 0);
        parcel.writeParcelableArray(bootTimes, 0);
    }

    /**
     * Identity is name plus uid, the same as in equals. Null parts render as the text "null", so
     * two instances with both null still hash alike.
     */
    public int hashCode()
    {
        return ("[name=" + name + ", nodes=" + uid + "]").hashCode();
    }

    public boolean equals(Object o)
    {
        boolean result = false;
        if(o instanceof DeviceInfo)
        {
            DeviceInfo info = (DeviceInfo)o;
            // TextUtils.equals treats two nulls as equal, so instances without a name and uid
            // compare equal.
            if(TextUtils.equals(info.getName(), name) && TextUtils.equals(info.getUid(), uid))
                return true;
        }
        return result;
    }

    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DeviceInfo[@");
        stringBuilder.append(Integer.toHexString(hashCode()));
        stringBuilder.append(", UID=");
        stringBuilder.append(uid);
        stringBuilder.append(", name=");
        stringBuilder.append(name);
        stringBuilder.append(", DeviceType=");
        stringBuilder.append(deviceType);
        stringBuilder.append(", status=");
        stringBuilder.append(status);
        stringBuilder.append(", product=");
        stringBuilder.append(product);
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    private static DeviceInfo createDeviceInfo(Parcel parcel) {
        String name = parcel.readString();
        int deviceType = parcel.readInt();
        String uid = parcel.readString();
        int status = parcel.readInt();
        int productCode = parcel.readInt();
        // This slot holds the port written by writeToParcel and is restored with setPort; the
        // index field is not parcelled and stays 0.
        int index = parcel.readInt();
        String macAddress = parcel.readString();
        int riskFlags = parcel.readInt();
        // Each array is read with the class loader of its element type so the parcel can find the
        // nested creator. The result is a plain Parcelable[] that cannot be cast straight to the
        // concrete array type.
        Parcelable[] temps = parcel.readParcelableArray(DiskInfo.class.getClassLoader());
        Parcelable[] temps2 = parcel.readParcelableArray(BootTimeInfo.class.getClassLoader());

        DeviceInfo info = new DeviceInfo();
        info.setUid(uid);
        info.setName(name);
        info.setDeviceType(deviceType);
        info.setStatus(status);
        info.setProduct(Product.fromCode(productCode));
        info.setPort(index);
        info.setMacAddress(macAddress);
        info.setRiskFlags(riskFlags);

        if (null != temps) {
            // Arrays.copyOf with a target class builds a real DiskInfo[], storing each element
            // into the typed array as it copies.
            DiskInfo[] disks = Arrays.copyOf(temps, temps.length, DiskInfo[].class);
            info.setDisks(disks);
        }

        if (null != temps2) {
            BootTimeInfo[] bootTimes = Arrays.copyOf(temps2, temps2.length, BootTimeInfo[].class);
            info.setBootTimes(bootTimes);
        }

        return info;
    }

    // Active state of each action running on this device
    private Map<ActionController.ActionType, DeviceStatus.ActiveState> activeStatuses = new HashMap<>();

    /**
     * Inserts or replaces the state for an action. This is the only method that adds keys, so it
     * must run before setActiveStatus has any effect. Every access to the map holds the map's own
     * monitor.
     */
    public void putActiveStatus(ActionController.ActionType actionType, DeviceStatus.ActiveState status) {
        synchronized (activeStatuses) {
            activeStatuses.put(actionType, status);
        }
        Logger.d("Connect.DeviceInfo", "initActiveStatus: " + uid + ", func " + actionType + ", status " + status);
    }

    /**
     * Dropping an entry makes getActiveStatus report standby for that action again.
     */
    public void removeActiveStatus(ActionController.ActionType actionType) {
        synchronized (activeStatuses) {
            activeStatuses.remove(actionType);
            Logger.d("Connect.DeviceInfo", "removeActiveStatus: " + uid + ", func " + actionType + ", " + activeStatuses.keySet());
        }
    }

    public Set<ActionController.ActionType> getActiveFunctions() {
        synchronized (activeStatuses) {
            // Returns a copy so callers can iterate without holding the lock and without seeing
            // later changes.
            return new HashSet<ActionController.ActionType>(activeStatuses.keySet());
        }
    }

    public DeviceStatus.ActiveState getActiveStatus(ActionController.ActionType actionType) {
        synchronized (activeStatuses) {
            DeviceStatus.ActiveState state = null;

            // An action with no entry reads as standby rather than null.
            if (!activeStatuses.containsKey(actionType)) {
                state = DeviceStatus.ActiveState.DEVICE_ACTIVE_STANDBY;
            } else {
                state = activeStatuses.get(actionType);
            }
            return state;
        }
    }

    public void setActiveStatus(ActionController.ActionType actionType, DeviceStatus.ActiveState status) {
        synchronized (activeStatuses) {
            // Only updates actions that are already registered. A state for an action that has no
            // entry is dropped, though the call is still logged.
            if (activeStatuses.containsKey(actionType)) {
                activeStatuses.put(actionType, status);
            }
            Logger.d("Connect.DeviceInfo", "setActiveStatus: " + uid + ", func " + actionType + ", " + activeStatuses.keySet());
        }
    }

    // Updating wins at once; otherwise connecting beats scanning/cleaning, which beat pending
    public Pair<ActionController.ActionType, DeviceStatus.ActiveState> findDominantStatus() {
        // Starts from standby with an UNKNOWN action, which is the result for an empty map or a
        // map holding only states no case handles.
        DeviceStatus.ActiveState state = DeviceStatus.ActiveState.DEVICE_ACTIVE_STANDBY;
        ActionController.ActionType type = ActionController.ActionType.UNKNOWN;

        synchronized (activeStatuses) {
            for (ActionController.ActionType actionType : activeStatuses.keySet()) {
                DeviceStatus.ActiveState status = activeStatuses.get(actionType);
                // States not named in the cases leave the current choice unchanged. Among several
                // scanning or cleaning entries, or several pending ones, the last in the map's
                // iteration order wins, and HashMap defines no order.
                switch (status) {
                    case DEVICE_ACTIVE_CLEANING:
                    case DEVICE_ACTIVE_SCANNING: {
                        if (state == DeviceStatus.ActiveState.DEVICE_ACTIVE_CONNECTING) {
                            continue;
                        }
                        type = actionType;
                        state = status;
                        continue;
                    }

                    case DEVICE_ACTIVE_CONNECTING: {
                        type = actionType;
                        state = DeviceStatus.ActiveState.DEVICE_ACTIVE_CONNECTING;
                        continue;
                    }

                    case DEVICE_ACTIVE_PENDING: {
                        if ((state == DeviceStatus.ActiveState.DEVICE_ACTIVE_CONNECTING)
                                || (state == DeviceStatus.ActiveState.DEVICE_ACTIVE_SCANNING)
                                || (state == DeviceStatus.ActiveState.DEVICE_ACTIVE_CLEANING)
                                ) {
                            continue;
                        }
                        type = actionType;
                        state = status;
                        // Leaving the switch here has the same effect as continue, because nothing
                        // follows the switch in the loop.
                        break;
                    }

                    case DEVICE_ACTIVE_UPDATING: {
                        // Returns from inside the lock, ending the scan at the first updating
                        // entry it meets.
                        return new Pair<>(actionType, DeviceStatus.ActiveState.DEVICE_ACTIVE_UPDATING);
                    }
                }

            }
        }

        return new Pair<>(type, state);
    }

}
