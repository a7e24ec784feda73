/*
 * Wraps a DynamicTextEditor in its own JFrame and relays the editor's result to the caller. The
 * constructor stores the board size, font manager and data sources, builds the editor with itself
 * as the editor's TextRequester, then builds and shows the frame. When the editor calls
 * handleText, the text goes on to the caller's requester and the frame is disposed.
 */
package com.seltanex.commandcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DataSourcesListModel;
import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.render.OperatingEnvironment;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Container;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Opens a frame around a DynamicTextEditor and forwards the edited text to the caller's requester.
 */
public class DynamicTextEditorFrame
  implements TextRequester
  {
  /**
   * Caller's requester, which receives the editor's text unchanged through handleText.
   */
  TextRequester requester;
  DataSourcesListModel dataSources;
  int boardWidth;
  int boardHeight;
  DisplayFontManager fontManager;

  JFrame frame;
  BufferJPanel panel;
  JTextField textField;
  DefaultListModel listModel;
  JList list;
  DisplayBuffer displayBuffer;
  
  DynamicTextEditor editor;
  public DynamicTextEditorFrame( MediaFetcher fetcher, OperatingEnvironment env, TextRequester requester, DataSourcesListModel dataSources, int boardWidth, int boardHeight, DisplayFontManager fontManager )
    {
    // Passes a null data source override.
    this( fetcher, env, requester, dataSources, boardWidth, boardHeight, fontManager, null ); 
    }
  
  /**
   * dataSourceOverride is passed to the editor as given, which may be null.
   */
  public DynamicTextEditorFrame( MediaFetcher fetcher, OperatingEnvironment env, TextRequester requester, DataSourcesListModel dataSources, int boardWidth, int boardHeight, DisplayFontManager fontManager, String dataSourceOverride )
    {
    this.requester = requester;
    this.dataSources = dataSources;
    this.boardWidth = boardWidth;
    this.boardHeight = boardHeight;
    this.fontManager = fontManager;

    // This frame is the editor's TextRequester, so finished text comes back through handleText.
    editor = new DynamicTextEditor( fetcher, env, this, dataSources, boardWidth, boardHeight, fontManager, dataSourceOverride, null );
    
    // Must run after the editor is built, since createGui adds the editor's component to the
    // frame.
    createGui();
    }
  
  private final void createGui()
    {
    frame = new JFrame(TR.get("Edit a Dynamic Page"));
    // Closing the window only disposes this frame and sends no text to the requester.
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

    Container pane = frame.getContentPane();
    
    pane.add(editor.getGuiComponent());
    
    // pack sizes the frame to the editor component's preferred size before it is shown.
    frame.pack();
    frame.setVisible(true);
    }

  @Override
  public void handleText(String text)
    {
    // The caller gets the text before the frame closes.
    requester.handleText(text);
    frame.dispose();
    }
  }
