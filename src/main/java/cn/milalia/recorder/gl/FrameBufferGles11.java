/*
 * Renders into an offscreen OpenGL ES 1.1 framebuffer, created through the OES framebuffer
 * extension, whose color target is an RGB565 texture and whose depth target is a 16-bit
 * renderbuffer. prepare must run first, on the thread that holds the GL context. It creates and
 * attaches the three objects, records the framebuffer bound at that moment, and restores the
 * caller's bindings. bind sends drawing into the texture. unbind switches to another target and
 * copies the texture there as a full-viewport quad with the fixed-function pipeline, and delete
 * frees the GL objects.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES11;
import android.opengl.GLES11Ext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class FrameBufferGles11 implements FrameBufferObject {

    // -1, 1       1, 1
    // +-----------+
    // |           |
    // |           |
    // |           |
    // +-----------+
    // -1, -1      1, -1
    private static final FloatBuffer vertexBuffer;
    private static final ShortBuffer indexBuffer;
    private static final FloatBuffer texCoordBuffer;

    static {
        final float[] vertexCoord = { // vertex coordinates (x,y,z)
                -1.0f, -1.0f, 1.0f, // left bottom
                1.0f, -1.0f, 1.0f, // right bottom
                -1.0f, 1.0f, 1.0f, // left top
                1.0f, 1.0f, 1.0f, // right top
        };
        // Each texture corner pairs with the vertex at the same index, so vertex (-1,-1) samples
        // (0,0) and (1,1) samples (1,1): the whole texture fills the quad without flipping.
        final float[] texCoord = { // texCoord
                0.0f, 0.0f,
                1.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
        };
        // Triangles 0-1-3 (left bottom, right bottom, right top) and 0-3-2 (left bottom, right
        // top, left top) cover the quad with the same winding.
        final short[] indices = { // CCW
                0, 1, 3,
                0, 3, 2,
        };
        // Uses 4 bytes per float, so 12 vertex floats need 48 bytes. Direct native-order storage
        // lets the pointer calls read the data in place, and position(0) rewinds after put so
        // reads start at the first element.
        ByteBuffer vb = ByteBuffer.allocateDirect(vertexCoord.length * 4);
        vb.order(ByteOrder.nativeOrder());
        vertexBuffer = vb.asFloatBuffer();
        vertexBuffer.put(vertexCoord);
        vertexBuffer.position(0);
        ByteBuffer cb = ByteBuffer.allocateDirect(texCoord.length * 4);
        cb.order(ByteOrder.nativeOrder());
        texCoordBuffer = cb.asFloatBuffer();
        texCoordBuffer.put(texCoord);
        texCoordBuffer.position(0);
        // Uses 2 bytes per short, so the 6 indices need 12 bytes.
        ByteBuffer ib = ByteBuffer.allocateDirect(indices.length * 2);
        ib.order(ByteOrder.nativeOrder());
        indexBuffer = ib.asShortBuffer();
        indexBuffer.put(indices);
        indexBuffer.position(0);
    }

    /**
     * These stay 0 until prepare succeeds; drawQuad uses them as the viewport size.
     */
    private int width, height;
    private int framebuffer;
    /**
     * Holds the framebuffer that was bound when prepare ran; unbind compares the previous object's
     * framebuffer against it.
     */
    private int previousFramebuffer;
    private int renderbuffer;
    private int texture;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getTexture() {
        return texture;
    }

    @Override
    public void prepare(int width, int height) {
        // max renderbuffer size
        int[] ref = new int[1];
        GLES11.glGetIntegerv(GLES11Ext.GL_MAX_RENDERBUFFER_SIZE_OES, ref, 0);
        int maxRenderbufferSize = ref[0];
        // The comparison is strict, so a size equal to the limit is rejected too, e.g. limit 4096
        // and width 4096. In that case nothing is created and width and height keep their old
        // values.
        if (maxRenderbufferSize <= width || maxRenderbufferSize <= height) {
            return;
        }
        // previous framebuffer
        GLES11.glGetIntegerv(GLES11Ext.GL_FRAMEBUFFER_BINDING_OES, ref, 0);
        previousFramebuffer = ref[0];
        // previous active texture unit
        GLES11.glGetIntegerv(GLES11.GL_ACTIVE_TEXTURE, ref, 0);
        int previousTexture = ref[0];
        // previous renderbuffer
        GLES11.glGetIntegerv(GLES11Ext.GL_RENDERBUFFER_BINDING_OES, ref, 0);
        int previousRenderbuffer = ref[0];
        // create framebuffer
        GLES11Ext.glGenFramebuffersOES(1, ref, 0);
        framebuffer = ref[0];
        GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebuffer);
        // create texture
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glGenTextures(1, ref, 0);
        texture = ref[0];
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
        // Null data allocates width x height texels without uploading pixels; the 5_6_5 type packs
        // each texel into 2 bytes.
        GLES11.glTexImage2D(
                GLES11.GL_TEXTURE_2D, 0, GLES11.GL_RGB, width, height, 0,
                GLES11.GL_RGB, GLES11.GL_UNSIGNED_SHORT_5_6_5, null
        );
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_S, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_WRAP_T, GLES11.GL_CLAMP_TO_EDGE);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MAG_FILTER, GLES11.GL_LINEAR);
        GLES11.glTexParameterf(GLES11.GL_TEXTURE_2D, GLES11.GL_TEXTURE_MIN_FILTER, GLES11.GL_LINEAR);
        // attach texture to framebuffer
        GLES11Ext.glFramebufferTexture2DOES(
                GLES11Ext.GL_FRAMEBUFFER_OES, GLES11Ext.GL_COLOR_ATTACHMENT0_OES,
                GLES11.GL_TEXTURE_2D, texture, 0
        );
        // create depth renderbuffer
        GLES11Ext.glGenRenderbuffersOES(1, ref, 0);
        renderbuffer = ref[0];
        GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, renderbuffer);
        GLES11Ext.glRenderbufferStorageOES(
                GLES11Ext.GL_RENDERBUFFER_OES,
                GLES11Ext.GL_DEPTH_COMPONENT16_OES,
                width, height
        );
        // attach render buffer to framebuffer depth attachment
        GLES11Ext.glFramebufferRenderbufferOES(
                GLES11Ext.GL_FRAMEBUFFER_OES,
                GLES11Ext.GL_DEPTH_ATTACHMENT_OES,
                GLES11Ext.GL_RENDERBUFFER_OES,
                renderbuffer
        );
        // The status is checked while this framebuffer is still bound, before the old bindings are
        // restored below.
        int status = GLES11Ext.glCheckFramebufferStatusOES(GLES11Ext.GL_FRAMEBUFFER_OES);
        // restore previous bindings
        GLES11.glActiveTexture(previousTexture);
        GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, previousFramebuffer);
        GLES11Ext.glBindRenderbufferOES(GLES11Ext.GL_RENDERBUFFER_OES, previousRenderbuffer);
        // check status
        if (status == GLES11Ext.GL_FRAMEBUFFER_COMPLETE_OES) {
            this.width = width;
            this.height = height;
        } else {
            // An incomplete framebuffer frees all three objects and leaves width and height
            // unchanged.
            delete();
        }
    }

    @Override
    public void delete() {
        // Packs the three names into one array and deletes each with count 1 at offsets 0, 1 and
        // 2.
        int[] ref = { framebuffer, texture, renderbuffer };
        GLES11Ext.glDeleteFramebuffersOES(1, ref, 0);
        GLES11.glDeleteTextures(1, ref, 1);
        GLES11Ext.glDeleteRenderbuffersOES(1, ref, 2);
    }

    @Override
    public void bind() {
        GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, framebuffer);
    }

    @Override
    public void unbind(FrameBufferObject previousFbo) {
        // Passing a different FrameBufferObject type throws ClassCastException; null selects the
        // default framebuffer 0.
        FrameBufferGles11 previous = (FrameBufferGles11) previousFbo;
        // push matrix
        GLES11.glPushMatrix();
        // bind previous framebuffer
        if (previous == null) {
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, 0);
        } else {
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, previous.framebuffer);
        }
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glBindTexture(GLES11.GL_TEXTURE_2D, texture);
        // If previous wraps a framebuffer other than the one recorded in prepare, previous draws
        // the copy with its own width and height as the viewport, and then the prepare-time
        // binding is restored. Otherwise this object draws into the target bound above, sized by
        // its own dimensions.
        if (previous != null && previous.framebuffer != previousFramebuffer) {
            previous.drawQuad();
            GLES11Ext.glBindFramebufferOES(GLES11Ext.GL_FRAMEBUFFER_OES, previousFramebuffer);
        } else {
            drawQuad();
        }
        // pop matrix to restore state
        GLES11.glPopMatrix();
    }

    private void drawQuad() {
        GLES11.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // Clears color and depth first, so the quad replaces the target's contents.
        GLES11.glClear(GLES11.GL_COLOR_BUFFER_BIT | GLES11.GL_DEPTH_BUFFER_BIT);
        GLES11.glLoadIdentity();
        GLES11.glViewport(0, 0, width, height);
        // Unbinding the buffer objects makes the pointer and draw calls below read the static
        // client-side buffers.
        GLES11.glBindBuffer(GLES11.GL_ARRAY_BUFFER, 0);
        GLES11.glBindBuffer(GLES11.GL_ELEMENT_ARRAY_BUFFER, 0);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glVertexPointer(3, GLES11.GL_FLOAT, 0, vertexBuffer);
        // GL_REPLACE outputs the texel color unchanged and ignores the current vertex color.
        GLES11.glTexEnvf(GLES11.GL_TEXTURE_ENV, GLES11.GL_TEXTURE_ENV_MODE, GLES11.GL_REPLACE);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 0, texCoordBuffer);
        GLES11.glDrawElements(GLES11.GL_TRIANGLES, 6, GLES11.GL_UNSIGNED_SHORT, indexBuffer);
        GLES11.glDisableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glDisableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
        // Texturing is switched off after the draw; unbind enables it again before each call.
        GLES11.glDisable(GLES11.GL_TEXTURE_2D);
    }
}
