/*
 * Breaks text with inline tilde tags into lines that fit a pixel width, can justify them by
 * widening spaces, and draws a page of them while applying the tags. wrapText appends lines to a
 * vector whose last two entries are space-separated lists of each line's gap count and tag width;
 * justifyLines reads those lists and writes padded lines plus two placeholders, and drawLines
 * ignores the last two entries. setFont must precede wrapText, and reset must run before new text
 * because wrap, justify and draw all append.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextWrapper {
	private Font font;
	private Font boldFont;
	private Image icon;
	/**
	 * Upper bound on the extra spaces justifyLines adds per gap, and on its leftover spaces.
	 */
	public int spacing;
	/**
	 * Wrapped output; after wrapText its last two entries are the gap-count and tag-width lists.
	 */
	private Vector lines;
	private String currentLine;
	private StringBuffer lineBuffer = new StringBuffer();
	/**
	 * Space-prefixed list of each emitted line's inter-word gap count, read back by
	 * parseLineNumber.
	 */
	private StringBuffer lineIndexBuffer = new StringBuffer();
	/**
	 * Parallel list of the pixel width of each line's tag characters.
	 */
	private StringBuffer widthBuffer = new StringBuffer();
	private StringBuffer tagBuffer = new StringBuffer();
	/**
	 * Shared by every instance; each constructor call replaces it, and replaceTimes and
	 * justifyLines both reuse it.
	 */
	private static StringBuffer scratch;
	private Vector wrappedLines;
	public int linesPerPage;
	private int savedColor;
	private int maxWidth;
	/**
	 * Colour in effect at the start of each absolute line index, so colours set by ~c carry over
	 * to later lines and are redrawn the same after scrolling.
	 */
	private Vector colors;
	private boolean tagsEnabled = true;
	/**
	 * Parallel per-line flag strings; boldFlags gets 1 when pendingBold is set as the line is
	 * emitted.
	 */
	private Vector lineFlags;
	private Vector boldFlags;
	private boolean pendingBold = false;
	/**
	 * Vertical offset that ~i icons add to following lines within one drawLines call.
	 */
	private static int extraHeight = 0;

	public TextWrapper() {
		this.icon = null;
		this.font = null;
		this.tagsEnabled = true;
		this.lines = new Vector();
		this.wrappedLines = new Vector();
		this.colors = new Vector();
		this.spacing = 4;
		this.lineFlags = new Vector();
		this.boldFlags = new Vector();
		scratch = new StringBuffer();
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	}

	public final void setFont(Font newFont) {
		this.icon = null;
		this.font = newFont;
	}

	public final void setIcon(Image newIcon) {
		this.icon = newIcon;
	}

	/**
	 * Returns -1 when no font is set.
	 */
	private int textWidth(String text) {
		return this.font != null ? this.font.stringWidth(text) : -1;
	}

	public final void reset() {
		// Must run between texts, since the wrapped, justified and colour collections are only
		// ever appended to elsewhere.
		scratch.setLength(0);
		this.colors.setSize(0);
		this.lines.setSize(0);
		this.wrappedLines.setSize(0);
		this.lineBuffer.setLength(0);
		this.lineIndexBuffer.setLength(0);
		this.widthBuffer.setLength(0);
		this.tagBuffer.setLength(0);
		extraHeight = 0;
	}

	// Returns the number at the given position of a space separated list.
	private static int parseLineNumber(String values, int index) {
		int start = 0;
		int from = 0;
		int end = 0;
		int count = 0;

		// Each pass jumps to the next separator, so for index 1 in " 2 0 3" the second pass sets
		// start 2 and end 4, and the value read is 0.
		while (count <= index) {
			start = values.indexOf(" ", from);
			end = values.indexOf(" ", start + 1);
			count++;
			from = end;
		}

		int value;
		if (end != -1) {
			value = Integer.parseInt(values.substring(start + 1, end));
		} else {
			value = Integer.parseInt(values.substring(start + 1, values.length()));
		}

		return value;
	}

	/**
	 * Replaces the first times matches of target, searching again just after each inserted
	 * replacement; a match at position 0 is skipped when target is the " " literal, which the
	 * identity check matches because string literals are interned.
	 */
	private static String replaceTimes(int times, String text, String target, String replacement) {
		String result = text;
		int replacementLength = replacement.length();
		int targetLength = target.length();
		int index;
		if ((index = text.indexOf(target)) == 0 && target == " ") {
			index = text.indexOf(target, index + 1);
		}

		scratch.setLength(0);
		String head;
		String tail;
		if (index != -1)
			for (int done = 0; done < times; index = result.indexOf(target, index + replacementLength)) {
				head = result.substring(0, index);
				tail = result.substring(index + targetLength, result.length());
				scratch.append(head).append(replacement).append(tail);
				result = scratch.toString();
				scratch.setLength(0);
				done++;
			}

		return result;
	}

	/**
	 * A divisor of 1 puts the line at the bottom of the text, 2 puts it through the middle.
	 */
	private void drawUnderlined(String text, int x, int y, int divisor, Graphics graphics) {
		drawText(text, x, y, graphics);
		graphics.drawLine(x, y + this.font.getHeight() / divisor, x + this.textWidth(text), y + this.font.getHeight() / divisor);
	}

	private static void drawText(String text, int x, int y, Graphics graphics) {
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final Vector wrapText(String text, int maxWidth) {
		this.font.getHeight();
		this.maxWidth = maxWidth;
		int length = text.length();
		int pos = 0;
		int start = 0;
		int end = 0;
		int spaces = 0;
		int lastEnd = 0;
		int savedSpaces = 0;
		int savedTagWidth = 0;
		int tagWidth = 0;
		int newline = 0;
		// Tag characters stay in the text and are measured by the font, so their widths are
		// collected to subtract from each line's visible width.
		int boldTagWidth = this.textWidth("~b");
		int underlineTagWidth = this.textWidth("~u");
		int defaultTagWidth = this.textWidth("~d");
		int lineTagWidth = this.textWidth("~l");
		int colorTagWidth = this.textWidth("~c");
		int imageTagWidth = this.textWidth("~i");
		this.lineBuffer.setLength(0);
		if (length != 0) {
			while (pos < length) {
				// The next word ends at the nearer space or newline; spaces counts words taken
				// into the buffer and newline marks a forced break, and the delimiter is kept in
				// the buffer except at the end of the text.
				int newlineIndex = text.indexOf('\n', pos);
				int spaceIndex = text.indexOf(' ', pos);
				if (newlineIndex == -1 && spaceIndex == -1) {
					end = length;
				} else if (newlineIndex != -1 && spaceIndex != -1) {
					if (newlineIndex < spaceIndex) {
						end = newlineIndex;
						newline = 1;
					}
					if (newlineIndex > spaceIndex) {
						end = spaceIndex;
						spaces++;
					}
				}
				if (newlineIndex != -1 && spaceIndex == -1) {
					end = newlineIndex;
					newline = 1;
				}
				if (newlineIndex == -1 && spaceIndex != -1) {
					end = spaceIndex;
					spaces++;
				}
				if (newlineIndex == -1 && spaceIndex == -1) {
					this.lineBuffer.append(text.substring(start, end));
				} else {
					this.lineBuffer.append(text.substring(start, end + 1));
				}

				// width taken by the formatting tags, which are not drawn
				tagWidth = 0;
				int searchFrom = 0;
				while (this.lineBuffer.toString().indexOf("~", searchFrom) != -1) {
					int tagIndex = this.lineBuffer.toString().indexOf("~", searchFrom);
					char tag = this.lineBuffer.toString().charAt(tagIndex + 1);
					if (tagIndex != -1) {
						switch (tag) {
							case 'b':
								tagWidth += boldTagWidth;
								searchFrom = tagIndex + 1;
								continue;
							// ~c is followed by eight characters, all counted as hidden width;
							// drawFormattedLine reads the second to seventh as a hex RGB colour.
							case 'c':
								tagWidth += colorTagWidth + this.textWidth(this.lineBuffer.toString().substring(tagIndex + 2, tagIndex + 10));
								searchFrom = tagIndex + 1;
								continue;
							case 'd':
								tagWidth += defaultTagWidth;
								searchFrom = tagIndex + 1;
								continue;
							// ~i needs three decimal digits after one character or parseInt
							// throws, and the five characters after the tag count as hidden width.
							case 'i':
								Integer.parseInt(this.lineBuffer.toString().substring(tagIndex + 3, tagIndex + 6));
								tagWidth += imageTagWidth + this.textWidth(this.lineBuffer.toString().substring(tagIndex + 2, tagIndex + 7));
								searchFrom = tagIndex + 1;
								continue;
							case 'l':
								tagWidth += lineTagWidth;
								searchFrom = tagIndex + 1;
								continue;
							// Sets newline back to 0 and deletes each seven-character ~p tag from
							// the buffer, copying the text between them through tagBuffer; its
							// three digits must parse as an integer.
							case 'p': {
								newline = 0;
								this.pendingBold = false;
								Integer.parseInt(this.lineBuffer.toString().substring(tagIndex + 3, tagIndex + 6));
								// remove the ~p tags from the buffered text
								String buffered = this.lineBuffer.toString();
								int from = 0;
								int copyFrom = 0;
								this.tagBuffer.setLength(0);
								while (buffered.indexOf('~', from) != -1) {
									int found = buffered.indexOf('~', from);
									char marker = buffered.charAt(found + 1);
									from = found + 1;
									switch (marker) {
										case 'p':
											this.tagBuffer.append(buffered.substring(copyFrom, found));
											copyFrom = found + 7;
											continue;
										default:
											continue;
									}
								}
								if (copyFrom < buffered.length()) {
									this.tagBuffer.append(buffered.substring(copyFrom, buffered.length()));
								}
								String stripped = this.tagBuffer.toString();
								this.lineBuffer.setLength(0);
								this.lineBuffer.append(stripped);
								searchFrom = tagIndex + 1;
								continue;
							}
							case 'u':
								tagWidth += underlineTagWidth;
								searchFrom = tagIndex + 1;
								continue;
							default:
								searchFrom = tagIndex + 1;
								continue;
						}
					}
				}

				// A buffer that is too wide while holding one word, after discounting a trailing
				// space, is emitted as it stands, so a word wider than maxWidth gets its own line.
				if (this.textWidth(this.lineBuffer.toString()) - tagWidth > maxWidth && (spaces == 0 || spaces == 1)) {
					if (this.lineBuffer.toString().charAt(this.lineBuffer.toString().length() - 1) == ' ') {
						--spaces;
					}
					if (spaces == 0) {
						this.lines.addElement(this.lineBuffer.toString());
						this.lineIndexBuffer.append(" ").append(Integer.toString(savedSpaces));
						this.widthBuffer.append(" ").append(Integer.toString(savedTagWidth));
						if (this.pendingBold) {
							this.boldFlags.addElement(Integer.toString(1));
							this.lineFlags.addElement(Integer.toString(0));
						} else {
							this.boldFlags.addElement(Integer.toString(0));
							this.lineFlags.addElement(Integer.toString(0));
						}
						this.pendingBold = false;
						this.lineBuffer.setLength(0);
						spaces = 0;
					}
				}
				// The buffer fits, so it becomes the last fitting line with its gap count, which
				// drops leading and trailing spaces: "one two three " counted 3 spaces and keeps 2
				// gaps.
				if (this.textWidth(this.lineBuffer.toString()) - tagWidth <= maxWidth) {
					this.currentLine = this.lineBuffer.toString();
					savedSpaces = spaces;
					savedTagWidth = tagWidth;
					if (this.currentLine.length() > 1 && this.currentLine.charAt(0) == ' ') {
						this.currentLine = this.currentLine.substring(1, this.currentLine.length());
						--savedSpaces;
					}
					if (this.currentLine.length() != 0 && this.currentLine.charAt(this.currentLine.length() - 1) == ' ') {
						--savedSpaces;
					}
					// A newline ends the line now; its last character, the newline, is cut, so a
					// lone newline gives an empty line, and 0 gaps are recorded so justifyLines
					// leaves it unpadded.
					if (newline != 0) {
						if (this.currentLine.length() - 1 == 0) {
							this.currentLine = " ";
						}
						this.currentLine = this.currentLine.substring(0, this.currentLine.length() - 1);
						this.lines.addElement(this.currentLine);
						if (this.pendingBold) {
							this.boldFlags.addElement(Integer.toString(1));
							this.lineFlags.addElement(Integer.toString(0));
						} else {
							this.boldFlags.addElement(Integer.toString(0));
							this.lineFlags.addElement(Integer.toString(0));
						}
						this.pendingBold = false;
						this.lineIndexBuffer.append(" ").append(Integer.toString(0));
						this.widthBuffer.append(" ").append(Integer.toString(0));
						newline = 0;
						this.lineBuffer.setLength(0);
						spaces = 0;
					}
					lastEnd = end;
					start = end + 1;
					pos = end + 1;
					continue;
				}
				// the word does not fit: emit the last fitting line and restart after it
				this.lines.addElement(this.currentLine);
				this.lineIndexBuffer.append(" ").append(Integer.toString(savedSpaces));
				this.widthBuffer.append(" ").append(Integer.toString(savedTagWidth));
				if (this.pendingBold) {
					this.boldFlags.addElement(Integer.toString(1));
					this.lineFlags.addElement(Integer.toString(0));
				} else {
					this.boldFlags.addElement(Integer.toString(0));
					this.lineFlags.addElement(Integer.toString(0));
				}
				this.pendingBold = false;
				this.lineBuffer.setLength(0);
				spaces = 0;
				// Restarting at lastEnd + 1 rereads the word that overflowed as the start of the
				// next line.
				start = lastEnd + 1;
				pos = lastEnd + 1;
			}
			// Leftover text becomes the final line, recorded with the current space count and tag
			// width, so it is justified like any other line with gaps.
			if (this.lineBuffer.length() > 0) {
				this.lines.addElement(this.currentLine);
				if (this.pendingBold) {
					this.boldFlags.addElement(Integer.toString(1));
					this.lineFlags.addElement(Integer.toString(0));
				} else {
					this.boldFlags.addElement(Integer.toString(0));
					this.lineFlags.addElement(Integer.toString(0));
				}
				this.pendingBold = false;
				if (this.currentLine.length() != 0 && this.currentLine.charAt(this.currentLine.length() - 1) == ' ') {
					--spaces;
				}
				this.lineIndexBuffer.append(" ").append(Integer.toString(spaces));
				this.widthBuffer.append(" ").append(Integer.toString(tagWidth));
				this.lineBuffer.setLength(0);
			}
			// the last two elements hold the space counts and tag widths of all lines
			this.lines.addElement(this.lineIndexBuffer.toString());
			this.lines.addElement(this.widthBuffer.toString());
		}

		// Prints each line with its index to standard output.
		for (int index = 0; index < this.lines.size(); ++index) {
			System.out.println(index + " " + this.lines.elementAt(index).toString());
		}

		return this.lines;
	}

	public final Vector justifyLines(Vector source, int width) {
		// The last two source entries are the lists from wrapText, not lines.
		int count = source.size() - 2;
		int spaceWidth = this.textWidth(" ");
		String spaceCounts = source.elementAt(count).toString();
		String tagWidths = source.elementAt(count + 1).toString();

		for (int index = 0; index < count; ++index) {
			this.currentLine = source.elementAt(index).toString();
			// Whole spaces that fit into the remaining width: width 176, visible width 140 and
			// 4-pixel spaces give 9.
			int extraSpaces = (width - (this.textWidth(this.currentLine) - parseLineNumber(tagWidths, index))) / spaceWidth;
			int gaps;
			if ((gaps = parseLineNumber(spaceCounts, index)) == 0) {
				this.wrappedLines.addElement(this.currentLine);
			} else {
				// Splits the extra spaces across the gaps with each share capped at spacing: 9
				// over 2 gaps gives 4 per gap and remainder 1, and a negative gap count gives 0
				// for both.
				int perGap;
				if (gaps >= 0)
					perGap = extraSpaces / gaps;
				else {
					perGap = 0;
				}

				if (perGap > this.spacing) {
					perGap = this.spacing;
				}
				int remainder;
				if (gaps >= 0)
					remainder = extraSpaces % gaps;
				else {
					remainder = 0;
				}

				if (remainder > this.spacing) {
					remainder = this.spacing;
				}
				// The replacement is one space plus perGap more, so each gap in the example grows
				// from 1 to 5 spaces; the remainder then adds one space at that many further
				// matches counted from the line start. A line already wider than width gives
				// negative shares and stays unchanged.
				scratch.append(" ");
				if (perGap != 0) {
					for (int added = 0; added < perGap; ++added) {
						scratch.append(" ");
					}
					this.currentLine = replaceTimes(gaps, this.currentLine, " ", scratch.toString());
					this.currentLine = replaceTimes(remainder, this.currentLine, " ", "  ");
					this.wrappedLines.addElement(this.currentLine);
				}
				if (remainder != 0 && perGap == 0) {
					this.currentLine = replaceTimes(remainder, this.currentLine, " ", "  ");
					this.wrappedLines.addElement(this.currentLine);
				}
				if (perGap == 0 && remainder == 0) {
					this.wrappedLines.addElement(this.currentLine);
				}
				scratch.setLength(0);
			}
		}
		// Two placeholders keep the output's shape, so drawLines can drop its last two entries as
		// it does for wrapText output.
		this.wrappedLines.addElement("0");
		this.wrappedLines.addElement("0");
		return this.wrappedLines;
	}

	private void drawFormattedLine(String line, int x, int y, int relativeRow, int row, int firstLine, Graphics graphics) {
		int offsetX = 0;
		char tag = ' ';
		int color = graphics.getColor();
		this.currentLine = line;
		if (line.length() != 0) {
			int tagIndex = this.currentLine.indexOf("~");
			int nextTagIndex = this.currentLine.indexOf("~", tagIndex + 1);
			// colors is indexed by absolute line; entry 0 is the graphics colour on first use, and
			// a line reached for the first time inherits savedColor, the colour left by the latest
			// ~c or ~d.
			int colorIndex = row + firstLine;
			if (this.colors.size() == 0) {
				this.colors.addElement(Integer.toString(color));
				this.savedColor = color;
			}
			if (this.colors.size() == colorIndex) {
				this.colors.addElement(Integer.toString(this.savedColor));
			}
			if (this.colors.size() >= colorIndex) {
				graphics.setColor(Integer.parseInt(this.colors.elementAt(colorIndex).toString()));
			}
			// Text before the first tag is drawn in the current font; each tag then applies to the
			// text up to the next tilde.
			if (tagIndex == -1) {
				tagIndex = 0;
				drawText(line, x, y, graphics);
			} else {
				if (nextTagIndex == -1) {
					nextTagIndex = this.currentLine.length();
				}
				String prefix = this.currentLine.substring(0, tagIndex);
				tag = this.currentLine.charAt(tagIndex + 1);
				offsetX = this.textWidth(prefix);
				drawText(prefix, x, y, graphics);
			}

			while (tagIndex != -1) {
				switch (tag) {
					case 'b': {
						String part = this.currentLine.substring(tagIndex + 2, nextTagIndex);
						this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
						// The bold font stays set on the graphics for later segments until a ~d
						// segment or drawLines restores the base font.
						graphics.setFont(this.boldFont);
						drawText(part, x + offsetX, y, graphics);
						offsetX += this.textWidth(part);
						break;
					}
					case 'c': {
						String tagged = this.currentLine.substring(tagIndex + 2, nextTagIndex);
						// Six hex digits after one character give the colour, and the segment text
						// starts after one more character; savedColor carries the colour to
						// following lines.
						int tagColor = Integer.parseInt(tagged.substring(1, 7), 16);
						String part = this.currentLine.substring(tagIndex + 10, nextTagIndex);
						graphics.setColor(tagColor);
						drawText(part, x + offsetX, y, graphics);
						offsetX += this.textWidth(part);
						this.savedColor = tagColor;
						break;
					}
					case 'd': {
						String part = this.currentLine.substring(tagIndex + 2, nextTagIndex);
						graphics.setColor(color);
						graphics.setFont(this.font);
						drawText(part, x + offsetX, y, graphics);
						offsetX += this.textWidth(part);
						this.savedColor = color;
						break;
					}
					case 'i': {
						// Draws the icon given by setIcon, which setFont clears, then the text
						// seven characters past the tilde; the icon's height difference from the
						// font adds to extraHeight, pushing later lines down.
						String part = this.currentLine.substring(tagIndex + 7, nextTagIndex);
						Integer.parseInt(this.currentLine.substring(tagIndex + 3, tagIndex + 6));
						int height = this.font.getHeight();
						graphics.drawImage(this.icon, x + offsetX, y, Graphics.TOP | Graphics.LEFT);
						extraHeight += Math.abs(this.icon.getHeight() - height);
						offsetX += this.icon.getWidth();
						drawText(part, x + offsetX, y, graphics);
						offsetX += this.textWidth(part);
						break;
					}
					case 'l': {
						String part = this.currentLine.substring(tagIndex + 2, nextTagIndex);
						drawUnderlined(part, x + offsetX, y, 2, graphics);
						offsetX += this.textWidth(part);
						break;
					}
					// ~p draws nothing, so the text after it up to the next tilde is not shown.
					case 'p':
						Integer.parseInt(this.currentLine.substring(tagIndex + 3, tagIndex + 6));
						break;
					case 'u': {
						String part = this.currentLine.substring(tagIndex + 2, nextTagIndex);
						drawUnderlined(part, x + offsetX, y, 1, graphics);
						offsetX += this.textWidth(part);
						break;
					}
					default:
						break;
				}
				// When no tilde remains, tagIndex is -1 and charAt(0) reads a dummy tag before the
				// loop ends.
				tagIndex = this.currentLine.indexOf("~", tagIndex + 1);
				tag = this.currentLine.charAt(tagIndex + 1);
				nextTagIndex = this.currentLine.indexOf("~", tagIndex + 1);
				if (nextTagIndex == -1) {
					nextTagIndex = this.currentLine.length();
				}
			}
			// Restores the colour the graphics had on entry.
			graphics.setColor(color);
		}
		// Empty lines still record a colour entry, keeping colors aligned with line indices.
		if (this.colors.size() == row + firstLine) {
			this.colors.addElement(Integer.toString(this.savedColor));
		}
	}

	public final void drawLines(Vector source, int firstLine, int x, int y, int width, int height, Graphics graphics) {
		int lineHeight = this.font.getHeight();
		// A page holds whole lines only: height 120 and 15-pixel lines give 8.
		this.linesPerPage = height / lineHeight;
		// Leaves out the two trailing list entries.
		int count = source.size() - 2;
		source.elementAt(source.size() - 1).toString();
		// Icon offsets accumulate afresh on each call.
		extraHeight = 0;
		graphics.setFont(this.font);
		// With a page's worth of lines or more, drawing stops at linesPerPage rows or at the last
		// line, whichever comes first; otherwise all count lines are drawn starting at firstLine.
		if (count >= this.linesPerPage) {
			for (int row = 0; row < this.linesPerPage && row + firstLine < count; y += lineHeight) {
				if (this.tagsEnabled) {
					this.drawFormattedLine(source.elementAt(firstLine + row).toString(), x, y + extraHeight, row - firstLine, row, firstLine, graphics);
				} else if (!this.tagsEnabled) {
					drawText(source.elementAt(firstLine + row).toString(), x, y + extraHeight, graphics);
				}

				++row;
			}
		} else {
			for (int row = 0; row < count; y += lineHeight) {
				if (this.tagsEnabled) {
					this.drawFormattedLine(source.elementAt(firstLine + row).toString(), x, y + extraHeight, row - firstLine, row, firstLine, graphics);
				} else if (!this.tagsEnabled) {
					drawText(source.elementAt(firstLine + row).toString(), x, y + extraHeight, graphics);
				}

				++row;
			}
		}

		// Resets the font, since a bold segment may have left the bold font set.
		graphics.setFont(this.font);
	}
}
