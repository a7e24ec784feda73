/*
 * Joins MULTI text fragments into one string, with "[np]" between pages, and collects images
 * referenced by 1-based "[gN]" tags.
 */
package com.seltanex.render;

import com.seltanex.formats.Image;

import java.util.ArrayList;

public class MultiBuilder
{
  MultiBuilder mb;
  private final StringBuilder value = new StringBuilder();

  int count;
  public Image graphic;
  private final ArrayList<Image> images = new ArrayList<>();

  public ArrayList<Image> getImages()
  {
    return images;
  }

  public String translateToMulti()
  {
    return value.toString();
  }

  /**
   * The separator goes only between fragments, so a single fragment has no "[np]".
   */
  public MultiBuilder add(String multi)
  {
    if (value.length() > 0)
      value.append("[np]");
    value.append(multi);
    return this;
  }

  /**
   * The tag number is the image's 1-based position in the list, so the first image added becomes
   * "[g1]".
   */
  public MultiBuilder add(Image img)
  {
    images.add(img);
    return add("[g" + images.size() + "]");
  }

  /**
   * Shifts the other builder's tags by this builder's image count. With 2 images here and mb
   * holding "[g1]", the loop runs i = 3 and i = 2, rewriting "[g1]" to "[g3]".
   */
  public MultiBuilder add(MultiBuilder mb)
  {
    int increment = images.size();
    ArrayList<Image> new_images = mb.getImages();
    images.addAll(new_images);
    String new_multi = mb.translateToMulti();
    // renumber the appended graphic tags, highest first so no tag is shifted twice
    if (images.size() > 0)
      for (int i = images.size(); i >= images.size() - new_images.size(); i--)
        new_multi = new_multi.replaceAll("\\[g" + (i - increment) + "\\]", "[g" + i + "]");
    add(new_multi);
    return this;
  }

  public String toString()
  {
    return value.toString();
  }

}
