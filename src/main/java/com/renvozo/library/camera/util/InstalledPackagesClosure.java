/*
 * Closure that CameraUtils.isPackageInstalled hands to MethodAspect; its run ignores the args it
 * receives and calls CameraUtils.getInstalledPackages with the package manager, boxed flags and
 * join point stored in that order in the state array.
 */
package com.renvozo.library.camera.util;

import android.content.pm.PackageManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class InstalledPackagesClosure extends AroundClosure {
    public InstalledPackagesClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return CameraUtils.getInstalledPackages((PackageManager) state[0], Conversions.intValue(state[1]), (JoinPoint) state[2]);
    }
}
