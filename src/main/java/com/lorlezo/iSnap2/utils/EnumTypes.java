package com.lorlezo.iSnap2.utils;

import com.lorlezo.iSnap2.R;

/**
 * Enums shared across the app, with the codes that are stored or passed around for them.
 */
public final class EnumTypes {

    private EnumTypes() { }

    /**
     * Upload status of a local picture. The code is stored in the ItemToUpload Status column and
     * passed in the upload status broadcast.
     */
    public enum UploadStatus {
        /**
         * Details still being entered. Also code 0, which a NULL Status column reads as.
         */
        Unfinished(0),
        InProgress(1),
        /**
         * Code 2 is also what a status broadcast without a status extra reads as.
         */
        Failed(2),
        Successful(3),
        NoInternet(4),
        /**
         * Uploaded, but a later step failed; handled like Successful.
         */
        Warning(5),
        Published(6);

        private final int code;

        UploadStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Never null: a null or unknown code gives Unfinished.
         */
        public static UploadStatus getUploadStatusByCode(Integer code) {
            if (code != null) {
                for (UploadStatus status : values()) {
                    if (status.code == code) {
                        return status;
                    }
                }
            }
            return Unfinished;
        }
    }

    /**
     * The furthest screen reached, stored in the preferences. Codes only grow along the flow.
     */
    public enum LastScreen {
        /**
         * No fragment shown yet; also the code read when nothing is stored.
         */
        ActivityMain(100),
        FragmentMainView(200),
        FragmentUploadPicture(300);

        private final int code;

        LastScreen(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Never null: an unknown code gives ActivityMain.
         */
        public static LastScreen getLastScreenByCode(int code) {
            for (LastScreen lastScreen : values()) {
                if (lastScreen.code == code) {
                    return lastScreen;
                }
            }
            return ActivityMain;
        }
    }

    /**
     * The navigation drawer items, in the order they are shown.
     */
    public enum MenuItemType {
        MyGallery("MyGallery", R.drawable.ic_menu_gallery, R.string.menu_item_my_gallery),
        Earnings("Earnings", R.drawable.ic_menu_earnings, R.string.menu_item_earnings),
        FAQ("FAQ", R.drawable.ic_menu_faq, R.string.menu_item_faq),
        LegalInfo("LegalInfo", R.drawable.ic_menu_legal, R.string.menu_item_legal),
        HelpAndFeedback("HelpAndFeedback", R.drawable.ic_menu_help, R.string.menu_item_help),
        MyAccount("MyAccount", R.drawable.ic_menu_account, R.string.menu_item_my_account),
        Logout("Logout", R.drawable.ic_menu_logout, R.string.menu_item_logout);

        private final String code;
        private final int imgRes;
        private final int nameRes;

        MenuItemType(String code, int imgRes, int nameRes) {
            this.code = code;
            this.imgRes = imgRes;
            this.nameRes = nameRes;
        }

        /**
         * The code MainActivity switches on when the item is clicked.
         */
        public String getCode() {
            return code;
        }

        public int getImgRes() {
            return imgRes;
        }

        public int getNameRes() {
            return nameRes;
        }
    }

    /**
     * Status of a payment request, as sent by the backend.
     */
    public enum PaymentTicketStatus {
        Pending("Pending"),
        Paid("Paid"),
        Rejected("Rejected");

        private final String code;

        PaymentTicketStatus(String code) {
            this.code = code;
        }

        /**
         * The match ignores case. A null or unknown status gives null.
         */
        public static PaymentTicketStatus getPaymentTicketStatusByCode(String code) {
            for (PaymentTicketStatus status : values()) {
                if (status.code.equalsIgnoreCase(code)) {
                    return status;
                }
            }
            return null;
        }
    }

    /**
     * Kind of an earning, shown next to its amount.
     */
    public enum EarningStatus {
        Paid("paid"),
        Unpaid("unpaid"),
        Revoked("revoked");

        private final String desc;

        EarningStatus(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
