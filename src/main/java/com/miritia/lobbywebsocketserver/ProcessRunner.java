package com.miritia.lobbywebsocketserver;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.List;

/**
 * Runs a command on its own thread, writes input to its stdin as UTF-8 and discards all output.
 */
public class ProcessRunner extends Thread
{
	private List<String> commandArguments;
	private String input;
	
	public ProcessRunner(List<String> commandArguments, String input)
	{
		this.commandArguments = commandArguments;
		this.input = input;
	}
	
	@Override
	public void run()
	{
		try
		{
			ProcessBuilder processBuilder = new ProcessBuilder(commandArguments);

			// stderr is merged so it goes to the null device with stdout.
			processBuilder.redirectErrorStream(true);

			File nullFile = new File( System.getProperty("os.name").startsWith("Windows") ? "NUL" : "/dev/null");
			processBuilder.redirectOutput(nullFile);

			Process process = processBuilder.start();

			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(process.getOutputStream(),"utf-8");
			try
			{
				outputStreamWriter.write(input);
				outputStreamWriter.flush();
			}
			finally
			{
				// Closing stdin signals end of input, and releases it when writing failed. The
				// thread does not wait for the process to exit.
				outputStreamWriter.close();
			}
		}
		catch (Exception e)
		{
			// Failures are only printed; the caller is not told.
			e.printStackTrace();
		}
	}
}
