package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {

	private static boolean showResumeNotice = false;

	private int[] codeBuffer;

	private boolean dirty;

	private volatile boolean running;

	private Thread gameThread;

	private int playingIndex;

	private String[] menuLabels;

	private Player player;

	private Object playerLock;

	private char[][] textLines;

	private int elapsedTicks;

	private int frameTimer;

	private StringBuffer textBuffer;

	private TextRenderer font2;

	private final Object lock;

	private char[] statusText;

	private char[] hintText;

	private short[] cellData;

	private int cellStride;

	private Menu currentMenu;

	private Menu activeCursor;

	private int screenId;

	private int inputMode;

	public DialogScreen overlay;

	private DialogScreen dialogBox;

	private char[][] extraLines;

	private int selectedRow;

	private Image background;

	private boolean animated;

	private SpriteSet bonusScene;

	private int freeHeight;

	private int lastLaneIndex;

	private TileMap bgMap;

	private int bgHeight;

	private TextRenderer font;

	private Image backgroundImage;

	private Image cachedImage;

	private Image backgroundImage2;

	/**
	 * While showResumeNotice is set, only the notice is drawn, and paint returns before taking
	 * lock.
	 */
	public final void paint(Graphics g) {

		if (showResumeNotice) {
			Font su = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			Font old = g.getFont();
			g.setFont(su);
			String notice[] = { "Press 5 to Continue",
					"Appuie sur 5 pour continuer", "Premi 5 per continuare",
					"Dr\u00fccke 5 zum Fortfahren", "Pulsa 5 para continuar" };

			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			// Truncating division: with a 208-pixel canvas and a 13-pixel font, 208 / 65 = 3, plus
			// 26, gives a start of 29.
			int startY = getHeight()
					/ (g.getFont().getHeight() * notice.length) + (g.getFont().getHeight() << 1);

			for (int i = 0; i < notice.length; i++) {
				// all lines share the left edge of the centred second line
				g.drawString(notice[i],
						(getWidth() >> 1) - (g.getFont().stringWidth(notice[1]) >> 1),
						startY, Graphics.TOP | Graphics.LEFT);
				// The step uses the default font's height plus 5, not the small font just set.
				startY += 5 + Font.getDefaultFont().getHeight();
			}
			g.setFont(old);
			return;
		}

		// The rest of the drawing holds lock, so it is serialised with any other code
		// synchronising on it.
		synchronized (lock) {

			int phase;
			switch (phase = getPhase()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 11: {
				if (phase != 1) {
					g.setColor(0x4A247E);
					// Layout is fixed to a 176 x 208 canvas throughout.
					g.fillRect(0, 0, 176, 208);
				} else {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, 176, 208);
					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 88, 104, Graphics.VCENTER
								| Graphics.HCENTER);
					}
				}

				int bar;
				// -4096 means there is no progress to show
				if ((bar = getEventId()) != -4096) {
					if (phase != 1) {
						char[] txt = getPageChars(0);
						g.setColor(0x0);
						font.drawChars(g, txt, 0, txt.length, 88
								- font.stringWidth(txt, 0, txt.length) / 2,
								176 - 2 * font.height, Graphics.TOP
										| Graphics.LEFT);
					}
					g.setColor(0x000000);
					g.drawRect(26, 177, 123, 8);

					// The bar value is 12-bit fixed point, so 4096 fills the full 120 pixels
					// inside the 123-pixel outline. For example, bar 2048 gives 491520 * 2048 >>
					// 12 = 245760, then >> 12 = 60 pixels. The long product keeps values above
					// 4096 from overflowing int.
					g.setColor(0xAB0009);
					// fixed point: 491520 is 120 << 12
					g.fillRect(28, 179, (int) ((long) 491520 * bar >> 12) >> 12, 5);
				}
				break;
			}
			case 5:
			case 6:
			case 7:
			case 12: {
				Menu menu = currentMenu;
				int screenId = this.screenId;

				g.setClip(0, 0, 176, 208);
				int menuStyle = menu.getStyle();
				int gameClass = menu.getState()[1];

				// Flag 32768 skips the background layer entirely.
				if (!GreenChallenge.hasFlag(32768, gameClass)) {
					g.setClip(0, 0, 176, 208);
					if (screenId == 5) {
						g.setColor(0x551E65);
						g.fillRect(0, 0, 176, 208);

						g.drawImage(this.backgroundImage2, 88, 104,
								Graphics.VCENTER | Graphics.HCENTER);
					} else if (screenId == 8) {
						if (bgMap != null) {
							bgMap.draw(g, 0, 0);
						}
					} else if (screenId == 9) {
						int[] b = { 8, 6, 4 };
						int[] c = { 7, 5, 3 };
						// Maps bgHeight 1..176 onto indexes 0..2. For example, bgHeight 100 gives
						// 3 * 99 / 176 = 1, selecting 6; bgHeight 0 truncates toward zero to index
						// 0.
						int bgParam = b[b.length * (this.bgHeight - 1) / 176];
						int rowHeight = this.bonusScene.getHeight(bgParam);
						// rowHeight must be positive or this loop never ends.
						for (int starY = 0; starY < 208; starY += rowHeight) {
							bonusScene.draw(g, bgParam, this.bgHeight, starY, false);
						}
						int frm = c[c.length * (this.bgHeight - 1) / 176];
						int frmHeight = this.bonusScene.getHeight(frm);

						bonusScene.draw(g, frm, this.bgHeight, 208 - frmHeight / 2,
								false);
						// Each paint scrolls left by one tile width, so bgMap must be non-null on
						// screen 9. Once the position passes below zero it restarts at 176 and the
						// scene switches to 8.
						this.bgHeight -= bgMap.tileWidth;
						if (this.bgHeight < 0) {
							this.bgHeight = 176;
							changeScene(8);
						}
					} else if (screenId == 6) {
						drawHud(g, false, false);
					} else if (screenId == 7) {
						drawHud(g, true, true);
						overlay.paint(g, 0);
					} else {
						drawHud(g, false, false);
					}
				}
				int simpleTextY = 20;
				if (GreenChallenge.hasFlag(2048, gameClass)) {
					if (cachedImage != null) {
						g.drawImage(cachedImage, 88, 208 - cachedImage.getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
					}
				}

				switch (menuStyle) {
				case 1:
				case 4:
				case 8:
				case 128: {
					if (screenId == 1) {
						simpleTextY += 20;
					}

					if (menu.getTitle() != null) {

						g.setColor(0x0);
						int crop;
						// Flag 1024 leaves the extra 384 bits out of the anchor passed to
						// font.drawChars.
						if (GreenChallenge.hasFlag(1024, gameClass)) {
							crop = 0;
						} else {
							crop = 384;
						}
						for (int i = 0; i < menu.getTitle().length; i++) {
							font.drawChars(g, menu.getTitle()[i], 0,
									menu.getTitle()[i].length, 88, simpleTextY, 0x11 | crop);
							simpleTextY += font.height + 3;
						}
					}

					if (GreenChallenge.hasFlag(65536, gameClass)) {
						simpleTextY += dialogBox.frame.height + 3;
					}

					if (menu.getItems() != null) {
						// vertical menu
						int freeHeight = this.freeHeight;
						int startY = simpleTextY;
						int lineHeight = font.height;
						// Each row costs lineHeight plus a 3-pixel gap, except the last, which has
						// no gap. With freeHeight 120 and lineHeight 12, 123 / 15 = 8 rows fit,
						// using 8 * 15 - 3 = 117 pixels.
						int visibleItems = (freeHeight + 3) / (lineHeight + 3);
						int labels = menu.getLineCount();
						int freeHeightNeeded = visibleItems * (lineHeight + 3) - 3;
						int startPoint = startY;
						int minIdx = 0;
						int scrollFull = 0;
						int maxIdx = 0;
						boolean left = false;
						boolean right = false;
						int itemStyle = menu.getStyle();
						char[][][] items = menu.getItems();
						if (itemStyle != 128) {
							if (labels > visibleItems) {
								int col_item = menu.getState()[7];
								int startAxis = (lineHeight + 3) * col_item;
								right = true;
								left = true;
								minIdx = 0;
								scrollFull = visibleItems;
								maxIdx = labels;
								// The list scrolls only once the selected row's top passes half
								// the free height. The first row is then chosen to centre the
								// selection, clamped so the last page stays full, and the pixel
								// offset is clamped to maxV.
								if (startAxis > freeHeight / 2) {
									int firstRow;
									minIdx = Math.min(firstRow = col_item - visibleItems / 2,
											labels - visibleItems);
									int offset = (lineHeight + 3) * firstRow
											+ (items[menu.getState()[2]].length - 1)
											* (lineHeight + 3) / 2;
									int maxV = (labels - visibleItems)
											* (lineHeight + 3);
									if (offset < maxV) {
										startPoint -= offset;
									} else {
										startPoint -= maxV;
									}
								}
							}
						} else {
							minIdx = getScrollStart();
							scrollFull = getVisibleCount();
							maxIdx = getScrollTotal();
							// scroll offset stored for the current table cell
							int cell = this.cellStride * 7;
							startPoint -= this.cellData[cell] * this.cellData[cell + 3];
							left = !isAtTop();
							right = !isAtBottom();
						}
						int availWidth = 174;
						if (left || right) {// scrolling
							// Reserves lastLaneIndex + 3 pixels on the right for the scroll bar
							// when either arrow shows.
							availWidth = 174 - (lastLaneIndex + 3);
						}
						int idx;
						if (!left && !right) {
							int yHeight = labels * (lineHeight + 3) - 3;

							if (GreenChallenge.hasFlag(65536, menu.getState()[1])) {
								// With flag 65536 the spare height is split in thirds rather than
								// halves.
								idx = (freeHeight - yHeight) / 3;
							} else {
								idx = (freeHeight - yHeight) / 2;
							}
						} else {
							idx = (freeHeight - freeHeightNeeded) / 2;
						}
						int itemY = startPoint + idx;
						g.clipRect(1, startY + idx, availWidth,
								freeHeightNeeded);
						int textStartX = 1 + availWidth / 2;
						for (int column = 0; column < items.length; column++) {
							// Only styles 1, 4 and 8 highlight the row chosen by state[2].
							boolean selected = menu.getState()[2] == column
									&& (itemStyle == 1 || itemStyle == 4 || itemStyle == 8);
							if (itemStyle == 128) {
								// selectedRow is one-based here, so 0 highlights no row.
								selected = column == selectedRow - 1;
							}
							int maxw = 0;
							for (int i = 0; i < items[column].length; i++) {
								maxw = Math.max(maxw, font.stringWidth(items[column][i],
										0, items[column][i].length));
							}

							int x0 = 0;
							if (menu.getState()[0] == 12) {
								x0 = GameScreen.sprites.getWidth(28);
							}

							if (selected) {

								int itemH = lineHeight;
								int itemW = maxw + 30;
								int ty = itemY;
								g.setColor(0x5A4D88);
								for (int i = 0; i < items[column].length; i++) {
									g.fillRect(textStartX - itemW / 2 + x0 / 2,
											ty, itemW, itemH);
									ty += lineHeight;
								}
							}
							g.setColor(0);
							int nowy = itemY;
							for (int i = 0; i < items[column].length; i++) {
								// Sprite 28 is drawn only for columns whose bit in
								// grantedAchievements is clear; x0 shifts the text right by half
								// its width to make room.
								if (menu.getState()[0] == 12
										&& (GameScreen.grantedAchievements & 1 << column) == 0) {
									GameScreen.sprites.draw(g, 28, 1 + x0 / 2, nowy + lineHeight / 2,
											false);
								}
								font.drawChars(g, items[column][i], 0,
										items[column][i].length, textStartX + x0
												/ 2, nowy, Graphics.TOP
												| Graphics.HCENTER);
								nowy += lineHeight;
							}
							// Lines inside one item are packed at lineHeight, while items are
							// spaced by lineHeight + 3 per line.
							itemY += items[column].length * (lineHeight + 3);
						}
						// Undoes the clipRect narrowing before the bar and later layers are drawn.
						g.setClip(0, 0, 176, 208);
						if (GreenChallenge.hasFlag(16384, menu.getState()[1])) {
							maxIdx = 0;
						}
						g.setColor(0);
						drawLabelsAndBar(g, availWidth + 1 + 3, startY,
								lastLaneIndex, freeHeight, left,
								right, minIdx, scrollFull, maxIdx);
					}

					if (GreenChallenge.hasFlag(8192, gameClass)) {
						g.setColor(0x0);
						int headerY = simpleTextY + (this.freeHeight + 3);
						drawTextLines(g, extraLines, 0, extraLines.length,
								font, 88, headerY, 3, 273);
					}
					break;
				}

				case 2:
				case 256: {
					g.setColor(0);
					char[][] titleLines;
					if ((titleLines = menu.getTitle()) != null) {
						int crop;
						if (GreenChallenge.hasFlag(1024, gameClass)) {
							crop = 0;
						} else {
							crop = 384;
						}
						if (screenId == 8) {
							simpleTextY = 20 + (font.height >> 1);
						}
						for (int i = 0; i < titleLines.length; i++) {
							if (screenId == 8) {
								font.drawChars(g, titleLines[i], 0, titleLines[i].length,
										88 + bgMap.tileWidth / 2, simpleTextY, 145);
							} else {
								font.drawChars(g, titleLines[i], 0, titleLines[i].length,
										88, simpleTextY, 0x11 | crop);
							}
							simpleTextY += font.height + 3;
						}
						if (screenId == 8) {
							simpleTextY += font.height >> 1;
						}
					}
					if (GreenChallenge.hasFlag(65536, gameClass)) {
						simpleTextY += dialogBox.frame.height + 3;
					}
					boolean l = !isAtTop();
					boolean r = !isAtBottom();
					// Never shows more rows than the first item has lines.
					int visibleCount = Math.min(menu.getItems()[0].length, getVisibleCount());
					int topY = simpleTextY;
					int maxw = 174;
					if (l || r) {
						maxw = 174 - (lastLaneIndex + 3);
					}
					int freeHeight = this.freeHeight;
					int centerY = simpleTextY + freeHeight / 2;
					int from;
					int to = (from = getScrollStart()) + visibleCount;
					if (screenId == 8) {
						int bw = GameScreen.sprites.getWidth(0);
						drawTextLines(g, menu.getItems()[0], from, to, font,
								1 + bgMap.tileWidth + bw, centerY, 3, 6);
						GameScreen.sprites.draw(g, 0,
								1 + bgMap.tileWidth + bw / 2, 104, false);
						GameScreen.sprites.draw(g, 1, maxw
								+ 1 - bw / 2, 104, false);
					} else {
						drawTextLines(g, menu.getItems()[0], from, to, font,
								1 + maxw / 2, centerY, 3, 3);
						if (screenId == 13) {
							int bw = GameScreen.sprites.getWidth(0);
							GameScreen.sprites.draw(g, 0, 1 + bw / 2, 104, false);
							GameScreen.sprites.draw(g, 1, maxw + 1 - bw / 2, 104, false);
						}
					}
					int total;
					if (GreenChallenge.hasFlag(16384, gameClass)) {
						total = 0;
					} else {
						total = getScrollTotal();
					}
					// The bar starts one font height lower and is two font heights shorter than
					// the text area.
					drawLabelsAndBar(g, maxw + 1 + 3, topY + font.height,
							lastLaneIndex, freeHeight - 2 * font.height, l, r,
							from, visibleCount, total);
					break;
				}

				case 16:
				case 32: {
					int bgColor;
					Image im;
					if (menuStyle == 32) {
						bgColor = 0xFFFFFF;
						im = background;
					} else {
						bgColor = 0xFFFFFF;
						im = null;
					}
					g.setColor(bgColor);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(im, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
					if (this.animated) {
						g.setColor(0);
						int textY = 208 - 2 * font.height * menu.getItems()[0].length;
						int from;
						int to = (from = getScrollStart()) + getVisibleCount();
						drawTextLines(g, menu.getItems()[0], from, to, font,
								88, textY, 3, 17);
					}
					break;
				}

				case 64: {
					if (this.animated) {
						g.setColor(0);
						int from;
						int to = (from = getScrollStart()) + getVisibleCount();
						drawTextLines(g, menu.getItems()[0], from, to, font,
								88, 114, 3, 17);
					}
					break;
				}
				default:
					break;
				}
				this.dialogBox.paint(g, 0);
				drawOverlay(g);
				drawMessages(g, statusText, hintText);
				break;
			}
			case 8:
				switch (this.inputMode) {
				case 1:
					drawState(g);
					drawMessages(g, statusText, hintText);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// && binds before ||, so a non-null first line enters this block even when font2 is
			// null; only the third line alone is gated on font2.
			if (textLines[0] != null || textLines[2] != null && font2 != null) {
				g.setClip(0, 0, 176, 208);
				int textHeight = font2.height + 1;
				int yDraw = 0;
				// Rows advance even when a line is null, so each of the three keeps a fixed
				// position; text sits on a magenta strip as wide as the text.
				for (int i = 0; i < 3; i++) {
					char[] txt;
					if ((txt = textLines[i]) != null) {
						int drawW = font2.stringWidth(txt, 0, txt.length);

						g.setColor(0xFF00FF);
						g.fillRect(0, yDraw, drawW, textHeight);

						g.setColor(0);
						font2.drawChars(g, txt, 0, txt.length, 0, yDraw, Graphics.TOP | Graphics.LEFT);
					}
					yDraw += textHeight;
				}
			}

		}
	}


}
