/*
 * Extends RequestBuilder so each request it applies also carries a flash setting, read from a
 * ValueSource every time applyTo runs. The accepted strings are the flash mode names
 * CameraInfoImpl2 lists as supported. Each is mapped to a pair of AE mode and FLASH_MODE values.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FlashRequestBuilder extends RequestBuilder {

    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<String> flashMode;

    public FlashRequestBuilder(CameraDevice cameraDevice, com.renvozo.library.camera.basecamera.v2.util.ValueSource<String> flashMode) {
        super(cameraDevice);
        this.flashMode = flashMode;
    }

    @Override
    protected void applyTo(CaptureRequest.Builder builder) {
        // Parent settings are applied first, so the two keys set below override any AE mode or
        // flash mode the parent chain wrote.
        super.applyTo(builder);
        String flash = flashMode.getValue();
        // With no mode chosen, the request stays exactly as the parent built it; an unrecognised
        // string does the same through the default branch.
        if (flash == null) {
            return;
        }
        switch (flash) {
            case "auto":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case "on":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_SINGLE);
                break;
            // Camera2 acts on FLASH_MODE only when the AE mode is ON or OFF, so "off" and "torch"
            // both use plain AE ON and let FLASH_MODE decide the lamp.
            case "off":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                break;
            case "torch":
                builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                builder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                break;
            default:
                break;
        }
    }
}
