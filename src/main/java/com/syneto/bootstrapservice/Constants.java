/*
 * Collects, under Constants.Service, service names that can be passed as the service argument of
 * the BootstrapService lookups. There each value is sent as the service query parameter and used
 * as the key read under "services" in the reply. So the string, not the field name, has to match
 * what the bootstrap server lists.
 */
package com.syneto.bootstrapservice;

/**
 * Holds only nested constant classes. JSON keys are case-sensitive, so values in different styles,
 * such as "Online" and "online_api", name separate services.
 */
public final class Constants {

    // Standard Services
    public static final class Service {
        /**
         * Each value is also part of the cache key in BootstrapService, joined with the product
         * id, so a URL found once for a name is reused for that product.
         */
        public static final String ANALYTICS                 = "Analytics";
        public static final String BATTERY_THRESHOLDS        = "BatteryThresholds";
        public static final String CD                        = "CD";
        public static final String CONFS                     = "Confs";
        /**
         * Field name and value differ here: CONNECT is sent as "assistant_socket_io", so search by
         * value when matching a server entry.
         */
        public static final String CONNECT                   = "assistant_socket_io";
        public static final String DELIVERY                  = "Delivery";
        public static final String DEVICE_API                = "DeviceApi";
        public static final String DEVICE_INFO               = "DeviceInfo";
        public static final String DGS_CONFS                 = "DgsConfs";
        public static final String DNS                       = "DNS";
        public static final String DNS_API                   = "DNSApi";
        public static final String DRIVERS                   = "Drivers";
        public static final String DRIVER_GENERATOR          = "DriverGenerator";
        public static final String EULA                      = "eula";
        public static final String EULA_PICEAONE             = "eula_piceaone";
        public static final String FAQ                       = "FAQ";
        public static final String GRADING_SOCKET_IO         = "grading_socket_io";
        public static final String IMAGES                    = "Images";
        public static final String INSTALLER                 = "Installer";
        public static final String IOS_API                   = "ios_api";
        public static final String ISSUE_RESOLUTION_API      = "IssueResolutionApi";
        public static final String LICENSE                   = "License";
        public static final String LIC_API                   = "LicApi";
        public static final String MDM                       = "mdm";
        public static final String MDM_ENROLL                = "mdm_enroll";
        /**
         * Likewise MOBILE_WORKFLOW_API is sent as "online_api", which does not follow its field
         * name.
         */
        public static final String MOBILE_WORKFLOW_API       = "online_api";
        public static final String ONLINE                    = "Online";
        public static final String ONLINE_SOCKET_IO          = "online_socket_io";
        /**
         * Some values use lower case and hyphens; they are sent and matched exactly as written
         * here.
         */
        public static final String PRIVACY_POLICY            = "privacy-policy";
        public static final String PUSH                      = "Push";
        public static final String RELEASE_NOTES             = "ReleaseNotes";
        public static final String REPORTING_API             = "reporting_api";
        public static final String REPORTS                   = "Reports";
        public static final String REPORT_API                = "ReportApi";
        public static final String SCREEN_GRADING            = "screen_grading";
        public static final String SOCKET_IO                 = "socket_io";
        public static final String SOTF                      = "SOTF";
        public static final String SUPPORT                   = "Support";
        public static final String TERMS_OF_USE              = "terms-of-use";
        public static final String TRADING_API               = "TradingApi";
        /**
         * A name the server does not list makes getServiceSync return null, since the missing key
         * is caught there rather than thrown to the caller.
         */
        public static final String UPDATES                   = "Updates";
    }
}
