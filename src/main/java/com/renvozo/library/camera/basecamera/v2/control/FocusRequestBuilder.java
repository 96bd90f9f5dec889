/*
 * Extends RequestBuilder so each applied request also carries the AF mode, the AE and AF metering
 * regions, exposure compensation and an optional AE lock. Each value is read from its ValueSource
 * when applyTo runs. setParameters must be called before the first applyTo, because the sources
 * start null and applyTo dereferences every one of them.
 */
package com.renvozo.library.camera.basecamera.v2.control;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.renvozo.library.camera.basecamera.v2.CameraInfoImpl2;
import com.renvozo.library.camera.basecamera.v2.capture.RequestBuilder;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class FocusRequestBuilder extends RequestBuilder {

    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<String>              focusMode;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> aeRegions;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> afRegions;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<Integer>             exposureCompensation;
    private com.renvozo.library.camera.basecamera.v2.util.ValueSource<Boolean>             aeLock;

    public FocusRequestBuilder(RequestBuilder parent) {
        super(parent);
    }

    @Override
    protected void applyTo(CaptureRequest.Builder builder) {
        super.applyTo(builder);
        // The focus name is turned into a Camera2 constant by CameraInfoImpl2.parseAfMode; for
        // example "continuous-picture" becomes CONTROL_AF_MODE_CONTINUOUS_PICTURE.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CameraInfoImpl2.parseAfMode(focusMode.getValue()));
        MeteringRectangle[] aer = aeRegions.getValue();
        MeteringRectangle[] afr = afRegions.getValue();
        // Null region arrays leave whatever regions the parent chain set.
        if (aer != null) {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, aer);
        }
        if (afr != null) {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, afr);
        }
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, exposureCompensation.getValue());
        // False only omits the key and does not write AE_LOCK false, so a lock set by the parent
        // chain remains.
        if (aeLock.getValue()) {
            builder.set(CaptureRequest.CONTROL_AE_LOCK, true);
        }
    }

    /**
     * The argument order puts afRegions before aeRegions, the reverse of the field order; swapping
     * them at a call site sends the AF regions to AE metering.
     */
    public void setParameters(com.renvozo.library.camera.basecamera.v2.util.ValueSource<String> focusMode, com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> afRegions, com.renvozo.library.camera.basecamera.v2.util.ValueSource<MeteringRectangle[]> aeRegions, com.renvozo.library.camera.basecamera.v2.util.ValueSource<Integer> exposureCompensation, com.renvozo.library.camera.basecamera.v2.util.ValueSource<Boolean> aeLock) {
        this.focusMode = focusMode;
        this.aeRegions = aeRegions;
        this.afRegions = afRegions;
        this.exposureCompensation = exposureCompensation;
        this.aeLock = aeLock;
    }
}
