package com.seltanex.render;

import com.seltanex.net.DirectConnectionManager;
import com.seltanex.protocols.events.EventsPacketHandler;
import com.seltanex.protocols.librarian.LibrarianProtocol;

import java.awt.Rectangle;

/**
 * The surroundings a message is rendered in: where dynamic data comes from (a local source
 * provider or a remote events server), the configuration variables of the sign, what kind of board
 * it is and how to reach its librarian.
 */
public interface OperatingEnvironment
{
  /** The provider that serves event sources in this process, or null when there is none. */
  public LocalSourceProvider getLocalSourceProvider();

  /** True when dynamic data is served by this process (getLocalSourceProvider) rather than over the network. */
  public boolean useLocalServer();

  /** Host to contact for event sources when useLocalServer is false. */
  public String getRemoteHostName();

  public DirectConnectionManager getConnectionManager();

  /** True when event packets travel on a connection shared with other users (addListener/removeListener). */
  public boolean useSharedConnection();

  public void addListener(EventsPacketHandler h);

  public void removeListener(EventsPacketHandler h);

  public void subscribeToDataSource(String[] sourceID, String[] argument);

  public void unsubscribeToDataSource(String sourceID, String argument);

  /** The value of a configuration variable of the sign, or null when it is not set. */
  public String getConfiguration(String id);

  public boolean canDoLineEffects();

  /** "fullmatrix", "charcell", ... */
  public String getMessageBoardType();

  /** Character cells of a character-cell board as [line][column] rectangles, or null for a full matrix board. */
  public Rectangle[][] getCharacterCells();

  /** A librarian connection; hand it back with doneWithLibrarian. */
  public LibrarianProtocol getLibrarian();

  public void doneWithLibrarian(LibrarianProtocol lp);
}
