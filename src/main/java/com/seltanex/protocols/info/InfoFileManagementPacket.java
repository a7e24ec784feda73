package com.seltanex.protocols.info;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;
import com.seltanex.util.ProgressListener;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One file operation, chosen by action. The payload is held either in memory (data) or in a spool
 * file on disk (spool); setData clears the other one.
 */
public class InfoFileManagementPacket extends InfoPacket {

	/** Unsigned byte */
	public static final int PACKET_TYPE = 0x1c;

	/** Action type for a "get file" request */
	public static final int ACTION_GET_FILE = 0x0;

	/** Action type for a "put file" request. */
	public static final int ACTION_PUT_FILE = 0x1;

	/** Action type for a "Directory Listing" request. */
	public static final int ACTION_DIRECTORY_LISTING = 0x2;

	/** Action type for a "delete file" request. */
	public static final int ACTION_DELETE_FILE = 0x3;

	/** Action type for a "get permissions" request. */
	public static final int ACTION_GET_PERMISSIONS = 0x4;

	/** Action type for a "set permissions" request. */
	public static final int ACTION_SET_PERMISSIONS = 0x5;

	/** Action type for a "get file size" request. */
	public static final int ACTION_GET_FILE_SIZE = 0x6;

	/** Action type for a "report file size" request. */
	public static final int ACTION_REPORT_FILE_SIZE = 0x7;

	/** Action type for a "get file MD5" request. */
	public static final int ACTION_GET_MD5 = 0x8;

	/** Action type for a "report file MD5" request. */
	public static final int ACTION_REPORT_MD5 = 0x9;

	/** Action type for a "create directory" request. */
	public static final int ACTION_CREATE_DIRECTORY = 0xA;

	/** Action type for a "error" request. */
	public static final int ACTION_ERROR = 0xB;

	/** Action type for a "get file crc32" request. */
	public static final int ACTION_GET_CRC32 = 0xC;

	/** Action type for a "report file crc32" request. */
	public static final int ACTION_REPORT_CRC32 = 0xD;

	/** Action type for a "Append" request. */
	public static final int ACTION_APPEND = 0xE;

	private final static String LOG_ID = "INFO_FILE_PACKET";

	private int action;

	private String fileName;

	private byte[] data;

	private File spool;

	private final byte[] readData;

	public InfoFileManagementPacket() {
		readData=null;
	}

	public InfoFileManagementPacket(int Action, String FileName,
			int Length, byte[] Data) throws IOException {
		action = Action;
		fileName=FileName;
		spool=null;
		data=Data;
		readData=null;
	}

	/**
	 * Payloads up to 64 KiB are read into memory. Larger ones are streamed to a spool file so the
	 * whole payload is never held in memory at once.
	 */
	public InfoFileManagementPacket(DataInput in) throws IOException {
		action=in.readUnsignedByte();
		fileName=in.readUTF();
		final int len=in.readInt();
		if (len<0) {
			throw new IOException("Invalid data length: " + len);
		}
		if (len<=65536) {
			data=new byte[len];
			spool=null;
			readData=null;
			if (len>0) {
				in.readFully(data);
			}
		} else {
			data=null;
			readData=new byte[65536];
			File dir=new File("/download");
			if (!dir.exists()) {
				dir=new File("tmp");
			}
			if (!dir.exists()) {
				dir.mkdir();
			}
			// The spool file is named by the MD5 of the file name, so two large transfers with the
			// same name use, and overwrite, the same spool file.
			spool=new File(dir.getAbsolutePath()+File.separator+FileUtils.calculateMD5(fileName));
			try (final FileOutputStream s=new FileOutputStream(spool)) {
				int count=0;
				// writePacket locks the buffer it is given, and write passes readData, so both
				// sides take the same lock on this buffer.
				synchronized(readData) {
					while(count<len) {
						final int readLen=Math.min(len-count, readData.length);
						in.readFully(readData,0,readLen);
						count+=readLen;
						s.write(readData,0,readLen);
					}
				}
				// Extra safety to make sure we flush the data out all the way to
				// disk before we do anything else
				s.flush();
				FileDescriptor fd = s.getFD();
				fd.sync();

			}
			// The directory is synced too, so the new spool entry survives a crash and not just
			// its contents.
			FileUtils.fsyncDirectory(dir);
		}
	}

	public void setAction(int Action) {
		action = Action;
	}

	public int getAction() {
		return action;
	}

	public void setFile(String FileName) {
		fileName=FileName;
	}
	public String getFile() {
		return fileName;
	}

	public void setData(byte[] Data) {
		data=Data;
		spool=null;
	}
	public void setData(File f) {
		data = null;
		spool = f;
	}
	/**
	 * A spooled payload is loaded into memory on the first call and kept in data. Returns null if
	 * the spool cannot be read.
	 */
	public byte[] getData() {
		if (data==null && spool!=null) {
			try {
				final byte b[] = new byte[(int)spool.length()];
				final DataInputStream f=new DataInputStream(new FileInputStream(spool));
				f.readFully(b);
				f.close();
				data=b;
				return b;
			} catch (final IOException ex) {
				return null;
			}
		}
		return data;
	}
	/**
	 * Reads up to the first 8 bytes of the in-memory data as a big-endian number. For example,
	 * {0x01, 0x02} gives 258, and empty data gives 0.
	 */
	public long getDataAsLong() {
		long result = 0;
		long count = Math.min(8, data.length);
		for(int i = 0; i < count; i++) {
			// Shift what we already have over one byte...
			result <<= 8;
			// Get the next byte (0-255) and do a bitwise OR to merge them
			result |= (data[i] & 0xFF);
		}
		return result;
	}

	public void writeFile(File f) throws IOException {

		// If we're appending data . .. 
		if(action == ACTION_APPEND) {
			if (spool!=null) {
				FileUtils.appendToFile(f,spool);
			} else {
				FileUtils.appendToFile(f,data);
			}
		} else{
			if (spool!=null) {
				// A rename moves the spool without copying, and on success spool points at f for
				// later sends. If the rename fails, the contents are copied instead.
				if(spool.renameTo(f)) {
					FileUtils.fsyncDirectory(f);
					spool = f;
				}
				else {
					FileUtils.writeFile(f, spool);
				}
			} else {
				FileUtils.writeFile(f.getPath(),data);
			}
		}
	}

	@Override
	public void write(DataOutput out, int protocolVersion) throws IOException {
		writePacket(out,protocolVersion,action,fileName,data,spool,readData);
	}

	public static void writePacket(DataOutput out, int version, final int action, final String fileName,
			final byte[] data, final File spool,final byte[] tempData) throws IOException {
		writePacket(out,version,action,fileName,data,spool,tempData,null);
	}

	public static void writePacket(DataOutput out, int version, final int action, final String fileName,
			final byte[] data, final File spool,final byte[] tempData,
			final ProgressListener listener) throws IOException {
		out.writeByte(PACKET_TYPE);
		out.writeByte(action);
		out.writeUTF(fileName);
		// The length always comes before the body, and 0 stands for both null and empty data.
		if (spool==null) {
			if (data==null || data.length==0) {
				out.writeInt(0);
			} else {
				out.writeInt(data.length);
				out.write(data);
			}
		} else {
			if (!spool.exists()) {
				Log.info(LOG_ID, "We have a spool file, but it doesn't actually exist.");
				out.writeInt(0);
				return;
			}
			final int len=(int)spool.length();
			out.writeInt(len);
			int count=0;
			final FileInputStream in=new FileInputStream(spool);
			byte[] mytempData = tempData;
			if (mytempData==null) {
				mytempData=new byte[16384];
			}
			synchronized(mytempData) {
				while(count<len) {
					// Reads at most 4000 bytes at a time, whatever the buffer size, and reports
					// progress after each piece.
					final int ret=in.read(mytempData,0,Math.min(len-count, 4000));
					if (ret==-1) {
						count=len;
					} else {
						count+=ret;
						out.write(mytempData, 0, ret);
						if (listener!=null) {
							// A failing listener is printed and ignored, so it cannot stop the
							// loop partway through the body.
							try {
								listener.progress(count,len);
							} catch (final Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
			in.close();
		}
	}

	@Override
	public void runHandler(InfoPacketHandler h) {
		h.fileManagementPacket(this);
	}

	@Override
	public String toString() { 
		return "<" + action + ": " +fileName +">";
	}

	@Override
	public boolean equals(Object o1) {
		if (!(o1 instanceof InfoFileManagementPacket)) {
			return false;
		}
		InfoFileManagementPacket o = (InfoFileManagementPacket)o1;
		// Only the file name and action are compared; the payload is not.
		return fileName.equals(o.fileName) && action==o.action;
	}
}
