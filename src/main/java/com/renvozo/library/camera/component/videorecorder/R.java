package com.renvozo.library.camera.component.videorecorder;

public final class R {
    public static final class attr {
        public static final int brand = 0x7f02003e;
        public static final int coverAnimDuration = 0x7f0200ae;
        public static final int coverBackgroundColor = 0x7f0200af;
        public static final int coverColor = 0x7f0200b0;
        public static final int coverIcon = 0x7f0200b1;
        public static final int coverIconHeight = 0x7f0200b2;
        public static final int coverIconWidth = 0x7f0200b3;
        public static final int manufacturer = 0x7f020160;
        public static final int name = 0x7f020165;
        public static final int packageName = 0x7f02016c;
        public static final int previewCoverAnimDuration = 0x7f020179;
        public static final int previewCoverAnimInterpolator = 0x7f02017a;
        public static final int previewCoverColor = 0x7f02017b;
        public static final int previewCoverIcon = 0x7f02017c;
        public static final int previewCoverIconHeight = 0x7f02017d;
        public static final int previewCoverIconWidth = 0x7f02017e;
        public static final int surfaceCoverColor = 0x7f0201bb;
        public static final int type = 0x7f0201e9;
        public static final int value = 0x7f0201eb;

        private attr() {}
    }

    public static final class xml {
        public static final int mtcamera_security_programs = 0x7f0f0002;

        private xml() {}
    }

    public static final class string {
        public static final int mtcamera_system_htc = 0x7f0c00c1;
        public static final int mtcamera_system_huawei = 0x7f0c00c2;
        public static final int mtcamera_system_meizu = 0x7f0c00c3;
        public static final int mtcamera_system_samsung = 0x7f0c00c4;
        public static final int mtcamera_system_xiaomi = 0x7f0c00c5;

        private string() {}
    }

    public static final class styleable {
        public static final int[] MTCameraLayout = {
                0x7f0200ae,
                0x7f0200af,
                0x7f0200b0,
                0x7f0200b1,
                0x7f0200b2,
                0x7f0200b3,
                0x7f020179,
                0x7f02017a,
                0x7f02017b,
                0x7f02017c,
                0x7f02017d,
                0x7f02017e,
                0x7f0201bb
        };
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
        public static final int[] MTCameraSecurityProgram = {
                0x7f02003e,
                0x7f020160,
                0x7f020165,
                0x7f02016c,
                0x7f0201e9,
                0x7f0201eb
        };
        public static final int MTCameraSecurityProgram_brand = 0;
        public static final int MTCameraSecurityProgram_manufacturer = 1;
        public static final int MTCameraSecurityProgram_name = 2;
        public static final int MTCameraSecurityProgram_packageName = 3;
        public static final int MTCameraSecurityProgram_type = 4;
        public static final int MTCameraSecurityProgram_value = 5;

        private styleable() {}
    }
}
