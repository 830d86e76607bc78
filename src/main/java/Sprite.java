/**
 * Holds a sprite's frames as arrays of 16-bit 4444 pixels together with its position and current
 * frame, and draws the current frame through the Nokia DirectGraphics API.
 */
public class Sprite {

    public int width,height,physicalWidth;
    public int positionX,positionY,curFrame;
    public int frameCount;
    public short pixels[][];

    public Sprite() {
    }

    /**
     * The copy shares the pixel arrays; its position and frame start at 0.
     */
    public Sprite(Sprite sprite) {
        this.pixels=sprite.pixels;
        this.frameCount=sprite.frameCount;
        this.width=sprite.width;
        this.height=sprite.height;
    }

    public void setPosition(int x,int y) {
        this.positionX=x;
        this.positionY=y;
    }

    public void setFrame(int frame) {
        this.curFrame=frame;
    }

    public void paint(com.nokia.mid.ui.DirectGraphics g) {
        // 4444 ARGB pixel format, no manipulation
        g.drawPixels(pixels[curFrame],true,0,width,
            positionX,positionY,width,height,
            0,
            4444);
    }

}
