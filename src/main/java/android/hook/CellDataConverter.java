/*
 * Turns a CellData record into the platform's telephony objects: a neighbouring cell, a registered
 * CellInfo of the matching radio type, or a cell location Bundle. The objects are created through
 * constructor handles and their private fields are written through AidlUtils.trySetField, because
 * these classes offer no public setters for the values. cellType picks the radio type: 2 is CDMA,
 * 3 LTE, 4 WCDMA, 5 NR, and any other value is treated as GSM. When a CellInfo cannot be built,
 * the result is null rather than an exception.
 */
package android.hook;

import android.os.Build;
import android.os.Bundle;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.jalsatix.virtual.models.CellData;
import com.jalsatix.virtual.tool.utils.SLog;

/**
 * Stateless; every method reads only its CellData argument and the static field handles.
 */
public class CellDataConverter {
    private static final String TAG = "ck";

    /**
     * Fills lac, cid, rssi, psc and network type into a freshly created instance. cellData must
     * not be null: it is dereferenced without a check, unlike toCellLocationBundle.
     */
    public static NeighboringCellInfo toNeighboringCellInfo(CellData cellData) {
        NeighboringCellInfo neighboringCellInfo = new NeighboringCellInfo();
        AidlUtils.trySetField(NeighboringCellInfoMirror.mLac, neighboringCellInfo, cellData.lac);
        AidlUtils.trySetField(NeighboringCellInfoMirror.mCid, neighboringCellInfo, cellData.cid);
        AidlUtils.trySetField(NeighboringCellInfoMirror.mRssi, neighboringCellInfo, cellData.rssi);
        AidlUtils.trySetField(NeighboringCellInfoMirror.mPsc, neighboringCellInfo, cellData.psc);
        AidlUtils.trySetField(NeighboringCellInfoMirror.mNetworkType, neighboringCellInfo, cellData.networkType);
        return neighboringCellInfo;
    }

    /**
     * The registered flag is set only when buildCellInfo returned an object; a null result is
     * passed through unchanged.
     */
    public static CellInfo toRegisteredCellInfo(CellData cellData) {
        CellInfo cellInfo = buildCellInfo(cellData);
        if (cellInfo != null) {
            AidlUtils.trySetField(CellInfoMirror.mRegistered, cellInfo, true);
        }
        return cellInfo;
    }

    /**
     * A null cellData returns null. cellType 2 gives a CDMA location and every other type gives a
     * GSM one, so an LTE record (type 3) produces a GSM-style bundle holding only lac, cid and
     * psc.
     */
    public static Bundle toCellLocationBundle(CellData cellData) {
        if (cellData != null) {
            Bundle bundle = new Bundle();
            if (cellData.cellType == 2) {
                try {
                    CdmaCellLocation cdmaCellLocation = new CdmaCellLocation();
                    cdmaCellLocation.setCellLocationData(cellData.baseStationId, cellData.latitude,
                            cellData.longitude, cellData.systemId, cellData.networkId);
                    // The location object writes its own values into the bundle; the catch below
                    // covers the case where any of these platform calls throws.
                    cdmaCellLocation.fillInNotifierBundle(bundle);
                } catch (Throwable e) {
                    // Fallback: the same CDMA values are put under fixed keys directly, so the
                    // caller still gets a filled bundle.
                    bundle.putInt("baseStationId", cellData.baseStationId);
                    bundle.putInt("baseStationLatitude", cellData.latitude);
                    bundle.putInt("baseStationLongitude", cellData.longitude);
                    bundle.putInt("systemId", cellData.systemId);
                    bundle.putInt("networkId", cellData.networkId);
                }

            } else {
                try {
                    GsmCellLocation gsmCellLocation = new GsmCellLocation();
                    gsmCellLocation.setLacAndCid(cellData.lac, cellData.cid);
                    AidlUtils.trySetField(GsmCellLocationMirror.mPsc, gsmCellLocation, cellData.psc);
                    gsmCellLocation.fillInNotifierBundle(bundle);
                } catch (Throwable e) {
                    // GSM fallback written by hand, mirroring the three values set above.
                    bundle.putInt("lac", cellData.lac);
                    bundle.putInt("cid", cellData.cid);
                    bundle.putInt("psc", cellData.psc);
                }
            }
            return bundle;
        }
        return null;
    }

    /**
     * Dispatches on cellType and wraps the whole build in one catch, so any Throwable (a failed
     * newInstance, a bad cast, a failing handle call) is logged and turns into null. For LTE and
     * WCDMA a missing constructor handle is logged and returns null. For CDMA and GSM there is no
     * such check, and a null handle ends in the same catch with the same null result. Example:
     * cellType 0 or 1 falls to the final else and builds a GSM cell.
     */
    private static CellInfo buildCellInfo(CellData cellData) {
        try {
            if (cellData.cellType == 3) {
                if (CellInfoLteMirror.ctor == null) {
                    SLog.w(TAG, "not found CellInfoLte");
                    return null;
                }
                CellInfoLte cellInfoLte = CellInfoLteMirror.ctor.newInstance();
                // The identity and signal-strength objects are the ones held by the new CellInfo,
                // so writing their fields changes the returned object in place.
                CellIdentityLte cellIdentityLte = cellInfoLte.getCellIdentity();
                AidlUtils.trySetField(CellIdentityLteMirror.mCi, cellIdentityLte, cellData.cid);
                AidlUtils.trySetField(CellIdentityLteMirror.mPci, cellIdentityLte, cellData.pci);
                AidlUtils.trySetField(CellIdentityLteMirror.mTac, cellIdentityLte, cellData.tac);
                AidlUtils.trySetField(CellIdentityLteMirror.mMcc, cellIdentityLte, cellData.mcc);
                AidlUtils.trySetField(CellIdentityLteMirror.mMnc, cellIdentityLte, cellData.mnc);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // From Android P the identity also carries mcc and mnc as strings, so both
                    // forms are written; for example mcc 310 is also stored as "310".
                    AidlUtils.trySetField(CellIdentityMirror.mMccStr, cellIdentityLte, String.valueOf(cellData.mcc));
                    AidlUtils.trySetField(CellIdentityMirror.mMncStr, cellIdentityLte, String.valueOf(cellData.mnc));
                }
                CellSignalStrengthLte cellSignalStrengthLte = cellInfoLte.getCellSignalStrength();
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mSignalStrength, cellSignalStrengthLte, cellData.signal);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mRsrp, cellSignalStrengthLte, cellData.rsrp);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mRsrq, cellSignalStrengthLte, cellData.rsrq);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mRssi, cellSignalStrengthLte, cellData.rssi);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mRssnr, cellSignalStrengthLte, cellData.rssnr);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mCqi, cellSignalStrengthLte, cellData.cqi);
                AidlUtils.trySetField(CellSignalStrengthLteMirror.mTimingAdvance, cellSignalStrengthLte, cellData.timingAdvance);
                // Runs last, after every identity field is written, so whatever it derives sees
                // the new values; it is skipped when the handle is null.
                if (CellIdentityLteMirror.updateGlobalCellId != null) {
                    CellIdentityLteMirror.updateGlobalCellId.call(cellIdentityLte);
                }
                return cellInfoLte;
            } else if (cellData.cellType == 4) {
                if (CellInfoWcdmaMirror.ctor == null) {
                    SLog.w(TAG, "not found CellInfoWcdma");
                    return null;
                }
                CellInfoWcdma cellInfoWcdma = CellInfoWcdmaMirror.ctor.newInstance();
                CellIdentityWcdma cellIdentityWcdma = cellInfoWcdma.getCellIdentity();
                AidlUtils.trySetField(CellIdentityWcdmaMirror.mLac, cellIdentityWcdma, cellData.lac);
                AidlUtils.trySetField(CellIdentityWcdmaMirror.mCid, cellIdentityWcdma, cellData.cid);
                AidlUtils.trySetField(CellIdentityWcdmaMirror.mPsc, cellIdentityWcdma, cellData.psc);
                AidlUtils.trySetField(CellIdentityWcdmaMirror.mMcc, cellIdentityWcdma, cellData.mcc);
                AidlUtils.trySetField(CellIdentityWcdmaMirror.mMnc, cellIdentityWcdma, cellData.mnc);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AidlUtils.trySetField(CellIdentityMirror.mMccStr, cellIdentityWcdma, String.valueOf(cellData.mcc));
                    AidlUtils.trySetField(CellIdentityMirror.mMncStr, cellIdentityWcdma, String.valueOf(cellData.mnc));
                }
                CellSignalStrengthWcdma cellSignalStrengthWcdma = cellInfoWcdma.getCellSignalStrength();
                // Only rssi is copied into the WCDMA signal strength; its other fields keep the
                // defaults set by the constructor.
                AidlUtils.trySetField(CellSignalStrengthWcdmaMirror.mRssi, cellSignalStrengthWcdma, cellData.rssi);
                if (CellIdentityWcdmaMirror.updateGlobalCellId != null) {
                    CellIdentityWcdmaMirror.updateGlobalCellId.call(cellIdentityWcdma);
                }
                return cellInfoWcdma;
            } else if (cellData.cellType == 2) {
                // No null check on this constructor handle; a missing one is caught by the outer
                // catch and gives null.
                CellInfoCdma cellInfoCdma = CellInfoCdmaMirror.ctor.newInstance();
                CellIdentityCdma cellIdentityCdma = cellInfoCdma.getCellIdentity();
                AidlUtils.trySetField(CellIdentityCdmaMirror.mNetworkId, cellIdentityCdma, cellData.networkId);
                AidlUtils.trySetField(CellIdentityCdmaMirror.mSystemId, cellIdentityCdma, cellData.systemId);
                AidlUtils.trySetField(CellIdentityCdmaMirror.mBasestationId, cellIdentityCdma, cellData.baseStationId);
                AidlUtils.trySetField(CellIdentityCdmaMirror.mLongitude, cellIdentityCdma, cellData.longitude);
                AidlUtils.trySetField(CellIdentityCdmaMirror.mLatitude, cellIdentityCdma, cellData.latitude);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AidlUtils.trySetField(CellIdentityMirror.mMccStr, cellIdentityCdma, String.valueOf(cellData.mcc));
                    AidlUtils.trySetField(CellIdentityMirror.mMncStr, cellIdentityCdma, String.valueOf(cellData.mnc));
                }
                CellSignalStrengthCdma cellSignalStrengthCdma = cellInfoCdma.getCellSignalStrength();
                // CDMA and EVDO signal values are copied one to one from the record.
                AidlUtils.trySetField(CellSignalStrengthCdmaMirror.mCdmaDbm, cellSignalStrengthCdma, cellData.cdmaDbm);
                AidlUtils.trySetField(CellSignalStrengthCdmaMirror.mCdmaEcio, cellSignalStrengthCdma, cellData.cdmaEcio);
                AidlUtils.trySetField(CellSignalStrengthCdmaMirror.mEvdoDbm, cellSignalStrengthCdma, cellData.evdoDbm);
                AidlUtils.trySetField(CellSignalStrengthCdmaMirror.mEvdoEcio, cellSignalStrengthCdma, cellData.evdoEcio);
                AidlUtils.trySetField(CellSignalStrengthCdmaMirror.mEvdoSnr, cellSignalStrengthCdma, cellData.evdoSnr);
                if (CellIdentityCdmaMirror.updateGlobalCellId != null) {
                    CellIdentityCdmaMirror.updateGlobalCellId.call(cellIdentityCdma);
                }
                return cellInfoCdma;
            } else if (cellData.cellType == 5) {
                // NR cell classes are used only from Android Q; on older releases an NR record
                // yields null rather than falling back to another type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return buildNrCellInfo(cellData);
                }
                return null;
            } else {
                CellInfoGsm cellInfoGsm = CellInfoGsmMirror.ctor.newInstance();
                CellIdentityGsm cellIdentityGsm = cellInfoGsm.getCellIdentity();
                CellSignalStrengthGsm cellSignalStrengthGsm = cellInfoGsm.getCellSignalStrength();
                AidlUtils.trySetField(CellIdentityGsmMirror.mLac, cellIdentityGsm, cellData.lac);
                AidlUtils.trySetField(CellIdentityGsmMirror.mCid, cellIdentityGsm, cellData.cid);
                AidlUtils.trySetField(CellIdentityGsmMirror.mMcc, cellIdentityGsm, cellData.mcc);
                AidlUtils.trySetField(CellIdentityGsmMirror.mMnc, cellIdentityGsm, cellData.mnc);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    AidlUtils.trySetField(CellIdentityMirror.mMccStr, cellIdentityGsm, String.valueOf(cellData.mcc));
                    AidlUtils.trySetField(CellIdentityMirror.mMncStr, cellIdentityGsm, String.valueOf(cellData.mnc));
                }
                AidlUtils.trySetField(CellSignalStrengthGsmMirror.mSignalStrength, cellSignalStrengthGsm, cellData.signal);
                AidlUtils.trySetField(CellSignalStrengthGsmMirror.mRssi, cellSignalStrengthGsm, cellData.rssi);
                // Bit error rate is always written as 0; the record carries no value for it.
                AidlUtils.trySetField(CellSignalStrengthGsmMirror.mBitErrorRate, cellSignalStrengthGsm, 0);
                if (CellIdentityGsmMirror.updateGlobalCellId != null) {
                    CellIdentityGsmMirror.updateGlobalCellId.call(cellIdentityGsm);
                }
                return cellInfoGsm;
            }
        } catch (Throwable e) {
            SLog.w(TAG, "to cell info:%s", SLog.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Reached only from buildCellInfo after the Q check, so the P check below is always true here,
     * and any exception thrown here is caught by the caller's catch. The casts are needed because
     * the NR CellInfo getters are declared with the base identity and signal types.
     */
    private static CellInfo buildNrCellInfo(CellData cellData) {
        CellInfoNr cellInfoNr = CellInfoNrMirror.ctor.newInstance();
        CellIdentityNr cellIdentityNr = (CellIdentityNr) cellInfoNr.getCellIdentity();
        AidlUtils.trySetField(CellIdentityNrMirror.mPci, cellIdentityNr, cellData.pci);
        AidlUtils.trySetField(CellIdentityNrMirror.mTac, cellIdentityNr, cellData.tac);
        // The NR cell identity is written from cidL, the record's long cell id, not from the int
        // cid used by the other types.
        AidlUtils.trySetField(CellIdentityNrMirror.mNci, cellIdentityNr, cellData.cidL);
        AidlUtils.trySetField(CellIdentityNrMirror.mMcc, cellIdentityNr, cellData.mcc);
        AidlUtils.trySetField(CellIdentityNrMirror.mMnc, cellIdentityNr, cellData.mnc);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AidlUtils.trySetField(CellIdentityMirror.mMccStr, cellIdentityNr, String.valueOf(cellData.mcc));
            AidlUtils.trySetField(CellIdentityMirror.mMncStr, cellIdentityNr, String.valueOf(cellData.mnc));
        }
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
        // The SS and CSI measurements are both filled from the same rsrp, rsrq and rssnr values,
        // so each pair reports identical numbers.
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mSsRsrp, cellSignalStrengthNr, cellData.rsrp);
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mSsRsrq, cellSignalStrengthNr, cellData.rsrq);
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mSsSinr, cellSignalStrengthNr, cellData.rssnr);
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mCsiRsrp, cellSignalStrengthNr, cellData.rsrp);
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mCsiRsrq, cellSignalStrengthNr, cellData.rsrq);
        AidlUtils.trySetField(CellSignalStrengthNrMirror.mCsiSinr, cellSignalStrengthNr, cellData.rssnr);
        if (CellIdentityNrMirror.updateGlobalCellId != null) {
            CellIdentityNrMirror.updateGlobalCellId.call(cellIdentityNr);
        }
        return cellInfoNr;
    }

}
