package com.seltanex.controlcenter;

import com.seltanex.gui.BufferJPanel;
import com.seltanex.gui.DynamicTextEditor;
import com.seltanex.gui.TR;
import com.seltanex.render.DisplayBuffer;
import com.seltanex.render.DisplayFontManager;
import com.seltanex.util.MediaFetcher;
import com.seltanex.util.TextRequester;

import java.awt.Container;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JTextField;

/**
 * Opens a window holding a dynamic text editor, forwards the finished text to the requester, and
 * then closes itself.
 */
public class DynamicTextEditorFrame implements TextRequester
{
	TextRequester 			requester;
	
	DataSourcesListModel	dataSources;
	
	int						boardWidth;
	int						boardHeight;
	
	DisplayFontManager 		fontManager;
	
	JFrame					frame;
	BufferJPanel			panel;
	JTextField 				textField;

	DefaultListModel		listModel;
		
	JList					list;
	
	DisplayBuffer			displayBuffer;
	
	DynamicTextEditor		editor;


	public DynamicTextEditorFrame(MediaFetcher mediaFetcher,TextRequester requester,DataSourcesListModel dataSources,int boardWidth,int boardHeight,DisplayFontManager fontManager)
	{
		// A null initial value starts the editor empty.
		this(mediaFetcher,requester,dataSources,boardWidth,boardHeight,fontManager,null);
	}

	
	public DynamicTextEditorFrame(MediaFetcher mediaFetcher,TextRequester requester,DataSourcesListModel dataSources,int boardWidth,int boardHeight,DisplayFontManager fontManager,String initialValue)
	{
		this.requester = requester;
		this.dataSources = dataSources;
		
		this.boardWidth = boardWidth;
		this.boardHeight = boardHeight;
		
		this.fontManager = fontManager;
	
		// This frame is passed as the editor's requester, so the editor's result arrives through
		// handleText below.
		editor = new DynamicTextEditor(mediaFetcher,this,dataSources,boardWidth,boardHeight,fontManager,initialValue,null); 
		
		createGui();
	}
	
	
	private void createGui()
	{
		frame = new JFrame(TR.get("Edit a Dynamic Page"));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		
		Container pane = frame.getContentPane();
		
		pane.add(editor.getGuiComponent());
			
		frame.pack();
		
		// The frame is shown straight from the constructor; callers do not need to show it.
		frame.setVisible(true);
	}
	
	
	public void handleText(String text)
	{
		// The requester is called before dispose, so it still runs if disposing fails.
		requester.handleText(text);
		frame.dispose();
	}
}
