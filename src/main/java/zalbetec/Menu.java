/*
 * A vertical pop-up menu whose rows each either open a nested Menu or trigger a numbered action.
 * Rows are filled by add calls. buildImage then renders the labels and borders once into a cached
 * sprite, plus a shade sprite for disabled rows. paint draws that cache and overlays a pulsing
 * highlight on the selected row. Navigation wraps and skips disabled rows, and current either
 * returns the selected child menu or runs its action against the screens held in Master's static
 * fields.
 */
package zalbetec;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

public class Menu
{
    /**
     * labels, children, enabled and actions are parallel arrays indexed by row, all sized count at
     * construction.
     */
    public String[] labels;

    public Menu[] children;

    public boolean[] enabled;

    public byte[] actions;

    public Menu parent = null;
    
    /**
     * The pulse components are scaled by Master.pulse in paint; the ARGB colours keep alpha in the
     * top byte.
     */
    public int count,
        selected = 0,
        width = 0,
        height = 0,
        lineHeight = 0,
        padding = 3,
        borderColor = 0xBB000000,
        highlightColor = 0x77000000,
        pulseRed = 0xCC,
        pulseGreen = 0x22,
        pulseBlue = 0x22;
    
    private SpriteSheet backImage = null,
        shadeImage = null;

    public boolean hideCursor = false,
        built = false;

    public Menu(int size)
    {
        count = size;

        labels = new String[count];

        enabled = new boolean[count];

        children = new Menu[count];

        actions = new byte[count];
    }

    /**
     * selected, enabled and actions are left unchanged, so selected must be reset to 0 before
     * refilling with add.
     */
    public final void clear()
    {
        for (int i = 0; i < count; i++)
        {
            labels[i] = null;

            children[i] = null;
        }

        parent = null;
    }

    /**
     * Each call fills the next row; more than count calls throw ArrayIndexOutOfBoundsException.
     * buildImage resets selected to 0, so all adds must come before it.
     */
    public final void add(String label, Menu nestedMenu, byte action)
    {
        // Non-indexed: Uses 'selected' as a counter when adding.
        labels[selected] = label;

        actions[selected] = action;

        children[selected] = nestedMenu;

        if (children[selected] != null)
        {
            children[selected].parent = this;
        }

        selected++;
    }

    /**
     * buildImage re-enables every row and resets the selection; only the selection is restored
     * here, so callers must reapply enabled flags afterwards.
     */
    public final void refresh()
    {
        int lastSelected = selected;

        buildImage();

        selected = lastSelected;
    }

    public final void buildImage()
    {
        built = false;

        width = 0;

        backImage = null;

        shadeImage = null;

        // Size the menu by finding the longest line.
        // Set label enabled values while we're at it.
        for (int index = 0; index < count; index++)
        {
            enabled[index] = true;

            if (BaseScreen.measureText(labels[index]) > width)
            {
                width = BaseScreen.measureText(labels[index]);
            }
        }

        width += (2 * padding);

        lineHeight = BaseScreen.font.frameHeight;

        // Each row is lineHeight plus padding above and below; for example, lineHeight 10, padding
        // 3 and 4 rows give 16 * 4 + 1 = 65 pixels.
        height = ((lineHeight + (2 * padding)) * count) + 1;

        selected = 0;

        backImage = new SpriteSheet(1, width, height);

        Graphics g = backImage.frameImages[0].getGraphics();

        DirectGraphics direct = DirectUtils.getDirectGraphics(g);

        direct.setARGBColor(highlightColor);

        g.fillRect(0, 0, width, height);

        direct.setARGBColor(borderColor);

        for (int index = 0; index < count; index++)
        {
            g.drawRect(0, 0, width - 1, lineHeight + (padding * 2));

            g.translate(padding, padding);

            BaseScreen.drawText(g, labels[index]);

            // The translate undoes the horizontal padding and moves down lineHeight + padding, so
            // with the earlier padding each row advances by lineHeight + 2 * padding.
            g.translate(-padding, lineHeight + padding);
        }

        backImage.storePixels();

        // One row's height minus one, inside the 1-pixel border on each side.
        shadeImage = new SpriteSheet(1, width - 2, (lineHeight + (padding * 2)) - 1);

        g = shadeImage.frameImages[0].getGraphics();

        g.setClip(0, 0, width, height);

        direct = DirectUtils.getDirectGraphics(g);

        direct.setARGBColor(0x77000000);

        // Trailing - 1 to slightly inset.
        g.fillRect(0, 0, width - 2, (lineHeight + (padding * 2)) - 1);

        shadeImage.storePixels();

        built = true;
    }

    public final void selectFirst()
    {
        // Auto-select the first enabled label.
        selected = 0;

        // Stops on the last row even if it is disabled, so selected is always a valid index.
        while (!enabled[selected] && selected < count - 1)
        {
            selected++;
        }
    }

    public final void selectPrevious()
    {
        int i = 0;

        // The i counter caps the search at count steps, so a menu with every row disabled ends one
        // full circle later instead of looping forever.
        do
        {
            i++;

            selected--;

            if (selected < 0)
            {
                selected = count - 1; // Wrap at the last label.
            }
        }
        while (!enabled[selected] && i < count);
    }

    public final void selectNext()
    {
        int i = 0;

        do
        {
            i++;

            selected++;

            if (selected >= count)
            {
                selected = 0; // Wrap at the first label.
            }
        }
        while (!enabled[selected] && i < count);
    }

    /**
     * Callers descend into the returned child, or stay on this menu after its action has run.
     */
    public final Menu current()
    {
        if (children[selected] != null)
        {
            return (children[selected]);
        }
        else
        {
            performAction();

            return this;
        }
    }

    public final void paint(Graphics g)
    {
        if (built)
        {
            if (backImage != null && shadeImage != null)
            {
                BaseScreen.pushOffset(g);

                // The factor (pulse / 2 + 128) / 256 runs from 0.5 to about 1; for red 0xCC (204),
                // pulse 0 gives 102 and pulse 255 gives 203.
                int red = pulseRed * (((Master.pulse / 2) + 128)) / 256;
                int green = pulseGreen * (((Master.pulse / 2) + 128)) / 256;
                int blue = pulseBlue * (((Master.pulse / 2) + 128)) / 256;

                g.setClip(0, 0, width, height);

                backImage.drawFrameAt(g, 0, 0, 0);

                for (int index = 0; index < count; index++)
                {
                    if (!enabled[index])
                    {
                        shadeImage.drawFrameAt(g, 0, 1, (index * (lineHeight + padding * 2)) + 1);
                    }
                }

                if (!hideCursor)
                {
                    // Packs opaque alpha with the pulsed components into one colour value.
                    g.setColor(0xFF000000 + (red * 65536) + (green * 256) + blue);

                    g.fillRect(1, (selected * (lineHeight + (padding * 2))) + 1, width - 2, (lineHeight + (padding * 2)) - 1);

                    // The selected label is redrawn over the opaque highlight, which covers the
                    // cached text.
                    g.translate(padding, (selected * (lineHeight + (padding * 2))) + padding);

                    BaseScreen.drawText(g, labels[selected]);

                    g.translate(-padding, 0);
                }

                BaseScreen.popOffset(g);
            }
        }
    }

    private void performAction()
    {
        switch(actions[selected])
        {
            case 1:
                Master.gameScreen.showMoveRange();
                break;
            case 2:
                Master.gameScreen.selectTarget();
                break;
            case 3:
                Master.gameScreen.rest();
                break;
            case 4:
                Master.gameScreen.restAll();
                break;
            case 5:
                Master.gameScreen.stopUnit();
                break;
            case 6:
                Master.gameScreen.showUnitInfo();
                break;
            case 7:
                // The selected row index itself becomes the campaign rank.
                CampaignScreen.rank = selected;
                Master.splashScreen.startTransition();
                break;
            case 8:
                Master.gameScreen.saveGame();
                break;
            case 9:
                // Reload re-reads the record; needsReload is cleared later by startGame.
                Master.loadGame();
                Master.needsReload = true;

                if (Master.gameScreen != null)
                {
                    Master.gameScreen.startTransition();
                }
                else
                {
                    Master.splashScreen.startTransition();
                }
                break;
            case 10:
                Master.instance.destroyApp(true);
                break;
            case 11:
                Master.gameScreen.surrender();
                break;
            case 12:
                Master.gameScreen.cancelState();
                break;
            case 13:
                Master.vibraOn = !Master.vibraOn;
                // refresh re-enables every row, so the load row's enabled flag is set again
                // afterwards from saveLoaded.
                Master.gameScreen.mainMenu.labels[3] = "vibra:" + (Master.vibraOn ? "on" : "off");
                Master.gameScreen.mainMenu.refresh();
                Master.gameScreen.mainMenu.enabled[1] = Master.saveLoaded;
                break;
        }
    }
}
