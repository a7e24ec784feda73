package com.seltanex.display;

import com.seltanex.info.Log;

import java.awt.Rectangle;
import java.util.TreeSet;

public final class StringDriverGenThree extends StringDriver
{
	 private final int stringNumber;
	 private volatile boolean signOn = false;
	 private volatile boolean testMode = false;
	 private volatile boolean resetSignCommunications = true;
	 private int moduleType;
	 private int modulesPerRow;
	 private volatile int maxBitrate;
	 private volatile int bitRate = ABSOLUTE_MAX_BITRATE;
	 private int signMaxBitRate = 9600;
	 private int signWidth;
	 private int[] moduleCounts;
	 private volatile int[] detectedModuleCounts = new int[8];
	 private Rectangle[][] characterCells = null;
	 private boolean[] stringHasVledErrorsFromVledLevels = new boolean[8];

	 public class InputThread extends Thread
	 {
		 private volatile int drawPacketsReceivedCount=0;
		 private volatile int lineErrors=0;

		 private volatile int bitrateUpgrades=0;
		 private volatile int bitrateDowngrades=0;
		 
		 private void commStatisticsHaveChanged(){
		 	// Statistics are evaluated only while the sign is on, out of test mode and not
		 	// awaiting a communications reset, and only after 32 errors or 32 draw packets.
		 	if(!resetSignCommunications && signOn && !testMode && (lineErrors>=32 || drawPacketsReceivedCount>=32)){
					if(drawPacketsReceivedCount>=32){
				 		int current=bitRate;
						// Downgrade when errors exceed a quarter of the draw packets, e.g. 100
						// draws with 26 errors; 9600 is the floor, so a link already at 9600 is
						// never scaled back.
						if(current>9600 && lineErrors > drawPacketsReceivedCount>>2){
							bitrateDowngrades++;

							// Only maxBitrate is lowered here; bitRate keeps its old value, and
							// setting resetSignCommunications also stops further evaluation until
							// that flag is cleared.
							maxBitrate=scaleBackBitrate(current);
							resetSignCommunications=true;
							Log.info(LOG_ID, "ErrorThread.commStatisticsHaveChanged: after "+drawPacketsReceivedCount+" draw packets and "+lineErrors+ " errors, downgrading bitrate to "+maxBitrate);
							resetLineCounts();
						}

						// Upgrade needs more than 256 draws and errors under one thirty-second of
						// them, e.g. 300 draws allow at most 9 errors. After 8 downgrades, an
						// upgrade is allowed only while downgrades stay below a quarter of
						// upgrades.
						if(current<signMaxBitRate && drawPacketsReceivedCount>256 && lineErrors<drawPacketsReceivedCount>>5 && (bitrateDowngrades < 8 || bitrateDowngrades<bitrateUpgrades >>2)){
							bitrateUpgrades++;

							maxBitrate=scaleUpBitrate(current, signMaxBitRate);
							resetSignCommunications=true;
							resetLineCounts();
							Log.info(LOG_ID, "ErrorThread.commStatisticsHaveChanged: after "+drawPacketsReceivedCount+" draw packets and "+lineErrors+ " errors, upgrading bitrate to "+maxBitrate);
						}
						// The upgrade and downgrade tallies are cleared only when the draw count
						// exceeds 86400, which limits how long past downgrades keep blocking
						// upgrades.
						if(drawPacketsReceivedCount>86400){
								bitrateUpgrades=0;
								bitrateDowngrades=0;
						}

						// Both counters are volatile fields updated without locking; once either
						// passes 2^30 they are zeroed together so the draw-to-error ratios above
						// stay meaningful.
						if(drawPacketsReceivedCount>1<<30 || lineErrors>1<<30){
								// keep the counters from overflowing
								drawPacketsReceivedCount=0;
								lineErrors=0;
						}
					}
				}
		 }

		}

		private static void sleeep(long msec){
				try{
						Thread.sleep(msec);
					}catch(InterruptedException e1){
					}
			}
		
		@Override
		public int getCurrentBitrate(){
				return bitRate;
		}

	@Override
	public boolean isCharacterCell()
	{
		// module types 0 and 3 are laid out in character cells
		return moduleType == 0 || moduleType == 3;
	}

	@Override
	public Rectangle[][] getCharacterCells()
	{
		if ( !isCharacterCell() )
			return new Rectangle[0][0];

		// The cell grid is built once and cached; later layout changes are not reflected.
		if ( characterCells != null )
			return characterCells;

		// Columns step by moduleWidth from x = 1 while x < signWidth; the row array holds
		// modulesPerRow entries, so more steps than that overflow it.
		int chars_per_line = modulesPerRow;
		int y = 1;
		int lines = getRowCount();
		Rectangle[][]rectangles = new Rectangle[lines][chars_per_line];

		for ( int i = 0; i < lines; i++ )
		{
			int x = 1;
			int c = 0;
			while ( x < signWidth )
			{
				Rectangle r = new Rectangle( y, i, x, c );
				r.x = x;
				r.y = y;
				r.width = 5;
				r.height = 7;

				rectangles[i][c] = r;

				x += moduleWidth;
				c++;
			}
			y += moduleHeight;
		}

		this.characterCells = rectangles;
		return rectangles;
	}

	@Override
	public int getStringNumber()
	{
		return stringNumber;
	}

	private String getVledLevelErrorRows()
	{
		StringBuilder result = new StringBuilder();
		boolean first=true;
		for(int i=0;i<stringHasVledErrorsFromVledLevels.length;i++){
			if(stringHasVledErrorsFromVledLevels[i]){
				if(!first){
					result.append(" ");
				}else{
					first=false;
				}
				result.append(i);
			}
		}
		
		return result.toString();
	}

	private String getMissingRows()
	{
		StringBuilder result = new StringBuilder();
		boolean first=true;
		for(int i = 0; i < moduleCounts.length; i++){
			// Strings beyond the detected array count as having no modules.
			int detectedModuleCount = i < detectedModuleCounts.length ? detectedModuleCounts[i] : 0;
			if(detectedModuleCount == 0 && moduleCounts[i] != 0){
				if(!first){
					result.append(" ");
				}else{
					first=false;
				}
				result.append( i );
			}
		}
		
		return result.toString();

	}
	class DisplayCacheBlockQueueReference {
			final int address;
			boolean valid = true;
			DisplayCacheBlockQueueReference prev;
			DisplayCacheBlockQueueReference next;
			DisplayCacheBlockQueueReference(int address) {
				this.address = address;
			}
	}

	/**
	 * Doubly linked queue of cache blocks, oldest first.
	 */
	class DisplayCacheBlockQueue {
		DisplayCacheBlockQueueReference head;
		DisplayCacheBlockQueueReference tail;

		DisplayCacheBlockQueueReference add(int address) {
			DisplayCacheBlockQueueReference newNode = new DisplayCacheBlockQueueReference(address);
			if (tail == null) {
				tail = newNode;
				head = newNode;
			} else {
				tail.next = newNode;
				newNode.prev = tail;
				tail = newNode;
			}
			return newNode;
		}

		/**
		 * A null node is ignored; a detached node already in neither end is just marked invalid.
		 */
		void remove(DisplayCacheBlockQueueReference node) {
			if (node == null) return;
			if (node == head) {
				head = node.next;
			}
			if (node == tail) {
				tail = node.prev;
			}
			if (node.prev != null) {
				node.prev.next = node.next;
			}
			if (node.next != null) {
				node.next.prev = node.prev;
			}
			node.valid = false;
			node.prev = null;
			node.next = null;
		}

		DisplayCacheBlockQueueReference remove() {
			DisplayCacheBlockQueueReference removedNode = head;
			if (head != null) {
				head = head.next;
				if (head != null) {
					head.prev = null;
				}
				removedNode.valid = false;
				removedNode.prev = null;
				removedNode.next = null;
			}
			if (head == null) {
				tail = null;
			}
			return removedNode;
		}

		void clear() {
			while (head != null) {
				DisplayCacheBlockQueueReference removedNode = head;
				head = head.next;
				removedNode.valid = false;
				removedNode.prev = null;
				removedNode.next = null;
			}
			tail = null;
		}
	}

	/**
	 * Tracks the used and free display memory blocks; when no block is free, the oldest registered block is reused.
	 */
	class DisplayCache {
		private final DisplayCacheBlockQueue blocks;
		private final TreeSet<Integer> freeBlocks;
		private final int cacheSize;
		private final int blockSize;
		/**
		 * This is just a dummy reference that doesn't register with the block queue since it is just a placeholder for a blank block.
		 */
		private final DisplayCacheBlockQueueReference blankBlock = new DisplayCacheBlockQueueReference(0xFFffff);

		DisplayCache(int cacheSize, int blockSize) {
			blocks = new DisplayCacheBlockQueue();
			freeBlocks = new TreeSet<>();
			this.cacheSize = cacheSize;
			this.blockSize = blockSize;
			initializeFreeBlocks();
		}

		private void initializeFreeBlocks() {
			// Integer division drops any remainder: cacheSize 1000 with blockSize 256 yields
			// offsets 0, 256, 512 and 768.
			for (int i = 0; i < cacheSize/ blockSize; i++) {
				int address = i* blockSize;
				freeBlocks.add(address);
			}
		}

		public void reset() {
			Log.info(LOG_ID, "resetting display cache");
			blocks.clear();
			freeBlocks.clear();
			initializeFreeBlocks();
		}

		/**
		 * When no block is free, the oldest registered block is evicted and reused. If nothing is
		 * registered either, remove() returns null and reading its address throws.
		 */
		public int getNextFreeOffset() {
			if (freeBlocks.isEmpty()) {
				// need to find a previously used block to remove
				DisplayCacheBlockQueueReference removedNode = blocks.remove();
				freeBlocks.add(removedNode.address);
			}
			// TreeSet iteration is ascending, so the lowest free address is always handed out
			// first.
			return freeBlocks.iterator().next();
		}

		public void invalidate(DisplayCacheBlockQueueReference node) {
			// A node is invalidated at most once; removal from the queue clears its valid flag,
			// which also covers blocks already evicted.
			if (!node.valid) return;
			if (node.address == 0xFFffff) return; // don't invalidate the blank block
			blocks.remove(node);
			freeBlocks.add(node.address);
		}

		/**
		 * The address leaves the free set and joins the tail of the queue, making it the newest
		 * block and the last one to be evicted.
		 */
		public DisplayCacheBlockQueueReference register(int address) {
			freeBlocks.remove(address);
			return blocks.add(address);
		}

		public DisplayCacheBlockQueueReference registerBlank() {
			return blankBlock;
		}
	}


}
