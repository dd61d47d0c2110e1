/*
 * A GL framebuffer, sized by prepare, drawn into between bind and unbind, and freed by delete.
 */
package cn.milalia.recorder.gl;

/** An offscreen framebuffer with a color texture, drawn into and then onto another one. */
public interface FrameBufferObject {

    int getWidth();

    int getHeight();

    int getTexture();

    void prepare(int width, int height);

    void delete();

    void bind();

    void unbind(FrameBufferObject previousFbo);
}
