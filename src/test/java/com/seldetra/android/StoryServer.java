package com.seldetra.android;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts the server replacement in stubs/server for the tests that need it, unless it runs. */
final class StoryServer
{
	static final File UPLOADS = new File("stubs/server/uploads");

	private static boolean listening()
	{
		try (Socket socket = new Socket("127.0.0.1", 18089))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	static synchronized void ensureRunning() throws Exception
	{
		if (listening())
			return;
		Process server = new ProcessBuilder("python3", "stubs/server/story_server.py").inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		for (int i = 0; i < 100 && !listening(); i++)
			Thread.sleep(100);
	}
}
