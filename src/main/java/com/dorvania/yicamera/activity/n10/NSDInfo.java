/*
 * Holds one discovered gateway: its advertised name, the DID decoded from that name, its address,
 * and the bound-user fields filled in later from the server. The first two characters of the name
 * are kept as prefix and decide isOccupied. Equality and hash use only did, which is how the
 * activity merges duplicate reports of one device.
 */
package com.dorvania.yicamera.activity.n10;

import android.net.nsd.NsdServiceInfo;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dorvania.yicamera.util.CommonUtils;
import com.syvolin.log.AntsLog;

public class NSDInfo implements Parcelable {
    public String serviceName;          //广播信息
    public String did;
    public String ip;
    public int port;
    public String prefix;               //前缀，"00"代表未被占用
    public String boundUserId;          //用户id
    public String boundUserEmail;       //用户邮箱
    public boolean isSelected;    //UI状态记录，是否被选择中

    /**
     * Splits the name at index 2: the first two characters become prefix and the rest is decoded
     * into did. A name shorter than two characters throws StringIndexOutOfBoundsException.
     */
    public NSDInfo(String serviceName, String ip, int port) {
        this.serviceName = serviceName;
        this.did = CommonUtils.decodeString(serviceName.substring(2, serviceName.length()));
        this.prefix = serviceName.substring(0, 2);
        this.ip = ip;
        this.port = port;
    }

    /**
     * Needs a resolved service, since it reads getHost; the name is split as in the constructor
     * above.
     */
    public NSDInfo(NsdServiceInfo nsdServiceInfo) {
        this.serviceName = nsdServiceInfo.getServiceName();
        this.prefix = serviceName.substring(0, 2);
        this.did = CommonUtils.decodeString(serviceName.substring(2, serviceName.length()));
        this.ip = nsdServiceInfo.getHost().getHostAddress();
        this.port = nsdServiceInfo.getPort();
    }

    public NSDInfo() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; the bound-user fields and
     * isSelected are not in the parcel and come back null or false.
     */
    protected NSDInfo(Parcel in) {
        serviceName = in.readString();
        did = in.readString();
        ip = in.readString();
        port = in.readInt();
        prefix = in.readString();
    }

    public static final Creator<NSDInfo> CREATOR = new Creator<NSDInfo>() {
        @Override
        public NSDInfo createFromParcel(Parcel in) {
            return new NSDInfo(in);
        }

        @Override
        public NSDInfo[] newArray(int size) {
            return new NSDInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * True when either bound-user field is non-empty; logs all three fields first.
     */
    public boolean hasBoundUser() {
        AntsLog.D("-----NSDInfo:prefix=" + prefix);
        AntsLog.D("-----NSDInfo:boundUserId=" + boundUserId);
        AntsLog.D("-----NSDInfo:boundUserEmail=" + boundUserEmail);
        return !TextUtils.isEmpty(boundUserId) || !TextUtils.isEmpty(boundUserEmail);
    }

    /**
     * For example, prefix "00" gives false and "01" gives true; a null prefix from the no-argument
     * constructor also gives true.
     */
    public boolean isOccupied() {
        return !"00".equals(prefix);
    }

    /**
     * Copies every data field, null bound-user values included, but keeps isSelected, so a row's
     * selection survives an update; a null argument does nothing.
     */
    public void update(NSDInfo nsdInfo) {
        if (nsdInfo != null) {
            this.did = nsdInfo.did;
            this.serviceName = nsdInfo.serviceName;
            this.ip = nsdInfo.ip;
            this.port = nsdInfo.port;
            this.prefix = nsdInfo.prefix;
            this.boundUserId = nsdInfo.boundUserId;
            this.boundUserEmail = nsdInfo.boundUserEmail;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NSDInfo nsdInfo = (NSDInfo) o;
        return did != null ? did.equals(nsdInfo.did) : nsdInfo.did == null;
    }

    @Override
    public int hashCode() {
        return did != null ? did.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "NSDInfo{" +
                "serviceName='" + serviceName + '\'' +
                ", did='" + did + '\'' +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                ", prefix='" + prefix + '\'' +
                ", boundUserId='" + boundUserId + '\'' +
                ", boundUserEmail='" + boundUserEmail + '\'' +
                ", isSelected=" + isSelected +
                '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceName);
        dest.writeString(did);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeString(prefix);
    }
}
