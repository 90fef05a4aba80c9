/*
 * Defines, once at class load, a fixed ordered list of 29 ACRA report fields and a string holding
 * the IS_SILENT field's name with a leading minus sign.
 */
package app.acra;

import java.util.List;

import org.acra.ReportField;

import kotlin.collections.CollectionsKt;

public abstract class ReportFieldList {
    public static final List reportFields;
    public static final String silentFlag;

    static {
        // The size must match the 29 assignments below: an index past 28 throws during class
        // initialization, and an unfilled slot stays null in the list.
        ReportField[] fields = new ReportField[29];
        ReportField field = ReportField.IS_SILENT;
        // Concatenation uses the enum constant's string form, so with the default enum toString
        // this is "-IS_SILENT".
        silentFlag = "-" + field;
        fields[0] = ReportField.REPORT_ID;
        fields[1] = ReportField.APP_VERSION_CODE;
        fields[2] = ReportField.APP_VERSION_NAME;
        fields[3] = ReportField.PACKAGE_NAME;
        fields[4] = ReportField.FILE_PATH;
        fields[5] = ReportField.PHONE_MODEL;
        fields[6] = ReportField.BRAND;
        fields[7] = ReportField.PRODUCT;
        fields[8] = ReportField.ANDROID_VERSION;
        fields[9] = ReportField.BUILD;
        fields[10] = ReportField.TOTAL_MEM_SIZE;
        fields[11] = ReportField.AVAILABLE_MEM_SIZE;
        fields[12] = ReportField.BUILD_CONFIG;
        fields[13] = ReportField.CUSTOM_DATA;
        // Reuses the IS_SILENT constant read above, so the flag and the list name the same field.
        fields[14] = field;
        fields[15] = ReportField.STACK_TRACE;
        fields[16] = ReportField.INITIAL_CONFIGURATION;
        fields[17] = ReportField.CRASH_CONFIGURATION;
        fields[18] = ReportField.DISPLAY;
        fields[19] = ReportField.USER_COMMENT;
        fields[20] = ReportField.USER_EMAIL;
        fields[21] = ReportField.USER_APP_START_DATE;
        fields[22] = ReportField.USER_CRASH_DATE;
        fields[23] = ReportField.DUMPSYS_MEMINFO;
        fields[24] = ReportField.LOGCAT;
        fields[25] = ReportField.INSTALLATION_ID;
        fields[26] = ReportField.DEVICE_FEATURES;
        fields[27] = ReportField.ENVIRONMENT;
        fields[28] = ReportField.SHARED_PREFERENCES;
        reportFields = CollectionsKt.listOf(fields);
    }
}
