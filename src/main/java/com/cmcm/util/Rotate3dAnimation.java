/*
 * A view animation that rotates its target around one axis through a fixed centre point while
 * moving it along the depth axis and changing its alpha. initialize creates the graphics Camera,
 * and each frame applyTransformation interpolates the angle, builds the camera matrix and shifts
 * it so the turn happens around the centre.
 */
package com.cmcm.util;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class Rotate3dAnimation extends Animation {
    private final float centerX;

    private final float centerY;

    /**
     * Z distance in camera units, fixed at 310, covered over the whole run.
     */
    private final float depth;

    private Camera camera;

    private final float fromDegrees;

    private final float toDegrees;

    private final boolean reverse;

    private final boolean rotateY;

    private boolean rotateAroundX = false;

    /**
     * The unused byte parameter only gives this constructor a signature distinct from the public
     * one.
     */
    private Rotate3dAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY, boolean reverse, byte tag) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        depth = 310.0f;
        this.reverse = reverse;
        rotateY = true;
    }

    public Rotate3dAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY, boolean reverse) {
        this(fromDegrees, toDegrees, centerX, centerY, reverse, (byte) 0);
    }

    @Override
    public final void initialize(final int width, final int height,
            final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The Camera is created here, so applyTransformation relies on the animation having been
        // initialized first.
        camera = new Camera();
    }

    @Override
    protected final void applyTransformation(float interpolatedTime,
            Transformation t) {
        if (!rotateAroundX) {
            // Example: from 0 to 90 degrees at interpolatedTime 0.5 gives 45 degrees.
            float degrees = fromDegrees
                    + (toDegrees - fromDegrees) * interpolatedTime;
            float centerX = this.centerX;
            float centerY = this.centerY;
            Camera camera = this.camera;

            Matrix matrix = t.getMatrix();

            camera.save();
            // Forward runs start 310 units away and come to 0, so the view approaches. Reversed
            // runs recede from 0 to 310.
            if (reverse) {
                camera.translate(0.0f, 0.0f, depth * interpolatedTime);
            } else {
                camera.translate(0.0f,
                        0.0f, (1.0f - interpolatedTime) * depth);
            }
            if (rotateY) {
                camera.rotateY(degrees);
            } else {
                camera.rotateX(degrees);
            }
            // The camera state is copied into the transformation's matrix, and restore undoes the
            // translate and rotate for the next frame.
            camera.getMatrix(matrix);
            camera.restore();

            // Fade in from 0.2 to opaque, or fade out to 0.8 when reversed
            if (!reverse) {
                // Example: at 0.5 the forward alpha is 0.2 + 0.4 = 0.6, and the reversed alpha is
                // 1.0 - 0.1 = 0.9.
                t.setAlpha(0.2f + 0.8f * interpolatedTime);
            } else {
                t.setAlpha(1.0f - 0.2f * interpolatedTime);
            }
            // Moving the centre to the origin before the camera transform and back after makes the
            // rotation pivot on (centerX, centerY) rather than the view's corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
            return;
        }
        float degrees = fromDegrees
                + (toDegrees - fromDegrees) * interpolatedTime;
        float centerX = this.centerX;
        float centerY = this.centerY;
        Camera camera = this.camera;

        Matrix matrix = t.getMatrix();

        camera.save();
        if (reverse) {
            camera.translate(0.0f, 0.0f, depth * interpolatedTime);
        } else {
            camera.translate(0.0f,
                    0.0f, (1.0f - interpolatedTime) * depth);
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

    }
}
