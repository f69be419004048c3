/*
 * Holds one spectrometer measurement read from a tab-separated text log, and writes it back out in
 * the same form. parseFile fills the inherited and local fields by label, choosing which labels to
 * read from the suffix of the Model Name value. writeFile writes them back in a fixed label order,
 * and changeExpTime rewrites the I-Time line of an existing file in place. Display code walks the
 * key list in ITEM_NAME and, per key, fetches a field with getValue, formats it with precision and
 * unit, and gets a localized label. ITEM_NAME is shared static state that modifyItembyAppName must
 * set before anyone iterates it.
 */
package com.nordatra.rd.spectrometer.commonlib.mklog;

import android.content.Context;
import android.util.Log;

import com.nordatra.rd.spectrometer.commonlib.R;
import com.nordatra.rd.spectrometer.commonlib.color.CIEUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;

public class MK350SLog extends MK350Log {

    static final boolean DLT_DEMO = false;
    static final boolean DEBUG = false;

    /**
     * Item keys are what getValue, formatValue, getUnitText and getItemNameStringTranslated
     * compare against, so a change here must match every comparison; they are not always the
     * labels parseFile and writeFile use in the file, e.g. the key LAMBDA_P is read under the
     * label LambdaP.
     */
    static final String LOG_ITEM_CCT = "CCT";
    static final String LOG_ITEM_CRI = "CRI";
    static final String LOG_ITEM_LUX = "LUX";
    static final String LOG_ITEM_LAMBDA_P = "LAMBDA_P";
    /**
     * Key for the value read under the LambdaPValue label; formatValue gives it one decimal and
     * the mw/m² unit.
     */
    static final String LOG_ITEM_LAMBDA_PValue = "LAMBDA_PV";
    static final String LOG_ITEM_PPF = "PPF";
    static final String LOG_ITEM_PAR = "PAR";
    static final String LOG_ITEM_R1 = "R1";
    static final String LOG_ITEM_R2 = "R2";
    static final String LOG_ITEM_R3 = "R3";
    static final String LOG_ITEM_R4 = "R4";
    static final String LOG_ITEM_R5 = "R5";
    static final String LOG_ITEM_R6 = "R6";
    static final String LOG_ITEM_R7 = "R7";
    static final String LOG_ITEM_R8 = "R8";
    static final String LOG_ITEM_R9 = "R9";
    static final String LOG_ITEM_R10 = "R10";
    static final String LOG_ITEM_R11 = "R11";
    static final String LOG_ITEM_R12 = "R12";
    static final String LOG_ITEM_R13 = "R13";
    static final String LOG_ITEM_R14 = "R14";
    static final String LOG_ITEM_R15 = "R15";
    static final String LOG_ITEM_x = "x";
    static final String LOG_ITEM_y = "y";
    static final String LOG_ITEM_U_P = "U_P";
    static final String LOG_ITEM_V_P = "V_P";
    static final String LOG_ITEM_DELTA_UV = "DELTA_UV";
    static final String LOG_ITEM_FC = "FC";
    static final String LOG_ITEM_PURITY = "PURITY";
    static final String LOG_ITEM_LAMBDA_D = "LAMBDA_D";
    static final String LOG_ITEM_PPF_R = "PPF-R";
    static final String LOG_ITEM_PPF_G = "PPF-G";
    static final String LOG_ITEM_PPF_B = "PPF-B";
    static final String LOG_ITEM_PPF_UV = "PPF-UV";
    static final String LOG_ITEM_PPF_NIR = "PPF-NIR";
    /**
     * The key text differs from the constant name; PFlicker is also the label writeFile uses for
     * flicker and the label parseFile retries with.
     */
    static final String LOG_ITEM_FLICKER = "PFlicker";
    static final String LOG_ITEM_CQS = "CQS";
    static final String LOG_ITEM_SDIVIDP = "SDIVIDP";
    static final String LOG_ITEM_BIG_X = "BIG-X";
    static final String LOG_ITEM_BIG_Y = "BIG-Y";
    static final String LOG_ITEM_BIG_Z = "BIG-Z";
    static final String LOG_ITEM_TLCI = "TLCI";
    static final String LOG_ITEM_GAI = "GAI";
    static final String LOG_ITEM_I_TIME = "I-Time";
    static final String LOG_ITEM_DELTA_X = "DELTA_X";
    static final String LOG_ITEM_DELTA_Y = "DELTA_Y";
    static final String LOG_ITEM_DELTA_UP = "DELTA_UP";
    static final String LOG_ITEM_DELTA_VP = "DELTA_VP";
    /**
     * Key text is NEWPFD and it maps to the pfd field, which parseFile sets to 0 at the start of
     * each parse.
     */
    static final String LOG_ITEM_PFD = "NEWPFD";

    /**
     * Item list for CV600 apps: no PPF, purity, the four deltas or tristimulus items, matching the
     * CV600 branch of parseFile, which sets those fields to 0 instead of reading them.
     */
    public final static String[] ITEM_NAME_CV600 = new String[] {
            LOG_ITEM_CCT, LOG_ITEM_CRI,
            LOG_ITEM_LUX, LOG_ITEM_LAMBDA_P,
            LOG_ITEM_R1, LOG_ITEM_R2, LOG_ITEM_R3, LOG_ITEM_R4, LOG_ITEM_R5, LOG_ITEM_R6, LOG_ITEM_R7, LOG_ITEM_R8, LOG_ITEM_R9, LOG_ITEM_R10, LOG_ITEM_R11, LOG_ITEM_R12, LOG_ITEM_R13, LOG_ITEM_R14, LOG_ITEM_R15,
            LOG_ITEM_x, LOG_ITEM_y, LOG_ITEM_U_P, LOG_ITEM_V_P,
            LOG_ITEM_DELTA_UV, LOG_ITEM_FC,
            LOG_ITEM_TLCI,
            LOG_ITEM_I_TIME,
    };
    /**
     * Item list for N PLUS apps: adds the four deltas, flicker and tristimulus items but has no
     * PPF items.
     */
    public final static String[] ITEM_NAME_N_PLUS = new String[] {
            LOG_ITEM_CCT, LOG_ITEM_CRI,
            LOG_ITEM_LUX, LOG_ITEM_LAMBDA_P,
            LOG_ITEM_R1, LOG_ITEM_R2, LOG_ITEM_R3, LOG_ITEM_R4, LOG_ITEM_R5, LOG_ITEM_R6, LOG_ITEM_R7, LOG_ITEM_R8, LOG_ITEM_R9, LOG_ITEM_R10, LOG_ITEM_R11, LOG_ITEM_R12, LOG_ITEM_R13, LOG_ITEM_R14, LOG_ITEM_R15,
            LOG_ITEM_x, LOG_ITEM_y,
            LOG_ITEM_U_P, LOG_ITEM_V_P,
            LOG_ITEM_DELTA_UV,LOG_ITEM_DELTA_X, LOG_ITEM_DELTA_Y, LOG_ITEM_DELTA_UP, LOG_ITEM_DELTA_VP,
            LOG_ITEM_FC, LOG_ITEM_PURITY, LOG_ITEM_LAMBDA_D, LOG_ITEM_FLICKER, LOG_ITEM_CQS, LOG_ITEM_SDIVIDP,
            LOG_ITEM_BIG_X, LOG_ITEM_BIG_Y, LOG_ITEM_BIG_Z,
            LOG_ITEM_TLCI,
            LOG_ITEM_I_TIME,
            LOG_ITEM_LAMBDA_PValue
    };
    /**
     * Item list for apps whose name ends in MK350S: carries the PPF band items and GAI but neither
     * PAR, flicker nor NEWPFD.
     */
    public final static String[] ITEM_NAME_S = new String[] {
            LOG_ITEM_CCT, LOG_ITEM_CRI,
            LOG_ITEM_LUX, LOG_ITEM_LAMBDA_P,
            LOG_ITEM_PPF,
            LOG_ITEM_R1, LOG_ITEM_R2, LOG_ITEM_R3, LOG_ITEM_R4, LOG_ITEM_R5, LOG_ITEM_R6, LOG_ITEM_R7, LOG_ITEM_R8, LOG_ITEM_R9, LOG_ITEM_R10, LOG_ITEM_R11, LOG_ITEM_R12, LOG_ITEM_R13, LOG_ITEM_R14, LOG_ITEM_R15,
            LOG_ITEM_x, LOG_ITEM_y,
            LOG_ITEM_U_P, LOG_ITEM_V_P,
            LOG_ITEM_DELTA_UV, LOG_ITEM_DELTA_X, LOG_ITEM_DELTA_Y, LOG_ITEM_DELTA_UP, LOG_ITEM_DELTA_VP,
            LOG_ITEM_FC, LOG_ITEM_PURITY, LOG_ITEM_LAMBDA_D,
            LOG_ITEM_PPF_R, LOG_ITEM_PPF_G, LOG_ITEM_PPF_B, LOG_ITEM_PPF_UV, LOG_ITEM_PPF_NIR,
            LOG_ITEM_CQS, LOG_ITEM_SDIVIDP,
            LOG_ITEM_BIG_X, LOG_ITEM_BIG_Y, LOG_ITEM_BIG_Z,
            LOG_ITEM_TLCI,
            LOG_ITEM_GAI,
            LOG_ITEM_I_TIME,
            LOG_ITEM_LAMBDA_PValue
    };

    /**
     * Fallback list used when the app name matches none of the suffixes; it is the only list that
     * contains PAR and NEWPFD.
     */
    public final static String[] ITEM_NAME_FULL = new String[] {LOG_ITEM_CCT, LOG_ITEM_CRI,
            LOG_ITEM_LUX, LOG_ITEM_LAMBDA_P,
            LOG_ITEM_PPF, LOG_ITEM_PAR,
            LOG_ITEM_R1, LOG_ITEM_R2, LOG_ITEM_R3, LOG_ITEM_R4, LOG_ITEM_R5, LOG_ITEM_R6, LOG_ITEM_R7, LOG_ITEM_R8, LOG_ITEM_R9, LOG_ITEM_R10, LOG_ITEM_R11, LOG_ITEM_R12, LOG_ITEM_R13, LOG_ITEM_R14, LOG_ITEM_R15,
            LOG_ITEM_x, LOG_ITEM_y,
            LOG_ITEM_U_P, LOG_ITEM_V_P,
            LOG_ITEM_DELTA_UV,LOG_ITEM_DELTA_X, LOG_ITEM_DELTA_Y, LOG_ITEM_DELTA_UP, LOG_ITEM_DELTA_VP,
            LOG_ITEM_FC, LOG_ITEM_PURITY, LOG_ITEM_LAMBDA_D,
            LOG_ITEM_PPF_R, LOG_ITEM_PPF_G, LOG_ITEM_PPF_B, LOG_ITEM_PPF_UV, LOG_ITEM_PPF_NIR, LOG_ITEM_FLICKER, LOG_ITEM_CQS, LOG_ITEM_SDIVIDP,
            LOG_ITEM_BIG_X, LOG_ITEM_BIG_Y, LOG_ITEM_BIG_Z,
            LOG_ITEM_TLCI,
            LOG_ITEM_GAI,
            LOG_ITEM_I_TIME,
            LOG_ITEM_PFD,
            LOG_ITEM_LAMBDA_PValue
    };

    /**
     * Active item list shared by every caller; it stays null until modifyItembyAppName runs, so
     * that call has to come first.
     */
    public static String[] ITEM_NAME;

    /**
     * Picks the item list from the suffix of the app_name string resource, checked in the order
     * MK350S, N PLUS, CV600; endsWith is case-sensitive, so a name that differs only in case falls
     * through to ITEM_NAME_FULL. Example: an app name ending in N PLUS selects ITEM_NAME_N_PLUS.
     */
    public static void modifyItembyAppName(Context context) {

        if (context.getString(R.string.app_name).endsWith("MK350S")) {

            ITEM_NAME = ITEM_NAME_S;
        }
        else if (context.getString(R.string.app_name).endsWith("N PLUS")) {
            ITEM_NAME = ITEM_NAME_N_PLUS;
        }
        else if (context.getString(R.string.app_name).endsWith("CV600")) {
            ITEM_NAME = ITEM_NAME_CV600;
        }
        else {
            ITEM_NAME = ITEM_NAME_FULL;
        }
    }

    /**
     * Pairs getValue with formatValue; a null log or an unknown key still yields a formatted zero,
     * e.g. 0 K for CCT.
     */
    public static String getFormatedValue (MK350SLog mklog, String itName) {
        float rs = getValue(mklog, itName);
        return formatValue(rs, itName);
    }

    /**
     * Maps an item key to its field with a chain of exact string comparisons. A null log returns 0
     * before itName is looked at; a non-null log with a key that matches nothing, R16 for example,
     * also returns 0, so callers can't tell an unknown item from a measured zero. The int field
     * par widens to float, and R values are read directly, without the clamp getCRI applies.
     */
    public static float getValue (MK350SLog mklog, String itName) {
        float rs = 0;
        if (mklog == null)
            return rs;
        // itName must be non-null from here on, since equals is called on it.
        if (itName.equals(LOG_ITEM_CCT))
            rs = mklog.cct;
        else if (itName.equals(LOG_ITEM_CRI))
            rs = mklog.cri;
        else if (itName.equals(LOG_ITEM_LUX))
            rs = mklog.lux;
        else if (itName.equals(LOG_ITEM_LAMBDA_P))
            rs = mklog.lambdaP;
        else if (itName.equals(LOG_ITEM_LAMBDA_PValue))
            rs = mklog.lumbdaPV;
        else if (itName.equals(LOG_ITEM_PPF))
            rs = mklog.ppf;
        else if (itName.equals(LOG_ITEM_PAR))
            rs = mklog.par;
        else if (itName.equals(LOG_ITEM_R1))
            rs = mklog.criR1;
        else if (itName.equals(LOG_ITEM_R2))
            rs = mklog.criR2;
        else if (itName.equals(LOG_ITEM_R3))
            rs = mklog.criR3;
        else if (itName.equals(LOG_ITEM_R4))
            rs = mklog.criR4;
        else if (itName.equals(LOG_ITEM_R5))
            rs = mklog.criR5;
        else if (itName.equals(LOG_ITEM_R6))
            rs = mklog.criR6;
        else if (itName.equals(LOG_ITEM_R7))
            rs = mklog.criR7;
        else if (itName.equals(LOG_ITEM_R8))
            rs = mklog.criR8;
        else if (itName.equals(LOG_ITEM_R9))
            rs = mklog.criR9;
        else if (itName.equals(LOG_ITEM_R10))
            rs = mklog.criR10;
        else if (itName.equals(LOG_ITEM_R11))
            rs = mklog.criR11;
        else if (itName.equals(LOG_ITEM_R12))
            rs = mklog.criR12;
        else if (itName.equals(LOG_ITEM_R13))
            rs = mklog.criR13;
        else if (itName.equals(LOG_ITEM_R14))
            rs = mklog.criR14;
        else if (itName.equals(LOG_ITEM_R15))
            rs = mklog.criR15;
        else if (itName.equals(LOG_ITEM_x))
            rs = mklog.x;
        else if (itName.equals(LOG_ITEM_y))
            rs = mklog.y;
        else if (itName.equals(LOG_ITEM_U_P))
            rs = mklog.up;
        else if (itName.equals(LOG_ITEM_V_P))
            rs = mklog.vp;
        else if (itName.equals(LOG_ITEM_DELTA_UV))
            rs = mklog.delta_uv;
        else if (itName.equals(LOG_ITEM_DELTA_X))
            rs = mklog.delta_x;
        else if (itName.equals(LOG_ITEM_DELTA_Y))
            rs = mklog.delta_y;
        else if (itName.equals(LOG_ITEM_DELTA_UP))
            rs = mklog.delta_up;
        else if (itName.equals(LOG_ITEM_DELTA_VP))
            rs = mklog.delta_vp;
        else if (itName.equals(LOG_ITEM_FC))
            rs = mklog.footCandle;
        else if (itName.equals(LOG_ITEM_PURITY))
            rs = mklog.purity;
        else if (itName.equals(LOG_ITEM_LAMBDA_D))
            rs = mklog.lambdaD;
        else if (itName.equals(LOG_ITEM_PPF_R))
            rs = mklog.ppf_r;
        else if (itName.equals(LOG_ITEM_PPF_G))
            rs = mklog.ppf_g;
        else if (itName.equals(LOG_ITEM_PPF_B))
            rs = mklog.ppf_b;
        else if (itName.equals(LOG_ITEM_PPF_UV))
            rs = mklog.ppf_uv;
        else if (itName.equals(LOG_ITEM_PPF_NIR))
            rs = mklog.ppf_nir;
        else if (itName.equals(LOG_ITEM_FLICKER))
            rs = mklog.flicker;
        else if (itName.equals(LOG_ITEM_CQS))
            rs = mklog.CQS;
        else if (itName.equals(LOG_ITEM_SDIVIDP))
            rs = mklog.SDividP;
        else if (itName.equals(LOG_ITEM_BIG_X))
            rs = mklog.bigX;
        else if (itName.equals(LOG_ITEM_BIG_Y))
            rs = mklog.bigY;
        else if (itName.equals(LOG_ITEM_BIG_Z))
            rs = mklog.bigZ;
        else if (itName.equals(LOG_ITEM_TLCI))
            rs = mklog.TLCI;
        else if (itName.equals(LOG_ITEM_GAI))
            rs = mklog.GAI;
        else if (itName.equals(LOG_ITEM_I_TIME))
            rs = mklog.expTime;
        else if (itName.equals(LOG_ITEM_PFD))
            rs = mklog.pfd;
        return rs;
    }

    /**
     * Picks the precision by key: four decimals for chromaticity, delta, purity, PPF, tristimulus
     * and index items, one for CRI, LUX, foot-candles and LambdaPValue, two for flicker, and a
     * whole number for the rest, such as CCT, LambdaP, LambdaD, R1 to R15, I-Time and PAR.
     * Example: 0.312349 for x gives 0.3123, and 123.7 for I-Time gives 124 ms.
     */
    public static String formatValue(float value, String itName) {
        DecimalFormat df = new DecimalFormat("0");
        if (itName.equals(LOG_ITEM_x) || itName.equals(LOG_ITEM_y)
                || itName.equals(LOG_ITEM_U_P) || itName.equals(LOG_ITEM_V_P)
                || itName.equals(LOG_ITEM_DELTA_UV) || itName.equals(LOG_ITEM_DELTA_X)
                || itName.equals(LOG_ITEM_DELTA_Y) || itName.equals(LOG_ITEM_DELTA_UP)
                || itName.equals(LOG_ITEM_DELTA_VP) || itName.equals(LOG_ITEM_PURITY)
                || itName.equals(LOG_ITEM_PPF_R) || itName.equals(LOG_ITEM_PPF_G)
                || itName.equals(LOG_ITEM_PPF_B) || itName.equals(LOG_ITEM_PPF_UV)
                || itName.equals(LOG_ITEM_PPF_NIR) || itName.equals(LOG_ITEM_PPF)
                || itName.equals(LOG_ITEM_CQS) || itName.equals(LOG_ITEM_SDIVIDP)
                || itName.equals(LOG_ITEM_BIG_X) || itName.equals(LOG_ITEM_BIG_Y)||itName.equals(LOG_ITEM_BIG_Z)
                || itName.equals(LOG_ITEM_TLCI) || itName.equals(LOG_ITEM_GAI)
                || itName.equals(LOG_ITEM_PFD)) {
            df = new DecimalFormat("0.0000");
        }
        else if (itName.equals(LOG_ITEM_CRI) || itName.equals(LOG_ITEM_LUX)
                || itName.equals(LOG_ITEM_FC) || itName.equals(LOG_ITEM_LAMBDA_PValue)) {
            df = new DecimalFormat("0.0");
        }
        else if (itName.equals(LOG_ITEM_FLICKER)) {
            df = new DecimalFormat("0.00");
        }
        // Flicker alone is scaled by 100 before formatting: a stored 0.0537 prints as 5.37 %;
        // every other item prints its value unscaled.
        if (itName.equals(LOG_ITEM_FLICKER))
            return df.format(value * 100) + getUnitText(itName);
        else
            return df.format(value) + getUnitText(itName);
    }

    /**
     * Returns the unit suffix with its leading space for keys that have one and an empty string
     * for the rest, so formatValue can append it unconditionally: CCT gets K, both wavelengths nm,
     * flicker %, I-Time ms.
     */
    private static String getUnitText(String itName) {
        String unitText = "";
        if (itName.equals(LOG_ITEM_CCT))
            unitText = " K";
        else if (itName.equals(LOG_ITEM_LAMBDA_P) || itName.equals(LOG_ITEM_LAMBDA_D)) {
            unitText = " nm";
        }
        else if (itName.equals(LOG_ITEM_FLICKER))
            unitText = " %";
        else if (itName.equals(LOG_ITEM_I_TIME))
            unitText = " ms";
        else if(itName.equals(LOG_ITEM_LAMBDA_PValue))
            unitText = " mw/m²";
        return unitText;
    }

    /**
     * Resolves a key to a localized label through a string resource; a key with no mapping leaves
     * langID at 0 and is returned as it is, which is how R1 to R15 get their labels. Example: TLCI
     * returns the tlci resource text, R9 returns R9.
     */
    public static String getItemNameStringTranslated(Context context, String itName) {
        int langID = 0;
        if (itName.equals(LOG_ITEM_CCT))
            langID = R.string.cct;
        else if (itName.equals(LOG_ITEM_CRI))
            langID = R.string.cri;
        else if (itName.equals(LOG_ITEM_LUX))
            langID = R.string.lux;
        else if (itName.equals(LOG_ITEM_LAMBDA_P))
            langID = R.string.lambdap;
        else if (itName.equals(LOG_ITEM_LAMBDA_PValue))
            langID = R.string.lambdapvalue;
        else if (itName.equals(LOG_ITEM_PPF))
            langID = R.string.ppf;
        else if (itName.equals(LOG_ITEM_PAR))
            langID = R.string.par;
        else if (itName.equals(LOG_ITEM_x))
            langID = R.string.cie_x;
        else if (itName.equals(LOG_ITEM_y))
            langID = R.string.cie_y;
        else if (itName.equals(LOG_ITEM_U_P))
            langID = R.string.cie_up;
        else if (itName.equals(LOG_ITEM_V_P))
            langID = R.string.cie_vp;
        else if (itName.equals(LOG_ITEM_DELTA_UV))
            langID = R.string.cie_delta_uv;
        else if (itName.equals(LOG_ITEM_DELTA_X))
            langID = R.string.cie_delta_x;
        else if (itName.equals(LOG_ITEM_DELTA_Y))
            langID = R.string.cie_delta_y;
        else if (itName.equals(LOG_ITEM_DELTA_UP))
            langID = R.string.cie_delta_up;
        else if (itName.equals(LOG_ITEM_DELTA_VP))
            langID = R.string.cie_delta_vp;
        else if (itName.equals(LOG_ITEM_FC))
            langID = R.string.foot_candle;
        else if (itName.equals(LOG_ITEM_PURITY))
            langID = R.string.purity;
        else if (itName.equals(LOG_ITEM_LAMBDA_D))
            langID = R.string.lambdad;
        else if (itName.equals(LOG_ITEM_PPF_R))
            langID = R.string.ppf_r;
        else if (itName.equals(LOG_ITEM_PPF_G))
            langID = R.string.ppf_g;
        else if (itName.equals(LOG_ITEM_PPF_B))
            langID = R.string.ppf_b;
        else if (itName.equals(LOG_ITEM_PPF_UV))
            langID = R.string.ppf_uv;
        else if (itName.equals(LOG_ITEM_PPF_NIR))
            langID = R.string.ppf_nir;
        else if (itName.equals(LOG_ITEM_FLICKER))
            langID = R.string.flicker;
        else if (itName.equals(LOG_ITEM_CQS))
            langID = R.string.cqs;
        else if (itName.equals(LOG_ITEM_SDIVIDP))
            langID = R.string.sdividp;
        else if (itName.equals(LOG_ITEM_BIG_X))
            langID = R.string.bigx;
        else if (itName.equals(LOG_ITEM_BIG_Y))
            langID = R.string.bigy;
        else if (itName.equals(LOG_ITEM_BIG_Z))
            langID = R.string.bigz;
        else if (itName.equals(LOG_ITEM_TLCI))
            langID = R.string.tlci;
        else if (itName.equals(LOG_ITEM_GAI))
            langID = R.string.gai;
        else if (itName.equals(LOG_ITEM_I_TIME))
            langID = R.string.i_time;
        else if (itName.equals(LOG_ITEM_PFD))
            langID = R.string.pfd;
        // 0 marks the no-mapping case; valid Android resource IDs are nonzero.
        return langID != 0 ? context.getString(langID) : itName;
    }

    /**
     * Number of R values this model carries: 15 when modelName ends in S, D or CV600, and 0
     * otherwise, including when it is null. writeFile uses it to decide how many R lines to write.
     * The log line prints the inherited name, not modelName.
     */
    public int getCRICount() {
        Log.v("Bingo", "getCRICount name [" + name + "]");
        if ((modelName != null && modelName.endsWith("S")) || (modelName != null && modelName.endsWith("D")) || (modelName != null && modelName.endsWith("CV600")))
            return 15;
        else
            return 0;
    }

    /**
     * optNo comes from the Serial Number label, mtime from Time and modelName from Model Name,
     * whose suffix drives parsing, getCRICount and writeFile.
     */
    public String optNo, mtime, modelName;
    /**
     * Holds the I-Time value; changeExpTime updates it together with the file.
     */
    public float expTime;
    public float normal;
    public int par;
    public float ppf, ppf_b, ppf_g, ppf_r, ppf_uv, ppf_nir;
    public float purity, lambdaD, delta_uv,flicker;
    public float delta_x, delta_y, delta_up, delta_vp;
    /**
     * The 15 R values are private, so outside code goes through setCRI and getCRI, the latter
     * clamping to ±100.
     */
    private float criR1, criR2, criR3, criR4, criR5, criR6, criR7, criR8, criR9, criR10, criR11, criR12, criR13, criR14, criR15;
    public float CQS, SDividP;
    public float bigX, bigY, bigZ, TLCI, GAI;
    public float pfd;

    @Override
    public void parseFile(String name, String srcText) {
        super.parseFile(name, srcText);
        try {// 主要解析在這裡寫
            // Cleared on every parse, so a reused object never reports an earlier NEWPFD value.
            pfd=0;
        // Without a Model Name label no branch runs and modelName keeps its previous value, but
        // the PPF fallback below still runs.
        if (srcText.contains("Model Name")) {
            modelName = parseValue(srcText, "Model Name");
            // Any model name ending in S, such as MK350S, takes this branch; it is tested before D
            // and CV600.
            if (modelName.endsWith("S")) {
                optNo = parseValue(srcText, "Serial Number");
                mtime = parseValue(srcText, "Time");
                expTime = parseFloat(srcText, "I-Time");
                // The lower-case x and y labels are separate from the upper-case X, Y and Z labels
                // read further down.
                x = parseFloat(srcText, "x");
                y = parseFloat(srcText, "y");
                up = parseFloat(srcText, "u'");
                vp = parseFloat(srcText, "v'");
                // The int cast truncates toward zero, so a CCT of 5600.9 is stored as 5600;
                // LambdaP is cut the same way.
                cct = (int) parseFloat(srcText, "CCT");
                // The tab after LambdaP sets this label apart from LambdaPValue, which begins with
                // the same letters.
                lambdaP = (int) parseFloat(srcText, "LambdaP\t");
                cri = parseFloat(srcText, "CRI");
                lux = parseFloat(srcText, "LUX");
                lumbdaPV=parseFloat(srcText,"LambdaPValue");


                // Foot-candles are derived from lux through CIEUtil, not read; the fc line that
                // writeFile writes is never parsed.
                footCandle = CIEUtil.getFootCandle(lux);
                // PPF labels are read here without the ' =' suffix; the fallback below tries that
                // form.
                ppf = parseFloat(srcText, "PPF");
                ppf_b = parseFloat(srcText, "PPF-B");
                ppf_g = parseFloat(srcText, "PPF-G");
                ppf_r = parseFloat(srcText, "PPF-R");
                ppf_uv = parseFloat(srcText, "PPF-UV");
                ppf_nir = parseFloat(srcText, "PPF-NIR");
                purity = parseFloat(srcText, "Purity");
                lambdaD = parseFloat(srcText, "LambdaD");
                delta_uv = parseFloat(srcText, "Duv");
                delta_x = parseFloat(srcText, "dx");
                delta_y = parseFloat(srcText, "dy");
                delta_up = parseFloat(srcText, "du");
                delta_vp = parseFloat(srcText, "dv");
                criR1 = parseFloat(srcText, "R1");
                criR2 = parseFloat(srcText, "R2");
                criR3 = parseFloat(srcText, "R3");
                criR4 = parseFloat(srcText, "R4");
                criR5 = parseFloat(srcText, "R5");
                criR6 = parseFloat(srcText, "R6");
                criR7 = parseFloat(srcText, "R7");
                criR8 = parseFloat(srcText, "R8");
                criR9 = parseFloat(srcText, "R9");
                criR10 = parseFloat(srcText, "R10");
                criR11 = parseFloat(srcText, "R11");
                criR12 = parseFloat(srcText, "R12");
                criR13 = parseFloat(srcText, "R13");
                criR14 = parseFloat(srcText, "R14");
                criR15 = parseFloat(srcText, "R15");
                if (modelName.endsWith("NPLUS")) {
                    flicker = parseFloat(srcText, "Pct Flicker");
                    if(flicker==0)
                        flicker = parseFloat(srcText, "PFlicker");
                }
                // CQS, S/P, GAI and the tristimulus values are read only in this branch; TLCI is
                // also read for CV600.
                CQS = parseFloat(srcText, "CQS");
                SDividP = parseFloat(srcText, "S/P");
                GAI = parseFloat(srcText, "GAI");
                // Upper-case X, Y and Z are looked up with the tab that writeFile puts after each
                // label.
                bigX = parseFloat(srcText, "X\t");
                bigY = parseFloat(srcText, "Y\t");
                bigZ = parseFloat(srcText, "Z\t");
                TLCI = parseFloat(srcText, "TLCI");
            }
            else if (modelName.endsWith("D")) {
                optNo = parseValue(srcText, "Serial Number");
                mtime = parseValue(srcText, "Time");
                expTime = parseFloat(srcText, "I-Time");
                x = parseFloat(srcText, "x");
                y = parseFloat(srcText, "y");
                up = parseFloat(srcText, "u'");
                vp = parseFloat(srcText, "v'");
                cct = (int) parseFloat(srcText, "CCT");
                lambdaP = (int) parseFloat(srcText, "LambdaP\t");
                cri = parseFloat(srcText, "CRI");
                lux = parseFloat(srcText, "LUX");
                lumbdaPV=parseFloat(srcText,"LambdaPValue");

                footCandle = CIEUtil.getFootCandle(lux);
                ppf = parseFloat(srcText, "PPF");
                ppf_b = parseFloat(srcText, "PPF-B");
                ppf_g = parseFloat(srcText, "PPF-G");
                ppf_r = parseFloat(srcText, "PPF-R");
                purity = parseFloat(srcText, "Purity");
                lambdaD = parseFloat(srcText, "LambdaD");
                delta_uv = parseFloat(srcText, "Duv");
                delta_x = parseFloat(srcText, "dx");
                delta_y = parseFloat(srcText, "dy");
                delta_up = parseFloat(srcText, "du");
                delta_vp = parseFloat(srcText, "dv");
                criR1 = parseFloat(srcText, "R1");
                criR2 = parseFloat(srcText, "R2");
                criR3 = parseFloat(srcText, "R3");
                criR4 = parseFloat(srcText, "R4");
                criR5 = parseFloat(srcText, "R5");
                criR6 = parseFloat(srcText, "R6");
                criR7 = parseFloat(srcText, "R7");
                criR8 = parseFloat(srcText, "R8");
                criR9 = parseFloat(srcText, "R9");
                criR10 = parseFloat(srcText, "R10");
                criR11 = parseFloat(srcText, "R11");
                criR12 = parseFloat(srcText, "R12");
                criR13 = parseFloat(srcText, "R13");
                criR14 = parseFloat(srcText, "R14");
                criR15 = parseFloat(srcText, "R15");
                // Pct Flicker is tried first; a zero result makes the parser retry with PFlicker,
                // the label writeFile writes.
                flicker = parseFloat(srcText, "Pct Flicker");
                if(flicker==0)
                    flicker = parseFloat(srcText, "PFlicker");
            }
            else if (modelName.endsWith("CV600")) {
                optNo = parseValue(srcText, "Serial Number");
                mtime = parseValue(srcText, "Time");
                expTime = parseFloat(srcText, "I-Time");
                x = parseFloat(srcText, "x");
                y = parseFloat(srcText, "y");
                up = parseFloat(srcText, "u'");
                vp = parseFloat(srcText, "v'");
                cct = (int) parseFloat(srcText, "CCT");
                lambdaP = (int) parseFloat(srcText, "LambdaP\t");
                cri = parseFloat(srcText, "CRI");
                lux = parseFloat(srcText, "LUX");
                lumbdaPV=parseFloat(srcText,"LambdaPValue");

                footCandle = CIEUtil.getFootCandle(lux);
                // With all six PPF fields at zero, the fallback check below always passes for
                // CV600, so PPF values written in the ' =' form are still picked up.
                ppf = 0;
                ppf_b = 0;
                ppf_g = 0;
                ppf_r = 0;

                ppf_uv = 0;
                ppf_nir = 0;

                purity = 0;
                lambdaD = 0;
                delta_uv = parseFloat(srcText, "Duv");
                delta_x = 0;
                delta_y = 0;
                delta_up = 0;
                delta_vp = 0;
                criR1 = parseFloat(srcText, "R1");
                criR2 = parseFloat(srcText, "R2");
                criR3 = parseFloat(srcText, "R3");
                criR4 = parseFloat(srcText, "R4");
                criR5 = parseFloat(srcText, "R5");
                criR6 = parseFloat(srcText, "R6");
                criR7 = parseFloat(srcText, "R7");
                criR8 = parseFloat(srcText, "R8");
                criR9 = parseFloat(srcText, "R9");
                criR10 = parseFloat(srcText, "R10");
                criR11 = parseFloat(srcText, "R11");
                criR12 = parseFloat(srcText, "R12");
                criR13 = parseFloat(srcText, "R13");
                criR14 = parseFloat(srcText, "R14");
                criR15 = parseFloat(srcText, "R15");
                flicker = 0;
                CQS = 0;
                SDividP = 0;
                GAI = 0;
                bigX = 0;
                bigY = 0;
                bigZ = 0;
                TLCI = parseFloat(srcText, "TLCI");
            }
        }
            // Fallback for logs that give PPF in the 'label =' form. It runs only when all six PPF
            // fields are still zero after the model branch, e.g. for a CV600 log or one without a
            // Model Name, and overwrites them with the values read under the PPFD = and PPF-* =
            // labels.
            if (ppf == 0 && ppf_uv == 0 && ppf_nir == 0 && ppf_b == 0 && ppf_g == 0 && ppf_r == 0) {
                ppf = parseFloat(srcText, "PPFD =");
                ppf = parseFloat(srcText, "PPFD =");
                ppf_uv = parseFloat(srcText, "PPF-UV =");
                ppf_nir = parseFloat(srcText, "PPF-NIR =");
                ppf_b = parseFloat(srcText, "PPF-B =");
                ppf_g = parseFloat(srcText, "PPF-G =");
                ppf_r = parseFloat(srcText, "PPF-R =");
            }
        }
        catch (Exception e) {
            // Parsing stops at the first exception; the full source text goes to the error log.
            e.printStackTrace();
            Log.e("Bingo", "S[" + srcText + "]");
        }
    }

    /**
     * Sets one R value by index 1 to 15; any other index is ignored without error. No clamping
     * happens here, so setCRI(9, 120) followed by getCRI(9) gives 100.
     */
    public void setCRI(int ri, float value) {
        switch (ri) {
            case 1:
                criR1 = value;
                break;
            case 2:
                criR2 = value;
                break;
            case 3:
                criR3 = value;
                break;
            case 4:
                criR4 = value;
                break;
            case 5:
                criR5 = value;
                break;
            case 6:
                criR6 = value;
                break;
            case 7:
                criR7 = value;
                break;
            case 8:
                criR8 = value;
                break;
            case 9:
                criR9 = value;
                break;
            case 10:
                criR10 = value;
                break;
            case 11:
                criR11 = value;
                break;
            case 12:
                criR12 = value;
                break;
            case 13:
                criR13 = value;
                break;
            case 14:
                criR14 = value;
                break;
            case 15:
                criR15 = value;
                break;
        }
    }

    /**
     * Reads R1 to R15 by index and clamps to the range -100 to 100; an index outside 1 to 15
     * returns 0. Example: a stored -150 comes back as -100.
     */
    public float getCRI(int ri) {
        float v = 0;
        switch (ri) {
            case 1:
                v = criR1;
                break;
            case 2:
                v = criR2;
                break;
            case 3:
                v = criR3;
                break;
            case 4:
                v = criR4;
                break;
            case 5:
                v = criR5;
                break;
            case 6:
                v = criR6;
                break;
            case 7:
                v = criR7;
                break;
            case 8:
                v = criR8;
                break;
            case 9:
                v = criR9;
                break;
            case 10:
                v = criR10;
                break;
            case 11:
                v = criR11;
                break;
            case 12:
                v = criR12;
                break;
            case 13:
                v = criR13;
                break;
            case 14:
                v = criR14;
                break;
            case 15:
                v = criR15;
                break;
        }
        if (v > 100)
            v = 100;
        if (v < -100)
            v = -100;
        return v;
    }

    /**
     * Writes the fields as tab-separated label and value lines, in the form parseFile and
     * changeExpTime read back by label. Names ending in D skip the LambdaD to Purity block and the
     * CQS block; names ending in CV600 get only TLCI from the last block. S names, NPLUS among
     * them, and a null modelName get CQS, S/P, X, Y, Z and TLCI. PrintWriter creates or truncates
     * the file, and any failure propagates to the caller.
     */
    public void writeFile(File file) throws Exception {
        PrintWriter bw = new PrintWriter(file);
        bw.println("Model Name" + "\t" + modelName);
        bw.println("Serial Number" + "\t" + optNo);
        bw.println("Time" + "\t" + mtime);
        // Memo is a bare label with no tab or value.
        bw.println("Memo");
        bw.println("I-Time" + "\t" + expTime);
        bw.println("x" + "\t" + x);
        bw.println("y" + "\t" + y);
        bw.println("u'" + "\t" + up);
        bw.println("v'" + "\t" + vp);
        bw.println("CCT" + "\t" + cct);
        bw.println("LUX" + "\t" + lux);
        // Negated so that every model except one ending in D, including a null modelName, writes
        // this block.
        if (!(modelName != null && modelName.endsWith("D"))) {
            bw.println("LambdaD" + "\t" + lambdaD);
            bw.println("Duv" + "\t" + delta_uv);
            bw.println("dx" + "\t" + delta_x);
            bw.println("dy" + "\t" + delta_y);
            bw.println("du" + "\t" + delta_up);
            bw.println("dv" + "\t" + delta_vp);
            bw.println("Purity" + "\t" + purity);
        }
        // fc is written for readers of the file; parseFile recomputes foot-candles from LUX
        // instead of reading this line.
        bw.println("fc" + "\t" + footCandle);
        bw.println("CRI" + "\t" + cri);
        // R lines go through getCRI, so values are clamped to ±100; there are none when
        // getCRICount returns 0, and R1 to R15 for a model ending in CV600.
        for (int i = 1, mi = 1 + getCRICount(); i < mi; i++)
            bw.println("R" + i + "\t" + getCRI(i));
        bw.println("LambdaP" + "\t" + lambdaP);
        bw.println("LambdaPValue" + "\t" + lumbdaPV);
        bw.println("PPF" + "\t" + ppf);
        bw.println("PPF-B" + "\t" + ppf_b);
        bw.println("PPF-G" + "\t" + ppf_g);
        bw.println("PPF-R" + "\t" + ppf_r);
        bw.println("PPF-UV" + "\t" + ppf_uv);
        bw.println("PPF-NIR" + "\t" + ppf_nir);
        // Flicker is written under PFlicker, the label parseFile retries with when Pct Flicker
        // reads as zero.
        bw.println("PFlicker" + "\t" + flicker);
        // A non-null modelName not ending in S writes TLCI only for CV600; every other name, and
        // null, takes the else branch.
        if (modelName != null && !modelName.endsWith("S")) {
            if (modelName.endsWith("CV600")) {
                bw.println("TLCI" + "\t" + TLCI);
            }
        }
        else {
            bw.println("CQS" + "\t" + CQS);
            bw.println("S/P" + "\t" + SDividP);
            bw.println("X" + "\t" + bigX);
            bw.println("Y" + "\t" + bigY);
            bw.println("Z" + "\t" + bigZ);
            bw.println("TLCI" + "\t" + TLCI);
            // Only a name ending in MK350S adds the GAI, Rf and Rg lines; other S names stop after
            // TLCI.
            if (modelName != null && modelName.endsWith("MK350S")) {
                bw.println("GAI" + "\t" + GAI);
                bw.println("Rf" + "\t" + R.string.rf);
                bw.println("Rg" + "\t" + R.string.rg);
            }
        }
        // Spectrum lines follow the scalar lines, one per rawNM entry, each labelled with startWL
        // plus its index and the suffix nm.
        for (int i = 0; i < rawNM.size(); i++)
            bw.println(startWL + i + "nm" + "\t" + rawNM.get(i));
        bw.flush();
        bw.close();
    }

    /**
     * Rewrites the I-Time value in the log at filepath from oldExpTime to newExpTime, then copies
     * newExpTime into expTime. The text comes from a single read into a 65536-character buffer,
     * and every occurrence of I-Time, tab, old value is replaced. When the old text is absent, the
     * file is written back unchanged.
     */
    public void changeExpTime(String filepath, int oldExpTime, int newExpTime) {
        char[] buffer = new char[65536];
        File file = new File(filepath);
        if (file.exists()) {
            String newText = null;
            try {
                FileReader fileReader = new FileReader(filepath);
                BufferedReader bufReader = new BufferedReader(fileReader);
                try {
                    int count = bufReader.read(buffer);
                    // only the characters actually read, not the unused rest of the buffer
                    String text = new String(buffer, 0, Math.max(count, 0));
                    // The ints print as plain digits. A line that writeFile wrote as I-Time, tab,
                    // 100.0 still matches old value 100 as a prefix, and for new value 250 it
                    // becomes 250.0.
                    String oldExpStr = "I-Time" + "\t" + oldExpTime;
                    String newExpStr = "I-Time" + "\t" + newExpTime;
                    // lastIndexOf only tests for presence; replace then changes every occurrence,
                    // not just the last.
                    if (text.lastIndexOf(oldExpStr) != -1) {
                        newText = text.replace(oldExpStr, newExpStr);
                    }
                    else {
                        newText = text;
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                } finally {
                    try {
                        bufReader.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (FileNotFoundException e9) {
                e9.printStackTrace();
            }
            // A failed read leaves the file, and expTime, as they are.
            if (newText == null)
                return;
            FileWriter fileWriter;
            try {
                // FileWriter without append truncates the file first, so newText replaces the old
                // content entirely.
                fileWriter = new FileWriter(filepath);
                BufferedWriter bufWriter = new BufferedWriter(fileWriter);
                if (bufWriter != null && newText != null) {
                    bufWriter.write(newText);
                }
                try {
                    bufWriter.close();
                } catch (IOException e5) {
                    e5.printStackTrace();
                }
            } catch (IOException e7) {
                e7.printStackTrace();
            }
            // expTime on this object changes only when the file exists and was read. A missing path
            // leaves both the file and the field untouched.
            Log.v("Bingo", "changeExpTime !!!!" + newText.toString());
            expTime = newExpTime;
        }
    }

}
