/*
 * Builds a markup string page by page, joining pieces with [np] and referring to images by [gN]
 * tags numbered from 1 in the order they were added. Merging another builder appends its images
 * after these and renumbers its tags to match.
 */
package com.seltanex.render;

import com.seltanex.formats.Image;

import java.util.ArrayList;

public class MultiBuilder {
	MultiBuilder mb;
	private final StringBuilder value = new StringBuilder();
	int count;
	public Image graphic;
	private final ArrayList<Image> images = new ArrayList<Image>();
	
	public ArrayList<Image> getImages() {
		return images;
	}
	
	public String translateToMulti() {
		return value.toString();
	}
	
	public MultiBuilder add (String multi) {
		if (value.length() > 0){
			value.append("[np]");
		}
		value.append(multi);
		return this;
	}
	
	public MultiBuilder add (Image img) {
		images.add(img);
		return add("[g"+images.size()+"]");
	}
	
	public MultiBuilder add (MultiBuilder mb) {
		int increment = images.size();
		ArrayList<Image> new_images = mb.getImages();
		images.addAll(new_images);
		String new_multi = mb.translateToMulti();
		
		// Descending order keeps a tag that was already renumbered from being shifted again: with
		// 1 image here and [g1], [g2] incoming, i=3 turns [g2] into [g3] before i=2 turns [g1]
		// into [g2].
		if (images.size() > 0)
		{
			// This loop increments the image IDs so that they are appropriate for the master set of images.
			for (int i = images.size(); i >= images.size() - new_images.size(); i--) 
			{
				new_multi = new_multi.replaceAll("\\[g" + (i - increment) +"\\]", "[g"+ i + "]");
			}
		}
		
		add(new_multi);
		return this;
	}
	
	@Override
	public String toString() {
		return value.toString();
	}
}
