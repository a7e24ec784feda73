package com.seltanex.protocols.librarian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A sign-side client of the librarian in the same process: a LocalLibrarianProtocol handed to
 * LibrarianServer.addLocalClient. Requests reach the server's handler through the pair and the
 * answers (and the server's broadcast of a change) come back to the client's listener.
 */
public class LocalLibrarianProtocolTest
{
	@Test
	public void listAndCreateLibrariesInProcess() throws Exception
	{
		Librarian library = new Librarian(Files.createTempDirectory("library").toString());
		LibrarianServer server = new LibrarianServer(library, null, new byte[0]);

		List<String> libraries = new ArrayList<>();
		List<String> created = new ArrayList<>();
		LocalLibrarianProtocol client = new LocalLibrarianProtocol(null, true);
		client.addListener(new LibrarianPacketHandler() {
			@Override public void libraryListPacket(LibrarianLibraryListPacket p) { libraries.addAll(Arrays.asList(p.getLibraries())); }
			@Override public void libraryCreationPacket(LibrarianLibraryCreationPacket p) { created.add(p.getLibraryName()); }
		});
		server.addLocalClient(client);

		client.requestLibraryList();
		assertTrue(libraries.toString(), libraries.contains("Working"));

		client.createLibrary("Signs");
		assertEquals(Arrays.asList("Signs"), created);
		assertTrue(Arrays.asList(library.getLibraryList()).contains("Signs"));
	}

	@Test
	public void deletingALibraryTellsTheClients() throws Exception
	{
		Librarian library = new Librarian(Files.createTempDirectory("library").toString());
		LibrarianServer server = new LibrarianServer(library, null, new byte[0]);

		List<String> deleted = new ArrayList<>();
		LocalLibrarianProtocol client = new LocalLibrarianProtocol(null, true);
		client.addListener(new LibrarianPacketHandler() {
			@Override public void libraryDeletionPacket(LibrarianLibraryDeletionPacket p) { deleted.add(p.getLibraryName()); }
		});
		server.addLocalClient(client);

		client.createLibrary("Signs");
		client.deleteLibrary("Signs");
		assertEquals(Arrays.asList("Signs"), deleted);
	}
}
