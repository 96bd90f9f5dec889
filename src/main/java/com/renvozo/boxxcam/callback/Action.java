/*
 * Generic callback taking any number of parameters and returning one result.
 */
package com.renvozo.boxxcam.callback;

public interface Action<Result, Param> {
    Result call(Param... arg);
}
