/*
 * Holds the geometry for a draw as public fields with no logic: vertex, normal and
 * texture-coordinate arrays, a FloatBuffer, indices with a count, an upload flag, a matrix, a
 * viewport transform and input and output sizes.
 */
package com.renvozo.library.renderarch.arch.frame.snapshot.state;

import com.renvozo.library.renderarch.arch.ArchConstants;
import com.renvozo.library.renderarch.arch.Size2;
import com.renvozo.library.renderarch.arch.Viewport;

import java.nio.FloatBuffer;

public class VertexBuffers {
    public long version;
    public float[] vertices;
    public float[] normals;
    public float[] texCoords;
    public FloatBuffer vertexBuffer;
    public int[] indices;
    public int indexCount;
    public boolean uploaded;
    /**
     * Starts as the same array object as ArchConstants.DEFAULT_MATRIX, so writing into its
     * elements would change that shared array for every user.
     */
    public float[] matrix = ArchConstants.DEFAULT_MATRIX;
    public final Viewport transform = new Viewport();
    public final Size2 inputTarget = new Size2();
    public final Size2 outputTarget = new Size2();

}
