/*
 * Keeps an in-memory log as five ring buffers, one per severity, each holding the time, thread
 * name, tag, message and optional attached object of its last 1024 entries. Every write goes
 * through log(). It filters by the global and per-tag minimum levels, stores the entry under a
 * shared lock, echoes a formatted line to standard output and, once setRemoteLog has supplied a
 * transport, forwards that line too. init() swaps System.err for a stream that turns each written
 * line into an ERROR entry, and reloads the times, tags and messages saved by the Saveable from
 * getSaveable. getLogs merges the buffers by timestamp into zlib-compressed UTF-8 text, filtered
 * by start time, tag set and minimum level.
 */
package com.seltanex.info;

import com.seltanex.util.FileUtils;
import com.seltanex.util.RemoteLogTransport;
import com.seltanex.util.Saveable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

/**
 * Log is used for logging strings to a layered (according to level) set of circular buffers.  
 */
public final class Log
{
    //
    // Public Constants and Enums.
    //
    
    public static final int LEVEL_ANY = -1;
    /**
     * Levels are consecutive from 0 because they index the per-level arrays directly; ERROR is 4,
     * so LEVEL_COUNT is 5.
     */
    public static final int LEVEL_TRACE = 0;
    public static final int LEVEL_DEBUG = LEVEL_TRACE + 1;
    public static final int LEVEL_INFO  = LEVEL_TRACE + 2;
    public static final int LEVEL_WARN  = LEVEL_TRACE + 3;
    public static final int LEVEL_ERROR = LEVEL_TRACE + 4;
    public static final int LEVEL_COUNT = LEVEL_ERROR + 1;
    public static final int LEVEL_DEFAULT = LEVEL_INFO;

    /**
     * Equals 2, the number of levels below INFO; init uses it to load a saved file holding only
     * three levels into the INFO, WARN and ERROR slots.
     */
    public static final int TRACE_UPGRADE_DELTA = LEVEL_INFO - LEVEL_TRACE;
    
    /**
     * Each name is padded to seven characters so the bracketed level column lines up in output.
     */
    public static final String[] LEVEL_NAMES = new String[] { "TRACE  ", "DEBUG  ", "INFO   ", "WARNING","ERROR!!" };

    /**
     * Keys are the padded names, so a lookup must use "INFO   " with its trailing spaces, not
     * "INFO".
     */
    public static final Map<String,Integer> LEVELS_BY_NAME = new HashMap<String,Integer>() {{
        for ( int i = 0; i < LEVEL_COUNT; i++ ) put(LEVEL_NAMES[i], i);
    }};
    
    
    //
    // Private Constants and Enums
    //

    private static final int LOG_SIZE = 1024;
    /**
     * Equals 1023; because LOG_SIZE is a power of two, "& LOG_MASK" wraps an index, e.g. (1023 +
     * 1) & 1023 = 0, and every wrap in this class relies on that.
     */
    private static final int LOG_MASK = LOG_SIZE-1;
    
    /**
     * Guards the ring buffers, the per-tag map and the level counts.
     */
    private static final Object logLock = new Object();
    
    //
    // Private Constants and Initialized State.
    //
    private static Map<String,Integer>  logLevelsByTag  = new HashMap<String,Integer>();
    /**
     * How many tags are set to each level; setLogLevel scans it to find the lowest level below
     * INFO still in use.
     */
    private static int[]                logLevelCounts  = new int[LEVEL_COUNT];
    /**
     * Lowest level any tag accepts, or INFO when no tag is set lower; volatile because trace,
     * debug and shouldLogAtLevel read it without taking logLock.
     */
    private static volatile int         currentMinLogLevel    = LEVEL_DEFAULT;
    
    
    //
    // State restored by init() from the saved data.
    //

    private static int[]      indices        = new int[LEVEL_COUNT]; // Next write position of each level.
    /**
     * Parallel arrays indexed [level][slot], where slot i of each array belongs to the same entry.
     * A time of 0 marks a slot never written, which getLogs skips whenever startDate is at least
     * 1.
     */
    private static long[][]   times          = new long[LEVEL_COUNT][LOG_SIZE];
    private static String[][] threadNames    = new String[LEVEL_COUNT][LOG_SIZE];
    private static String[][] entries        = new String[LEVEL_COUNT][LOG_SIZE];
    private static String[][] tags           = new String[LEVEL_COUNT][LOG_SIZE];
    /**
     * Holds the object passed to log(level, tag, message, object); only getLogs shows it, and it
     * is not saved to disk.
     */
    private static Object[][] throwers       = new Object[LEVEL_COUNT][LOG_SIZE];
    
    /**
     * One fixed file, read by init and written by Saver.
     */
    private static final File        SAVED_DATA = new File("/var/log/system_log.data");
    
    private static final StandardError standardError = new StandardError();
    /**
     * The System.err that existed before init; some diagnostics about the log itself go here so
     * they are not captured back into the log.
     */
    private static PrintStream realStandardError;
    
 
    /**
     * Initializes the log.
     * This installs the hook that intercepts standard error and restores
     * previously saved log entries.
     */
    public static void init()
    {
        // Captured before setErr, otherwise it would refer to the capturing stream.
        realStandardError = System.err;        
        if ( realStandardError == null)
            System.out.println("!!!!! Real standard Error does not exist!!!");
        
        // From here on anything written to System.err, including the no-argument printStackTrace()
        // calls in this class, passes through the capturing stream.
        System.setErr( standardError );
        
        if ( SAVED_DATA.canRead() )
        {
            try ( InputStream in = new BufferedInputStream(new FileInputStream(SAVED_DATA),64*1024))
            {
                // The layout read here must match Saver.saveData: level count, slot count, each
                // level's write index, all times, all tags, then all messages.
                int compatabilityDelta = 0;
                int maxIndex = LEVEL_COUNT;
                
                int index_count = FileUtils.readInt(in);
                if ( indices.length != index_count )
                {
                    // Example: with LEVEL_COUNT 5, a file holding 3 levels gives delta 2 and
                    // maxIndex 3, so saved level j loads into slot j + 2 and TRACE and DEBUG stay
                    // empty.
                    if ( indices.length - TRACE_UPGRADE_DELTA == index_count )
                    {
                        compatabilityDelta = TRACE_UPGRADE_DELTA;
                        maxIndex = LEVEL_COUNT - compatabilityDelta;
                    }
                    else
                    {
                        throw new IOException("Saved index count is wrong! ("+index_count+")");
                    }
                }
                
                int log_size = FileUtils.readInt(in);
                // Slot counts must match exactly because indices and slots are restored position
                // by position.
                if ( log_size != LOG_SIZE )
                {
                    throw new IOException("Saved log size is wrong! ("+log_size+")");
                }

                for (int i = 0; i < maxIndex; i++)
                    indices[i + compatabilityDelta] = FileUtils.readInt(in);
                for (int j = 0; j < maxIndex; j++)
                    for (int i = 0; i < times[j + compatabilityDelta].length; i++)
                        times[j + compatabilityDelta][i] = FileUtils.readLong(in);
                
                for (int j = 0; j < maxIndex; j++)
                    for (int i = 0; i < tags[j + compatabilityDelta].length; i++)
                    {
                        String s = FileUtils.readUTF(in);
                        // Empty strings are left as null so restored slots look like unused ones;
                        // thread names and attached objects are not in the file, so restored
                        // entries carry null for both.
                        if (s.length() > 0) tags[j + compatabilityDelta][i] = s;
                    }
                
                for ( int j = 0; j < maxIndex; j++ )
                    for ( int i = 0; i < entries[j + compatabilityDelta].length; i++ )
                    {
                        try
                        {
                            String s = FileUtils.readUTF(in);
                            if ( s.length() > 0 ) entries[j + compatabilityDelta][i] = s;
                        }
                        catch ( Exception ex )
                        {
                            // Reports which slot failed and rethrows to the outer handler; slots
                            // loaded before the failure keep their values.
                            System.out.println("exception on i == " + i);
                            throw ex;
                        }
                    }
            }
            catch ( Exception | Error ex )
            {
                // A failure leaves the buffers partly restored rather than stopping startup; the
                // trace passes through the capturing stream installed above.
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Each call returns a new, stateless Saver that reads the static buffers when saveData runs,
     * so the file reflects that moment.
     */
    public static Saveable getSaveable()
    {
        return new Saver();
    }
    
    
    /**
     * Writes the buffers to SAVED_DATA in the order init reads them; thread names and attached
     * objects are not written.
     */
    private static final class Saver implements Saveable
    {
        @Override
        public void saveData()
        {
            OutputStream out = null;
            FileOutputStream fout = null;
            try
            {
                fout = new FileOutputStream(SAVED_DATA);
                out = new BufferedOutputStream(fout,64*1024);

                // Header of level count and slot count, which init checks before reading any
                // entries.
                FileUtils.writeInt(out, indices.length );
                FileUtils.writeInt(out, LOG_SIZE );
                
                for ( int i : indices ) FileUtils.writeInt(out, i);
                for ( long[] la : times ) for ( long l : la ) FileUtils.writeLong(out, l );
                for ( String[] sa : tags ) for ( String s : sa ) FileUtils.writeUTF(out, s );
                for ( String[] sa : entries ) for ( String s : sa ) FileUtils.writeUTF(out, s );
            } 
            catch ( Exception ex ) 
            { 
                ex.printStackTrace(); 
            }
            finally
            {
                // Even if an exception happened, sync and close file resources.
                if ( fout != null )
                {
                    try
                    {
                        // The flush pushes buffered bytes to the file before sync forces them to
                        // the device, and fsyncDirectory then runs on the file's path so its
                        // directory entry is persisted too. If opening the file failed, fout is
                        // null and this step is skipped.
                        out.flush();
                        fout.getFD().sync();
                        out.close();

                        FileUtils.fsyncDirectory(SAVED_DATA);
                    }
                    catch ( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    
  
  //
  // Static Methods to write to the log.
  //
  
  public static void trace( String tag, String message, Object... args )
  {
      try
      {
          // Checks the level before String.format so disabled trace calls skip the formatting
          // cost; log() applies the per-tag check afterwards.
          if ( currentMinLogLevel <= LEVEL_TRACE )
          {
              log(LEVEL_TRACE, tag, String.format(message,args), null );
          }
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  
  public static void debug( String tag, String message, Object... args )
  {
      try
      {
          // Same early check as trace; it passes only when some tag has been set to DEBUG or
          // TRACE.
          if ( currentMinLogLevel <= LEVEL_DEBUG )
          {
              log(LEVEL_DEBUG, tag, String.format(message,args), null );
          }
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  
  
  public static void info( String tag, String message, Object... args )
  {
      try
      {
          // No early check because INFO is at or above every possible minimum; log() still drops
          // it when its tag is set to WARN.
          log(LEVEL_INFO, tag, String.format(message,args), null );
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  
  public static void warn( String tag, String message, Object... args )
  {
      try
      {
          // WARN and ERROR entries pass every level filter in shouldLogAtLevel.
          log(LEVEL_WARN, tag, String.format(message,args), null );
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  public static void warn( String tag, String prefix, Throwable exception )
  {
      try
      {
          // The prefix is joined to the formatted exception with no separator, so callers include
          // any spacing.
          log(LEVEL_WARN, tag, prefix + formatException(exception), null);
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  public static void warn( String tag, Throwable exception )
  {
      try
      {
          log(LEVEL_WARN, tag, formatException(exception), null);
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  
  public static void error( String tag, Throwable exception )
  {
      // Falls back to standard output when init has not run, so the printStackTrace below has a
      // destination.
      if ( realStandardError == null)
          realStandardError = System.out;
      
      if ( exception == null )
      {
          // A null exception still yields an ERROR entry, under tag "LOG" instead of the caller's
          // tag.
          log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception.");
      }
      else
      {
          try
          {
              log(LEVEL_ERROR, tag, formatException(exception), null);
          }
          catch ( Exception | Error ex )
          {
              // Printed to the original stream rather than System.err so the failure is not
              // captured and logged again.
              ex.printStackTrace(realStandardError); // See, this should never happen.
          }
      }
  }
  
  public static void error( String tag, String prefix, Throwable exception )
  {
      if ( realStandardError == null)
          realStandardError = System.out;
      
      if ( exception == null )
      {
          log(LEVEL_ERROR, "LOG", "Attempt to log NULL exception.");
      }
      else
      {
          try
          {
              log(LEVEL_ERROR, tag, prefix + formatException(exception), null);
          }
          catch ( Exception | Error ex )
          {
              ex.printStackTrace(realStandardError); // See, this should never happen.
          }
      }
  }
  
  private static final String formatException(Throwable exception)
  {
      StringBuilder s = new StringBuilder();
      s.append(exception.getClass().getName());
      s.append(": ");
      s.append(exception.getLocalizedMessage());
      s.append('\n');
      for ( StackTraceElement e : exception.getStackTrace() )
      {
          s.append("\t");
          s.append(e.getFileName());
          s.append(':');
          s.append(e.getLineNumber());
          s.append(" (");
          s.append(e.getMethodName());
          s.append(")");
          s.append('\n');
      }
      return s.toString();
  }

  
  /**
   * Unlike formatException, frames omit the method name and the text ends with a count instead of
   * a newline; a three-frame trace ends in "(3 elements)".
   */
  public static final String formatStackTrace(StackTraceElement[] trace)
  {
      StringBuilder s = new StringBuilder();
      for ( StackTraceElement e : trace )
      {
          s.append("\t");
          s.append(e.getFileName());
          s.append(':');
          s.append(e.getLineNumber());
          s.append('\n');
      }
      s.append("(");
      s.append(trace.length);
      s.append(" elements)");
      return s.toString();
  }
  
  
  /**
   * Varargs ERROR entry; the capturing stream passes "%s" here so text containing % is not read as
   * a format.
   */
  public static void error( String tag, String message, Object... args )
  {
      try
      {
          log(LEVEL_ERROR, tag, String.format(message,args), null );
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  public static void log( int level, String tag, String message )
  {
      try
      {
          
          log(level, tag, message, null );
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }
  
  
  /**
   * level must be LEVEL_TRACE through LEVEL_ERROR because it indexes the arrays directly; any
   * other value throws inside the try and is only printed.
   */
  public static void log( int level, String tag, String message, Object object )
  {
      try
      {
          if ( !shouldLogAtLevel(level,tag) )
          {
              return;
          }
          
          // The thread name is read before taking the lock, keeping the locked section to the five
          // stores and the index advance.
          String currentThreadName = Thread.currentThread().getName();
          
          synchronized ( logLock )
          {
              times      [level][indices[level]] = System.currentTimeMillis();
              threadNames[level][indices[level]] = currentThreadName;
              tags       [level][indices[level]] = tag;
              throwers   [level][indices[level]] = object;
              entries    [level][indices[level]] = message;
              
              // Advances and wraps the write index; after 1024 entries at one level, the oldest
              // slot is overwritten.
              indices[level] = ( indices[level] + 1 ) & LOG_MASK;
          }

          // The console line reads yyyy-MM-dd HH:mm:ss.hh [LEVEL] <tag> {thread} message.
          Calendar cal = logCalendar;
          StringBuilder b = new StringBuilder();

          cal.setTimeInMillis( System.currentTimeMillis() );
          b.append( cal.get( Calendar.YEAR ) );
          b.append( "-" );
          int val = cal.get( Calendar.MONTH ) + 1;//Calendar month jan is 0
          // Zero-pads single digits, e.g. March gives 3 and is written "03".
          if ( val > 9 )
          {
              b.append( val );
          }
          else
          {
              b.append( "0" ).append( val );
          }
          b.append( "-" );
          val = cal.get( Calendar.DAY_OF_MONTH );
          if ( val > 9 )
          {
              b.append( val );
          }
          else
          {
              b.append( "0" ).append( val );
          }
          b.append( " " );

          val = cal.get( Calendar.HOUR_OF_DAY );
          if ( val > 9 )
          {
              b.append( val );
          }
          else
          {
              b.append( "0" ).append( val );
          }
          b.append( ":" );
          val = cal.get( Calendar.MINUTE );
          if ( val > 9 )
          {
              b.append( val );
          }
          else
          {
              b.append( "0" ).append( val );
          }
          b.append( ":" );
          val = cal.get( Calendar.SECOND );
          if ( val > 9 )
          {
              b.append( val );
          }
          else
          {
              b.append( "0" ).append( val );
          }
          b.append( "." );
          //milliseconds is truncated to hundredths place
          val = cal.get( Calendar.MILLISECOND ) / 10;
          // Example: 7 ms gives 0 and is written "00"; 456 ms gives 45.
          if ( val < 10 )
          {
              b.append( "0" );
          }
          b.append( val );

          b.append( " [" );
          b.append( LEVEL_NAMES[level] );
          b.append( "] " );
          b.append( "<" );
          b.append( tag );
          b.append( "> " );
          b.append( "{" );
          b.append( currentThreadName );
          b.append( "} " );
          b.append( message );

          String bs = b.toString();
          // Locking on System.out keeps this line from interleaving with other writers that
          // synchronize on it.
          synchronized ( System.out )
          {
              System.out.println( bs );
          }

          // Once a transport is set, each console line is also sent to it.
          if ( remoteLogTransport != null )
          {
              sendRemoteLog(bs);
          }
      }
      catch ( Exception | Error ex )
      {
          ex.printStackTrace(); // See, this should never happen.
      }
  }

  
  
  private static Calendar logCalendar = Calendar.getInstance();
  
  /**
   * Returns the contents of the log as a compressed array of bytes of a compressed 
   * chunk of text.  The chunk of text contains all log entries with a timestamp 
   * greater than or equal to the provided timestamp. The text is zlib-compressed by this function.
   * 
   * @param startDate The earliest time we want log entries for.
   * @param filterTags Only messages matching these tags will be passed.  If null, all messages will be passed.
   * @param filterLevel Only messages matching this level or higher will be passed.  If LEVEL_ANY, all messages will be passed.
   * @return A compressed byte array with the specified contents.
   */
  public static byte[] getLogs(long startDate, HashSet<String> filterTags, int filterLevel)
  {
      long start_time = System.currentTimeMillis();
      
      // With LEVEL_ANY the scan starts at TRACE; otherwise levels below filterLevel stay at -1 and
      // are never read.
      int start_level = (filterLevel == LEVEL_ANY? LEVEL_TRACE : filterLevel); // start point.
      // Sized for five levels; -1 means the level has no entry at or after startDate.
      int[] start_indices = {-1,-1,-1,-1,-1}; // Start log message of each level
      int[] stop_indices =  {-1,-1,-1,-1,-1}; // Stop log message of each level
      
      // We use 'start' and 'stop' to create the chunk by moving the valid indexes of
      // messages.
    
      for (int level = start_level; level < LEVEL_COUNT; level++)
      {
          // The scan begins one slot past the write position and walks forward until it returns
          // there, visiting slots oldest first. The first slot whose time reaches startDate
          // becomes the start; never-written slots hold time 0, so a startDate of 1 skips them.
          int stop_index = indices[level] & LOG_MASK;
          long[] t = times[level];
          
          // Reading for this level stops at its write position, which the merge loop compares
          // against its cursor.
          stop_indices[level] = indices[level];
          
          // Do the scan from earliest to latest, from the start.
          
          int index = ( indices[level] + 1 & LOG_MASK );
          while ( index != stop_index )
          {
              if ( t[index] >= startDate ) // earlier times are smaller numbers.
              {
                  start_indices[level] = index;
                  break;
              }
              index = ( index + 1 & LOG_MASK );
          }
      }
      
      long level_time = System.currentTimeMillis();
      long assembly_time = 0;
      long printing_time = 0;
      

      try
      {
          Calendar cal = Calendar.getInstance();

          // Estimate the size based on average message size.
          int count = 0;
    
          for (int l = start_level; l < LEVEL_COUNT; l++)
          {
              // Counts entries from start to stop with wrap-around: start 3 and stop 10 give (10 -
              // 3 + 1024) & 1023 = 7, and a level with start -1 and stop 10 gives 11.
              count += (stop_indices[l] - start_indices[l] + LOG_SIZE) & LOG_MASK;
          }
          
          // Initial capacity is 32 plus 20 bytes per entry, so 100 entries reserve 2032 bytes; the
          // array grows if needed.
          ByteArrayOutputStream array_out = new ByteArrayOutputStream( 32 + (count*20) ); // average 20 bytes.
          // Text flows from the UTF-8 PrintStream through the buffer and deflater into the byte
          // array, giving zlib data that Inflater reads back as in main.
          DeflaterOutputStream compress_out = new DeflaterOutputStream(array_out);
          BufferedOutputStream buffer_out = new BufferedOutputStream(compress_out,65536);
          PrintStream out = new PrintStream(buffer_out, false, "UTF-8");
          int ltr = -1;
          int lvl;
          boolean finished;
          
          int[] idx = new int[LEVEL_COUNT];
          for (int i = start_level; i < LEVEL_COUNT; i++)
          {
              idx[i] = start_indices[i];
          }
          StringBuilder sb = new StringBuilder( 1024 );
          
          NumberFormat two_digits = NumberFormat.getInstance();
          two_digits.setMinimumIntegerDigits(2);
          two_digits.setMinimumFractionDigits(0);
          two_digits.setMaximumFractionDigits(2);
          
          // Each pass emits one entry. The inner loop picks the pending entry with the earliest
          // time across levels, and the passes end when every level has reached its stop index.
          while ( true )
          {
              sb.delete(0,sb.length());
              lvl = -1;
              
              long string_start_time = System.currentTimeMillis();
              
              // Merge the logs by finding the earliest entry (lowest milliseconds)
              // that hasn't been processed yet.
              while ( true )
              {
                  finished = true;
                  
                  for (int i = start_level; i < LEVEL_COUNT; i++)
                  {
                      // A level is pending while it has a start and its cursor has not reached the
                      // stop index.
                      if ( start_indices[i] != -1 && idx[i] != stop_indices[i] ) { finished = false; break; }
                  }
                  if ( finished ) break; 
                  
                  long t = -1;
                  ltr = -1;
                  for (int i = start_level; i < LEVEL_COUNT; i++)
                  {
                      // Strict less-than keeps the lower level on equal times, so ties come out in
                      // level order.
                      if ( start_indices[i] != -1 && idx[i] != stop_indices[i] && ( t == -1 || times[i][idx[i]] < t ) )
                      {
                          t = times[i][idx[i]];
                          ltr = i;
                      }
                  }
                  // An entry whose tag is not in filterTags is skipped by advancing that level's
                  // cursor and choosing again; a null tag is kept only if the set contains null.
                  if ( filterTags != null && !filterTags.contains(tags[ltr][idx[ltr]]) )
                  {
                      if ( idx[ltr] != stop_indices[ltr] )
                          idx[ltr] = idx[ltr] + 1 & LOG_MASK;
                  }
                  else break;
              }
              
              // finished is set inside the inner loop and tells this loop that nothing remains.
              if ( finished ) break;
              
              lvl = ltr;
              
              try
              {
                  int index = idx[lvl];
                  
                  cal.setTimeInMillis( times[lvl][index] );
                  sb.append(cal.get(Calendar.YEAR));
                  sb.append("-");
                  int val = cal.get(Calendar.MONTH) + 1;//Calendar month jan is 0
                  if(val > 9) sb.append(val);
                  else sb.append("0").append(val);
                  sb.append("-");
                  val = cal.get(Calendar.DAY_OF_MONTH);
                  if(val > 9) sb.append(val);
                  else sb.append("0").append(val);
                  sb.append(" ");
                  
                  val = cal.get(Calendar.HOUR_OF_DAY);
                  if(val > 9) sb.append(val);
                  else sb.append("0").append(val);
                  sb.append(":");
                  val = cal.get(Calendar.MINUTE);
                  if(val > 9) sb.append(val);
                  else sb.append("0").append(val);
                  sb.append(":");
                  val = cal.get(Calendar.SECOND);
                  if(val > 9) sb.append(val);
                  else sb.append("0").append(val);
                  sb.append(".");
                  //milliseconds is truncated to hundredths place
                  val = cal.get(Calendar.MILLISECOND)/10;
                  if( val < 10 ) sb.append("0");
                  sb.append(val);

                  // Unlike the console line, the thread appears between pipes, and an attached
                  // object, when present, appears in braces.
                  sb.append(" [").append(LEVEL_NAMES[lvl]).append("]");
                  
                  if ( tags[lvl][index] != null )
                      sb.append(" <").append(tags[lvl][index]).append(">");
                  
                  sb.append(" |").append(threadNames[lvl][index]).append("|");
                  
                  if ( throwers[lvl][index] != null )
                      sb.append(" {").append(throwers[lvl][index]).append("}");
                  
                  sb.append("  ");
                  
                  String entry = entries    [lvl][index];
                  if ( entry != null )
                      sb.append(entry.indexOf('\n') == -1 ? entry : entry.replaceAll("\n","\n                "));                
                  
                  sb.append("\n");
                  
                  String main_string = sb.toString();
                  
                  long print_start_time = System.currentTimeMillis();
                  assembly_time += print_start_time - string_start_time;
                  
                  out.print( main_string );
                  
                  printing_time += System.currentTimeMillis() - print_start_time;
              }
              catch ( Exception ex )
              {
                  ex.printStackTrace( System.out );
              }
              
              // Advances past the entry just handled even after a formatting failure, so the loop
              // does not repeat it.
              idx[lvl] = idx[lvl] + 1 & LOG_MASK;
          }

          long assembled_time = System.currentTimeMillis();
          // The flush pushes buffered text into the deflater, and finish writes the remaining
          // compressed data and zlib trailer without closing the byte array, so toByteArray
          // returns complete data.
          out.flush();
          compress_out.finish();
          long compressed_time = System.currentTimeMillis();
          byte[] results = array_out.toByteArray();
          long array_time = System.currentTimeMillis();
          
          // The timing breakdown goes to standard output on every call.
          System.out.printf("Log.getLogs: level loop took %dms, assembly took %dms, compression took %dms, array time took %dms. assembly time: %dms print time: %dms\n",
                  level_time-start_time,
                  assembled_time-level_time,
                  compressed_time-assembled_time,
                  array_time-compressed_time,
                  assembly_time,
                  printing_time
                  );
          
          return results;
      }
      catch ( Exception ex )
      {
          ex.printStackTrace();
      }
      
      // A null result means building or compressing the output failed.
      return null;
  }
  
  
  
  
  /**
   * Logs fourteen INFO and WARN entries 10 ms apart, fetches every entry since time 1, and
   * inflates the result to standard output.
   */
  public static void main(String[] args) 
  {
      try 
      {
          init();
          info("TEST","message 1");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 2");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 3");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 4");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST2","message 5");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 6");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST2","message 7");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 8");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 9");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          warn("TEST2","message 10");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          warn("TEST","message 11");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST2","message 12");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST","message 13");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          info("TEST2","message 14");
          try { Thread.sleep(10); } catch ( Exception ex ) {};
          
          
          // A startDate of 1 includes every written slot and skips empty ones, whose time is 0.
          byte[] compressed = getLogs(1,null,LEVEL_ANY);
          System.out.println("Got "+compressed.length+" bytes of compressed data, which, uncompressed, are:");
          
          Inflater inflater = new Inflater();
          inflater.setInput(compressed);
          
          if (inflater.needsDictionary())
              throw new DataFormatException("The zipped data required a dictionary; pre-defined dictionaries are not supported in the log packet.");
          
          byte[] buffer = new byte[65536];
          
          // needsInput becomes true once all compressed input is consumed, which ends the loop.
          while ( ! inflater.needsInput())
          {
              int count = inflater.inflate(buffer);
              if (count > 0)
                  System.out.write(buffer, 0, count);
          }  
      }
      catch ( Exception ex )
      {
          ex.printStackTrace();
      }
  }


  /**
   * @param transport the transport that receives the log output; may not be null
   */
  public static void setRemoteLog(RemoteLogTransport transport)
  {
      if ( transport == null )
      {
          throw new IllegalArgumentException("The carrier control protocol may not be null.");
      }        
      
      // The transport is stored before the backlog is sent, so entries logged meanwhile can reach
      // it both live and in the backlog.
      remoteLogTransport = transport;
      // Send the last log info over the remote log upon enabling it...
      try
      {
          // The whole backlog since time 1, at every level, is inflated back to text and sent as
          // one string.
          byte[] data = getLogs(1,null,LEVEL_ANY);
          
          Inflater inflater = new Inflater();
          inflater.setInput(data);
          
          byte[] buffer = new byte[65536];
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          
          while ( ! inflater.needsInput())
          {
              int count = inflater.inflate(buffer);
              if (count > 0)
                  out.write(buffer, 0, count);
          }
          
          sendRemoteLog(new String(out.toByteArray(),"UTF-8"));
      }
      catch ( Exception ex )
      {
          ex.printStackTrace(realStandardError);
      }
  }
  
  
  
  
  
  
  
  /**
   * Sends are serialized per transport object so concurrent log calls do not interleave. Failures
   * go to the original stream, because printing to System.err would be captured, logged and sent
   * again.
   */
  private static void sendRemoteLog( String string )
  {
      if ( remoteLogTransport == null )
      {
          return;
      }
      synchronized ( remoteLogTransport )
      {
          try
          {
              remoteLogTransport.sendRemoteLog(string);
          }
          catch ( Exception ex )
          {
              ex.printStackTrace(realStandardError);
          }
      }
  }
  
  private static RemoteLogTransport remoteLogTransport       = null;
  
  /**
   * Replaces System.err: text collects in line until a newline, and flush() then records it as one
   * ERROR entry tagged "SYS". The byte stream passed to the superclass is reached only through
   * PrintStream paths not overridden here, and each such write logs an error plus a stack trace of
   * the caller.
   */
  private static final class StandardError extends  PrintStream
  {
      public StandardError()
      {
          super(new OutputStream()
          {
              @Override public void close() { }
              @Override public void flush() { }
              @Override
              public void write( byte[] b)
              {
                  try
                  {
                      Log.error("LOG","standard error capture stream written to.");
                      // Throws and catches locally only to capture the current stack for the log
                      // entry and for the original stream.
                      try { throw new Exception(); } 
                      catch ( Exception ex ) { Log.error("LOG",ex); ex.printStackTrace(realStandardError); }
                  }
                  catch ( Exception ex )
                  {
                      
                  }
              }
              @Override
              public void write( byte[] b, int offset, int len)
              {
                  try
                  {
                      Log.error("LOG","standard error capture stream written to.");
                      try { throw new Exception(); } 
                      catch ( Exception ex ) { Log.error("LOG",ex); ex.printStackTrace(realStandardError); }
                  }
                  catch ( Exception ex )
                  {
                      
                  }
              }
              @Override
              public void write( int b)
              {
                  try
                  {
                      Log.error("LOG","standard error capture stream written to.");
                      try { throw new Exception(); } 
                      catch ( Exception ex ) { Log.error("LOG",ex); ex.printStackTrace(realStandardError); }
                  }
                  catch ( Exception ex )
                  {
                      
                  }
              }
          });
      }
      
      /**
       * Partial line shared by every method below, guarded by this stream's monitor.
       */
      StringBuilder line = new StringBuilder(120);
      
      @Override public synchronized void flush()
      {
          int len = line.length();
          // "%s" keeps % signs in captured text from being read as format directives; an empty
          // line produces no entry.
          if ( len > 0 ) Log.error("SYS","%s",line.toString());
          line.delete(0, len);
      }
      
      @Override public synchronized PrintStream append( char c )
      {
          if ( c == '\n' )
              flush();
          else
              line.append(c);
          return this;
      }
      
      @Override public PrintStream append( CharSequence seq )
      {
          append(seq,0,seq.length());
          return this;
      }
      
      @Override public synchronized PrintStream append( CharSequence seq, int start, int end )
      {
          for ( int i = start; i < end; i++ )
          {
              char c = seq.charAt(i);
              if ( c == '\n' )
                  flush();
              else
                  line.append(c);
          }
          return this;
      }
      
      /**
       * Flushes pending text and reports no error, since setError is disabled below.
       */
      @Override public boolean checkError()
      {
          flush();
          return false;
      }
      
      /**
       * Closing is refused, so System.err stays writable.
       */
      @Override public void close() { throw new UnsupportedOperationException(); }
      
      @Override public synchronized PrintStream format( Locale l, String format, Object... args )
      {
          String s = String.format(l, format, args);
          // Only a trailing newline ends the entry, and newlines inside s stay within it: "a\nb\n"
          // becomes the single entry "a\nb".
          if ( s.endsWith("\n") )
          {
              line.append(s.substring(0,s.length()-1));
              flush();
          }
          else
          {
              line.append(s);
          }
          return this;
      }
      
      @Override public synchronized PrintStream format( String format, Object... args )
      {
          String s = String.format(format, args);
          if ( s.endsWith("\n") )
          {
              line.append(s.substring(0,s.length()-1));
              flush();
          }
          else
          {
              line.append(s);
          }
          return this;
      }
      
      /**
       * Printing a boolean or number only appends; the entry is recorded at the next newline or
       * println.
       */
      @Override public synchronized void print( boolean b ) { line.append(b); }

      @Override public synchronized void print( char c ) 
      { 
          if ( c == '\n' )
              flush();
          else
              line.append(c); 
      }
      
      @Override public synchronized void print( char[] ca )
      {
          // Echoes a marker line to standard output, then splits on each newline character.
          System.out.println("Log.StandardError.print(char[] s)");
          for ( char c : ca )
          {
              if ( c == '\n' )
                  flush();
              else
                  line.append(c);
          }
      }
      
      @Override public synchronized void print( double d ) { line.append(d); }

      @Override public synchronized void print( float f ) { line.append(f); }
      
      @Override public synchronized void print( int i )  { line.append(i); } 
      
      @Override public synchronized void print( long l )  { line.append(l); }
      
      @Override public synchronized void print( String s ) 
      { 
          
          if ( s.endsWith("\n") )
          {
              line.append(s.substring(0,s.length()-1));
              flush();
          }
          else
          {
              line.append(s);
          }
      }
      
      @Override public synchronized PrintStream printf( Locale l, String format, Object... args )
      {
          String s = String.format(l, format, args);
          if ( s.endsWith("\n") )
          {
              line.append(s.substring(0,s.length()-1));
              flush();
          }
          else
          {
              line.append(s);
          }
          return this;
      }
      
      @Override public synchronized PrintStream printf( String format, Object... args )
      {
          
          String s = String.format(format, args);
          
          if ( s.endsWith("\n") )
          {
              line.append(s.substring(0,s.length()-1));
              flush();
          }
          else
          {
              line.append(s);
          }
          return this;
      }
      
      @Override public synchronized void println() { flush(); }
      
      @Override public synchronized void println( boolean b ) { line.append(b); flush(); }
      
      @Override public synchronized void println( char c ) { line.append(c); flush(); }
      
      @Override public synchronized void println( double d ) { line.append(d); flush(); }
      
      @Override public synchronized void println( float f ) { line.append(f);  flush(); }
      
      @Override public synchronized void println( int i )  { line.append(i);  flush(); } 
      
      @Override public synchronized void println( long l )  { line.append(l);  flush(); }
      
      @Override public synchronized void println( Object o ) { line.append(o); flush(); }
      
      @Override public synchronized void println( String s ) { line.append(s); flush(); }
      
      /**
       * Keeps the base class from setting the error flag.
       */
      @Override protected void setError() { }
      
      @Override public synchronized void write( byte[] buffer )
      {
          try
          {
              // Bytes are decoded with the platform default charset; as with print(String), only a
              // trailing newline triggers flush.
              String s = new String(buffer);
              if ( s.endsWith("\n") )
              {
                  line.append(s.substring(0,s.length()-1));
                  flush();
              }
              else
              {
                  line.append(s);
              }
          }
          catch ( Exception ex )
          {
              Log.error("LOG",ex);
          }
      }
      
      @Override public synchronized void write( byte[] buffer, int offset, int length )
      {
          try
          {
              String s = new String(buffer,offset,length);
              if ( s.endsWith("\n") )
              {
                  line.append(s.substring(0,s.length()-1));
                  flush();
              }
              else
              {
                  line.append(s);
              }
          }
          catch ( Exception ex )
          {
              Log.error("LOG",ex);
          }
      }
      @Override public synchronized void write( int b )
      {
          // Each int is appended as one char, so multi-byte encoded text written byte by byte
          // arrives as separate chars.
          if ( b == '\n' )
              flush();
          else
              line.append((char)b);
      }
  }
  

  
  
  /**
   * WARN and ERROR always pass. A lower level must be at least currentMinLogLevel and at least the
   * tag's own level, which is INFO by default. After setLogLevel(LEVEL_DEBUG, "NET"), DEBUG for
   * "NET" passes (1 >= 1 and 1 >= 1), but DEBUG for "UI" fails because that tag's level is 2.
   */
  private static boolean shouldLogAtLevel(int level, String tag)
  {
      boolean shouldLog = false;
      
      if ( level >= LEVEL_WARN )
      {//Warning and error level logs are always forwarded.
          shouldLog = true;
      }
      else if ( level >= currentMinLogLevel )
      {
          shouldLog = level >= getLogLevel( tag );
      }
      
      return shouldLog;
  }
  

  
  /**
   * Requests above WARN are ignored. The tag's old level count is released before the new one is
   * added, and the minimum is then recomputed.
   */
  public static void setLogLevel( int level, String tag )
  {
    if ( level > LEVEL_WARN )
    {//Levels above warning cannot be set per tag; ignore the request.
        return;
    }
    
    synchronized(logLock)
    {
        Integer prevLevel = logLevelsByTag.get(tag);
        
        if ( prevLevel != null )
        {
            logLevelCounts[prevLevel]--;
        }
        
        //If the log level is the default, don't bother:
        if ( level == LEVEL_INFO)
        {
            // INFO is the default that getLogLevel returns, so the tag is removed instead of
            // stored, and counts track only non-default levels.
            logLevelsByTag.remove(tag);
        }
        else
        {
            logLevelsByTag.put(tag, level);
            logLevelCounts[level]++;
        }
        
        // The minimum is the lowest level below INFO that at least one tag uses, else INFO. With
        // one tag at TRACE and one at DEBUG it is 0; moving the TRACE tag to INFO drops counts[0]
        // to 0 and the minimum becomes 1.
        currentMinLogLevel = LEVEL_INFO;
        for ( int iLevel = 0; iLevel < LEVEL_INFO; iLevel ++ )
        {
            if ( logLevelCounts[iLevel] > 0 )
            {
                currentMinLogLevel = iLevel;
                break;
            }
        }
    }
  }
  
  
  /**
   * Tags never set, or set to INFO, report INFO.
   */
  public static int getLogLevel( String tag )
  {
      int logLevel = LEVEL_INFO;
      
      synchronized( logLock )
      {
          Integer level = logLevelsByTag.get( tag );
          
          if ( level != null )
          {
              logLevel = level;
          }
      }
      
      return logLevel;
  }
  

  
  public static Map<String, Integer> getLogLevelsByTag()
  {
      Map<String,Integer> returnVal;
      
      synchronized ( logLock )
      {
          // Returns a copy, so callers can read it without holding logLock.
          returnVal = new HashMap<String,Integer>(logLevelsByTag);
      }
      
      return returnVal;
  }
  
  public static void clearLogs()
  {
      synchronized ( logLock )
      {
          // Fresh arrays replace the old ones under the lock, so every level starts empty with
          // write index 0.
          indices        = new int[LEVEL_COUNT];
          times          = new long[LEVEL_COUNT][LOG_SIZE];
          threadNames    = new String[LEVEL_COUNT][LOG_SIZE];
          entries        = new String[LEVEL_COUNT][LOG_SIZE];
          tags           = new String[LEVEL_COUNT][LOG_SIZE];
          throwers       = new Object[LEVEL_COUNT][LOG_SIZE];
      }
      
      // The cleared buffers thus begin with a record of the clear, unless the tag "LOG" is set to
      // WARN.
      Log.info( "LOG", "Cleared logs" );
  }

}
