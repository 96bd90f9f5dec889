package com.renvozo.library.camera.component.focusmanager;

public final class R {
    public static final class attr {
        public static final int brand = 2130837566;
        public static final int coverAnimDuration = 2130837678;
        public static final int coverBackgroundColor = 2130837679;
        public static final int coverColor = 2130837680;
        public static final int coverIcon = 2130837681;
        public static final int coverIconHeight = 2130837682;
        public static final int coverIconWidth = 2130837683;
        public static final int manufacturer = 2130837856;
        public static final int name = 2130837861;
        public static final int packageName = 2130837868;
        public static final int previewCoverAnimDuration = 2130837881;
        public static final int previewCoverAnimInterpolator = 2130837882;
        public static final int previewCoverColor = 2130837883;
        public static final int previewCoverIcon = 2130837884;
        public static final int previewCoverIconHeight = 2130837885;
        public static final int previewCoverIconWidth = 2130837886;
        public static final int surfaceCoverColor = 2130837947;
        public static final int type = 2130837993;
        public static final int value = 2130837995;

        private attr() {
        }
    }

    public static final class string {
        public static final int mtcamera_system_htc = 2131493057;
        public static final int mtcamera_system_huawei = 2131493058;
        public static final int mtcamera_system_meizu = 2131493059;
        public static final int mtcamera_system_samsung = 2131493060;
        public static final int mtcamera_system_xiaomi = 2131493061;

        private string() {
        }
    }

    public static final class styleable {
        public static final int MTCameraLayout_coverAnimDuration = 0;
        public static final int MTCameraLayout_coverBackgroundColor = 1;
        public static final int MTCameraLayout_coverColor = 2;
        public static final int MTCameraLayout_coverIcon = 3;
        public static final int MTCameraLayout_coverIconHeight = 4;
        public static final int MTCameraLayout_coverIconWidth = 5;
        public static final int MTCameraLayout_previewCoverAnimDuration = 6;
        public static final int MTCameraLayout_previewCoverAnimInterpolator = 7;
        public static final int MTCameraLayout_previewCoverColor = 8;
        public static final int MTCameraLayout_previewCoverIcon = 9;
        public static final int MTCameraLayout_previewCoverIconHeight = 10;
        public static final int MTCameraLayout_previewCoverIconWidth = 11;
        public static final int MTCameraLayout_surfaceCoverColor = 12;
        public static final int MTCameraSecurityProgram_brand = 0;
        public static final int MTCameraSecurityProgram_manufacturer = 1;
        public static final int MTCameraSecurityProgram_name = 2;
        public static final int MTCameraSecurityProgram_packageName = 3;
        public static final int MTCameraSecurityProgram_type = 4;
        public static final int MTCameraSecurityProgram_value = 5;
        public static final int[] MTCameraLayout = new int[]{2130837678, 2130837679, 2130837680, 2130837681, 2130837682, 2130837683, 2130837881, 2130837882, 2130837883, 2130837884, 2130837885, 2130837886, 2130837947};
        public static final int[] MTCameraSecurityProgram = new int[]{2130837566, 2130837856, 2130837861, 2130837868, 2130837993, 2130837995};

        private styleable() {
        }
    }

    public static final class xml {
        public static final int mtcamera_security_programs = 2131689474;

        private xml() {
        }
    }
}
