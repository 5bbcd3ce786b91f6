/*
 * Holds a fixed table that pairs Android permission strings with resource names, kept as a public
 * static array of rows.
 */
package com.zenraren.pvs.permission;

import android.Manifest;

/**
 * Maps each permission to the resource name of its display label.
 */
public class PermissionNameTable {
    /**
     * Each row has two entries: index 0 is a Manifest.permission constant and index 1 is the
     * label's resource name. Labels repeat across rows, so related permissions share one label.
     * For example, READ_CONTACTS and GET_ACCOUNTS both give permission_name_contacts, and the five
     * SMS, MMS and WAP push rows all give permission_name_messages. The array is final, but its
     * rows can still be changed by any code.
     */
    public static final String[][] permissionLabels = new String[][]{
            {Manifest.permission.WRITE_EXTERNAL_STORAGE, "permission_name_folder"},
            {Manifest.permission.ACCESS_FINE_LOCATION, "permission_name_location"},
            {Manifest.permission.READ_CALENDAR, "permission_name_calendar"},
            {Manifest.permission.CAMERA, "permission_name_camera"},
            {Manifest.permission.BODY_SENSORS , "permission_name_sensor"},
            {Manifest.permission.READ_CONTACTS, "permission_name_contacts"},
            {Manifest.permission.GET_ACCOUNTS, "permission_name_contacts"},
            {Manifest.permission.RECORD_AUDIO, "permission_name_recorder"},
            {Manifest.permission.RECEIVE_SMS, "permission_name_messages"},
            {Manifest.permission.SEND_SMS, "permission_name_messages"},
            {Manifest.permission.READ_SMS, "permission_name_messages"},
            {Manifest.permission.RECEIVE_MMS, "permission_name_messages"},
            {Manifest.permission.RECEIVE_WAP_PUSH, "permission_name_messages"},
            {Manifest.permission.PROCESS_OUTGOING_CALLS, "permission_name_phone"},
            {Manifest.permission.READ_PHONE_STATE, "permission_name_phone"},
            {Manifest.permission.READ_CALL_LOG, "permission_name_calllog"},
            {Manifest.permission.WRITE_CALL_LOG, "permission_name_calllog"},
    };
}
