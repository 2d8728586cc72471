/*
 * Sends every int field across binder as one int array, followed by the long cidL. The Parcel
 * constructor and writeToParcel agree on a fixed array index for each field. The no-argument
 * constructor leaves every field at 0, and callers then set the fields one by one.
 */
package com.jalsatix.virtual.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A fake cell that the sandbox shows a guest app (CellDataConverter builds the telephony objects
 * from it). cellType picks the radio: 2 CDMA, 3 LTE, 4 WCDMA, 5 NR, any other value GSM.
 */
public class CellData implements Parcelable {
    public static final Parcelable.Creator<CellData> CREATOR = new Parcelable.Creator<CellData>() {
        public CellData createFromParcel(Parcel source) {
            return new CellData(source);
        }

        public CellData[] newArray(int size) {
            return new CellData[size];
        }
    };
    public int cellType;
    public int networkType;
    public int mcc;
    public int mnc;
    public int lac;
    public int cid;
    /** The 36-bit NR cell identity. */
    public long cidL;
    public int psc;
    public int pci;
    public int tac;
    public int signal;
    public int rssi;
    public int rsrp;
    public int rsrq;
    public int rssnr;
    public int cqi;
    public int timingAdvance;
    public int baseStationId;
    public int latitude;
    public int longitude;
    public int systemId;
    public int networkId;
    public int cdmaDbm;
    public int cdmaEcio;
    public int evdoDbm;
    public int evdoEcio;
    public int evdoSnr;

    public CellData() {
    }

    protected CellData(Parcel in) {
        // The array is read first and cidL after it, matching writeToParcel. Index i is the i-th
        // field in that method's literal; for example, values[2] is mcc and values[25] is evdoSnr.
        // A parcel holding fewer than 26 ints makes this throw ArrayIndexOutOfBoundsException.
        int[] values = in.createIntArray();
        cidL = in.readLong();
        cellType = values[0];
        networkType = values[1];
        mcc = values[2];
        mnc = values[3];
        lac = values[4];
        cid = values[5];
        psc = values[6];
        pci = values[7];
        tac = values[8];
        signal = values[9];
        rssi = values[10];
        rsrp = values[11];
        rsrq = values[12];
        rssnr = values[13];
        cqi = values[14];
        timingAdvance = values[15];
        baseStationId = values[16];
        latitude = values[17];
        longitude = values[18];
        systemId = values[19];
        networkId = values[20];
        cdmaDbm = values[21];
        cdmaEcio = values[22];
        evdoDbm = values[23];
        evdoEcio = values[24];
        evdoSnr = values[25];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of this literal sets the indices the Parcel constructor reads, 26 ints in all.
        // Inserting a field here means shifting every later index there as well.
        dest.writeIntArray(new int[]{cellType, networkType, mcc, mnc, lac, cid, psc, pci, tac, signal,
                rssi, rsrp, rsrq, rssnr, cqi, timingAdvance, baseStationId, latitude, longitude, systemId,
                networkId, cdmaDbm, cdmaEcio, evdoDbm, evdoEcio, evdoSnr});
        // cidL is a long and cannot go in the int array, so it is written on its own after the
        // array.
        dest.writeLong(cidL);
    }
}
