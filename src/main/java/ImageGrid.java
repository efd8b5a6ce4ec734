/*
 * Draws a scrollable grid of image tiles or text labels, with optional wrapped caption lines and a
 * background panel, and moves a focus cursor through it. A constructor stores the items and sizes
 * the layout through configure; paint draws the rows from scrollRow on, and handleKey moves
 * focusIndex and scrollRow and reports selections and edge hits to MainMidlet.screen.onMenuSelect.
 * The static activeGrid marks the one grid whose focus frame is drawn, and activate sets it. Sizes
 * read shared GameScreen state such as screenState, screenWidth and font, so they depend on that
 * state when each method runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageGrid {
	public Image[] images;
	public String[] labels;
	public int originX;
	public int originY;
	/**
	 * Index of the first row drawn; paint and the up and down keys keep it in step with
	 * focusIndex.
	 */
	int scrollRow;
	public int visibleRows;
	public int columns;
	int rowCount;
	public int itemCount;
	/**
	 * Linear cell index (row * columns + col); -1 means nothing focused until reset sets it to 0.
	 */
	int focusIndex;
	/**
	 * The one grid that draws a focus frame, shared by all instances; activate replaces it.
	 */
	static ImageGrid activeGrid;
	/**
	 * A value of 1 centers each label across the whole grid width instead of placing it at its
	 * tile's left edge.
	 */
	public byte labelAlign;
	boolean visible;
	public boolean enabled;
	public boolean showBackground;
	public String[] captions;
	int captionColor;
	/**
	 * Per-image codes passed to colorForCode for a small accent swatch; indexed like images.
	 */
	public byte[] cellColorCodes;
	/**
	 * When set, focus stops at grid edges and sends edge events instead of wrapping around.
	 */
	boolean clampEdges;
	/**
	 * Grows by 70 per paint and returns to 0 once past 10000, which happens after 143 paints; it
	 * drives the pulsing highlight.
	 */
	int animTick;
	/** 每个绘制单元的余量 */
	int borderInset;
	/**
	 * Vertical slide in pixels subtracted from every tile y; animateScroll raises it until a whole
	 * row has passed.
	 */
	int pixelOffset;
	public String[] tooltips;
	/**
	 * Per-row tile bounds; when set, paint indexes them by row, not by cell, so each needs an
	 * entry for every drawn row.
	 */
	int[] xPositions;
	int[] yPositions;
	int[] widths;
	int[] heights;
	public int itemWidth;
	public int itemHeight;
	boolean pulseHighlight;
	public boolean clipToBounds;
	boolean autoCenter;

	public ImageGrid(String caption, String[] arrayLabels, int x, int y, int visibleRows, int columns,
					 int itemWidth) {
		this.enabled = true;
		this.showBackground = true;
		this.captions = null;
		this.captionColor = 7500402;
		this.borderInset = 2;
		this.focusIndex = -1;
		this.autoCenter = true;
		this.labels = arrayLabels;
		int labelCount;
		if (this.labels == null) {
			labelCount = 0;
		} else {
			labelCount = this.labels.length;
		}
		// configure overwrites itemWidth with 35, so the caller's width is applied only after it,
		// before the caption is wrapped to the grid width.
		this.configure(labelCount, x, y, visibleRows, columns);
		this.itemWidth = itemWidth;
		if (caption != null) {
			this.captions = GameScreen.wrapText(caption, this.getGridWidth());
		}

		// Focus goes to cell 0, and activate makes this the active, visible grid, centered
		// horizontally when autoCenter is on.
		this.reset();
		this.activate();
	}

	public ImageGrid(Image[] buttonImages, int x, int y, int visibleRows, int columns) {
		this.enabled = true;
		this.showBackground = true;
		this.captions = null;
		this.captionColor = 7500402;
		this.borderInset = 2;
		this.focusIndex = -1;
		this.autoCenter = true;
		this.images = buttonImages;
		// This path neither resets focus nor activates, so focusIndex stays -1.
		this.configure(this.images.length, x, y, visibleRows, columns);
	}

	public final void centerX() {
		// Example: a screen 240 wide and a grid width of 113 give originX = 127 / 2 = 63.
		this.originX = (GameScreen.screenWidth - this.getGridWidth()) / 2;
	}

	public final void centerY() {
		this.originY = (GameScreen.screenHeight - this.getGridHeight()) / 2;
	}

	public final void setCellBounds(int[] xPositions, int[] yPositions, int[] widths, int[] heights) {
		this.xPositions = xPositions;
		this.yPositions = yPositions;
		this.widths = widths;
		this.heights = heights;
	}

	private int getGridWidth() {
		// The extra 8 pixels cover the 7-pixel left inset of tiles plus a margin; 3 columns of 35
		// give 113.
		return this.itemWidth * this.columns + 8;
	}

	/**
	 * Caption lines count 24 pixels in screenState 101 and 22 otherwise; 4 rows of 26 with 2
	 * captions give 104 + 44 + 22 = 170.
	 */
	private int getGridHeight() {
		int captionHeight = 0;
		if (this.captions != null) {
			if (GameScreen.screenState == 101) {
				captionHeight = this.captions.length * 24;
			} else {
				captionHeight = this.captions.length * 22;
			}
		}

		return this.itemHeight * this.visibleRows + captionHeight + 22;
	}

	/**
	 * Every item starts 35 wide, and the item height is chosen from screenState at the time of the
	 * call.
	 */
	private void configure(int itemCount, int x, int y, int visibleRows, int columns) {
		this.originX = x;
		this.originY = y;
		this.visibleRows = visibleRows;
		this.columns = columns;
		this.itemWidth = 35;
		if (GameScreen.screenState == 101) {
			this.itemHeight = 33;
		} else {
			this.itemHeight = 26;
		}

		this.itemCount = itemCount;
		// Ceiling division: 7 items in 3 columns give 2, then 2 * 3 = 6 < 7 bumps it to 3. A
		// columns value of 0 throws ArithmeticException here.
		this.rowCount = this.itemCount / this.columns;
		if (this.rowCount * this.columns < this.itemCount) {
			++this.rowCount;
		}

	}

	public final void reset() {
		this.scrollRow = 0;
		this.focusIndex = 0;
	}

	/**
	 * Event 0 is a selection, -1 a left-edge hit and -2 a right-edge hit, as sent by handleKey.
	 */
	private void notifySelection(int event, int index) {
		MainMidlet.screen.onMenuSelect(this, event, index);
	}

	public final void activate() {
		activeGrid = this;
		this.setVisible(true);
	}

	public final void setVisible(boolean visible) {
		// Recentring happens on every call, including when the grid is being hidden.
		if (this.autoCenter) {
			this.centerX();
		}

		this.visible = visible;
	}

	public final boolean isActive() {
		return activeGrid == this;
	}

	/**
	 * Codes 1 to 4 map to fixed RGB values; any other code returns the default, which paint treats
	 * as "no swatch".
	 */
	public static int colorForCode(int colorCode) {
		switch (colorCode) {
			case 1:
				return 3440418;
			case 2:
				return 255;
			case 3:
				return 16776960;
			case 4:
				return 12453639;
			default:
				return 16777215;
		}
	}

	public final void paint(Graphics graphics) {
		if (this.visible) {
			this.animTick += 70;
			if (this.animTick > 10000) {
				this.animTick = 0;
			}

			int captionHeight;
			if (this.captions == null) {
				captionHeight = 0;
			} else {
				// Five pixels of padding plus 22 per line push the tiles below the caption; this
				// differs from getGridHeight, which also uses 24 per line in state 101.
				captionHeight = 5 + 22 * this.captions.length;
			}

			if (this.showBackground) {
				byte panelPadding = 8;
				// A grid with no rows, no columns or no labels gets a slightly shorter panel.
				if (this.visibleRows == 0 || this.columns == 0 || this.labels == null) {
					panelPadding = 6;
				}

				if (GameScreen.screenState != 104 && GameScreen.screenState != 101) {
					MainMidlet.screen.drawPanel(graphics, this.originX - 1, this.originY - 1, 7 + this.itemWidth * this.columns + 7,
							this.itemHeight * this.visibleRows + panelPadding + captionHeight + 8, false);
				} else {
					int menuBgWidth = GameScreen.menuBgImage.getWidth();

					// In screenStates 101 and 104 no panel is drawn; the menu background image is
					// drawn once per main menu item, 34 pixels apart, centered on screen.
					for (int r = 0; r < GameScreen.mainMenuItems.length; ++r) {
						graphics.drawImage(GameScreen.menuBgImage, (GameScreen.screenWidth - menuBgWidth) / 2,
								(GameScreen.screenHeight - 104 - 45) / 2 + 34 * r + 47, 20);
					}
				}
			}

			if (this.captions != null) {
				for (int line = 0; line < this.captions.length; ++line) {
					// Each caption line is drawn first in color 0 two pixels lower, then in
					// captionColor on top, giving a drop shadow.
					graphics.setColor(0);
					graphics.drawString(this.captions[line], this.originX + 8, this.originY + line * 22 + 4, 20);
					graphics.setColor(this.captionColor);
					graphics.drawString(this.captions[line], this.originX + 8, this.originY + line * 22 + 2, 20);
				}
			}

			if (this.clipToBounds) {
				// The clip is inset 3 pixels so rows slid by pixelOffset are cut off at the grid
				// frame.
				graphics.setClip(this.originX + 3, this.originY + 3, this.getGridWidth() - 6, this.getGridHeight() - 6);
			}

			for (int row = this.scrollRow; row < this.scrollRow + this.visibleRows; ++row) {
				for (int col = 0; col < this.columns; ++col) {
					int tileX = this.originX + this.itemWidth * col;
					int tileY = this.originY + this.itemHeight * (row - this.scrollRow);
					int gridIndex = row * this.columns + col;
					// Holds the accent color in the image pass and is reused as the label's
					// horizontal offset in the label pass.
					int accentColor = -1;
					if (this.images != null && gridIndex < this.images.length) {
						if (this.cellColorCodes != null) {
							accentColor = colorForCode(this.cellColorCodes[gridIndex]);
						}

						// Without per-row bounds, tiles sit on a regular grid from the origin,
						// shifted 7 right and 8 down, with a filled backdrop smaller by
						// borderInset.
						if (this.xPositions == null) {
							graphics.setColor(3473408);
							graphics.fillRect(tileX + 7, tileY + captionHeight - this.pixelOffset + 8,
									this.itemWidth - this.borderInset, this.itemHeight - this.borderInset);
							if (this.images[gridIndex] != null) {
								GameScreen.drawImageAt(graphics, this.images[gridIndex], tileX + (this.itemWidth -
										this.images[gridIndex].getWidth() - 1) / 2 + 7, tileY + captionHeight -
										this.pixelOffset + (this.itemHeight - this.images[gridIndex].getHeight() - 1) /
										2 + 8);
								graphics.setColor(accentColor);
								// The -1 of an absent code table and the default of colorForCode
								// both fail this test, so only codes 1 to 4 get a 3x3 swatch near
								// the image's top-left.
								if (accentColor > 0 && accentColor != 16777215) {
									int swatchX = tileX + 8 + (this.itemWidth - this.images[gridIndex].getWidth
											() - 1) / 2;
									int swatchY = tileY + captionHeight - this.pixelOffset + 10 + (this.itemHeight -
											this.images[gridIndex].getHeight() - 1) / 2;
									graphics.fillRect(swatchX, swatchY, 3, 3);
								}
							}

							// Only the active grid shows a focus frame, so an inactive grid keeps
							// its focusIndex without showing it.
							if (this.focusIndex == gridIndex && activeGrid == this) {
								if (this.pulseHighlight) {
									// The red and green channels both follow animTick modulo 255,
									// so the frame fades in and out while animTick runs.
									graphics.setColor(this.animTick % 255, this.animTick % 255, 0);
								} else {
									graphics.setColor(16776960);
								}

								graphics.drawRoundRect(tileX + 6, tileY + captionHeight - this.pixelOffset + 7,
										this.itemWidth - 1, this.itemHeight - 1, 3, 3);
							}
						} else {
							if (this.images[gridIndex] != null) {
								// With per-row bounds, the image is centered in that row's
								// rectangle and shifted 30 pixels right.
								GameScreen.drawImageAt(graphics, this.images[gridIndex], this.xPositions[row] + 30 + (this
										.widths[row] - this.images[gridIndex].getWidth() - 1) / 2 + 1, this
										.yPositions[row] + (this.heights[row] - this.images
										[gridIndex].getHeight()) / 2 + 1);
								graphics.setColor(accentColor);
								if (accentColor > 0 && accentColor != 16777215) {
									graphics.fillRect(
											this.xPositions[row] + 30 + (this.widths[row] - this
													.images[gridIndex].getWidth() - 1) / 2 + 4, this.yPositions
													[row] + (this.heights[row] - this.images
													[gridIndex].getHeight()) / 2 + 6, 3, 3);
								}
							}

							if (this.focusIndex == gridIndex && activeGrid == this) {
								if (this.pulseHighlight) {
									graphics.setColor(this.animTick % 255, this.animTick % 255, 0);
									graphics.drawRoundRect(this.xPositions[row] + 30 - 1, this.yPositions
											[row], this.widths[row] + 2, this.heights[row] +
											2, 3, 3);
								} else {
									graphics.setColor(16776960);
								}

								graphics.drawRoundRect(this.xPositions[row] + 30, this.yPositions[row] +
										1, this.widths[row], this.heights[row], 3, 3);
							}
						}
					}

					if (this.labels != null) {
						accentColor = 0;
						graphics.setColor(16777215);
						if (this.labelAlign == 1 && gridIndex < this.labels.length) {
							// Example: 3 columns of 35 make 105; a label 40 wide gives (105 - 40)
							// / 2 - 5 = 27 pixels of offset.
							accentColor = (this.itemWidth * this.columns - GameScreen.font.stringWidth(this.labels[gridIndex])) / 2 - 5;
						}

						if (gridIndex < this.labels.length) {
							if (GameScreen.screenState == 104) {
								graphics.drawString(this.labels[gridIndex], tileX + accentColor + 8, tileY + captionHeight -
										this.pixelOffset + 6, 20);
							} else {
								graphics.drawString(this.labels[gridIndex], tileX + accentColor + 8, tileY + captionHeight -
										this.pixelOffset + 10, 20);
							}
						}

						// The focused label is drawn again outlined, one pixel higher, whether or
						// not this grid is active.
						if (this.focusIndex == gridIndex) {
							if (this.labelAlign == 1 && gridIndex < this.labels.length) {
								accentColor = (this.itemWidth * this.columns - GameScreen.font.stringWidth(this.labels[gridIndex])) / 2 - 5;
							}

							if (gridIndex < this.labels.length) {
								if (GameScreen.screenState == 104) {
									GameScreen.drawOutlinedString(graphics, this.labels[gridIndex], tileX + accentColor + 8, tileY +
											captionHeight - this.pixelOffset + 5, 0, 16776960);
								} else {
									GameScreen.drawOutlinedString(graphics, this.labels[gridIndex], tileX + accentColor + 8, tileY +
											captionHeight - this.pixelOffset + 9, 0, 16776960);
								}
							}
						}
					}

					if (this.focusIndex == gridIndex && this.tooltips != null) {
						// The tooltip sits 25 pixels above the focused tile's top, adjusted by the
						// caption height.
						GameScreen.drawOutlinedString(graphics, this.tooltips[gridIndex], tileX, tileY +
								captionHeight - 25, 0, 16777215);
					}
				}
			}

			// The clip goes back to the full screen so that later drawing in the same frame is not
			// cut off.
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		}
	}

	public final int getSelectedIndex() {
		// Returns -1 with no items, or when focus has moved past the last item into an empty cell
		// of a partial last row.
		return this.itemCount > 0 && this.focusIndex < this.itemCount ? this.focusIndex : -1;
	}

	public final void handleKey(int key) {
		if (this.enabled) {
			// The selection is reported before the key is checked for movement, using the focus as
			// it was before this key.
			if (GameScreen.isSelectKey(key) && (this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount)) {
				this.notifySelection(0, this.getSelectedIndex());
			}

			switch (key) {
				case -2: // down
				case Canvas.KEY_NUM8:
					if (this.rowCount > 1) {
						// Scrolling is decided before focus moves: with 5 rows, 3 visible,
						// scrollRow 0 and focus in row 1, 5 > 3 and 1 >= 1 raise scrollRow to 1.
						if (this.rowCount - this.scrollRow > this.visibleRows && this.focusIndex / this.columns -
								this.scrollRow >= this.visibleRows / 2) {
							++this.scrollRow;
						}

						if (MainMidlet.screen.buyPanel == activeGrid) {
							// For the buy panel the step down must also stay below the grid's last
							// cell: with 3 rows of 4, cell 6 moves to 10, but cell 7 would reach
							// 11 and wraps to 0 instead.
							if (this.focusIndex < (this.rowCount - 1) * this.columns && this.focusIndex + this.columns <
									this.rowCount * this.columns - 1) {
								this.focusIndex += this.columns;
							} else if (!this.clampEdges) {
								this.focusIndex = 0;
								this.scrollRow = 0;
							}
						} else if (this.focusIndex < (this.rowCount - 1) * this.columns) {
							this.focusIndex += this.columns;
						} else if (!this.clampEdges) {
							this.focusIndex = 0;
							this.scrollRow = 0;
						}
					}
					break;
				case -1: // up
				case Canvas.KEY_NUM2:
					if (this.rowCount > 1) {
						if (this.scrollRow > 0 && this.focusIndex / this.columns - this.scrollRow <= this.visibleRows /
								2) {
							--this.scrollRow;
						}

						if (this.focusIndex >= this.columns) {
							this.focusIndex -= this.columns;
						} else if (!this.clampEdges) {
							// Wrapping up from the top row puts focus on the first cell of the
							// last row and scrolls so that row is visible.
							this.focusIndex = (this.rowCount - 1) * this.columns;
							if (this.visibleRows > this.rowCount) {
								this.scrollRow = 0;
							} else {
								this.scrollRow = this.rowCount - this.visibleRows;
							}
						}
					}
					break;
				case -3: // left
				case Canvas.KEY_NUM4:
					if (this.columns > 1) {
						// A left press at cell 0 with clampEdges reports a left-edge hit, and
						// focus stays at 0.
						if (this.focusIndex == 0 && this.clampEdges) {
							this.notifySelection(-1, 0);
						}

						if (this.focusIndex >= 1) {
							--this.focusIndex;
							// A step that lands in the previous row's last column is undone and
							// reported as a left-edge hit instead.
							if (this.clampEdges && this.focusIndex % this.columns == this.columns - 1) {
								++this.focusIndex;
								this.notifySelection(-1, 0);
							}
						} else if (!this.clampEdges) {
							// Wrapping left from cell 0 goes to the last item and scrolls as far
							// down as the row count allows.
							this.focusIndex = this.itemCount - 1;
							this.scrollRow = Math.max(0, this.rowCount - this.visibleRows);
						}
					}
					break;
				case -4: // right
				case Canvas.KEY_NUM6:
					if (this.columns > 1) {
						if (MainMidlet.screen.buyPanel != activeGrid) {
							// Focus may move into empty cells of a partial last row, up to
							// rowCount * columns - 1.
							if (this.focusIndex < this.rowCount * this.columns - 1) {
								++this.focusIndex;
								if (this.clampEdges && this.focusIndex % this.columns == 0) {
									--this.focusIndex;
									this.notifySelection(-2, 0);
								}
							} else if (!this.clampEdges) {
								this.focusIndex = 0;
								this.scrollRow = 0;
							}
						} else if (this.focusIndex < this.rowCount * this.columns - 2) {
							++this.focusIndex;
							if (this.clampEdges && this.focusIndex % this.columns == 0) {
								--this.focusIndex;
								this.notifySelection(-2, 0);
							}
						} else if (!this.clampEdges) {
							this.focusIndex = 0;
							this.scrollRow = 0;
						}
					}
			}
		}
	}

	public final void animateScroll() {
		// Runs only while clipping is on and rows remain below the view; each call slides 3
		// pixels, so with itemHeight 26 the ninth call reaches 27, resets pixelOffset and advances
		// scrollRow by one.
		if (this.clipToBounds && this.scrollRow < this.rowCount - this.visibleRows) {
			this.pixelOffset += 3;
			if (this.pixelOffset >= this.itemHeight) {
				this.pixelOffset = 0;
				++this.scrollRow;
			}
		}

	}
}
