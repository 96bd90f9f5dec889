/*
 * AspectJ around closure. When the advice proceeds, it unpacks its state array in a fixed order
 * (finder, PackageManager, flags, join point) and runs the package query through
 * SecurityProgramsFinder.queryInstalledPackages.
 */
package com.renvozo.library.camera.security;

import android.content.pm.PackageManager;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class PackageQueryClosure extends AroundClosure {
    public PackageQueryClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        return SecurityProgramsFinder.queryInstalledPackages((SecurityProgramsFinder) state[0], (PackageManager) state[1], Conversions.intValue(state[2]), (JoinPoint) state[3]);
    }
}
