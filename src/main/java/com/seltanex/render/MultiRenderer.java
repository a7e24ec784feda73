/*
 * Turns a parsed message tree (root, then pages, text areas, lines and content nodes) into a
 * sequence of display frames for a sign of fixed pixel size. The constructor subscribes to data
 * sources for any field nodes. It then precomputes one frame slot per flash interval of each page,
 * plus an optional blank off-time frame, recording each slot's page and start time in parallel
 * lists. Callers iterate with reset, hasNext and next; next lays out and draws a page into that
 * slot's buffer, either on a character-cell grid or on a full pixel matrix, and stops redrawing a
 * page once all its frames are drawn. Field text arrives through textDataPacket, which invalidates
 * pages with fields, and graphics are fetched from a librarian by blocking on a lock until a
 * listener callback answers.
 */
package com.seltanex.render;

import com.seltanex.formats.Image;
import com.seltanex.formats.Message;
import com.seltanex.formats.MessageData;
import com.seltanex.formats.MultiNode;
import com.seltanex.formats.Sequence;
import com.seltanex.protocols.events.EventsArgumentPacket;
import com.seltanex.protocols.events.EventsDataRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceDescriptionPacket;
import com.seltanex.protocols.events.EventsDataSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsDataSourceSubscriptionPacket;
import com.seltanex.protocols.events.EventsDisplayDriverDescriptionPacket;
import com.seltanex.protocols.events.EventsEventDescriptionPacket;
import com.seltanex.protocols.events.EventsEventPacket;
import com.seltanex.protocols.events.EventsEventSourceNotificationRequestPacket;
import com.seltanex.protocols.events.EventsFilterCancellationPacket;
import com.seltanex.protocols.events.EventsFilterPacket;
import com.seltanex.protocols.events.EventsGraphicsDataPacket;
import com.seltanex.protocols.events.EventsGraphicsSourceInformationPacket;
import com.seltanex.protocols.events.EventsInvalidArgumentPacket;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.events.EventsSourceConfigurationCommandPacket;
import com.seltanex.protocols.events.EventsSourceConnectionRequestPacket;
import com.seltanex.protocols.events.EventsSourceUnavailablePacket;
import com.seltanex.protocols.events.EventsSubscriptionCancellationPacket;
import com.seltanex.protocols.events.EventsSubscriptionSuccessPacket;
import com.seltanex.protocols.events.EventsTextDataPacket;
import com.seltanex.protocols.events.EventsTextSourceInformationPacket;
import com.seltanex.protocols.librarian.LibrarianErrorPacket;
import com.seltanex.protocols.librarian.LibrarianLibraryItemInsertionPacket;
import com.seltanex.protocols.librarian.LibrarianPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;
import com.seltanex.util.IntegerCache;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Of the handler methods implemented here, only textDataPacket and subscriptionSuccessPacket do
 * any work; all the others are empty.
 */
public class MultiRenderer implements EventsPacketHandler {

	/**
	 * Width and height are assigned first because getSubscriptions sends them in its packet and
	 * calculateFrames sizes every buffer from them. The alignment steps are set last; they are
	 * read only when next renders.
	 */
	public MultiRenderer(int width, int height,
			DisplayFontManager fm,
			OperatingEnvironment env,
			MultiNode root) {

		this.width = width;
		this.height = height;
		
		this.fontManager = fm;
		this.operatingEnvironment = env;
		this.root = root;

		getSubscriptions();
		calculateFrames();
		
		// The board type picks the rounding step for centred positions and line padding: charcell
		// uses 5 and 7, linematrix 1 and 7, and any other type 1 and 1. A step of 1 rounds
		// nothing, since x % 1 is always 0.
		String type = env.getMessageBoardType();
		if ("charcell".equals(type)) {
			this.horizontalCharacterAlignment = 5;
			this.verticalCharacterAlignment = 7;
		}
		else if ("linematrix".equals(type)) {
			this.horizontalCharacterAlignment = 1;
			this.verticalCharacterAlignment = 7;
		}
		else {
			this.horizontalCharacterAlignment = 1;
			this.verticalCharacterAlignment = 1;
		}
	}

	/**
	 * Asks the local source provider for every data source named by a field node in the tree.
	 * Subscription ids come back later through subscriptionSuccessPacket, and values through
	 * textDataPacket.
	 */
	private void getSubscriptions() {
		HashSet<String> rds = getRequiredDataSources(root);
		if (rds == null) {
			return;
		}

		// Field data is only obtainable from the local provider, so a message with fields on a
		// non-local environment is rejected here.
		if (!this.operatingEnvironment.useLocalServer()) {
			throw new IllegalArgumentException("MULTI 1 0 can only be rendered on the local environment");
		}

		this.sourceDaemon = this.operatingEnvironment.getLocalSourceProvider();

		// The three arrays run in parallel, one slot per source name, in HashSet iteration order;
		// each source gets an empty argument and a zero sid.
		int count = rds.size();
		String[] ids = new String[count];
		String[] args = new String[count];
		int[] sids = new int[count];

		int i = 0;
		for (Iterator<String> j = rds.iterator(); j.hasNext();) {
			ids[i] = j.next().toString();
			args[i] = "";
			sids[i] = 0;
			i++;
		}

		// A single packet subscribes to all sources at once. Passing this object as the handler
		// routes the provider's replies back to the handler methods below.
		EventsDataSourceSubscriptionPacket p = new EventsDataSourceSubscriptionPacket(0, width, height, 1, 1, ids, args, sids, this);
		sourceDaemon.localSubscriptionPacket(p);
	}

	/**
	 * Cancels each subscription id recorded by subscriptionSuccessPacket, reusing one packet and
	 * changing only its id; the -1 given at construction is overwritten before every send. A
	 * librarian obtained by getImageSynchronously is then handed back.
	 */
	public void dispose() {
		EventsSubscriptionCancellationPacket p = new EventsSubscriptionCancellationPacket(this, -1);
		for (int i = 0; i < subscriptions.size(); i++) {
			p.setSubscriptionID(subscriptions.get(i));
			sourceDaemon.localSubscriptionCancellationPacket(p);
		}
		
		if (librarian != null) {
			operatingEnvironment.doneWithLibrarian(librarian);
		}
	}
	
	/**
	 * For each page, splits its on time at every instant a flashing node changes state, so that
	 * every frame shows one fixed picture. Each frame gets its own buffer, and frames, buffers,
	 * indexToTime and indexToPage grow together, so one index addresses all four.
	 */
	private void calculateFrames() {

		ArrayList<MultiNode> pages = this.root.children;
		int pageCount = pages.size();
		for (int i = 0; i < pageCount; i++) {
			MultiNode page = pages.get(i);
			ArrayList<MultiNode> areas = page.children;
			int areaCount = areas.size();
			// This first walk sets the page's on time from its content nodes. Each node overwrites
			// page.pageOnTime, so the last node visited decides it; a page with no content nodes
			// keeps its own value.
			int onTime = page.pageOnTime;
			page.frameCount = 0;
			for (int j = 0; j < areaCount; j++) {
				MultiNode area = areas.get(j);
				int lineCount = area.children.size();
				ArrayList<MultiNode> lines = area.children;
				for (int k = 0; k < lineCount; k++) {
					MultiNode line = lines.get(k);
					ArrayList<MultiNode> stuff = line.children;
					int stuffCount = stuff != null ? stuff.size() : 0;
					for (int l = 0; l < stuffCount; l++) {
						MultiNode n = stuff.get(l);
						onTime = page.pageOnTime = n.pageOnTime;
					}
				}
			}
			// consumed counts the time units already covered. Each pass emits one frame lasting
			// until the earliest flash transition or the end of the page. An on time of 0 produces
			// no frames for the page.
			int consumed = 0;
			int nextTime;
			while (consumed < onTime) {
				nextTime = onTime - consumed;
				page.frameCount++;
				for (int j = 0; j < areaCount; j++) {
					MultiNode area = areas.get(j);
					int lineCount = area.children.size();
					ArrayList<MultiNode> lines = area.children;
					for (int k = 0; k < lineCount; k++) {
						MultiNode line = lines.get(k);
						ArrayList<MultiNode> stuff = line.children;
						int stuffCount = stuff != null ? stuff.size() : 0;
						for (int l = 0; l < stuffCount; l++) {
							MultiNode n = stuff.get(l);
							if (n.flash) {
								page.flash = true;
								// Remaining time in the current flash phase. Example with on 5,
								// off 3, on first: at consumed 6, t = 6 % 8 = 6 ≥ 5, so t = 8 − 6
								// = 2, the rest of the off phase. At consumed 2, t = 5 − 2 = 3,
								// the rest of the on phase.
								int t = consumed % (n.flashOnTime + n.flashOffTime);
								if (n.flashOnFirst) {
									if (t >= n.flashOnTime) {
										t = n.flashOnTime + n.flashOffTime - t;
									}
									else {
										t = n.flashOnTime - t;
									}
								}
								else {
									if (t >= n.flashOffTime) {
										t = n.flashOnTime + n.flashOffTime - t;
									}
									else {
										t = n.flashOffTime - t;
									}
								}
								nextTime = Math.min(nextTime, t);
							}
						}
					}
				}
				// Buffers are indexed row first (height by width) and start cleared; next redraws
				// them when their page is rendered.
				PictureElement[][] px = new PictureElement[this.height][this.width];
				PictureElement.clear(px, this.width, this.height);
				this.buffers.add(px);
				DisplayFrame f = new DisplayFrame(px, false);
				// Frame durations are the node time units multiplied by 100.
				f.setDisplayTime(nextTime * 100);
				this.frames.add(f);
				// The frame's start offset within its page. next uses it as the flash clock, and
				// time 0 identifies a page's first frame.
				this.indexToTime.add(Integer.valueOf(consumed));
				this.indexToPage.add(page);
				consumed += nextTime;
			}
			// A positive off time adds one blank frame with a null page entry, which next returns
			// without rendering.
			if (page.pageOffTime > 0) {
				PictureElement[][] px = new PictureElement[this.height][this.width];
				PictureElement.clear(px, this.width, this.height);
				this.buffers.add(px);
				DisplayFrame f = new DisplayFrame(px, false);
				f.setDisplayTime(page.pageOffTime * 100);
				this.frames.add(f);
				this.indexToTime.add(0);
				this.indexToPage.add(null);
			}
		}
	}

	/**
	 * Returns null when root.hasFields is false, so the caller skips subscribing. Otherwise it
	 * collects one source name per "f" node and flags each page holding one, so that
	 * textDataPacket can invalidate it. Duplicate field ids collapse in the set, and lines with
	 * null children are skipped.
	 */
	public HashSet<String> getRequiredDataSources(MultiNode root) {
		if (!root.hasFields) {
			return null;
		}

		HashSet<String> sources = new HashSet<String>();

		for (MultiNode page : root.children) {
			for (MultiNode area : page.children) {
				for (MultiNode line : area.children) {
					if (line.children == null) {
						continue;
					}
					for (MultiNode n : line.children) {
						if ("f".equals(n.tag)) {
							page.hasFields = true;
							// The Field ID option is unboxed with intValue, so a field node
							// without it throws here.
							int f = n.options.get("Field ID").intValue();
							sources.add(fieldIdToSourceName(f));
						}
					}
				}
			}
		}

		return sources;
	}

	/**
	 * The name produced here is used both to subscribe and to look up values in data, so the two
	 * always agree. Ids 1 to 13 have fixed names; 50 to 99 become the prefix plus the id, e.g. 57
	 * gives NTCIP-FIELD-57; other ids give an empty name.
	 */
	private String fieldIdToSourceName(int field) {
		switch (field) {
		case 1:
			return "NTCIP-TIME-12";
		case 2:
			return "NTCIP-TIME-24";
		case 3:
			return "TempC";
		case 4:
			return "TempF";
		case 5:
			return "RadarKPH";
		case 6:
			return "RadarMPH";
		case 7:
			return "NTCIP-WEEKDAY";
		case 8:
			return "NTCIP-DAY";
		case 9:
			return "NTCIP-MONTH";
		case 10:
			return "NTCIP-YEAR2";
		case 11:
			return "NTCIP-YEAR4";
		case 12:
			return "NTCIP-TIME-12-AMPM";
		case 13:
			return "NTCIP-TIME-12-ampm";
		}
		if (field >= 50 && field < 100) {
			return "NTCIP-FIELD-" + field;
		}

		return "";
	}

	/**
	 * Rewinds iteration only. Pages already marked cache-valid stay valid, so a second pass
	 * returns the already drawn buffers.
	 */
	public void reset() {
		this.index = 0;
	}

	public boolean hasNext() {
		if (this.index < this.frames.size()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the frame at index and advances. Callers must check hasNext first, or the list
	 * lookups throw.
	 */
	@SuppressWarnings("null")
	public DisplayFrame next() throws TextDoesntFitException {

		PictureElement[][] px = this.buffers.get(this.index);
		MultiNode page = this.indexToPage.get(this.index);
		int time = indexToTime.get(this.index).intValue();
		
		if (page != null) {
			// Once every frame of a page has been drawn, the page is marked cache-valid and its
			// frames come back without redrawing, until textDataPacket clears the flag.
			if (page.cacheValid) {
				return this.frames.get(index++);
			}

			// The buffer is cleared before drawing so that nothing from its previous drawing
			// remains.
			PictureElement.clear(px, this.width, this.height);

			boolean character_cell = "charcell".equals(operatingEnvironment.getMessageBoardType());
			
			// Time 0 is the first frame of a page, so the per-page frame counter restarts there.
			// When the counter reaches frameCount, every frame has been drawn: a page with 3
			// frames becomes cached after its third.
			if (time == 0) {
				page.frameIndex = 0;
			}

			ArrayList<MultiNode> textAreas = page.children;

			if (character_cell) {
				renderOnToCharacterCell(px, time, textAreas);
			}
			else {
				renderOnToFullMatrix(px, time, textAreas);
			}

			page.frameIndex++;
			if (page.frameIndex == page.frameCount) {
				page.cacheValid = true;
			}

			frames.get(this.index).cacheValid = false;
		}

		return this.frames.get(this.index++);
	}

	/**
	 * Lays out text in two phases. First, each area's lines are filled into a character array of
	 * line_count × chars_per_line slots. Then each non-null slot is drawn at its cell rectangle,
	 * with cells indexed [row][column].
	 */
	private void renderOnToCharacterCell(PictureElement[][] px, int time, ArrayList<MultiNode> textAreas) throws TextDoesntFitException {

		Rectangle[][] cells = operatingEnvironment.getCharacterCells();
		try {
        int cell_height = cells[0][0].height;
        int cell_width = cells[0][0].width;
        
        ArrayList<DisplayFontCharacter[]> character_arrays = new ArrayList<DisplayFontCharacter[]>();
        ArrayList<Integer> chars_per_line_array = new ArrayList<Integer>();
        
        for (int ali = 0; ali < textAreas.size(); ali++) {
            MultiNode textArea = textAreas.get(ali);
            
            ArrayList<MultiNode> lines = textArea.children;

            int areaX = textArea.options.get("x").intValue() - 1;
            int areaY = textArea.options.get("y").intValue() - 1;
            
            int areaWidth = textArea.options.get("width").intValue();
            // A zero width or height extends the area from its 1-based origin to the sign edge.
            // For example, x 1 with width 0 on a 120-pixel sign gives areaX 0 and width 120.
            if (areaWidth == 0) {
               areaWidth = width - areaX;
            }
            
            int areaHeight = textArea.options.get("height").intValue();
            if (areaHeight == 0) {
               areaHeight = height - areaY;
            }

            int line_count = lines.size();
            // Columns per line are the area width divided by the x step between the first two
            // cells. For example, width 60 with cells at x 0 and 6 gives 10 columns; a
            // single-column grid gives 1.
            int chars_per_line = cells[0].length > 1 ? areaWidth / (cells[0][1].x - cells[0][0].x) : 1;
            chars_per_line_array.add(chars_per_line);
            
            DisplayFontCharacter[] characters = new DisplayFontCharacter[line_count*chars_per_line];
            character_arrays.add(characters);
            
            for (int li = 0; li < line_count; li++) {
               MultiNode line = lines.get(li);

               ArrayList<MultiNode> children = line.children;
               
               int childCount = children != null ? children.size() : 0;

               for (int ci = 0; ci < childCount; ci++) {
                  MultiNode child = children.get(ci);

                  // The font is looked up for every child, so a child naming a missing font fails
                  // even when it has no text.
                  DisplayFont f = this.fontManager.getFont(child.font);
                  if (f == null) {
                     throw new IllegalArgumentException("MULTI 6 " + child.position + " no such font: " + child.font);
                  }

                  if ("f".equals(child.tag)) {
                     int id = child.options.get("Field ID").intValue();

                     // data is written from the event side in textDataPacket, so reads hold its
                     // monitor.
                     synchronized (this.data) {
                        child.text = this.data.get(fieldIdToSourceName(id));
                     }

                     // A field whose source has not yet delivered a value ends rendering with an
                     // exception.
                     if (child.text == null) {
                        throw new IllegalArgumentException("MULTI 9 " + child.position + " unable to retrieve data for field "+ + id);
                     }

                     Number ml = child.options.get("Max Length");
                     if (ml != null) {
                        child.text = formatField(id, ml.intValue(), child.text, child.position);
                     }
                  }

                  // Only nodes with text get a font and a width; graphic and page-justification
                  // tags are rejected on character cells.
                  if (child.text != null) {
                     child.displayFont = f;
                     child.width = f.stringWidth(child.text, child.characterSpacing);
                  }
                  else if ("g".equals(child.tag)) {
                     throw new IllegalArgumentException("MULTI 3 " + child.position + " unsupported tag.");
                  }
                  else if ("jp".equals(child.tag)) {
                     throw new IllegalArgumentException("MULTI 3 " + child.position + " unsupported tag.");
                  }
               }

               // A line whose height is still 0 takes the height of its own font.
               if (line.height == 0) {
                  DisplayFont font = this.fontManager.getFont(line.font);
                  line.height = font.height;
               }
               int pos = 0;
               // The left pass (codes 1 and 2) stops at the first visible node with another
               // justification, so only a leading run is placed from column 0.
               for (int ci = 0; ci < childCount; ci++) {
                  MultiNode child = children.get(ci);
                  if (child.visible) {
                     if ((child.lineJustification == 1) || (child.lineJustification == 2)) {
                        // Write the characters
                        for (int i = 0; i < child.text.length(); i++) {
                           // Left-justified characters fill each line from the start. The slot
                           // index is line * chars_per_line + column; text that runs past the
                           // end of the line is reported as not fitting.
                           if (pos >= chars_per_line) {
                              throw new TextDoesntFitException(child.position + i);
                           }
                           characters[li*chars_per_line+pos++] = child.displayFont.get(child.text.charAt(i));
                        }
                     }
                     else {
                        break;
                     }
                  }
               }

               int leftPos = pos;

               pos = chars_per_line - 1;
               // The right pass walks the children from the end, writing characters backward from
               // the last column. It stops at the first visible node that is not right-justified.
               for (int ci = childCount - 1; ci >= 0; ci--) {
                  MultiNode child = children.get(ci);
                  if (child.visible) {
                     if (child.lineJustification == 4) {
                        // Write the characters, right to left.
                        for (int i = child.text.length()-1; i >= 0; i--) {
                           characters[li*chars_per_line+pos--] = child.displayFont.get(child.text.charAt(i));
                        }
                     }
                     else {
                        break;
                     }
                  }
               }

               int rightPos = pos;

               // The centred run starts at (chars_per_line − cw) / 2; for example, 10 columns and
               // 4 centred characters start at column 3.
               int cw = 0;
               for (int ci = 0; ci < childCount; ci++) {
                  MultiNode child = children.get(ci);
                  if (child.visible && child.lineJustification == 3) {
                     cw += child.text.length();
                  }
               }

               pos = (chars_per_line - cw) / 2;
               for (int ci = 0; ci < childCount; ci++) {
                  MultiNode child = children.get(ci);
                  if (child.visible && child.lineJustification == 3) {
                     child.x = areaX + pos;
                     
                     for (int i = 0; i < child.text.length(); i++) {
                        characters[li*chars_per_line+pos++] = child.displayFont.get(child.text.charAt(i));
                     }
                  }
               }

               // Full justification (code 5) applies when the first visible node has it. All
               // visible nodes are then rewritten from column 0, overwriting the earlier passes,
               // and the spare columns are spread over the breaks that shouldBreak finds.
               if ((childCount > 0) && (getNextVisibleNode(children, 0) != null) && (getNextVisibleNode(children, 0).lineJustification == 5)) {
                  int ww = 0;
                  int visible_group_count = 0;
                  int breaking_count = 0;
                  for (int i = 0; i < childCount; i++) {
                     MultiNode child = children.get(i);
                     if (child.visible) {
                        ww += child.text.length();
                        visible_group_count++;
                        if (shouldBreak(children, i + 1)) {
                           breaking_count++;
                        }
                     }
                  }

                  // Example: 12 columns and 8 characters with 2 breaks leave space 4. The first
                  // break gets 4 / 2 = 2 and the second 2 / 1 = 2.
                  int space = Math.max(0, chars_per_line - ww);
                  pos = 0;
                  int layed_out_count = 0;
                  for (int ci = 0; ci < childCount; ci++) {
                     MultiNode child = children.get(ci);
                     if (child.visible) {
                        for (int i = 0; i < child.text.length(); i++) {
                           characters[li*chars_per_line+pos++] = child.displayFont.get(child.text.charAt(i));
                        }

                        if (layed_out_count < visible_group_count) {
                           if (shouldBreak(children, ci + 1)) {
                              int space_used = space / (breaking_count - layed_out_count);
                              pos += space_used;
                              space -= space_used;
                              layed_out_count++;
                           }
                        }
                     }
                  }
               }
            }
        }
        
        // Now after all the characters are layed out, just copy the character from the arrays to the display (moving characters from the buffer and into the cells).
        for (int ali = 0; ali < textAreas.size(); ali++) {
           MultiNode textArea = textAreas.get(ali);
           ArrayList<MultiNode> lines = textArea.children;
           int chars_per_line = chars_per_line_array.get(ali).intValue();
           DisplayFontCharacter[] characters = character_arrays.get(ali);
           int areaX = textArea.options.get("x").intValue() - 1;
           int areaY = textArea.options.get("y").intValue() - 1;
           // The area's first column and row are the first cells whose x or y reaches the area's
           // pixel origin, capped at the last index.
           int col0 = 0;
           while (col0 < cells[0].length - 1 && cells[0][col0].x < areaX) {
              col0++;
           }
           int row0 = 0;
           while (row0 < cells.length - 1 && cells[row0][0].y < areaY) {
              row0++;
           }
           
           for (int li = 0; li < lines.size(); li++) {
              for (int i = 0; i < chars_per_line; i++) {
                 DisplayFontCharacter c = characters[(li*chars_per_line)+i];
                 if (c != null) {
                    // Cell coordinates are indexed by line and column, offset by the first cell
                    // at the text area's position.
                    c.draw(px, cells[row0 + li][col0 + i].x, cells[row0 + li][col0 + i].y);
                 }
              }
           }
        }
	
      }
      catch (Exception | Error ex) {
         // Any exception or error is printed and rethrown unchanged, so callers still see
         // TextDoesntFitException or IllegalArgumentException.
         System.out.println("ERROR: ");
         ex.printStackTrace();
         throw ex;
      }
	}
	
	/**
	 * For each area, this measures every line, places nodes horizontally by justification, then
	 * places lines vertically. After all areas are done, a final pass draws text and graphics. The
	 * passes share their results through fields on the nodes (x, y, width) and on the lines
	 * (width, height, padding_top).
	 */
	private void renderOnToFullMatrix(PictureElement[][] px, int time, ArrayList<MultiNode> textAreas) throws TextDoesntFitException {
		
		for (int ali = 0; ali < textAreas.size(); ali++) {
			MultiNode textArea = textAreas.get(ali);
			ArrayList<MultiNode> lines = textArea.children;


			int areaX = textArea.options.get("x").intValue() - 1;
			int areaY = textArea.options.get("y").intValue() - 1;
			
			int areaWidth = textArea.options.get("width").intValue();
			if (areaWidth == 0) {
				areaWidth = width - areaX;
			}
			
			int areaHeight = textArea.options.get("height").intValue();
			if (areaHeight == 0) {
				areaHeight = height - areaY;
			}

			int line_count = lines.size();
			for (int li = 0; li < line_count; li++) {
				MultiNode line = lines.get(li);

				ArrayList<MultiNode> children = line.children;

				int childCount = children != null ? children.size() : 0;

				for (int ci = 0; ci < childCount; ci++) {
					MultiNode child = children.get(ci);

					if ("f".equals(child.tag)) {
						int id = child.options.get("Field ID").intValue();

						synchronized (this.data) {
							child.text = this.data.get(fieldIdToSourceName(id));
						}

						if (child.text == null) {
							throw new IllegalArgumentException("MULTI 9 " + child.position + " unable to retrieve data for field "+ + id);
						}

						Number ml = child.options.get("Max Length");
						if (ml != null) {
							child.text = formatField(id, ml.intValue(), child.text, child.position);
						}
					}

					// The node width comes from its font and spacing, and the line height is its
					// tallest font. Padding is taken from the Line Spacing option if present,
					// otherwise from the largest font spacing_top.
					if (child.text != null) {
						DisplayFont f = this.fontManager.getFont(child.font);
						if (f == null) {
							throw new IllegalArgumentException("MULTI 6 " + child.position + " no such font: " + child.font);
						}

						child.displayFont = f;
						child.width = f.stringWidth(child.text, child.characterSpacing);

						line.width += child.width;
						line.height = Math.max(line.height, f.height);

						if (line.options != null && line.options.containsKey("Line Spacing")) {
							line.padding_top = line.options.get("Line Spacing").intValue();
						}
						else {
							line.padding_top = Math.max(line.padding_top, f.spacing_top);
						}
						// Padding is rounded down to the vertical step: 9 with step 7 gives 7.
						line.padding_top -= (line.padding_top % this.verticalCharacterAlignment);
					}
					else if ("g".equals(child.tag)) {
						// Graphics are fetched blocking, and a null result aborts rendering. Only
						// graphics without explicit x and y take part in line layout; positioned
						// ones are drawn at their own coordinates in the last pass.
						Image img = getImageSynchronously(child.options.get("ID"), child.options.get("Graphic CRC"));
						if (img == null) {
							throw new IllegalArgumentException("MULTI 14 " + child.position + " no such graphic.");
						}

						Number x = child.options.get("x");
						Number y = child.options.get("y");
						if (x == null || y == null) {
							child.width = img.width;

							line.width = img.width;
							line.height = Math.max(line.height, img.height);
						}
					}
					else if ("jp".equals(child.tag)) {
						// The code set here decides vertical placement below: lines with 2 stack
						// from the top, 4 from the bottom, and 3 are centred.
						line.pageJustification = child.options.get("Code").intValue();
					}
				}

				if (line.height == 0) {
					DisplayFont font = this.fontManager.getFont(line.font);
					if (font != null) {
						line.height = font.height;
					}
				}

				// In the left run, each node follows the previous one plus the first-character
				// spacing of the next visible node. Example: widths 20 and 15 with spacing 1 give
				// offsets 0 and 21, and leftPos 36.
				int pos = 0;
				for (int ci = 0; ci < childCount; ci++) {
					MultiNode child = children.get(ci);
					if (child.visible) {
						if ((child.lineJustification == 1)
								|| (child.lineJustification == 2)) {
							child.x = areaX + pos;
							pos += child.width;

							if (lineContainsMoreVisibleNodes(children, ci + 1)) {
								pos += getNextVisibleNode(children, ci + 1).calculateFirstCharacterSpacing();
							}
						}
						else {
							break;
						}
					}
				}

				int leftPos = pos;

				pos = areaWidth;
				for (int ci = childCount - 1; ci >= 0; ci--) {
					MultiNode child = children.get(ci);
					if (child.visible) {
						if (child.lineJustification == 4) {
							// Right-justified elements stack leftward from the area's right edge.
							// pos ends as the leftmost area-relative x used, which bounds the
							// centred block.
							child.x = areaX + pos - child.width;
							pos = child.x - areaX;

							// The inner loop starts at ci, which is the visible node just placed,
							// so it subtracts that node's own last-character spacing and breaks.
							// ci is unchanged when the outer loop continues.
							if (ci > 0) {
								for (; ci >= 0; ci--) {
									MultiNode n = children.get(ci);
									if (n.visible) {
										pos -= n.calculateLastCharacterSpacing();
										break;
									}
								}
							}
						}
						else {
							break;
						}
					}
				}

				int rightPos = pos;

				// cw adds the spacing before each following visible node, matching how the
				// placement loop below advances.
				int cw = 0;
				for (int ci = 0; ci < childCount; ci++) {
					MultiNode child = children.get(ci);
					if (child.visible && child.lineJustification == 3) {
						cw += child.width;
						if (lineContainsMoreVisibleNodes(children, ci + 1)) {
							cw += getNextVisibleNode(children, ci + 1).calculateFirstCharacterSpacing();
						}
					}
				}

				pos = (areaWidth - cw) / 2;
				pos = Math.max(leftPos, pos - (pos % this.horizontalCharacterAlignment)); // center it, character aligned, and to the right of any left-justified characters.
				for (int ci = 0; ci < childCount; ci++) {
					MultiNode child = children.get(ci);
					if (child.visible && child.lineJustification == 3) {
						child.x = areaX + pos;
						pos += child.width;

						if (lineContainsMoreVisibleNodes(children, ci + 1)) {
							pos += getNextVisibleNode(children, ci + 1).calculateFirstCharacterSpacing();
						}
					}
				}

				// Same scheme as on character cells, but in pixels, with space at least 1. Nodes
				// not followed by a break are separated by the next node's first-character
				// spacing, which is taken out of space.
				if ((childCount > 0) && (getNextVisibleNode(children, 0) != null) && (getNextVisibleNode(children, 0).lineJustification == 5)) {
					int ww = 0;
					int visible_group_count = 0;
					int breaking_count = 0;
					for (int i = 0; i < childCount; i++) {
						MultiNode child = children.get(i);
						if (child.visible) {
							ww += child.width;
							visible_group_count++;
							if (shouldBreak(children, i + 1)) {
								breaking_count++;
							}
						}
					}

					int space = Math.max(1, areaWidth - ww);
					pos = 0;
					int layed_out_count = 0;
					for (int ci = 0; ci < childCount; ci++) {
						MultiNode child = children.get(ci);
						if (child.visible) {
							child.x = areaX + pos;
							pos += child.width;

							if (layed_out_count < visible_group_count) {
								if (shouldBreak(children, ci + 1)) {
									// Example: area 100, node widths 70, 2 breaks: space 30 gives
									// 15 and then 15.
									int space_used = space / (breaking_count - layed_out_count);
									pos += space_used;
									space -= space_used;
									layed_out_count++;
								}
								else {
									MultiNode next_child = getNextVisibleNode(children, ci + 1);
									int w = next_child != null ? next_child.calculateFirstCharacterSpacing(): 0;
									pos += w;
									space -= w;
								}
							}
						}
					}
				}
			}

			// Top lines stack downward from the area top. The offset advances by the line's height
			// plus the next line's padding, except after the last line. topPos ends as the extent
			// of that block.
			int pos = 0;
			for (int li = 0; li < line_count; li++) {
				MultiNode line = lines.get(li);

				ArrayList<MultiNode> children = line.children;

				if (line.pageJustification == 2) {
					int childCount = children != null ? children.size() : 0;

					for (int ci = 0; ci < childCount; ci++) {
						children.get(ci).y = areaY + pos;
					}

					if (li < line_count - 1) {
						pos += line.height;
						pos += lines.get(li + 1).padding_top;
					}
				}
			}

			int topPos = pos;

			// Bottom lines stack upward from the area height, from the last line back; each
			// subtracts its height and then its own padding. bottomPos ends as the top of that
			// block.
			pos = areaHeight;
			for (int li = line_count - 1; li >= 0; li--) {
				MultiNode line = lines.get(li);
				if (line.pageJustification == 4) {
					ArrayList<MultiNode> children = line.children;
					int childCount = children != null ? children.size() : 0;

					pos -= line.height;
					for (int ci = 0; ci < childCount; ci++) {
						children.get(ci).y = areaY + pos;
					}

					pos -= line.padding_top;
				}
			}

			int bottomPos = pos;
			// Height of the centred block. Each centred line adds its height; centred lines after
			// the first also add their padding.
			int ch = 0;

			for (int li = 0; li < line_count; li++) {
				MultiNode line = lines.get(li);
				if (line.pageJustification == 3) {
					if (ch > 0) {
						ch += line.padding_top;
					}
					ch += line.height;
				}
			}

			// The centred block sits midway between topPos and bottomPos, rounded down to the
			// vertical step. Example: topPos 0, bottomPos 32, ch 14 gives (32 − 14) / 2 = 9, and
			// step 7 gives 7.
			pos = topPos + ((bottomPos - topPos - ch) / 2);
			pos = pos - (pos % this.verticalCharacterAlignment); // Character align.
			for (int li = 0; li < line_count; li++) {
				MultiNode line = lines.get(li);
				if (line.pageJustification == 3) {
					ArrayList<MultiNode> children = line.children;
					int childCount = children != null ? children.size() : 0;

					for (int ci = 0; ci < childCount; ci++) {
						children.get(ci).y = areaY + pos;
					}
				}
				// The running offset moves only past centred lines, so they keep their order in
				// the block.
				if (line.pageJustification == 3 && li < line_count - 1) {
					pos += line.height;
					pos += lines.get(li + 1).padding_top;
				}
			}

		}
	
		// The draw pass runs only after every area has been positioned.
		for (int ali = 0; ali < textAreas.size(); ali++) {
			final MultiNode textArea = textAreas.get(ali);
			ArrayList<MultiNode> lines = textArea.children;

			for (int li = 0; li < lines.size(); li++) {
				MultiNode line = lines.get(li);

				ArrayList<MultiNode> children = line.children;

				int childCount = children != null ? children.size() : 0;

				for (int ci = 0; ci < childCount; ci++) {
					MultiNode child = children.get(ci);

					if (child.text != null) {
						// Visibility at this frame's start time. With on 5, off 3, on first: time
						// 6 gives 6 % 8 = 6, not below 5, so the node is hidden; time 0 shows it.
						// An off-first node shows once the remainder reaches the off time.
						if (!child.flash
								|| (child.flashOnFirst && ((time % (child.flashOnTime+child.flashOffTime)) < child.flashOnTime)) || (!child.flashOnFirst && ((time % (child.flashOnTime+child.flashOffTime)) >= child.flashOffTime))) {
							DisplayFont f = this.fontManager.getFont(child.font);
							if (f == null) {
								throw new IllegalArgumentException("MULTI 6 " + child.position + " no such font: " + child.font);
							}
							try {
								f.draw(child.text, child.characterSpacing, px, child.x, child.y);
							}
							catch (ArrayIndexOutOfBoundsException ex) {
								// Drawing past the buffer edge throws. This estimates the first
								// character past the right edge by summing spacing and
								// per-character widths from child.x, then reports that character's
								// message position; average spacing is used when spacing is -1.
								int pos = child.position;
								int tmp_x = child.x;
								int cs = child.characterSpacing == -1 ? f.calculateAverageSpacing() : child.characterSpacing;
								for (int err_i = 0; err_i < child.text.length(); err_i++) {
									tmp_x += cs + f.stringWidth(child.text.substring(err_i,err_i+1), 0);
									if (tmp_x >= this.width) {
										break;
									}
									pos++;
								}
								throw new TextDoesntFitException(pos);
							}
							catch (NullPointerException ex) {
								// A NullPointerException from draw is reported as an unsupported
								// character.
								throw new IllegalArgumentException("MULTI 7 " + child.position + " unsupported character used in text");
							}
						}
					}
					else if ("g".equals(child.tag)) {
						Image img = getImageSynchronously(child.options.get("ID"), child.options.get("Graphic CRC"));
						Number x = child.options.get("x");
						Number y = child.options.get("y");
						if ((x != null) && (y != null)) {
							// Explicit x and y are 1-based, so they are shifted to 0-based and
							// clamped at 0. This lookup is served from graphicsCache, which was
							// filled during measuring.
							img.draw(px, Math.max(0, x.intValue() - 1), Math.max(0, y.intValue() - 1));
						}
						else {
							img.draw(px, child.x, child.y);
						}
					}
				}
			}
		}
	}

	/**
	 * Scans forward from ci. The first visible node gives false, an invisible whitespace node
	 * found before it gives true, and running out gives false. For [A, space, B], index 1 gives
	 * true and index 3 gives false.
	 */
	private boolean shouldBreak(ArrayList<MultiNode> children, int ci) {
		int childCount = children.size();
		for (int i = ci; i < childCount; i++) {
			MultiNode c = children.get(i);
			if (c.visible) {
				return false;
			}
			if (c.whitespace) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Fits field text to Max Length. Fields 3 and 4 are right-aligned with spaces and truncated:
	 * "7" at width 3 gives "  7", and "1234" at width 2 gives "12". Fields 5 and 6 pad the same
	 * way, but overlong text becomes dashes: "123" at width 2 gives "--". Only widths 2 and 3 are
	 * accepted for these; other fields must already be exactly maxLength long.
	 */
	private String formatField(int fieldId, int maxLength, String text, int pos) {
		switch (fieldId) {
		case 3:
		case 4:
			if (maxLength == 2) {

				if (text.length() == 0) {
					return "  ";
				}
				else if (text.length() == 1) {
					return " " + text;
				}
				else if (text.length() == 2) {
					return text;
				}
				else {
					return text.substring(0,2);
				}
			}
			else if (maxLength == 3) {
				if (text.length() == 0) {
					return "   ";
				}
				else if (text.length() == 1) {
					return "  " + text;
				}
				else if (text.length() == 2) {
					return " " + text;
				}
				else {
					return text.substring(0,3);
				}
			}
			else {
				throw new IllegalArgumentException("MULTI 4 " + pos + " illegal field width "+maxLength+" for field "+fieldId);
			}
		case 5:
		case 6:
			if (maxLength == 2) {

				if (text.length() == 0) {
					return "  ";
				}
				else if (text.length() == 1) {
					return " " + text;
				}
				else if (text.length() == 2) {
					return text;
				}
				else if (text.length() > 2) {
					return "--";
				}
				else {
					return text;
				}
			}
			else if (maxLength == 3) {
				if (text.length() == 0) {
					return "   ";
				}
				else if (text.length() == 1) {
					return "  " + text;
				}
				else if (text.length() == 2) {
					return " " + text;
				}
				else if (text.length() > 3) {
					return "---";
				}
				else {
					return text;
				}
			}
			else {
				throw new IllegalArgumentException("MULTI 4 " + pos + " illegal field width "+maxLength+" for field "+fieldId);
			}
		}

		if (maxLength == text.length()) {
			return text;
		}
		else {
			throw new IllegalArgumentException("MULTI 4 " + pos + " illegal field width "+maxLength+" for field "+fieldId);
		}

	}

	/**
	 * Scans from startIndex to the end, inclusive. A start at or past the end gives false.
	 */
	public boolean lineContainsMoreVisibleNodes(ArrayList<MultiNode> children, int startIndex) {
		int stop = children.size();
		for (int i = startIndex; i < stop; i++) {
			if (children.get(i).visible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first visible node at or after startIndex, or null if there is none; callers
	 * guard its use with the check above.
	 */
	public MultiNode getNextVisibleNode(ArrayList<MultiNode> children, int startIndex) {
		int stop = children.size();
		for (int i = startIndex; i < stop; i++) {
			if (children.get(i).visible) {
				return children.get(i);
			}
		}
		return null;
	}

	/**
	 * Scans backward from startIndex, inclusive, down to 0.
	 */
	public boolean lineContainsEarlierVisibleNodes(ArrayList<MultiNode> children, int startIndex) {
		for (int i = startIndex; i >= 0; i--) {
			if (children.get(i).visible) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the nearest visible node at or before startIndex, or null.
	 */
	public MultiNode getPreviousVisibleNodes(ArrayList<MultiNode> children, int startIndex) {
		for (int i = startIndex; i >= 0; i--) {
			if (children.get(i).visible) {
				return children.get(i);
			}
		}
		return null;
	}

	////////////////////////////////////////////////////
	/////////////// Synchronous Librarian Interface
	////////////////////////////////////////////////////

	private Image getImageSynchronously(Number id, Number crc) {
		// Fetches a graphic by id from the librarian, blocking until the listener answers, an
		// error arrives, or 20 seconds pass.
		System.out.println("");
		if (id == null) {
			throw new IllegalArgumentException("id may not be null");
		}

		// Results are cached by id, including a null stored after a CRC mismatch or a librarian
		// error, so those ids are not requested again.
		if (this.graphicsCache.containsKey(id)) {
			return this.graphicsCache.get(id);
		}

		// The librarian is obtained on first use, and dispose hands it back. The listener is
		// attached once, together with it.
		if (this.librarian == null) {
			this.librarian = this.operatingEnvironment.getLibrarian();
			System.out.println("<MultiRenderer> op env: " + this.operatingEnvironment);
			System.out.println("<MultiRenderer> librarian: " + this.librarian);
			librarian.addListener(this.librarianPacketHandler);
		}

		// graphicToFetch is set before the request because the listener matches incoming titles
		// against it.
		this.graphicToFetch = "NTCIP-GRAPHIC-" + id;
		this.messageFetched = null;
		this.graphicFetched = null;

		try {
			this.librarian.requestLibraryItem("NTCIP Graphics", this.graphicToFetch);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}

		// The request is sent before the lock is taken. If the answer has already arrived,
		// graphicToFetch is null and the loop does not wait. Waits run in 5-second slices, and
		// interrupts are swallowed so the condition is checked again.
		synchronized (this.fetchLock) {

			long stop = System.currentTimeMillis() + 20000;

			while (this.graphicToFetch != null && this.graphicFetched == null && stop > System.currentTimeMillis()) {
				try {
					this.fetchLock.wait(5000);
				}
				catch (InterruptedException e) {}
			}

			// A timeout returns null without caching, so a later call sends a new request.
			if (stop <= System.currentTimeMillis()) {
				System.out.println("MultiRenderer.getImageSynchronously: waited too long for the message. aborting.");
				return null;
			}
		}

		// A given CRC is compared with the low 16 bits of the fetched message's display time; for
		// example, 0x12345 gives 0x2345. A mismatch drops the image.
		if (crc != null && this.messageFetched != null && crc.intValue() != (this.messageFetched.getDisplayTime() & 0xffff)) {

			this.graphicFetched = null;
			System.out.println("MultiRenderer.getImageSynchronously: BAD CRC! " + crc + " != " + (this.messageFetched.getDisplayTime() & 0xffff));
		}

		this.graphicsCache.put(id, this.graphicFetched);

		return this.graphicFetched;
	}

	////////////////////////////////////////////////////
	/////////////// Event Handler
	////////////////////////////////////////////////////

	public final MyLibrarianPacketHandler librarianPacketHandler = new MyLibrarianPacketHandler();

	/**
	 * Runs on the librarian's callbacks and hands results to getImageSynchronously through
	 * fetchLock.
	 */
	private class MyLibrarianPacketHandler extends LibrarianPacketHandler {

		/**
		 * Only the pending title in the graphics library is accepted. Clearing graphicToFetch and
		 * notifying is what ends the wait, so a result that is not a Message or not an Image still
		 * ends it, with no image.
		 */
		public void libraryItemInsertionPacket(LibrarianLibraryItemInsertionPacket p) {
			Sequence s = p.getItem();
			String title = s.getTitle();

			if (graphicToFetch != null && "NTCIP Graphics".equals(p.getLibraryName()) && title.equals(graphicToFetch)) {
				synchronized (fetchLock) {
					if (s instanceof Message) {

						MessageData d = ((Message)s).getData();
						if (d instanceof Image) {
							messageFetched = (Message)s;
							graphicFetched = (Image)d;
						}
						else {
							System.out.println("MultiRenderer: ERROR! message data should be an Image, but isn't. (" + d + ")");
						}
					}
					else {
						System.out.println("MultiRenderer: ERROR! sequence should be a Message, but isn't. (" + s + ")");
					}

					graphicToFetch = null;
					fetchLock.notifyAll();
				}
			}
		}

		/**
		 * Any librarian error ends the pending wait with no image, whichever request it concerns.
		 */
		public void errorPacket(LibrarianErrorPacket p) {
			synchronized (fetchLock) {

				System.out.println("MultiRenderer.errorPacket: librarian error: " + p.getError());

				graphicToFetch = null;
				fetchLock.notifyAll();
			}
		}
	}

	/**
	 * The product is formed in int before dividing: lcm(4, 6) = 24 / 2 = 12.
	 */
	private final int lcm(int a, int b) {
		if (a == b) {
			return a;
		}
		return ((a * b)/gcd(a,b));
	}

	/**
	 * Euclid's algorithm: (4, 6) → (6, 4) → (4, 2) → (2, 0), giving 2.
	 */
	private final int gcd(int a, int b) {
		while (b != 0) {
			int t = b;
			b = a % b;
			a = t;
		}
		return a;
	}

	private final int width;
	private final int height;

	private final DisplayFontManager fontManager;
	private final OperatingEnvironment operatingEnvironment;

	private final MultiNode root;

	/**
	 * Index of the next frame that next returns.
	 */
	private int index = 0;
	/**
	 * frames, buffers, indexToPage and indexToTime are filled together in calculateFrames; entry i
	 * of each describes frame i.
	 */
	private final ArrayList<DisplayFrame> frames = new ArrayList<DisplayFrame>();
	private final ArrayList<PictureElement[][]> buffers = new ArrayList<PictureElement[][]>();

	/**
	 * A null entry marks a blank off-time frame.
	 */
	private final ArrayList<MultiNode> indexToPage = new ArrayList<MultiNode>();
	private final ArrayList<Integer> indexToTime = new ArrayList<Integer>();

	/**
	 * Maps source name to its latest text. textDataPacket writes it and the renderers read it,
	 * both holding its monitor.
	 */
	private final HashMap<String, String> data = new HashMap<String, String>();
	/**
	 * Maps graphic id to image; the value may be null.
	 */
	private final HashMap<Number, Image> graphicsCache = new HashMap<Number, Image>();

	private LibrarianProtocol librarian;

	/**
	 * Guards the handoff of the three volatile fields between getImageSynchronously and the
	 * librarian listener.
	 */
	private final Object fetchLock = new Object();
	private volatile String graphicToFetch = null;
	private volatile Message messageFetched = null;
	private volatile Image graphicFetched = null;

	private LocalSourceProvider sourceDaemon;

	/**
	 * Subscription ids from success replies, cancelled in dispose.
	 */
	private final ArrayList<Integer> subscriptions = new ArrayList<Integer>();
	private final HashMap<Integer,String> subscriptionIdMappings = new HashMap<Integer,String>();

	/**
	 * Rounding steps set by the constructor from the board type.
	 */
	private int horizontalCharacterAlignment, verticalCharacterAlignment;

	public void sourceConfigurationCommand(EventsSourceConfigurationCommandPacket eventsSourceConfigurationCommandPacket) {}

	public void sourceUnavailablePacket(EventsSourceUnavailablePacket p) {}

	public void dataSourceDescriptionPacket(EventsDataSourceDescriptionPacket p) {}

	/**
	 * Stores the value under its source id, then clears cacheValid on every page with fields, so
	 * that next redraws those pages with the new value. Pages without fields stay cached.
	 */
	public void textDataPacket(EventsTextDataPacket p) {
		String id = p.getSourceID();
		String value = p.getData();

		synchronized (this.data) {
			this.data.put(id, value);
		}

		for (MultiNode page : this.indexToPage) {
			if (page != null && page.hasFields) {
				page.cacheValid = false;
			}
		}
	}

	public void graphicsDataPacket(EventsGraphicsDataPacket p) {}

	public void textSourceInformationPacket(EventsTextSourceInformationPacket p) {}

	public void graphicsSourceInformationPacket(EventsGraphicsSourceInformationPacket p) {}

	public void filterPacket(EventsFilterPacket p) {}

	public void filterCancellationPacket(EventsFilterCancellationPacket p) {}

	public void eventPacket(EventsEventPacket p) {}

	/**
	 * Records the granted id so that dispose can cancel it, and maps it to its source name.
	 */
	public void subscriptionSuccessPacket(EventsSubscriptionSuccessPacket p) {
		int subscriptionID = p.getSubscriptionID();
		String sourceID = p.getSourceID();

		synchronized (this.subscriptionIdMappings) {
			this.subscriptionIdMappings.put(IntegerCache.get(subscriptionID), sourceID);
		}

		this.subscriptions.add(IntegerCache.get(subscriptionID));
	}

	public void sourceConnectionRequestPacket(EventsSourceConnectionRequestPacket p) {}

	public void displayDriverDescriptionPacket(EventsDisplayDriverDescriptionPacket p) {}

	public void argumentPacket(EventsArgumentPacket p) {}

	public void dataRequestPacket(EventsDataRequestPacket p) {}

	public void notificationPacket(EventsEventSourceNotificationRequestPacket p) {}

	public void notificationPacket(EventsDataSourceNotificationRequestPacket p) {}

	public void invalidArgumentPacket(EventsInvalidArgumentPacket p) {}

	public void subscriptionPacket(EventsDataSourceSubscriptionPacket p) {}

	public void subscriptionPacket(EventsFilterPacket p) {}

	public void descriptionPacket(EventsEventDescriptionPacket p) {}

	public void subscriptionCancellationPacket(EventsSubscriptionCancellationPacket p) {}

	public void subscriptionCancellationPacket(EventsFilterCancellationPacket p) {}

	public void connectionOpened() {}

	public void connectionClosed() {}
}
