/**
 * Full-screen canvas for the startup sequence, drawn for a 96x65 screen. run shows the state 0
 * sprite for two seconds and the state 1 sprite for two more. Then, in state 2, it slides two
 * logos in over a background image, while paint draws whatever the current state selects.
 */
public class Splash extends com.nokia.mid.ui.FullCanvas {

    private Sprite splash,support,logo1,logo2;
    private javax.microedition.lcdui.Image bg;
    private boolean init=false;

    private int state;
    private int curFrame;

    public Splash() {
        // Screen resolution minimum: 96x65
        splash=Setup.getSprite("kiloosplash.kspr");
        support=Setup.getSprite("support.kspr");
        logo1=Setup.getSprite("logo1.kspr");
        logo2=Setup.getSprite("logo2.kspr");
        // Centred on 96x65: a sprite 80 wide gets x=(96-80)/2=8.
        splash.setPosition((96-splash.width)/2,
            (65-splash.height)/2);
        support.setPosition((96-support.width)/2,
            (65-support.height)/2);

        // If the image can't be loaded, bg stays null.
        try {
            bg=javax.microedition.lcdui.Image.
                createImage("/data/game1.png");
        }
        catch (Exception e) {
        }

        init=true;
    }

    public void paint(javax.microedition.lcdui.Graphics g) {
        if (!init) return;
        com.nokia.mid.ui.DirectGraphics direct=
            com.nokia.mid.ui.DirectUtils.getDirectGraphics(
            g);
        // Orange background
        g.setClip(0,0,96,65);
        g.setColor(255,135,0);
        g.fillRect(0,0,96,65);
        if (state==1) { // Draw support screen
            support.paint(direct);
        }
        else if (state==0) { // Draw splash screen
            splash.paint(direct);
        }
        else { // Draw Game
            g.drawImage(bg,0,0,g.TOP|g.LEFT);
            logo1.paint(direct);
            logo2.paint(direct);
        }
    }

    public void run() {
        // Display splash screen
        repaint();
        try {
            Thread.sleep(2000);
        }
        catch (Exception e) {
        }
        state=1;
        // Display support screen
        repaint();
        try {
            Thread.sleep(2000);
        }
        catch (Exception e) {
        }
        // Display Game logo
        state=2;
        curFrame=0;
        init=true;
        // Runs 90 steps of 3 with 20 ms sleeps; logo1 moves right from x=-128 and logo2 left from
        // x=128, both held at 0 once curFrame passes 128. At 60 they sit at -68 and 68.
        while (curFrame<270) { // Animate
            curFrame+=3;
            int v=-128+curFrame;
            if (v>0) v=0;
            logo1.setPosition(v,23);
            v=128-curFrame;
            if (v<0) v=0;
            logo2.setPosition(v,32);
            repaint();
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
            }
        }
    }

    public void destroy() {
        splash=null;
        support=null;
        bg=null;
        logo1=null;
        logo2=null;
    }

    protected void keyPressed(int key) {
        // Skips the rest of the logo animation; a press during the two still screens is undone
        // when curFrame is reset to 0 before the loop.
        curFrame=10000;
    }

}
