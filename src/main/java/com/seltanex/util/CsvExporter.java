/*
 * Writes a two-dimensional string array to a file as delimited text, one row per line. The
 * separator, quote character, line ending and charset are configurable. A space as the quote
 * character means fields are quoted only when they need it. Each row goes through buildLine, which
 * passes every field through format to double embedded quotes and then decides whether to wrap it
 * in quotes.
 */
package com.seltanex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A super simple csv exporter that makes no assumptions about the data
 * going in so, you will need to make localization assumptions.
 */
public class CsvExporter {

    public static final String UNIX_LINE_ENDING = "\n";
    public static final String WINDOWS_LINE_ENDING = "\r\n";

    public static final char DEFAULT_SEPARATOR = ',';
    /**
     * A quote set to this space character is treated as no quoting rather than written out.
     */
    public static final char EMPTY_QUOTE = ' ';
    public static final char DEFAULT_QUOTE = '"';

    public static final Charset DEFAULT_CHAR_SET = StandardCharsets.UTF_8;

    /**
     * False by default, so lines end with CR LF.
     */
    private boolean useUnixLineEnding = false;
    private char separator = DEFAULT_SEPARATOR;
    private char quote = DEFAULT_QUOTE;
    private boolean quoteAllText = true;
    private Charset charSet = DEFAULT_CHAR_SET;

    public CsvExporter() {
    }

    public final void useUnixLineEnding(boolean value) {
        this.useUnixLineEnding = value;
    }

    public final boolean useUnixLineEnding() {
        return this.useUnixLineEnding;
    }
    
    public final void useWindowsLineEnding(boolean value) {
        this.useUnixLineEnding = !value;
    }

    public final boolean useWindowsLineEnding() {
        return !this.useUnixLineEnding;
    }

    public final String getLineEnding() {
        if (this.useUnixLineEnding) {
            return UNIX_LINE_ENDING;
        }

        return WINDOWS_LINE_ENDING;
    }

    public final char getSeparator() {
        return separator;
    }

    public final void setSeparator(char separator) {
        this.separator = separator;
    }

    public final char getEscapeQuote() {
        return quote;
    }

    public final void setEscapeQuote(char quote) {
        this.quote = quote;
    }

    public final boolean quoteAllText() {
        return this.quoteAllText;
    }
    
    public final void  quoteAllText(boolean value) {
        this.quoteAllText = value;
        // Turning quoting on replaces the no-quote sentinel with the double quote.
        if (this.quoteAllText && this.quote == EMPTY_QUOTE) {
            this.quote = DEFAULT_QUOTE;
        }
    }
    
    public final Charset getCharSet() {
        return this.charSet;
    }
    
    public final void setCharSet(Charset charSet) {
        this.charSet = charSet;
    }

    public final void export(final File file, final String[][] values) throws IOException {
        // Any existing file is removed before the new one is created.
        if (file.exists()) {
            Files.delete(file.toPath());
        }

        // Try-with-resources closes the writer, and with it the file stream, even if a row fails.
        try(Writer writer = new OutputStreamWriter(new FileOutputStream(file), charSet)) {
            for (String[] row : values) {
                String data = buildLine(row);
                writer.append(data);
            }
            writer.flush();
        }
    }

    private String format(String value) {
        if (value == null) {
            // A null cell becomes an empty field. With a quote set, it is written as two quote
            // characters.
            return "";
        }

        // Embedded quote characters are doubled per the CSV convention, for example a"b becomes
        // a""b; the configured quote is used, or the double quote when quoting is off.
        String q = String.valueOf(this.quote == EMPTY_QUOTE ? DEFAULT_QUOTE : this.quote);
        if (value.contains(q)) {
            //this is a properly escaped quote.
            return value.replace(q, q + q);
        }
        
        return value;
    }

    private boolean needsEscpaing(String value) {
        // Only the double quote is checked here, not a custom quote character, along with CR, LF
        // and the separator.
        if (value.contains("\"") || 
            value.contains("\r") || 
            value.contains("\n") || 
            value.contains(Character.toString(this.getSeparator())) ) {
            return true;
        }
        return false;
    }
    
    private String buildLine(String[] columns) {
        
        boolean first = true;
        // The capacity is only an initial size hint; the builder grows as fields are appended.
        StringBuilder builder = new StringBuilder(columns.length);
        
        for (String column : columns) {
            String data = format(column);
            if (!first) {
                builder.append(this.separator);
            }
            boolean shouldEscape = needsEscpaing(data);
            // Fields are written bare only when nothing needs escaping and the quote is the space
            // sentinel.
            if (!shouldEscape && this.quote == EMPTY_QUOTE) {
                  // With the sentinel, the row {"a", "b,c"} becomes a,"b,c".
                  builder.append(data);
            } else if(this.quote == EMPTY_QUOTE && shouldEscape){
                //no quote character set, so fall back to double quotes
                builder.append("\"").append(data).append("\"");
            } else {
              // With a real quote, every field is wrapped. For example, quote '"' and the row
              // {"a,b", null, "x\"y"} give "a,b","","x""y" followed by the line ending.
              builder.append(this.quote).append(data).append(this.quote);
            }
            first = false;
        }
        
        builder.append(this.getLineEnding());
        
        return builder.toString();
    }

}
