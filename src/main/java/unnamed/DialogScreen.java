/*
 * Queues up to five dialog pages in a ring of parallel slot arrays, written at writeIndex and read
 * at readIndex. Each page holds text, an image, or sprite items with counts. When update finds a
 * queued page while idle, it stops the game clock, saves the screen's labels and shows the page.
 * While active, key 21 advances through pages, and the saved labels are restored and the clock
 * restarted once the queue is empty. drawCurrent does the layout through the MessageBox methods,
 * then frees the slot, and paint draws the frame, icon and scroll bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements a dialog box
 */
public final class DialogScreen extends MessageBox {

        public DialogScreen(final GameScreen2 screen) {
            super(screen);
        }
                
        /**
         * Empties all five slots and both indexes and restarts the game clock. The labels held in
         * savedText and savedCaption are not put back here.
         */
        public final void reset() {            
            // Reset all references            
            for (int i = 0; i < 5; i++) {
                this.textIds[i] = -1;
                this.textLines[i] = null;
                this.images[i] = null;
                this.itemSets[i] = null;
                this.itemValues[i] = null;
            }                 
            this.writeIndex = 0;
            this.readIndex = 0;            
            GameScreen.setClockRunning(true);            
            this.active = false;           
        }
        
        /**
         * writeIndex advances after each add and wraps from 4 to 0, and readIndex == writeIndex
         * means nothing is queued. As a result, at most four unread pages can be told apart from
         * an empty queue.
         */
        public final void addText(final int textId, final char[][] textLines) {
            
            this.textIds[writeIndex] = textId;
            this.textLines[writeIndex] = textLines;
            if (writeIndex == 4) {
                this.writeIndex = 0;
            } else {
                this.writeIndex++;
            }            
        }
        
        /**
         * Queues a page with one sprite set and its count, each wrapped in a one-element array.
         * The slot's text id and lines are cleared.
         */
        public final void addItem(final int textId, final char[][] textLines, final SpriteSet item, final int count) {
            
            this.textIds[writeIndex] = -1;
            this.textLines[writeIndex] = null;
            this.itemSets[writeIndex] = new SpriteSet[1];
            this.itemSets[writeIndex][0] = item;
            this.itemValues[writeIndex] = new int[1];
            this.itemValues[writeIndex][0] = count;            
            if (writeIndex == 4) {
                this.writeIndex = 0;
            } else {
                this.writeIndex++;
            }            
        }
        
        /**
         * Stores the caller's arrays themselves, so items[i] pairs with counts[i], and later
         * changes made by the caller show on the page.
         */
        public final void addItems(final int textId, final char[][] textLines, final SpriteSet[] items, final int[] counts) {
            
            this.textIds[writeIndex] = -1;
            this.textLines[writeIndex] = null;
            this.itemSets[writeIndex] = new SpriteSet[1];
            this.itemSets[writeIndex] = items;
            this.itemValues[writeIndex] = new int[1];
            this.itemValues[writeIndex] = counts;
            if (writeIndex == 4) {
                this.writeIndex = 0;
            } else {
                this.writeIndex++;
            }            
        }
        
        /**
         * Lays out the page at readIndex in one of three ways: with an image, with sprite items,
         * or as text only. It then empties the slot, advances readIndex with the same wrap from 4
         * to 0 and marks the dialog active.
         */
        private void drawCurrent() {
            
            final char[] list;
            final char[][] desc;
            final Image img;

            // A text id of -1 means the page has no id text, so list stays null.
            list = this.textIds[this.readIndex] != -1 ? GameScreen.getTextChars(this.textIds[this.readIndex]) : null;
            if (this.images[readIndex] != null) {
                desc = this.textLines[readIndex];
                img = this.images[readIndex];                
                int imgWidth = 0;
                int imgHeight = 0;
                if (img != null) {
                    imgWidth = img.getWidth();
                    imgHeight = img.getHeight();
                }
                this.image = img;
                this.layoutText(list, desc, 23, this.icon.originY - 1, 150, 104, 1, imgWidth, imgHeight, 3);
                // place the image inside the box, alignment flags 3
                final int align = 3;
                this.imageX = new int[1];
                this.imageY = new int[1];
                final int w = img.getWidth();
                final int h = img.getHeight();
                // With align 3, none of bits 4, 8, 16 or 32 are set, so only the centring branches
                // run. For example, left 10, width 100 and a 20-pixel-wide image give imageX 50,
                // and imageY centres within the height minus twice the margin.
                if ((align & 4) != 0) {
                    this.imageX[0] = this.left + this.margin;
                }
                if ((align & 8) != 0) {
                    this.imageX[0] = this.left + this.width - this.margin - w;
                } else {
                    this.imageX[0] = this.left + this.width / 2 - w / 2;
                }
                if ((align & 0x10) != 0) {
                    this.imageY[0] = this.top + this.margin;
                }
                if ((align & 0x20) != 0) {
                    this.imageY[0] = this.top + (this.height - (this.margin << 1)) - h;
                } else {
                    this.imageY[0] = this.top + (this.height - (this.margin << 1) >> 1) - (h >> 1);
                }
            } else if (this.itemSets[readIndex] != null) {
                desc = this.textLines[readIndex];
                final SpriteSet[] set = this.itemSets[readIndex];
                final int[] values = this.itemValues[readIndex];
                // total width and highest item of the set
                int itemsWidth = 0;
                int itemsHeight = 0;
                // Each set contributes its originX as width and its originY as height. Null
                // entries are skipped.
                for (int i = 0; i < set.length; i++) {
                    if (set[i] != null) {
                        itemsWidth += set[i].originX;
                        if (set[i].originY > itemsHeight) {
                            itemsHeight = set[i].originY;
                        }
                    }
                }
                this.items = set;
                this.itemCounts = values;
                this.layoutText(list, desc, 23, this.icon.originY - 1, 150, 104, 1, itemsWidth, itemsHeight, 2);
                this.layoutItems(set, values, 2);
            } else {
                showText(list, this.textLines[this.readIndex], 3, this.icon.originY - 1, 170, 104, 1);
            }                
            // Clearing the shown slot frees it for a later add.
            this.textIds[this.readIndex] = -1;
            this.textLines[this.readIndex] = null;
            this.images[this.readIndex] = null;
            this.itemSets[this.readIndex] = null;
            this.itemValues[this.readIndex] = null;        
            if (this.readIndex == 4) {
                this.readIndex = 0;
            } else {
                this.readIndex++;
            }            
            this.active = true;
            setDelay(16);                    
            this.setPosition(GameScreen.playerName, GameScreen.currentStatus);
        }
        
        /**
         * Returns true while a page is showing or one has just been opened, and false when idle
         * with nothing queued. While active, key 21 asks nextPage to advance. When nextPage
         * reports true, the next queued page is drawn, or, if none remains, the dialog closes, the
         * clock restarts and the labels saved on opening come back.
         */
        @Override
        public final boolean update() {
            
            if (this.active) {
                if (this.screen.isKeyDown(21)) {                    
                    if (nextPage()) {
                        if (this.readIndex != this.writeIndex) {
                            drawCurrent();
                            if (this.hasNext()) {
                                this.screen.setLeftLabel(screen.getRightLabel2());
                            }
                            else {
                                this.screen.setLeftLabel(screen.getNextLabel());
                            }
                        } 
                        else {
                            GameScreen.setClockRunning(true);
                            this.active = false;
                            this.screen.setLeftLabel(this.savedText);
                            this.screen.setRightLabel(this.savedCaption);                        
                        }
                    } else if (this.hasNext()) {
                        this.screen.setLeftLabel(screen.getRightLabel2());
                    }
                }             
                return true;
            }
            // The labels are saved before drawCurrent runs so that closing can restore the labels
            // from before the dialog opened. The clock stays stopped while pages show.
            if (this.readIndex != this.writeIndex) {
                GameScreen.setClockRunning(false);
                this.savedText = this.screen.getLeftLabel2();
                this.savedCaption = this.screen.getRightLabel();
                drawCurrent();
                if (this.hasNext()) {
                    this.screen.setLeftLabel(screen.getRightLabel2());
                }
                else {
                    this.screen.setLeftLabel(screen.getNextLabel());
                }           
                return true;
            }
            return false;
        }
        
        /**
         * Draws nothing and returns false while hidden. An icon is drawn only for iconType 16 or
         * 32, each passing its own first argument to paintFrame, and the scroll bar is drawn only
         * when a scroll arrow exists.
         */
        @Override
        public final boolean paint(final Graphics graphics, final int mode) {
            
            if (this.visible) {                
                this.paintFrame(graphics);
                if (showIcons) {
                    if (this.icon != null) {
                        if (this.iconType == 16) {
                            this.icon.paintFrame(graphics, 8, 20, 0, false);
                        }
                        else
                        if (this.iconType == 32) {
                            this.icon.paintFrame(graphics, 7, 20, 0, false);
                        }
                    }           
                    if (scrollArrow != null) {
                        this.scrollArrow.draw(graphics, 20, 0);                
                        if (this.scrollBar != null) {
                            this.scrollBar.draw(graphics, 20, 0);
                        }
                    }
                }                                  
                return true;
            }
            return false;
        }
                
        // text items
        private int[] textIds = new int[5];        
        // list of char[]
        private char[][][] textLines = new char[5][][];     
        /**
         * A non-null entry sends drawCurrent down the image branch for that slot.
         */
        private Image[] images = new Image[5];
        // items
        private SpriteSet[][] itemSets = new SpriteSet[5][];
        private int[][] itemValues = new int[5][];
        
        // indexes
        private int readIndex, writeIndex;
        // dialog box active
        boolean active;        
        // saved text
        protected char[] savedText;
        // saved caption
        protected char[] savedCaption;
}
