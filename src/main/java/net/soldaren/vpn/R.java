package net.soldaren.vpn;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int text_primary = 0x7f050306;
        public static int text_secondary = 0x7f050307;
        public static int surface_card = 0x7f0502ff;
        public static int bg_dark = 0x7f050024;
        public static int accent_green = 0x7f050019;
        public static int accent_green_glow = 0x7f05001a;
        public static int accent_red = 0x7f05001d;
        public static int surface_border = 0x7f0502fe;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_nyanko_nothing = 0x7f0700a4;
        public static int ic_nyanko_resting = 0x7f0700a5;
        public static int bg_update_banner = 0x7f07007e;
        public static int ic_nyanko_logo = 0x7f0700a2;
        public static int ic_nyanko_active = 0x7f0700a0;
        public static int ic_nyanko_waiting = 0x7f0700a6;
        public static int ic_launcher_background = 0x7f070097;
        public static int bg_server_notice = 0x7f07007d;
        public static int bg_vpn_rounded_btn = 0x7f07007f;
        public static int ic_nyanko_empty = 0x7f0700a1;
        public static int bg_layered_top = 0x7f07007a;
        public static int bg_mode_selected = 0x7f07007b;
        public static int bg_layered_base = 0x7f070079;
        public static int ic_nyanko_no_chopsticks = 0x7f0700a3;
        public static int bg_mode_unselected = 0x7f07007c;
        public static int ic_launcher_foreground = 0x7f070098;
    }

    public static final class id {
        private id() {}

        public static int tvManageSubscription = 0x7f0801f7;
        public static int btnGetAccess = 0x7f080065;
        public static int tvPhysicalLockIcon = 0x7f0801fd;
        public static int tvConnectionStatus = 0x7f0801f5;
        public static int btnBannerUpdate = 0x7f080064;
        public static int layoutUpdateBanner = 0x7f0800f9;
        public static int tvSubscriptionExpiry = 0x7f080200;
        public static int layoutNetworkDiagnosis = 0x7f0800f6;
        public static int svLogs = 0x7f0801c3;
        public static int layoutLayeredStatusTop = 0x7f0800f4;
        public static int btnReportBypass = 0x7f080068;
        public static int tvNoticeMessage = 0x7f0801fb;
        public static int tvProtocolSubtitle = 0x7f0801fe;
        public static int ivMascotState = 0x7f0800ee;
        public static int rgTariffs = 0x7f08017f;
        public static int etVoucherCode = 0x7f0800bc;
        public static int tvNoticeTitle = 0x7f0801fc;
        public static int tvTrafficDown = 0x7f080202;
        public static int tvToggleVoucher = 0x7f080201;
        public static int pbUpdateProgress = 0x7f08016e;
        public static int tvAppTitle = 0x7f0801f3;
        public static int rb1Month = 0x7f080179;
        public static int btnToggleLogs = 0x7f080069;
        public static int btnApplyVoucher = 0x7f080062;
        public static int tvSessionTimer = 0x7f0801ff;
        public static int tvVpnLockIcon = 0x7f080206;
        public static int tvNetworkDiagnosis = 0x7f0801f8;
        public static int tvTrafficUp = 0x7f080203;
        public static int tvLiveLogs = 0x7f0801f6;
        public static int tvUpdateBannerTitle = 0x7f080205;
        public static int tvUpdateBannerSubtitle = 0x7f080204;
        public static int tvAppVersion = 0x7f0801f4;
        public static int layoutLogsContainer = 0x7f0800f5;
        public static int btnToggleVpn = 0x7f08006a;
        public static int btnPay = 0x7f080067;
        public static int rb3Months = 0x7f08017b;
        public static int tvNetworkIcon = 0x7f0801f9;
        public static int layoutLayeredStatusBase = 0x7f0800f3;
        public static int layoutVoucherInput = 0x7f0800fa;
        public static int layoutServerNotice = 0x7f0800f7;
        public static int layoutTrafficStats = 0x7f0800f8;
        public static int tvNoticeIcon = 0x7f0801fa;
        public static int btnBannerCancel = 0x7f080063;
        public static int rb1Year = 0x7f08017a;
        public static int tvActiveNodeInfo = 0x7f0801f2;
        public static int btnNoticeClose = 0x7f080066;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f0b001c;
        public static int bottom_sheet_access = 0x7f0b001d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {}

        public static int russian_trusted_root_ca_pem = 0x7f0f0000;
        public static int russian_trusted_sub_ca = 0x7f0f0001;
        public static int russian_trusted_sub_ca_pem = 0x7f0f0002;
    }

    public static final class string {
        private string() {}

        public static int notification_channel_name = 0x7f10009e;
        public static int vpn_connecting = 0x7f1000af;
        public static int notification_connected_desc = 0x7f10009f;
        public static int btn_activate = 0x7f100024;
        public static int voucher_hint = 0x7f1000ad;
        public static int status_stealth = 0x7f1000ac;
        public static int vpn_connected = 0x7f1000ae;
        public static int btn_connect = 0x7f100025;
        public static int vpn_disconnected = 0x7f1000b0;
        public static int btn_disconnect = 0x7f100026;
        public static int app_name = 0x7f10001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_NoodleVPN = 0x7f110271;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f130000;
    }
}
