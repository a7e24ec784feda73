package com.seltanex.protocols.librarian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seltanex.librarian.Librarian;
import com.seltanex.librarian.LibrarianServer;
import com.seltanex.formats.Message;
import com.seltanex.formats.StaticString;

import java.io.File;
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

	@Test
	public void aReadErrorIsNotKeptForTheItem() throws Exception
	{
		String dir = Files.createTempDirectory("library").toString();
		new Librarian(dir).insertItem(new Message(new StaticString("ROAD WORK"), "roadwork", 3000));
		Librarian library = new Librarian(dir);

		// The data files are briefly empty, so the first read of the item fails.
		List<File> files = new ArrayList<>();
		List<byte[]> contents = new ArrayList<>();
		for (File f : new File(dir).listFiles((d, n) -> n.endsWith(".data"))) {
			files.add(f);
			contents.add(Files.readAllBytes(f.toPath()));
			Files.write(f.toPath(), new byte[0]);
		}
		assertNull(library.getItem("roadwork"));

		for (int i = 0; i < files.size(); i++)
			Files.write(files.get(i).toPath(), contents.get(i));
		assertEquals("roadwork", library.getItem("roadwork").getTitle());
	}
}
