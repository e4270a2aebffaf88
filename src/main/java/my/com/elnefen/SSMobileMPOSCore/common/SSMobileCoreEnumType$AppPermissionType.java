package my.com.elnefen.SSMobileMPOSCore.common;

import java.util.EnumSet;

    /**
     * Only two of these are ever named explicitly in a set, see AppPermissionTypeAll.
     */
    public enum SSMobileCoreEnumType$AppPermissionType
    {
        AppPermissionTypeNothing,
        AppPermissionTypeLocation,
        AppPermissionTypeWriteExternalStorage,
        AppPermissionTypeRecordAudio,
        AppPermissionTypeCamera,
        AppPermissionTypePhoneState,
        AppPermissionTypeQueryAllPackage,
        AppPermissionTypeBluetoothConnect,
        AppPermissionTypeBluetoothScan;

        public static EnumSet<SSMobileCoreEnumType$AppPermissionType> AppPermissionTypeAll()
        {
            // Returns only Location, WriteExternalStorage and Camera; the other types, including
            // Nothing, are left out of this set.
            return EnumSet.of(AppPermissionTypeLocation, AppPermissionTypeWriteExternalStorage, AppPermissionTypeCamera);
        }
    }
