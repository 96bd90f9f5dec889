/*
 * Touch and gesture contract for camera nodes. Higher-level callbacks report clicks in preview
 * coordinates, move ends, scale, resets and cancels. The boolean gesture methods split scroll,
 * fling and pinch into separate X and Y variants alongside tap, press, rotate and sequence events.
 * Several of these gesture methods take two MotionEvents, and isTouchEnabled is the one query in
 * the group.
 */
package com.renvozo.library.camera.node.listener;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.renvozo.library.camera.listener.BaseListener;
import com.renvozo.library.camera.listener.CameraEventListener;

public interface TouchListener extends CameraEventListener, BaseListener {
    /**
     * 用户点击回调
     *
     * @param point 当前点击位置,坐标系统以Camera Client有效预览面板的左上角为原点
     * @param e     当前点击的原始事件
     */
    void onPointClick(PointF point, MotionEvent e);

    /**
     * @param isTouching 当前是否触屏操作中
     * @param e          触摸的数据
     */
    void onTouchMoveEnd(MotionEvent s, MotionEvent e, boolean isTouching);

    /**
     * @param scale 放大系数
     */
    void onScale(float scale);

    void onTouchReset();

    void onTouchCancel(MotionEvent e);

    //<editor-fold desc="gesture handle">
    boolean onTouchDown(MotionEvent e);

    boolean onSingleTap(MotionEvent e);

    boolean onDoubleTap(MotionEvent s, MotionEvent e);

    boolean onScrollX(MotionEvent s, MotionEvent e, float dx, float totalX);

    boolean onScrollY(MotionEvent s, MotionEvent e, float dy, float totalY);

    boolean onLongPress(MotionEvent e);

    boolean onShowPress(MotionEvent e);

    boolean onDoubleTapUp(MotionEvent e);

    boolean onFlingX(MotionEvent s, MotionEvent e, float velocityX, float velocityY);

    /**
     * Both fling variants receive both velocities, not only the one on their own axis.
     */
    boolean onFlingY(MotionEvent s, MotionEvent e, float velocityX, float velocityY);

    boolean onRotate(MotionEvent s, MotionEvent e, float deltaAngle, float totalAngle);

    boolean onPinchX(MotionEvent s, MotionEvent e, float deltaScaleX, float scaleX);

    boolean onPinchY(MotionEvent s, MotionEvent e, float deltaScaleY, float scaleY);

    /**
     * Takes three MotionEvents, unlike the two-event gestures above it.
     */
    boolean onTouchSequence(MotionEvent sequence, MotionEvent s1, MotionEvent e);

    boolean onTouchStart(MotionEvent e);

    boolean onTouchUp(MotionEvent e);

    boolean onTouchMove(MotionEvent e);

    boolean isTouchEnabled();
    //</editor-fold>


}
