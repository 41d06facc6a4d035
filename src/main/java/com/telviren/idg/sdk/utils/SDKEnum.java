package com.telviren.idg.sdk.utils;

/**
 * The SDK's option values. Each constant carries the value that SdkConfig and the Intent extras
 * hold, read through getValue().
 */
public class SDKEnum {

    /**
     * The screen in uiContainer; BaseFragment.currentFragmentType holds the one on show.
     */
    public enum UIFragmentEnum {
        SELECT(0), GUIDE(1), FRONT(2), REAR(3), FACE_GUIDE(4), HELP(5), PORTRAIT(6), RESULT(7);

        private final int value;

        UIFragmentEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum DocumentTypeEnum {
        IDENTITY_CARD(1), PASSPORT(2), MILITARY_CARD(3), DRIVER_LICENSE(4);

        private final int value;

        DocumentTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum LanguageEnum {
        VIETNAMESE("vi"), ENGLISH("en");

        private final String value;

        LanguageEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * TWO_ANGLES: turn right, then look straight. THREE_ANGLES: right, left, then straight.
     */
    public enum MultiFaceAuthenEnum {
        TWO_ANGLES(2), THREE_ANGLES(3);

        private final int value;

        MultiFaceAuthenEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The places on a document that can be turned into post codes (GET_POST_CODE).
     */
    public enum PostCodeEnum {
        ISSUE_PLACE("issue_place"), ORIGIN_LOCATION("origin_location"), RECENT_LOCATION("recent_location"), BIRTH_PLACE("birth_place");

        private final String value;

        PostCodeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum VersionSDKEnum {
        STANDARD(1), ADVANCED(2);

        private final int value;

        VersionSDKEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Camera facing, numbered as android.hardware.Camera.CameraInfo numbers it.
     */
    public enum CameraTypeEnum {
        BACK(0), FRONT(1);

        private final int value;

        CameraTypeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CameraEnum {
        CAMERA1(1), CAMERA2(2);

        private final int value;

        CameraEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * CMT: the old 9-digit identity card; CCCD: the 12-digit citizen identity card.
     */
    public enum TypeIdCardEnum {
        CMT(0), CCCD(1);

        private final int value;

        TypeIdCardEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
