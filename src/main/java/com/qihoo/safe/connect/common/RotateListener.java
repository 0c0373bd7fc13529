/*
 * Callback for one rotation step, given in degrees around a pivot point.
 */
package com.qihoo.safe.connect.common;

interface RotateListener {
    public void onRotate(float degrees, float px, float py);
}
