/*
 * Wraps an OpenGL ES 2.0 framebuffer. The wrapped framebuffer is either one that prepare creates,
 * with an RGB565 color texture and a 24-bit depth renderbuffer, or an existing framebuffer name
 * passed to the constructor (0 by default). After prepare, bind sends rendering into the texture.
 * unbind switches to another wrapper's framebuffer and draws this texture there as a full-screen
 * quad, using a small shader program compiled on the first draw. readToPixelBuffer copies the
 * color attachment into a pixel pack buffer through a native read, so FrameCapturer.readFromPbo
 * can map the pixels later. Every call needs the GL context current on the calling thread.
 */
package cn.milalia.recorder.gl;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static android.opengl.GLES20.*;

/**
 * Offscreen framebuffer with an RGB565 color texture and a 24-bit depth renderbuffer. unbind draws
 * the texture as a full-viewport quad into the target that was bound before.
 */
public class FrameBufferGles20 implements FrameBufferObject {

    // -1, 1       1, 1
    // +-----------+
    // |           |
    // |           |
    // |           |
    // +-----------+
    // -1, -1      1, -1
    private static final FloatBuffer VERTEX_BUFFER;
    /**
     * Holds an identity 4x4 matrix that is uploaded to um4MVP on every draw, so quad positions
     * pass through unchanged.
     */
    private static final FloatBuffer mvpMatrixBuffer;
    private static final ShortBuffer INDEX_BUFFER;

    /**
     * Texture coordinates come from position as 0.5 * (xy + 1): corner (-1,-1) gives (0,0) and
     * (+1,+1) gives (1,1). Because of this the quad needs no separate coordinate array.
     */
    private static final String VERTEX_SHADER_SRC = ""
            + "uniform mat4 u_MVPMatrix;\n"
            + "attribute vec3 a_position;\n"
            + "uniform mat4 um4MVP;\n"
            + "varying mediump vec2 v_texCoord;\n"
            + "void main() {\n"
            + "    gl_Position = um4MVP * vec4(a_position, 1.0);\n"
            + "    v_texCoord = 0.5 * (a_position.xy + vec2(1.0, 1.0));\n"
            + "}";
    private static final String FRAGMENT_SHADER_SRC = ""
            + "varying lowp vec2 v_texCoord;\n"
            + "uniform sampler2D u_texture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(u_texture, v_texCoord);\n"
            + "}";

    static {
        // With z at 0 and the identity matrix, every vertex lies inside the clip volume.
        final float[] quad = { // pos (x,y,z)
                -1.0f, +1.0f, +0.0f,
                -1.0f, -1.0f, +0.0f,
                +1.0f, -1.0f, +0.0f,
                +1.0f, +1.0f, +0.0f,
        };
        final float[] matrix = { // 4x4
                1.0f, 0.0f, 0.0f, 0.0f,
                0.0f, 1.0f, 0.0f, 0.0f,
                0.0f, 0.0f, 1.0f, 0.0f,
                0.0f, 0.0f, 0.0f, 1.0f,
        };
        // Triangles 0-1-2 (top left, bottom left, bottom right) and 2-3-0 (bottom right, top
        // right, top left) cover the quad.
        final short[] indices = {
                0, 1, 2, 2, 3, 0
        };
        // Uses 4 bytes per float and 2 per short. Direct native-order buffers are read in place by
        // the pointer and draw calls, and position(0) rewinds each one after filling.
        ByteBuffer vb = ByteBuffer.allocateDirect(quad.length * 4);
        vb.order(ByteOrder.nativeOrder());
        VERTEX_BUFFER = vb.asFloatBuffer();
        VERTEX_BUFFER.put(quad);
        VERTEX_BUFFER.position(0);
        ByteBuffer mb = ByteBuffer.allocateDirect(matrix.length * 4);
        mb.order(ByteOrder.nativeOrder());
        mvpMatrixBuffer = mb.asFloatBuffer();
        mvpMatrixBuffer.put(matrix);
        mvpMatrixBuffer.position(0);
        ByteBuffer ib = ByteBuffer.allocateDirect(indices.length * 2);
        ib.order(ByteOrder.nativeOrder());
        INDEX_BUFFER = ib.asShortBuffer();
        INDEX_BUFFER.put(indices);
        INDEX_BUFFER.position(0);
    }

    private int width, height;
    /**
     * Stays 0 until setupProgram links successfully; drawQuad treats any value <= 0 as not yet
     * built.
     */
    private int program;
    private int positionLocation;
    private int mvpLocation;
    private int textureLocation;
    private int framebuffer;
    private int previousFramebuffer;
    private int renderbuffer;
    private int textureID;

    // -1 until the pixel pack buffer has been created
    private int pixelBuffer = -1;

    public FrameBufferGles20() {
        this(0);
    }

    /**
     * Wraps an existing framebuffer name without creating any objects, e.g. 0 for the window
     * surface. A wrapper built this way can serve as the previous argument of unbind.
     */
    public FrameBufferGles20(int framebuffer) {
        this.framebuffer = framebuffer;
    }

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
        return textureID;
    }

    public int getFramebuffer() {
        return framebuffer;
    }

    public int getPixelBuffer() {
        return pixelBuffer;
    }

    @Override
    public void prepare(int width, int height) {
        // max renderbuffer size
        int[] ref = new int[1];
        glGetIntegerv(GL_MAX_RENDERBUFFER_SIZE, ref, 0);
        int maxRenderbufferSize = ref[0];
        // The comparison is strict, so a size equal to the limit is rejected too. Nothing is
        // created, and width and height keep their old values.
        if (maxRenderbufferSize <= width || maxRenderbufferSize <= height) {
            return;
        }
        // previous framebuffer
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, ref, 0);
        // Kept as a field so unbind can return to the framebuffer that was bound when this one was
        // prepared.
        previousFramebuffer = ref[0];
        // previous active texture unit
        glGetIntegerv(GL_ACTIVE_TEXTURE, ref, 0);
        int previousTexture = ref[0];
        // previous renderbuffer
        glGetIntegerv(GL_RENDERBUFFER_BINDING, ref, 0);
        int previousRenderbuffer = ref[0];
        // create framebuffer
        glGenFramebuffers(1, ref, 0);
        framebuffer = ref[0];
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
        // create texture
        glActiveTexture(GL_TEXTURE0);
        glGenTextures(1, ref, 0);
        textureID = ref[0];
        glBindTexture(GL_TEXTURE_2D, textureID);
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGB, width, height, 0, GL_RGB, GL_UNSIGNED_SHORT_5_6_5, null);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        // attach texture to framebuffer
        glFramebufferTexture2D(
                GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0,
                GL_TEXTURE_2D, textureID, 0
        );
        // create depth renderbuffer
        glGenRenderbuffers(1, ref, 0);
        renderbuffer = ref[0];
        glBindRenderbuffer(GL_RENDERBUFFER, renderbuffer);
        // The 24-bit depth format comes from the ES 3.0 constants.
        glRenderbufferStorage(GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, width, height);
        // attach render buffer to framebuffer depth attachment
        glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderbuffer);
        // The status is checked while this framebuffer is still bound, before the old bindings are
        // restored below.
        int status = glCheckFramebufferStatus(GL_FRAMEBUFFER);
        // restore previous bindings
        glActiveTexture(previousTexture);
        glBindFramebuffer(GL_FRAMEBUFFER, previousFramebuffer);
        glBindRenderbuffer(GL_RENDERBUFFER, previousRenderbuffer);
        // check status
        if (status == GL_FRAMEBUFFER_COMPLETE) {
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
        int[] ref = { framebuffer, textureID, renderbuffer };
        glDeleteFramebuffers(1, ref, 0);
        glDeleteTextures(1, ref, 1);
        glDeleteRenderbuffers(1, ref, 2);
    }

    @Override
    public void bind() {
        glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
    }

    @Override
    public void unbind(FrameBufferObject previousFbo) {
        // Passing a different FrameBufferObject type throws ClassCastException; null selects the
        // default framebuffer 0.
        FrameBufferGles20 previous = (FrameBufferGles20) previousFbo;
        // bind previous framebuffer
        if (previous == null) {
            glBindFramebuffer(GL_FRAMEBUFFER, 0);
        } else {
            glBindFramebuffer(GL_FRAMEBUFFER, previous.framebuffer);
        }
        // drawQuad binds no texture of its own, so this binding on unit 0 is the source of the
        // copy.
        glActiveTexture(GL_TEXTURE0);
        glBindTexture(GL_TEXTURE_2D, textureID);
        // If previous wraps a framebuffer other than the one recorded in prepare, previous draws
        // the copy with its own size, and then the prepare-time binding is restored. Otherwise
        // this object draws into the target bound above.
        if (previous != null && previous.framebuffer != previousFramebuffer) {
            previous.drawDefault();
            glBindFramebuffer(GL_FRAMEBUFFER, previousFramebuffer);
        } else {
            drawDefault();
        }
    }

    public void drawQuad(boolean drawShaderBySelf) {
        // Builds the program on first use. If building fails, this frame is skipped and the next
        // call tries again.
        if (program <= 0) {
            setupProgram(drawShaderBySelf);
            if (program <= 0) {
                return;
            }
        }
        // The viewport and clear use the width and height of the object that draws, which may be
        // the previous wrapper rather than the texture's owner.
        glViewport(0, 0, width, height);
        glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
        int[] ref = new int[1];
        // Saves the caller's program so it can be restored after the draw and other rendering
        // keeps its shader.
        glGetIntegerv(GL_CURRENT_PROGRAM, ref, 0);
        int previousProgram = ref[0];
        glUseProgram(program);
        // With no buffer objects bound, the attribute pointer and glDrawElements read the
        // client-side static buffers.
        glBindBuffer(GL_ARRAY_BUFFER, 0);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, 0);
        glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrixBuffer);
        // The sampler reads unit 0, which matches glActiveTexture(GL_TEXTURE0) in unbind.
        glUniform1i(textureLocation, 0);
        glEnableVertexAttribArray(positionLocation);
        glVertexAttribPointer(positionLocation, 3, GL_FLOAT, false, 0, VERTEX_BUFFER);
        // draw
        glDrawElements(GL_TRIANGLES, 6, GL_UNSIGNED_SHORT, INDEX_BUFFER);
        glUseProgram(previousProgram);
    }

    public void drawDefault() {
        drawQuad(false);
    }

    /**
     * Locations are queried only after a successful link; otherwise they keep their old values and
     * program stays <= 0.
     */
    private void setupProgram(boolean drawShaderBySelf) {
        program = createProgram(drawShaderBySelf);
        if (program > 0) {
            positionLocation = glGetAttribLocation(program, "a_position");
            mvpLocation = glGetUniformLocation(program, "um4MVP");
            textureLocation = glGetUniformLocation(program, "u_texture");
        }
    }

    private int createProgram(boolean drawShaderBySelf) {
        int vs = compileShader(GL_VERTEX_SHADER, VERTEX_SHADER_SRC);
        int fs = compileShader(GL_FRAGMENT_SHADER, drawShaderBySelf ? "" : FRAGMENT_SHADER_SRC);
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vs);
            GLES20.glAttachShader(program, fs);
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                // 0 tells drawQuad to skip this frame and build the program again next time.
                GLES20.glDeleteProgram(program);
                program = 0;
            } else {
                // After a successful link the program keeps the compiled code, so the shader
                // objects can be deleted right away.
                GLES20.glDeleteShader(vs);
                GLES20.glDeleteShader(fs);
            }
        }
        return program;
    }

    private int compileShader(int shaderType, String shaderSrc) {
        int shader = glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, shaderSrc);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A failed compile deletes the shader and returns 0.
            if (compiled[0] == 0) {
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    public void readToPixelBuffer() {
        // The pack buffer is sized only once, at the first call, as width x height x 2 bytes for
        // RGB565; for example, 1280 x 720 gives 1,843,200 bytes.
        createPixelBuffer();
        if (pixelBuffer == -1) {
            return;
        }
        int[] fb = new int[1];
        glGetIntegerv(GL_FRAMEBUFFER_BINDING, fb, 0);
        final int previousBound = fb[0];
        // Reads come from this object's framebuffer whatever the caller had bound; the old binding
        // is saved above and restored at the end.
        glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
        GlBufferMapper.readBuffer(GLES30.GL_COLOR_ATTACHMENT0);
        // While a pixel pack buffer is bound, the read writes into that buffer from offset 0
        // instead of client memory. That is why the native read takes no destination pointer.
        glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
        // read pixels into bound [GL_PIXEL_PACK_BUFFER] buffer object
        FrameCapturer.glReadPixels(0, 0, getWidth(), getHeight(), GLES30.GL_RGB, GLES30.GL_UNSIGNED_SHORT_5_6_5);
        // Unbinding the pack buffer sends later reads by other code back to client memory.
        glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        // restore previous framebuffer binding
        glBindFramebuffer(GLES30.GL_FRAMEBUFFER, previousBound);
    }

    private void createPixelBuffer() {
        if (pixelBuffer == -1) {
            int[] buffers = new int[1];
            glGenBuffers(1, buffers, 0);
            pixelBuffer = buffers[0];
            glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
            int size = getWidth() * getHeight() * 2;
            // Null data only reserves storage; DYNAMIC_READ hints that GL writes the buffer and
            // the app reads it back repeatedly.
            glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, size, null, GLES30.GL_DYNAMIC_READ);
            glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        }
    }
}
