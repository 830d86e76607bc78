/**
 * Draws a list with at most three visible labels, either centred or, when prices are given, with
 * prices right-aligned, and blinks the selected row. selectedMenu is the row within the window and
 * menuOffset the first label shown, so the chosen entry is their sum. Enter and cancel pass that
 * index and its label to the SubMenuControl. paint sets visibleMenuCount, which the down key
 * relies on, so paint must run before moves are handled.
 */
public class SubMenu {

    public int selectedMenu;

    private String[] menu;
    private int[] prices;
    private SubMenuControl callback;
    private int menuOffset,visibleMenuCount,yoffset;
    private Popstar popstar;
    private Sprite arrow;

    public SubMenu(Popstar popstar,Sprite arrow,
        SubMenuControl call,String[] menu,
        int[] prices,int yoffset) {
        this.popstar=popstar;
        callback=call;
        this.menu=menu;
        this.prices=prices;
        // The font's vertical offset is taken off once here and applies to every row.
        this.yoffset=yoffset-popstar.getFontVerticalOffset();
        this.arrow=arrow;
    }

    public void paint(javax.microedition.lcdui.Graphics g) {
        // Rows are 11 pixels apart and centred in a 55-pixel band: with three rows (55-33)/2=11,
        // so they sit at 11, 22 and 33 plus yoffset.
        int menuSpacing=11;
        com.nokia.mid.ui.DirectGraphics direct=
            com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);

        visibleMenuCount=menu.length;
        if (visibleMenuCount>3) {
            visibleMenuCount=3;
        }
        for (int i=0;i<visibleMenuCount;i++) {
            if (prices==null) {
                if (i!=selectedMenu) {
                    // Centred horizontally on the 96-pixel width.
                    g.drawString(
                        menu[i+menuOffset],
                        (96-g.getFont().stringWidth(
                        menu[i+menuOffset]))>>1,
                        menuSpacing*i+
                        (55-menuSpacing*
                        visibleMenuCount)/2+
                        yoffset,0);
                }
                else {
                    // Drawn only while the low 9 bits of the clock are under 256, so the selected
                    // row shows for 256 ms and hides for 256 ms; it blinks only if paint is called
                    // repeatedly.
                    if ((System.currentTimeMillis() &
                        511)<256) {
                        g.drawString(menu[i+menuOffset],
                            (96-g.getFont().stringWidth(
                            menu[i+menuOffset]))>>1,
                            menuSpacing*i+
                            (55-menuSpacing*
                            visibleMenuCount)/2+
                            yoffset,0);
                    }
                }
            }
            else {
                if (i!=selectedMenu) {
                    // Label at x=5, price right-aligned to end at x=92.
                    g.drawString(menu[i+menuOffset],
                        5,
                        menuSpacing*i+
                        (55-menuSpacing*
                        visibleMenuCount)/2+
                        yoffset,0);
                    g.drawString(String.valueOf(
                        prices[i+menuOffset]),
                        92-g.getFont().stringWidth(
                        String.valueOf(
                        prices[i+menuOffset])),
                        menuSpacing*i+
                        (55-menuSpacing*
                        visibleMenuCount)/2+
                        yoffset,0);
                }
                else {
                    if ((System.currentTimeMillis() &
                        511)<256) {
                        g.drawString(menu[i+menuOffset],
                            5,
                            menuSpacing*i+
                            (55-menuSpacing*
                            visibleMenuCount)/2+
                            yoffset,0);
                        g.drawString(String.valueOf(
                            prices[i+menuOffset]),
                            92-g.getFont().stringWidth(
                            String.valueOf(
                            prices[i+menuOffset])),
                            menuSpacing*i+
                            (55-menuSpacing*
                            visibleMenuCount)/2+
                            yoffset,0);
                    }
                }
            }
        }
        // Scroll arrows appear only for more than three labels: frame 1 at the bottom when more
        // follow, frame 0 at the top when some are scrolled off.
        if (menu.length>3) {
            if (menuOffset==0) {
                // Draw down arrow only
                arrow.setPosition(4,50);
                arrow.setFrame(1);
                arrow.paint(direct);
            }
            else if (menuOffset==menu.length-3) {
                // Draw up arrow only
                arrow.setFrame(0);
                arrow.setPosition(4,6);
                arrow.paint(direct);
            }
            else {
                // Draw both arrows
                arrow.setPosition(4,50);
                arrow.setFrame(1);
                arrow.paint(direct);
                arrow.setFrame(0);
                arrow.setPosition(4,6);
                arrow.paint(direct);
            }
        }
    }

    public void keyPressed(int key) {
        if (key==Popstar.KEY_ENTER) {
            callback.subMenuAction(this,selectedMenu+
                menuOffset,menu[selectedMenu+menuOffset]);
        }
        if (key==Popstar.KEY_CANCEL) {
            callback.subMenuCancel(this,selectedMenu+
                menuOffset,menu[selectedMenu+menuOffset]);
        }
        if (key==Popstar.KEY_UP) {
            // Up from the middle row scrolls the window while labels are hidden above, keeping the
            // selection in the middle; otherwise the selection moves up a row, and row 0 does
            // nothing.
            if (selectedMenu==1) {
                if (menuOffset==0) {
                    selectedMenu--;
                }
                else {
                    menuOffset--;
                    return;
                }
            }
            else if (selectedMenu==2) {
                selectedMenu--;
            }
        }
        else if (key==Popstar.KEY_DOWN) {
            // Down mirrors up: row 0 moves to row 1, and row 1 scrolls until the last label is
            // visible, then moves to row 2. With five labels, two presses on row 1 take menuOffset
            // to 2, and the next selects row 2, entry 4.
            if (selectedMenu<visibleMenuCount-1) {
                if (selectedMenu==1) {
                    if (menuOffset+visibleMenuCount==
                        menu.length) {
                        selectedMenu++;
                    }
                    else {
                        menuOffset++;
                    }
                }
                else if (selectedMenu==0) {
                    selectedMenu++;
                }
            }
        }
    }

}
