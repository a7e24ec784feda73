/*
 * Writes a two-dimensional string array to a file as delimited text, one line per row. Setters
 * choose the line ending, separator, quote character and charset. export then passes each row to
 * buildLine, which runs every cell through format to double embedded quotes and then decides how
 * to wrap it.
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

public class CsvExporter {

  public static final String UNIX_LINE_ENDING = "\n";
  public static final String WINDOWS_LINE_ENDING = "\r\n";

  public static final char DEFAULT_SEPARATOR = ',';
  public static final char EMPTY_QUOTE = ' ';
  public static final char DEFAULT_QUOTE = '"';

  public static final Charset DEFAULT_CHAR_SET = StandardCharsets.UTF_8;

  private boolean useUnixLineEnding = false;

  private char separator = DEFAULT_SEPARATOR;
  private char quote = DEFAULT_QUOTE;
  private boolean quoteAllText = true;

  private Charset charSet = DEFAULT_CHAR_SET;

  public final void useUnixLineEnding(boolean value) {
    this.useUnixLineEnding = value;
  }

  public final boolean useUnixLineEnding() {
    return useUnixLineEnding;
  }

  public final void useWindowsLineEnding(boolean value) {
    // Stored as the inverse of useUnixLineEnding, so a single flag decides the ending; the default
    // false gives \r\n.
    this.useUnixLineEnding = !value;
  }

  public final boolean useWindowsLineEnding() {
    return !useUnixLineEnding;
  }

  public final String getLineEnding() {
    if (useUnixLineEnding) {
      return UNIX_LINE_ENDING;
    } else {
      return WINDOWS_LINE_ENDING;
    }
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
    return quoteAllText;
  }

  public final void quoteAllText(boolean value) {
    this.quoteAllText = value;
    // Turning quoting on replaces a space quote character, which buildLine treats as no quote,
    // with the double quote.
    if (this.quoteAllText && this.quote == EMPTY_QUOTE) {
      this.quote = DEFAULT_QUOTE;
    }
  }

  public final Charset getCharSet() {
    return charSet;
  }

  public final void setCharSet(Charset charSet) {
    this.charSet = charSet;
  }

  public final void export(File output, String[][] data) throws IOException {
    if (output.exists()) {
      // An existing file is deleted first, so the export always replaces it rather than appending.
      Files.delete(output.toPath());
    }

    try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), this.charSet)) {
      for (String[] row : data) {
        String line = buildLine(row);
        writer.append(line);
      }
      writer.flush();
    }
  }

  private String format(String value) {
    if (value == null)
      return "";

    // Each quote character inside the value is doubled: with the default quote, a"b becomes a""b;
    // a space quote falls back to the double quote here.
    String q = String.valueOf(quote == EMPTY_QUOTE ? DEFAULT_QUOTE : quote);
    if (value.contains(q)) {
      return value.replace(q, q + q);
    }
    return value;
  }

  private boolean needsEscpaing(String value) {
    // Checks the literal double quote, not the configured quote, along with CR, LF and the
    // separator.
    return value.contains("\"")
        || value.contains("\r") || value.contains("\n")
        || value.contains(Character.toString(getSeparator()));
  }

  private String buildLine(String[] columns) {
    boolean first = true;
    StringBuilder builder = new StringBuilder(columns.length);
    for (String column : columns) {
      String data = format(column);
      if (!first)
        builder.append(separator);

      boolean shouldEscape = needsEscpaing(data);
      // With default settings the row {x, null, a,b} becomes "x","","a,b" plus the line ending;
      // with a space quote it becomes x,,"a,b".
      if (!shouldEscape && quote == EMPTY_QUOTE) {
        builder.append(data);
      } else if (quote == EMPTY_QUOTE && shouldEscape) {
        builder.append("\"").append(data).append("\"");
      } else {
        builder.append(quote).append(data).append(quote);
      }

      first = false;
    }
    builder.append(getLineEnding());
    return builder.toString();
  }
}
